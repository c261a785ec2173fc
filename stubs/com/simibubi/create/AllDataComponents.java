// Stand-in for Create's AllDataComponents: only the members this mod calls.
package com.simibubi.create;

public class AllDataComponents {
}
