// Stand-in for Minecraft's SimpleParticleType: only the members this mod calls.
package net.minecraft.core.particles;

public interface SimpleParticleType {
}
