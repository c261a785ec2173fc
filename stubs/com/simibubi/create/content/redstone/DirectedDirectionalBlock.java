// Stand-in for Create's DirectedDirectionalBlock: only the members this mod calls.
package com.simibubi.create.content.redstone;

public class DirectedDirectionalBlock {
}
