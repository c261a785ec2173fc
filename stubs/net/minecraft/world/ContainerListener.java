// Stand-in for Minecraft's ContainerListener: only the members this mod calls.
package net.minecraft.world;

@FunctionalInterface
public interface ContainerListener {
    void containerChanged(Container container);
}
