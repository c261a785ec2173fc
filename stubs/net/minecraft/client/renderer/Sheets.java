// Stand-in for Minecraft's Sheets: only the members this mod calls.
package net.minecraft.client.renderer;

public class Sheets {
    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.entityCutoutNoCull(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"));

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }
}
