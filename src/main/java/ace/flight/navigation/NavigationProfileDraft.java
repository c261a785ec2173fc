/*
 * Holds an editable copy of a waypoint route and converts it in both directions. fromWaypointRoute
 * turns a NavigationProfileDefinition.WaypointRoute into drafts for each path, axis and hover
 * attitude. toWaypointRoute rebuilds the definition records from those drafts. The nested records
 * mirror the definition types one to one, each with private conversions both ways. Edits produce
 * new drafts, as withAfnChannel does for the channel list. Checks beyond nulls and the channel
 * rules are left to the WaypointRoute constructor.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Editable form of a waypoint route as the profile builder screen shows it. It carries no
 * dimension; toWaypointRoute adds one and runs the route's own checks.
 */
public record NavigationProfileDraft(
        String profileName,
        List<PathDraft> paths,
        EndBehavior endBehavior,
        HoverAttitudeDraft hoverAttitude,
        List<NavigationProfileDefinition.AfnChannel> afnChannels,
        boolean terminalSlowdown
) {
    public NavigationProfileDraft {
        Objects.requireNonNull(profileName, "profileName");
        // List.copyOf stores an unmodifiable list that is independent of the caller's list, and it
        // throws on null elements.
        paths = List.copyOf(Objects.requireNonNull(paths, "paths"));
        Objects.requireNonNull(endBehavior, "endBehavior");
        Objects.requireNonNull(hoverAttitude, "hoverAttitude");
        afnChannels = List.copyOf(Objects.requireNonNull(afnChannels, "afnChannels"));
    }

    /** One zero path with fixed-angle axes and full throttles, released at the end. */
    public static NavigationProfileDraft defaultDraft() {
        // The name starts empty, the list of AFN channels starts empty, and terminal slowdown
        // starts on.
        return new NavigationProfileDraft(
                "",
                List.of(PathDraft.zero()),
                EndBehavior.RELEASE_CONTROL,
                HoverAttitudeDraft.zero(),
                List.of(),
                true
        );
    }

    public static NavigationProfileDraft fromWaypointRoute(NavigationProfileDefinition.WaypointRoute route) {
        Objects.requireNonNull(route, "route");
        // Each path entry becomes a PathDraft in the same order, so path indices match between the
        // route and the draft.
        List<PathDraft> paths = new ArrayList<>(route.paths().size());
        for (NavigationProfileDefinition.PathEntry path : route.paths()) {
            paths.add(PathDraft.fromPathEntry(path));
        }
        // EndBehavior converts by constant name, so valueOf throws IllegalArgumentException for a
        // route constant missing here. A route without a hover attitude gets the zero attitude, so
        // the field is never null.
        return new NavigationProfileDraft(
                route.profileName(),
                paths,
                EndBehavior.valueOf(route.endBehavior().name()),
                route.hoverAttitude().map(HoverAttitudeDraft::fromHoverAttitude).orElse(HoverAttitudeDraft.zero()),
                route.afnChannels(),
                route.terminalSlowdown()
        );
    }

    /**
     * Builds the route in the given dimension; the hover attitude is only kept for HOVER. Invalid
     * drafts fail with the route's IllegalArgumentException.
     */
    public NavigationProfileDefinition.WaypointRoute toWaypointRoute(ResourceLocation dimension) {
        List<NavigationProfileDefinition.PathEntry> entries = new ArrayList<>(paths.size());
        for (PathDraft path : paths) {
            entries.add(path.toPathEntry());
        }
        // With HOVER the hover draft becomes an attitude. Any other end behavior leaves it out of
        // the route, although this draft keeps it.
        return new NavigationProfileDefinition.WaypointRoute(
                profileName,
                dimension,
                entries,
                endBehavior.toDefinition(),
                endBehavior == EndBehavior.HOVER
                        ? Optional.of(hoverAttitude.toHoverAttitude())
                        : Optional.empty(),
                afnChannels,
                terminalSlowdown
        );
    }

    /**
     * Replaces the channel at replaceIndex, appends when the index is -1, and deletes the channel
     * at replaceIndex when channel is null.
     */
    public NavigationProfileDraft withAfnChannel(int replaceIndex, NavigationProfileDefinition.AfnChannel channel) {
        // Valid indices run from -1 to size minus 1, and deletion needs a real index. Example with
        // two channels: -1 appends, 0 or 1 replaces, 2 or -2 throws, and -1 with a null channel
        // throws.
        if (replaceIndex < -1 || replaceIndex >= afnChannels.size() || (channel == null && replaceIndex < 0)) {
            throw new IllegalArgumentException("invalid_afn_channel_index");
        }
        // The change is made on a copy, so this draft stays unchanged.
        List<NavigationProfileDefinition.AfnChannel> channels = new ArrayList<>(afnChannels);
        if (channel == null) {
            channels.remove(replaceIndex);
        } else {
            // Channel names must be unique. The replaced slot is skipped, so an edited channel may
            // keep its own name.
            for (int index = 0; index < channels.size(); index++) {
                if (index != replaceIndex && channels.get(index).name().equals(channel.name())) {
                    throw new IllegalArgumentException("duplicate_afn_channel_name");
                }
            }
            if (replaceIndex < 0) {
                channels.add(channel);
            } else {
                channels.set(replaceIndex, channel);
            }
        }
        // Checked after the change, so appending to a list that is already at
        // MAX_AFN_CHANNEL_COUNT throws here.
        if (channels.size() > NavigationProfileDefinition.MAX_AFN_CHANNEL_COUNT) {
            throw new IllegalArgumentException("afn_channel_count_out_of_range");
        }
        return new NavigationProfileDraft(profileName, paths, endBehavior, hoverAttitude, channels, terminalSlowdown);
    }

    public enum EndBehavior {
        RELEASE_CONTROL,
        HOLD_LAST_TARGET,
        HOVER,
        APPROACH_LANDING;

        private NavigationProfileDefinition.EndBehavior toDefinition() {
            // Maps by constant name; a constant with no counterpart in the definition enum makes
            // valueOf throw IllegalArgumentException.
            return NavigationProfileDefinition.EndBehavior.valueOf(name());
        }
    }

    public enum Mode {
        FIXED_ANGLE,
        FIXED_ANGULAR_VELOCITY,
        VELOCITY_DIRECTION
    }

    /** Degrees for FIXED_ANGLE, radians per second for FIXED_ANGULAR_VELOCITY, unused otherwise. */
    public record AxisDraft(Mode mode, double value) {
        public AxisDraft {
            Objects.requireNonNull(mode, "mode");
            // VELOCITY_DIRECTION forces value to 0.0, so two such drafts are equal whatever value
            // was passed.
            if (mode == Mode.VELOCITY_DIRECTION) {
                value = 0.0;
            }
        }

        public static AxisDraft fixedAngle(double degrees) {
            return new AxisDraft(Mode.FIXED_ANGLE, degrees);
        }

        public static AxisDraft fixedAngularVelocity(double radiansPerSecond) {
            return new AxisDraft(Mode.FIXED_ANGULAR_VELOCITY, radiansPerSecond);
        }

        public static AxisDraft velocityDirection() {
            return new AxisDraft(Mode.VELOCITY_DIRECTION, 0.0);
        }

        private static AxisDraft fromAxisSetting(NavigationProfileDefinition.AxisSetting setting) {
            // The switch is exhaustive over AxisSetting without a default, so a new AxisSetting
            // subtype will not compile here until a case is added.
            return switch (setting) {
                case NavigationProfileDefinition.FixedAngle angle -> fixedAngle(angle.degrees());
                case NavigationProfileDefinition.FixedAngularVelocity velocity ->
                        fixedAngularVelocity(velocity.radiansPerSecond());
                case NavigationProfileDefinition.VelocityDirection direction -> velocityDirection();
            };
        }

        private NavigationProfileDefinition.AxisSetting toAxisSetting() {
            // Inverse of fromAxisSetting: value becomes degrees or radians per second, and
            // VELOCITY_DIRECTION maps to the shared INSTANCE.
            return switch (mode) {
                case FIXED_ANGLE -> new NavigationProfileDefinition.FixedAngle(value);
                case FIXED_ANGULAR_VELOCITY -> new NavigationProfileDefinition.FixedAngularVelocity(value);
                case VELOCITY_DIRECTION -> NavigationProfileDefinition.VelocityDirection.INSTANCE;
            };
        }
    }

    public record HoverAttitudeDraft(double pitchDegrees, double rollDegrees, double yawDegrees) {
        /**
         * Used whenever a route has no hover attitude, and in the default draft.
         */
        public static HoverAttitudeDraft zero() {
            return new HoverAttitudeDraft(0.0, 0.0, 0.0);
        }

        private static HoverAttitudeDraft fromHoverAttitude(NavigationProfileDefinition.HoverAttitude attitude) {
            return new HoverAttitudeDraft(attitude.pitchDegrees(), attitude.rollDegrees(), attitude.yawDegrees());
        }

        private NavigationProfileDefinition.HoverAttitude toHoverAttitude() {
            return new NavigationProfileDefinition.HoverAttitude(pitchDegrees, rollDegrees, yawDegrees);
        }
    }

    public record PathDraft(
            double x,
            double y,
            double z,
            AxisDraft pitch,
            AxisDraft roll,
            AxisDraft yaw,
            int linearVelocityThrottle,
            int angularVelocityThrottle,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> xReference,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> yReference,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> zReference,
            NavigationProfileDefinition.FlightPreset flightPreset,
            Optional<String> offsetFrame,
            NavigationProfileDefinition.AttitudeControl attitudeControl,
            boolean selfOffsetFrame
    ) {
        public PathDraft {
            // Coordinates and throttles are not range-checked here; they reach the PathEntry
            // constructor through toPathEntry.
            Objects.requireNonNull(pitch, "pitch");
            Objects.requireNonNull(roll, "roll");
            Objects.requireNonNull(yaw, "yaw");
            Objects.requireNonNull(xReference, "xReference");
            Objects.requireNonNull(yReference, "yReference");
            Objects.requireNonNull(zReference, "zReference");
            Objects.requireNonNull(flightPreset, "flightPreset");
            Objects.requireNonNull(offsetFrame, "offsetFrame");
            Objects.requireNonNull(attitudeControl, "attitudeControl");
        }

        private static PathDraft zero() {
            // Waypoint at the origin, all three axes at fixed angle 0, both throttles at
            // DEFAULT_PATH_THROTTLE, no coordinate references, the direct flight preset, no offset
            // frame, and CUSTOM attitude control.
            return new PathDraft(
                    0.0,
                    0.0,
                    0.0,
                    AxisDraft.fixedAngle(0.0),
                    AxisDraft.fixedAngle(0.0),
                    AxisDraft.fixedAngle(0.0),
                    NavigationProfileDefinition.DEFAULT_PATH_THROTTLE,
                    NavigationProfileDefinition.DEFAULT_PATH_THROTTLE,
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    NavigationProfileDefinition.DirectFlightPreset.INSTANCE,
                    Optional.empty(),
                    NavigationProfileDefinition.AttitudeControl.CUSTOM,
                    false
            );
        }

        private static PathDraft fromPathEntry(NavigationProfileDefinition.PathEntry path) {
            // Copies every PathEntry field directly, except that the waypoint is split into x, y
            // and z and the three axis settings become AxisDrafts.
            return new PathDraft(
                    path.waypoint().x(),
                    path.waypoint().y(),
                    path.waypoint().z(),
                    AxisDraft.fromAxisSetting(path.pitch()),
                    AxisDraft.fromAxisSetting(path.roll()),
                    AxisDraft.fromAxisSetting(path.yaw()),
                    path.linearVelocityThrottle(),
                    path.angularVelocityThrottle(),
                    path.xReference(),
                    path.yReference(),
                    path.zReference(),
                    path.flightPreset(),
                    path.offsetFrame(),
                    path.attitudeControl(),
                    path.selfOffsetFrame()
            );
        }

        private NavigationProfileDefinition.PathEntry toPathEntry() {
            // The argument order must match the PathEntry constructor. Several parameters share
            // types, such as the three Optional references and the two int throttles, so a swap
            // would still compile.
            return new NavigationProfileDefinition.PathEntry(
                    new NavigationProfileDefinition.Waypoint(x, y, z),
                    pitch.toAxisSetting(),
                    roll.toAxisSetting(),
                    yaw.toAxisSetting(),
                    linearVelocityThrottle,
                    angularVelocityThrottle,
                    xReference,
                    yReference,
                    zReference,
                    flightPreset,
                    offsetFrame,
                    attitudeControl,
                    selfOffsetFrame
            );
        }
    }
}
