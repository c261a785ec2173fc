// Stand-in for Minecraft's Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().replaceable().noCollission());
    public static final Block SNOW_BLOCK = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.2F).sound(SoundType.SNOW));
    public static final Block WHITE_CONCRETE = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(1.8F));
}
