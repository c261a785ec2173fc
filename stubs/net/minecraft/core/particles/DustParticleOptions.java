// Stand-in for Minecraft's DustParticleOptions: only the members this mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
