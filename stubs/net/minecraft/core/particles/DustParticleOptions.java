// Stand-in for Minecraft's DustParticleOptions: only the members this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    /** The type every dust particle shares. */
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) {
    };
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = Math.clamp(scale, 0.01F, 4.0F);
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return DUST;
    }

    public Vector3f getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }
}
