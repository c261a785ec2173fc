/*
 * Holds one angle range per flap role, indexed by role ordinal: minimum, neutral and maximum in
 * degrees, plus a slew speed in rpm. It serializes these ranges to NBT and to a network buffer.
 * Range rejects non-finite values, bounds beyond ±180, misordered minimum/neutral/maximum and
 * speeds outside 0..256. The config needs exactly one range per role. Reading from NBT is lenient
 * and substitutes the role's default for a bad section; reading from the buffer throws on bad
 * data.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record CreativeFlapConfig(List<CreativeFlapConfig.Range> ranges) {
    /**
     * Constant order is both the index into ranges and the field order of the buffer format, so
     * reordering changes how saved and sent configs are read.
     */
    public enum Role {
        TAIL,
        AILERON,
        CANARD,
        RUDDER;

        public String key() {
            // Lowercase name, e.g. "aileron", used as the NBT section key.
            return name().toLowerCase(Locale.ROOT);
        }

        public static Role fromId(int id) {
            // Ids are ordinals, 0 to 3.
            if (id < 0 || id >= values().length) throw new IllegalArgumentException("Unknown flap role");
            return values()[id];
        }
    }

    public record Range(double minimum, double neutral, double maximum, double speedRpm) {
        public Range(double minimum, double neutral, double maximum) {
            this(minimum, neutral, maximum, DEFAULT_SPEED_RPM);
        }

        public Range {
            if (!Double.isFinite(minimum)
                    || !Double.isFinite(neutral)
                    || !Double.isFinite(maximum)
                    || minimum < -180.0
                    || maximum > 180.0
                    || minimum > neutral
                    || neutral > maximum
                    || !Double.isFinite(speedRpm)
                    || speedRpm < 0.0
                    || speedRpm > CreativeFlapConfig.MAX_SPEED_RPM) {
                throw new IllegalArgumentException("Invalid flap angle range");
            }
        }

        /**
         * Columns 0 to 3 map to minimum, neutral, maximum and speed; e.g. value(3) returns
         * speedRpm.
         */
        public double value(int column) {
            return switch (column) {
                case 0 -> minimum;
                case 1 -> neutral;
                case 2 -> maximum;
                case 3 -> speedRpm;
                default -> throw new IllegalArgumentException("Unknown angle column");
            };
        }
    }

    public static final double DEFAULT_SPEED_RPM = 16.0;
    public static final double MAX_SPEED_RPM = 256.0;

    /**
     * Listed in role order, so only the aileron gets ±25.
     */
    public static final CreativeFlapConfig DEFAULT = new CreativeFlapConfig(List.of(
            new Range(-30.0, 0.0, 30.0),
            new Range(-25.0, 0.0, 25.0),
            new Range(-30.0, 0.0, 30.0),
            new Range(-30.0, 0.0, 30.0)));

    public CreativeFlapConfig {
        // List.copyOf makes the list unmodifiable, so the config can't be changed through its
        // ranges.
        ranges = List.copyOf(ranges);
        if (ranges.size() != Role.values().length) throw new IllegalArgumentException("Four flap roles required");
    }

    public Range range(Role role) {
        return ranges.get(role.ordinal());
    }

    public void write(CompoundTag tag) {
        for (Role role : Role.values()) {
            Range range = range(role);
            CompoundTag section = new CompoundTag();
            section.putDouble("min", range.minimum);
            section.putDouble("neutral", range.neutral);
            section.putDouble("max", range.maximum);
            section.putDouble("speedRpm", range.speedRpm);
            tag.put(role.key(), section);
        }
    }

    public static CreativeFlapConfig read(CompoundTag tag) {
        ArrayList<Range> ranges = new ArrayList<>();
        for (Role role : Role.values()) {
            // A missing section comes back as an empty compound, which fails the checks below and
            // falls back to the default.
            CompoundTag section = tag.getCompound(role.key());
            try {
                if (!section.contains("min", Tag.TAG_ANY_NUMERIC)
                        || !section.contains("neutral", Tag.TAG_ANY_NUMERIC)
                        || !section.contains("max", Tag.TAG_ANY_NUMERIC)) {
                    throw new IllegalArgumentException();
                }
                // A missing or out-of-range speed falls back to 16 without discarding the
                // section's angles.
                double speed = section.contains("speedRpm", Tag.TAG_ANY_NUMERIC)
                        ? section.getDouble("speedRpm")
                        : DEFAULT_SPEED_RPM;
                if (!Double.isFinite(speed) || speed < 0.0 || speed > MAX_SPEED_RPM) {
                    speed = DEFAULT_SPEED_RPM;
                }
                // Bad angles, e.g. min 10 with neutral 0, make Range throw; the catch then uses
                // the default for this role.
                ranges.add(new Range(
                        section.getDouble("min"),
                        section.getDouble("neutral"),
                        section.getDouble("max"),
                        speed));
            } catch (IllegalArgumentException ignored) {
                ranges.add(DEFAULT.range(role));
            }
        }
        return new CreativeFlapConfig(ranges);
    }

    /**
     * Writes four doubles per role in ordinal order, 16 in all; the buffer reader expects exactly
     * this layout.
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        for (Range range : ranges) {
            buffer.writeDouble(range.minimum);
            buffer.writeDouble(range.neutral);
            buffer.writeDouble(range.maximum);
            buffer.writeDouble(range.speedRpm);
        }
    }

    public static CreativeFlapConfig read(RegistryFriendlyByteBuf buffer) {
        ArrayList<Range> ranges = new ArrayList<>();
        for (Role ignored : Role.values()) {
            // Java evaluates arguments left to right, so the reads match the written field order;
            // an invalid range throws here with no fallback.
            ranges.add(new Range(
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble()));
        }
        return new CreativeFlapConfig(ranges);
    }
}
