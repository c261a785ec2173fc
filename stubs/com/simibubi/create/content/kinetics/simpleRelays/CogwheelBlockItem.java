// Stand-in for Create's CogwheelBlockItem: only the members this mod calls.
package com.simibubi.create.content.kinetics.simpleRelays;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/**
 * The item of a (large) cogwheel.
 */
public class CogwheelBlockItem extends BlockItem {
    public CogwheelBlockItem(Block block, Properties properties) {
        super(block, properties);
    }
}
