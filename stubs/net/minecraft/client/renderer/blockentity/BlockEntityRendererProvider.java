// Stand-in for Minecraft's BlockEntityRendererProvider: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider {
    public static class Context {
    }
}
