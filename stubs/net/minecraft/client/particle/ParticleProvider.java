// Stand-in for Minecraft's ParticleProvider: only the members this mod calls.
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
