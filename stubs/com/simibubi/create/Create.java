// Stand-in for Create's Create: only the members this mod calls.
package com.simibubi.create;

public class Create {
}
