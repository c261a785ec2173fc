// Stand-in for Minecraft's ItemInteractionResult: only the members this mod calls.
package net.minecraft.world;

public enum ItemInteractionResult {
    CONSUME, FAIL, PASS_TO_DEFAULT_BLOCK_INTERACTION, SKIP_DEFAULT_BLOCK_INTERACTION, SUCCESS;
}
