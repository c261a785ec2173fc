// Stand-in for Minecraft's BlockStateProperties: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
