/*
 * Holds and validates creative-mode fixed-wing guidance settings. It turns them into the guidance
 * settings used when flying, and moves them through NBT tags and network buffers. The constructors
 * chain down to the canonical one, which validates every value. Reading from a tag falls back to
 * DEFAULT on any bad or out-of-range data. Reading from a buffer does not, so invalid data throws.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingPerformance;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** Creative fixed-wing guidance configuration. */
public record CreativeFixedWingConfig(boolean enabled, double minimumSpeed,
                                      double rotationSpeed, int climbDegrees,
                                      int takeoffHeight, int approachHeight,
                                      int glideDegrees, int stabilizationDistance,
                                      boolean simulateLift, double minimumTurnRadius,
                                      FixedWingAxialDemand axialDemand) {
    /**
     * The disabled default. Through the shorter constructors it also gets simulateLift false, a
     * minimum turn radius of 10.0 and FixedWingAxialDemand.DEFAULT. It must itself pass
     * validation, which it does because 8.0 ≤ 10.0.
     */
    public static final CreativeFixedWingConfig DEFAULT =
            new CreativeFixedWingConfig(
                    false, 8.0, 10.0, 25, 30, 30, 3, 0);

    /**
     * Telescoping constructors: each one fills the next missing trailing component with its
     * default until the canonical constructor is reached.
     */
    public CreativeFixedWingConfig(boolean enabled, double minimumSpeed,
            double rotationSpeed, int climbDegrees, int takeoffHeight,
            int approachHeight, int glideDegrees, int stabilizationDistance) {
        this(enabled, minimumSpeed, rotationSpeed, climbDegrees, takeoffHeight,
                approachHeight, glideDegrees, stabilizationDistance, false);
    }

    public CreativeFixedWingConfig(boolean enabled, double minimumSpeed,
                                   double rotationSpeed, int climbDegrees,
                                   int takeoffHeight, int approachHeight,
                                   int glideDegrees, int stabilizationDistance,
                                   boolean simulateLift) {
        this(enabled, minimumSpeed, rotationSpeed, climbDegrees, takeoffHeight,
                approachHeight, glideDegrees, stabilizationDistance, simulateLift,
                10.0);
    }

    public CreativeFixedWingConfig(boolean enabled, double minimumSpeed,
            double rotationSpeed, int climbDegrees, int takeoffHeight,
            int approachHeight, int glideDegrees, int stabilizationDistance,
            boolean simulateLift, double minimumTurnRadius) {
        this(enabled, minimumSpeed, rotationSpeed, climbDegrees, takeoffHeight,
                approachHeight, glideDegrees, stabilizationDistance,
                simulateLift, minimumTurnRadius, FixedWingAxialDemand.DEFAULT);
    }

    public CreativeFixedWingConfig {
        Objects.requireNonNull(axialDemand, "axialDemand");
        // Keeps minimumSpeed in (0, rotationSpeed], rotationSpeed in [1, 512], climb in [0, 60]
        // degrees and the turn radius in [0.01, 1e6]. The isFinite checks reject NaN and
        // infinities, which would otherwise slip past the range comparisons. Heights, glide angle
        // and approach distance are checked by their own types.
        if (!Double.isFinite(minimumTurnRadius) || minimumTurnRadius < 0.01
                || minimumTurnRadius > 1_000_000.0
                || !Double.isFinite(minimumSpeed) || minimumSpeed <= 0.0
                || minimumSpeed > rotationSpeed
                || !Double.isFinite(rotationSpeed)
                || rotationSpeed < 1.0 || rotationSpeed > 512.0
                || climbDegrees < 0 || climbDegrees > 60
                || !FixedWingFlightHeights.valid(takeoffHeight)
                || !FixedWingFlightHeights.valid(approachHeight)
                || !FixedWingGlideAngle.valid(glideDegrees)
                || !FixedWingApproachDistance.valid(stabilizationDistance)) {
            throw new IllegalArgumentException(
                    "invalid_creative_fixed_wing_config");
        }
    }

    /**
     * Returns null when disabled, so callers must check before use. When enabled, it wraps the
     * speeds in a READY performance estimate, then adds the turn radius, the axial demand, and
     * axial limits built from the demand's acceleration and braking, with braking marked as
     * creatively configured.
     */
    public FixedWingGuidance.Settings guidance() {
        return enabled
                ? new FixedWingGuidance.Settings(
                new FixedWingPerformance.Estimate(
                        FixedWingPerformance.Status.READY,
                        minimumSpeed, rotationSpeed, 0.0), 9.81, 45.0,
                climbDegrees, takeoffHeight, approachHeight, glideDegrees,
                stabilizationDistance).withMinimumTurnRadius(minimumTurnRadius)
                .withDemand(axialDemand).withAxial(
                        new FixedWingAxialBudget.Limits(
                                true, axialDemand.acceleration(),
                                axialDemand.braking())
                        .withBrakingStatus("creative_configured"))
                : null;
    }

    /**
     * The key names must match those used in read(CompoundTag). Heights, glide angle, approach
     * distance and axial demand write their own keys through their types' writers.
     */
    public void write(CompoundTag tag) {
        tag.putBoolean("enabled", enabled);
        tag.putBoolean("simulateLift", simulateLift);
        tag.putDouble("minimumTurnRadius", minimumTurnRadius);
        tag.putDouble("minimumSpeed", minimumSpeed);
        tag.putDouble("rotationSpeed", rotationSpeed);
        tag.putInt("climbDegrees", climbDegrees);
        new FixedWingFlightHeights(takeoffHeight, approachHeight).write(tag);
        new FixedWingGlideAngle(glideDegrees).write(tag);
        new FixedWingApproachDistance(stabilizationDistance).write(tag);
        axialDemand.write(tag);
    }

    public static CreativeFixedWingConfig read(CompoundTag tag) {
        // An empty tag means nothing was ever saved, so the disabled default is used.
        if (tag.isEmpty()) return DEFAULT;
        try {
            var heights = FixedWingFlightHeights.read(tag);
            double vr = tag.getDouble("rotationSpeed");
            double v1 = tag.contains("minimumSpeed")
                    ? tag.getDouble("minimumSpeed") : (vr / 1.2);
            // A rotation speed below 1.0 or any other invalid combination throws
            // IllegalArgumentException here, and the catch below turns the whole read into DEFAULT
            // rather than keeping a partial config.
            return new CreativeFixedWingConfig(
                    tag.getBoolean("enabled"), v1,
                    vr,
                    tag.getInt("climbDegrees"), heights.takeoff(),
                    heights.approach(),
                    FixedWingGlideAngle.read(tag).degrees(),
                    FixedWingApproachDistance.read(tag).meters(),
                    tag.getBoolean("simulateLift"),
                    tag.contains("minimumTurnRadius")
                            ? tag.getDouble("minimumTurnRadius") : 10.0,
                    FixedWingAxialDemand.read(tag));
        } catch (IllegalArgumentException invalid) { return DEFAULT;
        }
    }

    /**
     * The wire order differs from the component order: rotationSpeed comes before minimumSpeed.
     * read(RegistryFriendlyByteBuf) must consume fields in exactly this sequence.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(enabled); buf.writeDouble(rotationSpeed);
        buf.writeInt(climbDegrees); buf.writeInt(takeoffHeight);
        buf.writeInt(approachHeight); buf.writeInt(glideDegrees);
        buf.writeInt(stabilizationDistance); buf.writeDouble(minimumSpeed);
        buf.writeBoolean(simulateLift); buf.writeDouble(minimumTurnRadius);
        buf.writeVarInt(axialDemand.accelerationCenti());
        buf.writeVarInt(axialDemand.brakingCenti());
    }

    /**
     * Relies on Java's left-to-right evaluation of arguments. minimumSpeed is read after the
     * distance, then simulateLift and the turn radius, then acceleration before braking. This
     * mirrors the writer's order. There is no fallback, so invalid values throw to the caller.
     */
    public static CreativeFixedWingConfig read(RegistryFriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        double vr = buf.readDouble(); int climb = buf.readInt();
        int takeoff = buf.readInt(); int approach = buf.readInt();
        int glide = buf.readInt(); int dist = buf.readInt();
        return new CreativeFixedWingConfig(enabled, buf.readDouble(),
                vr, climb, takeoff, approach, glide, dist,
                buf.readBoolean(), buf.readDouble(), new FixedWingAxialDemand(
                        buf.readVarInt(), buf.readVarInt()));
    }
}
