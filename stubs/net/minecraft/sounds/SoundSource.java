// Stand-in for Minecraft's SoundSource: only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, NEUTRAL;
}
