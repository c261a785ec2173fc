/*
 * Defines the server config for sonic boom effects as one ModConfigSpec built once in a static
 * initializer. Keys are grouped into trigger, cloud and sound sections. Each value has a default
 * and an allowed range. Other code reads the public value fields after the config is loaded.
 */
package ace.flight.neoforge.sonic;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SonicBoomConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * Measured in game ticks; at 20 ticks per second, the default of 40 is two seconds.
     */
    public static final ModConfigSpec.IntValue COOLDOWN_TICKS;
    /**
     * By the key descriptions, a 50-block largest dimension times 0.26 gives a mouth radius of 13.
     */
    public static final ModConfigSpec.DoubleValue CLOUD_RADIUS_SCALE;
    public static final ModConfigSpec.DoubleValue CLOUD_LENGTH_SCALE;
    public static final ModConfigSpec.DoubleValue CLOUD_SIZE_MULTIPLIER;
    /**
     * Each range is checked separately, so the minimum and maximum radius settings are not
     * compared with each other.
     */
    public static final ModConfigSpec.DoubleValue MIN_CLOUD_RADIUS;
    public static final ModConfigSpec.DoubleValue MAX_CLOUD_RADIUS;
    public static final ModConfigSpec.IntValue CLOUD_LIFETIME_TICKS;
    public static final ModConfigSpec.IntValue CONE_SECTIONS;
    public static final ModConfigSpec.DoubleValue BASE_VOLUME;
    public static final ModConfigSpec.DoubleValue VOLUME_PER_BLOCK;
    public static final ModConfigSpec.DoubleValue MAX_VOLUME;
    public static final ModConfigSpec.DoubleValue SOUND_VOLUME_MULTIPLIER;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Keys defined between push and pop nest under this section name, so each push must be
        // matched by a pop before build.
        builder.push("sonicBoomTrigger");
        ENABLED = builder.comment("Master switch for all sonic boom effects.").define("enabled", true);
        COOLDOWN_TICKS = builder.comment("Minimum ticks between sonic booms for the same structure.")
                .defineInRange("cooldownTicks", 40, 0, 12000);
        builder.pop();
        builder.push("sonicBoomCloud");
        CLOUD_RADIUS_SCALE = builder.comment("Cone mouth radius multiplier based on the structure's largest bounding-box dimension.")
                .defineInRange("meshRadiusScale", 0.26D, 0.01D, 10.0D);
        CLOUD_LENGTH_SCALE = builder.comment("Cone length multiplier based on the cloud radius.")
                .defineInRange("meshLengthScale", 0.78D, 0.10D, 10.0D);
        CLOUD_SIZE_MULTIPLIER = builder.comment("Global sonic boom cloud size multiplier.")
                .defineInRange("meshSizeMultiplier", 1.0D, 0.10D, 20.0D);
        MIN_CLOUD_RADIUS = builder.comment("Minimum cone mouth radius.")
                .defineInRange("meshMinRadius", 2.5D, 0.25D, 256.0D);
        MAX_CLOUD_RADIUS = builder.comment("Maximum cone mouth radius.")
                .defineInRange("meshMaxRadius", 14.0D, 1.0D, 512.0D);
        CLOUD_LIFETIME_TICKS = builder.comment("How long the cloud follows the structure.")
                .defineInRange("lifetimeTicks", 80, 1, 1200);
        // Fewer sides mean fewer vertices in the cone mesh; the allowed range is 8 to 64.
        CONE_SECTIONS = builder.comment("Number of sides used by the client-rendered cone mesh. Lower values are cheaper.")
                .defineInRange("meshSegments", 24, 8, 64);
        builder.pop();
        builder.push("sonicBoomSound");
        BASE_VOLUME = builder.comment("Base sound volume.").defineInRange("baseVolume", 6.0D, 0.0D, 64.0D);
        // By the descriptions, a 100-block largest dimension adds 100 × 0.04 = 4.0 to the base
        // 6.0, which reaches the default maximum of 10.0.
        VOLUME_PER_BLOCK = builder.comment("Extra volume added per block of largest structure dimension.")
                .defineInRange("volumePerBlock", 0.04D, 0.0D, 4.0D);
        MAX_VOLUME = builder.comment("Maximum sound volume.").defineInRange("maxVolume", 10.0D, 0.1D, 64.0D);
        SOUND_VOLUME_MULTIPLIER = builder.comment("Global sonic boom sound volume multiplier.")
                .defineInRange("volumeMultiplier", 1.5D, 0.0D, 20.0D);
        builder.pop();
        // Built after the last pop, so every value field is assigned before SPEC exists.
        SPEC = builder.build();
    }

    /**
     * Private so the class only holds static settings.
     */
    private SonicBoomConfig() {}
}
