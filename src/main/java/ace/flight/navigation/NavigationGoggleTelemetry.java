/*
 * Immutable view of navigation state shown as a goggle tooltip: activation, profile slot status
 * and name, task phase, 1-based waypoint position and a progress kind with percent. capture builds
 * it from a profile slot, the current phase, a requested waypoint index and the mutable Progress
 * tracker. toTag and fromTag round-trip it through NBT, falling back to empty on bad data, and
 * appendTooltip renders it as translated lines. Progress turns repeated horizontal-distance
 * samples for one waypoint into a percentage and tracks the orbit phase.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public record NavigationGoggleTelemetry(
        boolean enabled,
        NavigationProfileSlotSnapshot.Status profileStatus,
        String profileName,
        NavigationTaskPhase phase,
        int waypointNumber,
        int waypointCount,
        ProgressKind progressKind,
        double percent) {
    /**
     * KEY prefixes goggle-specific translation keys; SCREEN reuses the navigation terminal
     * screen's keys for task and profile labels.
     */
    private static final String KEY = "goggle.create_flight_control.navigation_terminal.";
    private static final String SCREEN = "screen.create_flight_control.navigation_terminal.";

    public NavigationGoggleTelemetry {
        Objects.requireNonNull(profileStatus);
        Objects.requireNonNull(profileName);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(progressKind);
        // waypointNumber is 1-based and may be 0 only when waypointCount is 0; percent must be
        // finite within 0 to 100. E.g. (0, 0) and (2, 3) pass, while (0, 3) and (4, 3) throw.
        if (waypointNumber < 0 || waypointCount < waypointNumber || waypointCount > 0 && waypointNumber == 0
                || !Double.isFinite(percent) || percent < 0.0 || percent > 100.0) {
            throw new IllegalArgumentException("invalid navigation goggle telemetry");
        }
    }

    /**
     * Inactive telemetry with no profile or waypoints; also the fallback for unreadable tags.
     */
    public static NavigationGoggleTelemetry empty() {
        return new NavigationGoggleTelemetry(false, NavigationProfileSlotSnapshot.Status.EMPTY, "",
                NavigationTaskPhase.BLOCKED, 0, 0, ProgressKind.UNAVAILABLE, 0.0);
    }

    public static NavigationGoggleTelemetry capture(
            boolean enabled,
            NavigationProfileSlotSnapshot slot,
            NavigationTaskPhase phase,
            int requestedWaypoint,
            Progress progress) {
        var profile = slot.definition().orElse(null);
        // Without a definition, the slot status and phase are kept but no name, waypoints or
        // progress are reported.
        if (profile == null) {
            return new NavigationGoggleTelemetry(enabled, slot.status(), "", phase, 0, 0,
                    ProgressKind.UNAVAILABLE, 0.0);
        }
        // A profile that is not a waypoint route counts as one waypoint with an empty name.
        var count = profile.isWaypointRoute() ? profile.waypointRoute().paths().size() : 1;
        // Clamps the requested index into the route, e.g. 7 with 3 paths gives 2 and -1 gives 0;
        // the stored waypoint number is index + 1.
        var index = Math.max(0, Math.min(count - 1, requestedWaypoint));
        var name = profile.isWaypointRoute() ? profile.waypointRoute().profileName() : "";
        var orbiting = profile.isWaypointRoute()
                && profile.waypointRoute().paths().get(index).flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset;
        var following = profile.isWaypointRoute()
                && profile.waypointRoute().paths().get(index).flightPreset()
                instanceof NavigationProfileDefinition.FollowFlightPreset;
        // Precedence: a follow preset always reports FOLLOW; an orbit preset reports the tracker's
        // orbit phase only while enabled and RUNNING, else INDEFINITE; other presets report
        // DISTANCE once the tracker has a sample for this index, else NOT_STARTED.
        var kind = following ? ProgressKind.FOLLOW
                : orbiting
                ? enabled && phase == NavigationTaskPhase.RUNNING ? progress.orbitKind(index) : ProgressKind.INDEFINITE
                : progress.hasSample(index) ? ProgressKind.DISTANCE : ProgressKind.NOT_STARTED;
        // The tracker returns 0 when its sample belongs to a different waypoint index.
        var percent = progress.percent(index);
        return new NavigationGoggleTelemetry(enabled, slot.status(), name, phase,
                index + 1, count, kind, percent);
    }

    /**
     * Compares every field except percent, so two captures differing only in progress count as the
     * same context; null gives false.
     */
    public boolean sameContext(NavigationGoggleTelemetry other) {
        return other != null
                && enabled == other.enabled
                && profileStatus == other.profileStatus
                && profileName.equals(other.profileName)
                && phase == other.phase
                && waypointNumber == other.waypointNumber
                && waypointCount == other.waypointCount
                && progressKind == other.progressKind;
    }

    public CompoundTag toTag() {
        var tag = new CompoundTag();
        tag.putBoolean("enabled", enabled);
        tag.putString("profileStatus", profileStatus.name());
        tag.putString("profileName", profileName);
        tag.putString("phase", phase.name());
        tag.putInt("waypoint", waypointNumber);
        tag.putInt("count", waypointCount);
        tag.putString("progressKind", progressKind.name());
        tag.putDouble("percent", percent);
        return tag;
    }

    /**
     * Missing keys read back as the tag's defaults; an empty or unknown enum name, or values that
     * break the constructor rules, throw IllegalArgumentException and yield empty().
     */
    public static NavigationGoggleTelemetry fromTag(CompoundTag tag) {
        try {
            return new NavigationGoggleTelemetry(
                    tag.getBoolean("enabled"),
                    NavigationProfileSlotSnapshot.Status.valueOf(tag.getString("profileStatus")),
                    tag.getString("profileName"),
                    NavigationTaskPhase.valueOf(tag.getString("phase")),
                    tag.getInt("waypoint"), tag.getInt("count"),
                    ProgressKind.valueOf(tag.getString("progressKind")),
                    tag.getDouble("percent"));
        } catch (IllegalArgumentException ignored) {
            return empty();
        }
    }

    public void appendTooltip(List<Component> tooltip) {
        tooltip.add(Component.translatable(KEY + "header").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(KEY + "activation", Component.translatable(
                        KEY + (enabled ? "active" : "inactive")))
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // The task line turns yellow only for BLOCKED or PREEMPTED phases.
        tooltip.add(Component.translatable(SCREEN + "task", Component.translatable(
                        SCREEN + "task." + phase.name().toLowerCase(Locale.ROOT)))
                .withStyle(phase == NavigationTaskPhase.BLOCKED || phase == NavigationTaskPhase.PREEMPTED
                        ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        tooltip.add(Component.translatable(SCREEN + "profile", Component.translatable(
                        SCREEN + "profile." + profileStatus.name().toLowerCase(Locale.ROOT)))
                .withStyle(profileStatus == NavigationProfileSlotSnapshot.Status.VALID
                        ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        // An empty name under a VALID status means a profile without a route name and shows the
        // legacy label; any other empty name shows the unavailable label.
        var displayName = profileName.isEmpty()
                ? Component.translatable(profileStatus == NavigationProfileSlotSnapshot.Status.VALID
                        ? KEY + "legacy_name" : KEY + "unavailable")
                : Component.literal(profileName);
        tooltip.add(Component.translatable(KEY + "profile_name", displayName)
                .withStyle(ChatFormatting.AQUA));
        var waypoint = waypointCount > 0
                ? Component.translatable(KEY + "waypoint", waypointNumber, waypointCount)
                : Component.translatable(KEY + "waypoint_unavailable");
        tooltip.add(waypoint.withStyle(ChatFormatting.GRAY));
        // The switch covers every ProgressKind; percentages are formatted with one decimal in the
        // root locale, e.g. 12.5 shows as "12.5".
        var progress = switch (progressKind) {
            case UNAVAILABLE -> Component.translatable(KEY + "unavailable");
            case NOT_STARTED -> Component.translatable(KEY + "not_started");
            case DISTANCE -> Component.translatable(KEY + "percent",
                    String.format(Locale.ROOT, "%.1f", percent));
            case INDEFINITE -> Component.translatable(KEY + "indefinite");
            // Orbit kinds show the phase label, a middle dot, then the percent.
            case ORBIT_APPROACH, ORBITING -> Component.translatable(
                            KEY + (progressKind == ProgressKind.ORBIT_APPROACH ? "orbit_approach" : "orbiting"))
                    .append(" · ").append(Component.translatable(KEY + "percent",
                            String.format(Locale.ROOT, "%.1f", percent)));
            case FOLLOW -> Component.translatable(KEY + "follow");
        };
        tooltip.add(Component.translatable(KEY + "progress", progress).withStyle(ChatFormatting.AQUA));
    }

    public enum ProgressKind {
        UNAVAILABLE,
        NOT_STARTED,
        DISTANCE,
        INDEFINITE,
        ORBIT_APPROACH,
        ORBITING,
        FOLLOW
    }

    /**
     * Mutable tracker for one waypoint at a time; it holds the largest distance seen as a baseline
     * and the last computed percent.
     */
    public static final class Progress {
        /**
         * -1 together with sampled false means nothing has been sampled yet.
         */
        private int index = -1;
        private double initialDistance;
        private double value;
        private boolean sampled;
        private ProgressKind orbitKind = ProgressKind.INDEFINITE;

        public void reset() {
            index = -1;
            initialDistance = 0.0;
            value = 0.0;
            sampled = false;
            orbitKind = ProgressKind.INDEFINITE;
        }

        public void sample(int waypointIndex, double horizontalDistance, boolean terminal) {
            // Negative indices and non-finite or negative distances are ignored, leaving every
            // field, including the orbit phase, unchanged.
            if (waypointIndex < 0 || !Double.isFinite(horizontalDistance) || horizontalDistance < 0.0) return;
            // Every accepted distance sample resets the orbit phase, so sampleOrbitPhase must
            // follow sample within an update for an orbit phase to be reported.
            orbitKind = ProgressKind.INDEFINITE;
            // Sampling a new waypoint index restarts the baseline at the current distance.
            if (!sampled || index != waypointIndex) {
                index = waypointIndex;
                initialDistance = horizontalDistance;
                sampled = true;
            }
            // The baseline only grows, so moving away never makes progress negative: baseline 200
            // and distance 50 give 0.75, i.e. 75.0; drifting out to 250 makes 250 the baseline and
            // progress 0.
            initialDistance = Math.max(initialDistance, horizontalDistance);
            var progress = initialDistance > 1.0E-9 ? 1.0 - horizontalDistance / initialDistance : 1.0;
            // Terminal or zero distance gives 100; otherwise the value is rounded to a tenth and
            // capped at 99.9, e.g. 0.9996 rounds to 100.0 but is stored as 99.9.
            value = terminal || horizontalDistance <= 1.0E-9
                    ? 100.0
                    : Math.min(99.9, Math.round(Math.max(0.0, Math.min(1.0, progress)) * 1000.0) / 10.0);
        }

        public void sampleOrbitPhase(int waypointIndex, boolean approaching) {
            // Ignored unless a distance sample exists for the same waypoint index.
            if (!hasSample(waypointIndex)) return;
            orbitKind = approaching ? ProgressKind.ORBIT_APPROACH : ProgressKind.ORBITING;
            // While approaching, the distance percent stays; once orbiting, progress is pinned at
            // 100.
            if (!approaching) value = 100.0;
        }

        public ProgressKind orbitKind(int waypointIndex) {
            return hasSample(waypointIndex) ? orbitKind : ProgressKind.INDEFINITE;
        }

        public boolean hasSample(int waypointIndex) {
            return sampled && index == waypointIndex;
        }

        public double percent(int waypointIndex) {
            return hasSample(waypointIndex) ? value : 0.0;
        }
    }
}
