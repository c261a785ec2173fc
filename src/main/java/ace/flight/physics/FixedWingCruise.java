/*
 * Estimates the speed bands in which a fixed-wing body can hold level flight at a given height,
 * and keeps that estimate checked over time. solve scans a geometric ladder of speeds through a
 * FixedWingLevelTrim model, bisects each band edge, then probes nine evenly spaced speeds per band
 * and stores those trimmed control sets as checks. verify replays only those checks against a
 * freshly built model. Cached.read and publication gate results by a 100-tick age window and
 * matching topology and session, with read also matching revision.
 */
package ace.flight.physics;

import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.DoubleFunction;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3d;

/** Pure, slot-aware live estimate of the level-flight speed band for a held altitude. */
public final class FixedWingCruise {
    public static final int DEFAULT_HEIGHT = 128;
    public static final int MIN_HEIGHT = -2048;
    public static final int MAX_HEIGHT = 4096;
    public static final int MAX_BANDS = 4;
    /**
     * Top of the speed scan; a band still feasible here is reported as search-limited.
     */
    public static final double MAX_SPEED = 512.0;

    private FixedWingCruise() {}

    public enum Status { UNAVAILABLE, NO_WINGS, NO_RANGE, READY }
    public record Band(double minimum, double maximum, boolean searchLimited) {}

    /**
     * Both vectors are copied on construction and on every read, so a stored baseline cannot be
     * altered through a shared Vector3d.
     */
    public record EngineBaseline(int linkedIndex, Vector3d force, Vector3d torque) {
        public EngineBaseline {
            force = new Vector3d(force);
            torque = new Vector3d(torque);
        }

        public Vector3d force() {
            return new Vector3d(force);
        }

        public Vector3d torque() {
            return new Vector3d(torque);
        }
    }

    /**
     * Bands are copied into an unmodifiable list; unavailable reports zero pressure and no bands.
     */
    public record Estimate(Status status, int height, double pressure, List<Band> bands) {
        public Estimate { bands = List.copyOf(bands); }
        public static Estimate unavailable(int height) { return new Estimate(Status.UNAVAILABLE, height, 0, List.of()); }
    }

    /**
     * Controls are cloned in and out, so a stored check keeps the exact control set its speed was
     * proven with.
     */
    public record Point(double speed, double[] controls) {
        public Point { controls = controls.clone(); }
        public double[] controls() { return controls.clone(); }
    }

    public record Solution(Estimate estimate, List<Point> checks, String reason) {
        public Solution { checks = List.copyOf(checks); }
        /**
         * The reason defaults to the status name, e.g. "READY".
         */
        public Solution(Estimate estimate, List<Point> checks) {
            this(estimate, checks, estimate.status().name());
        }
    }

    public record Cached(Estimate estimate, long tick, long revision, long topology, long session) {
        /**
         * Serves the stored estimate only while it is under 100 ticks old, not from the future,
         * not stamped Long.MIN_VALUE, and built for the current revision, topology and session;
         * otherwise returns UNAVAILABLE at the same height. A tick of 1000 is served for now 1000
         * through 1099.
         */
        public Estimate read(long now, long currentRevision, long currentTopology, long currentSession) {
            return tick != Long.MIN_VALUE && now >= tick && now - tick < 100
                && revision == currentRevision && topology == currentTopology && session == currentSession
                ? estimate : Estimate.unavailable(estimate.height);
        }
    }

    public static boolean validHeight(int height) {
        return height >= MIN_HEIGHT && height <= MAX_HEIGHT;
    }

    public enum Publication { DISCARD, WAIT_FOR_THRUST, REVERIFY }

    /** Rejects a stale solve or reports whether it must wait for, or reverify against, current live thrust. */
    public static Publication publication(
        long sampleTick,
        long now,
        long sampleTopology,
        long sampleSession,
        long topology,
        long session,
        NavigationThrustSnapshot thrust,
        long nowNanos
    ) {
        // Uses the same 100-tick window as Cached.read but does not compare revisions. A fresh
        // sample is reverified when the snapshot matches its own vehicle for the current topology
        // and session at nowNanos; otherwise it waits for thrust.
        if (now < sampleTick || now - sampleTick >= 100
            || sampleTopology != topology || sampleSession != session) return Publication.DISCARD;
        return thrust.matches(thrust.vehicle(), topology, session, nowNanos)
            ? Publication.REVERIFY : Publication.WAIT_FOR_THRUST;
    }

