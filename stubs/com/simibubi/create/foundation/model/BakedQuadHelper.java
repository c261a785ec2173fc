// Stand-in for Create's BakedQuadHelper: only the members this mod calls.
package com.simibubi.create.foundation.model;

public class BakedQuadHelper {
}
