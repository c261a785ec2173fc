// Stand-in for Create's SailBlock: only the members this mod calls.
package com.simibubi.create.content.contraptions.bearing;

/**
 * Not a block here, unlike Create's sail.
 */
public class SailBlock {
}