    public static int readHeight(CompoundTag tag) {
        // A missing key and an out-of-range stored value both fall back to DEFAULT_HEIGHT.
        int value = tag.contains("fixedWingCruiseHeight") ? tag.getInt("fixedWingCruiseHeight") : DEFAULT_HEIGHT;
        return validHeight(value) ? value : DEFAULT_HEIGHT;
    }

    /** Discovers bands by bounded probing, then independently span-checks every returned band. */
    public static Solution solve(
        int height,
        double pressure,
        List<FixedWingPerformance.Wing> wings,
        List<FixedWingPerformance.AngleRange> ranges,
        FixedWingPerformance.FlapModel flaps,
        FixedWingPerformance.PassiveModel passive,
        Vector3d forward,
        double weight,
        double mass,
        NavigationThrustSnapshot thrust,
        Set<Integer> aerodynamicSlots,
        double universalDrag
    ) {
        // Delegates with no engine baselines.
        return solve(height, pressure, wings, ranges, flaps, passive, forward,
                weight, mass, thrust, aerodynamicSlots, universalDrag, List.of());
    }

    public static Solution solve(
            int height,
            double pressure,
            List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> ranges,
            FixedWingPerformance.FlapModel flaps,
            FixedWingPerformance.PassiveModel passive,
            Vector3d forward,
            double weight,
            double mass,
            NavigationThrustSnapshot thrust,
            Set<Integer> aerodynamicSlots,
            double universalDrag,
            List<EngineBaseline> baselines
    ) {
        // The reason is picked in order: height, pressure, missing thrust, direct-force thrust,
        // then any other check in valid.
        if (!validHeight(height) || !Double.isFinite(pressure) || pressure < 0.0 || !valid(thrust, mass, weight, forward, universalDrag)) {
            return new Solution(Estimate.unavailable(height), List.of(), !validHeight(height) ? "invalid_height"
                : !Double.isFinite(pressure) || pressure < 0.0 ? "invalid_pressure"
                : !thrust.available() ? "thrust_unavailable" : thrust.directForce() ? "direct_force" : "invalid_body_or_propulsion");
        }
        // Wings, angle ranges and a present passive model each count as an aerodynamic surface;
        // with none of them no level trim is attempted.
        if (wings.isEmpty() && ranges.isEmpty() && !passive.present()) {
            return new Solution(new Estimate(Status.NO_WINGS, height, pressure, List.of()), List.of(), "no_aerodynamic_surfaces");
        }
        FixedWingLevelTrim model = new FixedWingLevelTrim(wings, ranges, flaps, passive, forward, weight, mass, thrust, aerodynamicSlots, universalDrag, baselines);
        // A probe returns null when the trim model finds no controls at that speed, marking the
        // speed infeasible.
        DoubleFunction<Point> probe = speed -> {
            double[] controls = model.controls(speed, new Vector3d());
            return controls == null ? null : new Point(speed, controls);
        };
        // The sorted set merges duplicates; the 1.08 ladder from 0.05 gives about 120 samples
        // below 512, plus the ceiling and any in-range passive search speeds, scanned in ascending
        // order.
        TreeSet<Double> samples = new TreeSet<>();
        samples.add(0.05);
        samples.add(MAX_SPEED);
        for (double speed = 0.05; speed < MAX_SPEED; speed *= 1.08) samples.add(speed);
        for (double speed : passive.searchSpeeds(weight)) {
            if (Double.isFinite(speed) && speed >= 0.05 && speed <= MAX_SPEED) samples.add(speed);
        }
        ArrayList<Band> bands = new ArrayList<>();
        ArrayList<Point> checks = new ArrayList<>();
        // Starting at the floor means the first sample, 0.05, keeps its own point instead of being
        // bisected.
        double lastSpeed = 0.05;
        Point lastPoint = null;
        Point start = null;
        Point lastInside = null;
        for (double speed : samples) {
            Point point = probe.apply(speed);
            if (point != null) {
                if (start == null) {
                    // Refine the lower edge only when the first feasible sample follows an infeasible one;
                    // a band starting at the search floor keeps its sample.
                    start = lastPoint == null && speed > lastSpeed
                        ? boundary(lastSpeed, speed, true, probe) : point;
                }
                lastInside = point;
            } else if (start != null) {
                // Bisects between the last feasible sample and this infeasible one, so the band's
                // maximum is the refined edge rather than the previous sample.
                lastInside = boundary(lastSpeed, speed, false, probe);
                bands.add(new Band(start.speed, lastInside.speed, false));
                start = null;
            }
            lastSpeed = speed;
            lastPoint = point;
        }
        // A band still open at the search ceiling is marked as limited by the search.
        if (start != null) bands.add(new Band(start.speed, lastInside.speed, true));
        // More than MAX_BANDS intervals makes the whole estimate unavailable rather than
        // truncated.
        if (bands.size() > MAX_BANDS) {
            return new Solution(Estimate.unavailable(height), List.of(), "too_many_bands");
        }
        // Each band is re-probed at nine evenly spaced speeds including both edges, e.g. 10, 11,
        // through 18 for a band from 10 to 18. One failure discards every band; the passing points
        // become the checks that verify replays.
        for (Band band : bands) {
            for (int i = 0; i <= 8; i ++) {
                double speed = band.minimum + (band.maximum - band.minimum) * i / 8.0;
                Point point = probe.apply(speed);
                if (point == null) return new Solution(Estimate.unavailable(height), List.of(), "internal_band_check_failed");
                checks.add(point);
            }
        }
        // NO_RANGE means the scan found no feasible speed at all.
        return new Solution(new Estimate(
            bands.isEmpty() ? Status.NO_RANGE : Status.READY,
            height, pressure, bands), checks,
            bands.isEmpty() ? "no_verified_level_trim" : "verified_bands");
    }

