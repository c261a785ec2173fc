// Stand-in for Minecraft's ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/** The client's copy of a world; particles go to the client's particle engine. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    /** The client's per-tick pass over its block entities' tickers. */
    public void tickEntities() {
        tickBlockEntities();
    }

    public void addParticle(ParticleOptions particleData, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(particleData, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particleData, boolean ignoreRange, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        // ignoreRange is dropped; Minecraft uses it to skip the range check.
        Minecraft.getInstance().particleEngine.createParticle(particleData, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** The parameters are named apart from the sound's own fields, which would hide them inside the sound. */
    public void playLocalSound(double soundX, double soundY, double soundZ, SoundEvent sound, SoundSource category,
            float soundVolume, float soundPitch, boolean distanceDelay) {
        // distanceDelay is dropped; Minecraft then delays distant sounds.
        Minecraft.getInstance().getSoundManager().play(new AbstractSoundInstance(sound, category, random) {
            {
                this.x = soundX;
                this.y = soundY;
                this.z = soundZ;
                this.volume = soundVolume;
                this.pitch = soundPitch;
            }
        });
    }
}
