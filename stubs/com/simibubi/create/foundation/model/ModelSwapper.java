// Stand-in for Create's ModelSwapper: only the members this mod calls.
package com.simibubi.create.foundation.model;

public class ModelSwapper {
}
