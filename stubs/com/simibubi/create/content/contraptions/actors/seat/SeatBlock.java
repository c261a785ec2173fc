// Stand-in for Create's SeatBlock: only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.level.block.Block;

/**
 * A seat block; sitting on it makes a SeatEntity carrying the player.
 */
public class SeatBlock extends Block {
    /**
     * Unlike Create's seat, using this block sits no one down.
     */
    public SeatBlock(Properties properties) {
        super(properties);
    }
}
