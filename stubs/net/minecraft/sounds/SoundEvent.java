// Stand-in for Minecraft's SoundEvent: only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;
    private final ResourceLocation location;
    private final float range;

    private SoundEvent(ResourceLocation location, float range) {
        this.location = location;
        this.range = range;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, DEFAULT_RANGE);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** Variable-range events are heard further the louder they play. */
    public float getRange(float volume) {
        return volume > 1.0F ? range * volume : range;
    }
}
