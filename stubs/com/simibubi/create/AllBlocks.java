// Stand-in for Create's AllBlocks: only the members this mod calls.
package com.simibubi.create;

public class AllBlocks {
}