    /**
     * Twelve halvings shrink the gap 4096-fold, e.g. the 0.08 between samples 1.0 and 1.08 to
     * under 2e-5. best starts at the feasible end (high when entering, low when leaving) and moves
     * to each feasible midpoint, ending at the accepted point nearest the infeasible side.
     */
    private static Point boundary(double low, double high, boolean entering,
            DoubleFunction<Point> probe) {
        Point best = probe.apply(entering ? high : low);
        for (int iteration = 0; iteration < 12; iteration ++) {
            double middle = (low + high) * 0.5;
            Point point = probe.apply(middle);
            if (point != null) { best = point; if (entering) high = middle; else low = middle; }
            else if (entering) low = middle; else high = middle;
        }
        return best;
    }

    private static boolean valid(NavigationThrustSnapshot thrust, double mass, double weight,
            Vector3d forward, double drag) {
        // Requires available thrust that is not direct force, with a mass agreeing within
        // max(1e-6, mass*1e-4) (0.2 for mass 2000), weight above 1e-6, a unit-length horizontal
        // forward vector and finite non-negative drag.
        return thrust.available() && !thrust.directForce() && Double.isFinite(mass) && mass > 0
            && Math.abs(thrust.mass() - mass) <= Math.max(1e-6, mass * 1e-4)
            && Double.isFinite(weight) && weight > 1e-6 && forward.isFinite()
            && Math.abs(forward.lengthSquared() - 1) < 1e-6 && Math.abs(forward.y) < 1e-6 && Double.isFinite(drag) && drag >= 0;
    }

    public static boolean verify(Solution solution, List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> ranges, FixedWingPerformance.FlapModel flaps,
            FixedWingPerformance.PassiveModel passive, Vector3d forward, double weight, double mass,
            NavigationThrustSnapshot thrust, Set<Integer> aerodynamicSlots, double universalDrag) {
        return verify(solution, wings, ranges, flaps, passive, forward,
                weight, mass, thrust, aerodynamicSlots, universalDrag, List.of());
    }

    public static boolean verify(Solution solution, List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> ranges, FixedWingPerformance.FlapModel flaps,
            FixedWingPerformance.PassiveModel passive, Vector3d forward, double weight, double mass,
            NavigationThrustSnapshot thrust, Set<Integer> aerodynamicSlots, double universalDrag,
            List<EngineBaseline> baselines) {
        // Only a READY solution with stored checks qualifies. The model is rebuilt from the
        // current inputs, and each stored speed must still support its exact stored controls; no
        // new scan is run.
        if (solution.estimate.status != Status.READY || solution.checks.isEmpty()
            || !valid(thrust, mass, weight, forward, universalDrag)) return false;
        FixedWingLevelTrim model = new FixedWingLevelTrim(wings, ranges, flaps, passive, forward, weight,
                mass, thrust, aerodynamicSlots, universalDrag, baselines);
        for (Point check : solution.checks) {
            if (!model.supports(check.speed, check.controls, new Vector3d())) return false;
        }
        return true;
    }
}
