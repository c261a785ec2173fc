/*
 * Estimates two reference speeds for a fixed-wing airframe, V1 and Vr. Each is the lowest relative
 * airspeed at which wing loadings, flap angles and mounted sail loadings, together with a passive
 * body, hold the weight with little off-axis force or torque. search finds both speeds through
 * minimum, which probes candidate speeds with trim. trim linearises the wrench of the controls by
 * finite differences, solves a box-bounded least-squares problem by projected descent, and accepts
 * the first line-searched step that passes acceptable. solve, trimAtSpeeds and levelControls
 * return controls in the order counted by controlCount, while revalidate and refresh reuse an
 * earlier Solution when it still verifies or can be retrimmed at its speeds.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.joml.Vector3d;

/**
 * Only static members; the private constructor below keeps the class from being instantiated.
 */
public final class FixedWingPerformance {
    private FixedWingPerformance() {
    }

    /**
     * UNAVAILABLE comes from invalid input or a stale cache entry. NO_WINGS means there are no
     * wings, no flap ranges and no passive body. NO_TRIM means a speed search or a control trim
     * failed, and READY means both speeds were found.
     */
    public enum Status {
        UNAVAILABLE,
        NO_WINGS,
        NO_TRIM,
        READY
    }

    /**
     * v1 and vr are relative airspeeds and are zero unless READY. liftCenterOffset is the distance
     * from the origin of the lift-weighted mean arm; NO_TRIM results keep it once it has been
     * computed.
     */
    public record Estimate(Status status, double v1, double vr, double liftCenterOffset) {
        public static Estimate unavailable() {
            return new Estimate(Status.UNAVAILABLE, 0.0D, 0.0D, 0.0D);
        }

        public boolean ready() {
            return status == Status.READY;
        }
    }

    /**
     * Each control array holds one value per control in the order wings, flap ranges, mounted
     * sails: wing and sail entries are loadings and flap entries are angles in degrees.
     * v1Candidate and vrCandidate are the raw search results and may be NaN, or finite even when
     * the estimate is not READY.
     */
    public record Solution(
            Estimate estimate,
            double[] v1Controls,
            double[] vrControls,
            String trimReason,
            double v1Candidate,
            double vrCandidate
    ) {
        /**
         * Derives the trim reason from the status name, so READY gives "ready" and NO_TRIM gives
         * "no_trim"; the candidates repeat the estimate's speeds.
         */
        public Solution(Estimate estimate, double[] v1Controls, double[] vrControls) {
            this(estimate, v1Controls, vrControls, estimate.status().name().toLowerCase(Locale.ROOT),
                    estimate.v1(), estimate.vr());
        }

        /**
         * Both arrays are copied on the way in and the accessors copy them on the way out, so no
         * caller can alter a stored Solution through an array it holds.
         */
        public Solution {
            v1Controls = v1Controls.clone();
            vrControls = vrControls.clone();
        }

        public double[] v1Controls() {
            return v1Controls.clone();
        }

        public double[] vrControls() {
            return vrControls.clone();
        }
    }

    /**
     * Pairs an estimate with the game tick it was sampled on; Long.MIN_VALUE marks an entry that
     * was never sampled.
     */
    public record CachedEstimate(Estimate estimate, long sampledGameTick) {
        public static CachedEstimate unavailable() {
            return new CachedEstimate(Estimate.unavailable(), Long.MIN_VALUE);
        }

        /**
         * Serves the estimate only for ages 0 to 99 ticks: sampled at 1000, it is returned from
         * tick 1000 through 1099 and becomes unavailable at 1100 or at any earlier tick. For the
         * sentinel the subtraction overflows, but the sentinel test discards that age.
         */
        public Estimate atGameTick(long currentGameTick) {
            long age = currentGameTick - this.sampledGameTick;
            return this.sampledGameTick != Long.MIN_VALUE && age >= 0L && age < 100L
                    ? this.estimate
                    : Estimate.unavailable();
        }
    }

    /**
     * arm is the position used for torque as arm × force; tier, density and mode go unchanged to
     * IntegratedSailAerodynamics.sample. The four-argument form uses IntegratedSailMode.SAIL.
     */
    public record Wing(Vector3d arm, Vector3d normal, int tier, double density, IntegratedSailMode mode) {
        public Wing(Vector3d arm, Vector3d normal, int tier, double density) {
            this(arm, normal, tier, density, IntegratedSailMode.SAIL);
        }

        /**
         * Stores a copy of arm and a normalised copy of normal, so later changes to the caller's
         * vectors do not reach the wing.
         */
        public Wing {
            arm = new Vector3d(arm);
            normal = new Vector3d(normal).normalize();
        }
    }

    /**
     * Predicts the wrench of one flap effector at an angle in degrees and a relative speed;
     * component indexes the flap ranges list.
     */
    @FunctionalInterface
    public interface FlapModel {
        SymmetricSailFlapAllocation.Wrench predict(int component, double angleDegrees, double relativeSpeed);

        /**
         * Mounted sails driven through this model. Each one adds a loading control after the flap
         * ranges.
         */
        default List<NativeBodyFlapModel.SailControl> sailControls() {
            return List.of();
        }

        /**
         * The default checks that there is one coefficient per mounted sail and then ignores the
         * coefficients, so a model without mounted sails accepts only an empty array.
         */
        default SymmetricSailFlapAllocation.Wrench predict(
                int component,
                double angleDegrees,
                double relativeSpeed,
                double[] sailCoefficients
        ) {
            if (sailCoefficients.length != sailControls().size()) {
                throw new IllegalArgumentException("Mounted sail control count");
            }
            return predict(component, angleDegrees, relativeSpeed);
        }

        /**
         * liftCenterOffset calls this for every sail control, so any model that lists sail
         * controls has to override it.
         */
        default Wing mountedWing(int sailControl, double angleDegrees) {
            throw new IllegalArgumentException("No mounted sail");
        }

        /**
         * When true, search passes boundedModel to minimum, which then scans a speed lattice
         * instead of growing a bracket.
         */
        default boolean requiresSpeedSampling() {
            return false;
        }

        /**
         * The default adds nothing; the model built by flapModel overrides it to sample only the
         * integrated surfaces.
         */
        default SymmetricSailFlapAllocation.Wrench quadratic(int component, double angleDegrees, double relativeSpeed) {
            return SymmetricSailFlapAllocation.Wrench.zero();
        }
    }

    @FunctionalInterface
    public interface PassiveModel {
        SymmetricSailFlapAllocation.Wrench predict(double relativeSpeed);

        default boolean present() {
            return true;
        }

        /**
         * Extra speeds that minimum adds to its lattice. Non-finite values, values at or below the
         * lower bound and values above 512 are dropped there.
         */
        default List<Double> searchSpeeds(double mass) {
            return List.of();
        }

        /**
         * referenceLift is added to the lift total in liftCenterOffset. weightedLiftArm seeds the
         * arm sum as given and is not multiplied by any lift, so it is treated as already weighted
         * by lift.
         */
        default double referenceLift() {
            return 0.0D;
        }

        default Vector3d weightedLiftArm() {
            return new Vector3d();
        }

        /**
         * NONE reports itself absent. This lets search return NO_WINGS, and minimum keeps to the
         * growing bracket unless the flap model asks for speed sampling.
         */
        PassiveModel NONE = new PassiveModel() {
            @Override
            public SymmetricSailFlapAllocation.Wrench predict(double relativeSpeed) {
                return SymmetricSailFlapAllocation.Wrench.zero();
            }

            @Override
            public boolean present() {
                return false;
            }
        };
    }

    /**
     * Samples SymmetricSailFlapAllocation.predict with an airflow of forward scaled by the speed,
     * a zero vector in the next slot, and the air position in both pressure-centre slots.
     */
    public static FlapModel flapModel(
            List<SymmetricSailFlapAllocation.Effector> effectors,
            Vector3d forward,
            Vector3d airPosition,
            SymmetricSailFlapAllocation.PressureSampler sampler
    ) {
        // Copies each effector but keeps only the surfaces whose integrated() is non-null.
        // quadratic samples these copies, while predict samples the full effectors.
        List<SymmetricSailFlapAllocation.Effector> quadraticEffectors = effectors.stream()
                .map(effector -> new SymmetricSailFlapAllocation.Effector(
                        effector.currentAngleDeg(),
                        effector.minAngleDeg(),
                        effector.maxAngleDeg(),
                        effector.rotationAxis(),
                        effector.rotationAnchor(),
                        effector.surfaces().stream()
                                .filter(surface -> surface.integrated() != null)
                                .toList(),
                        effector.instantAngleResponse()
                ))
                .toList();
        // These copies are taken once, so later edits to the caller's forward or airPosition do
        // not change the model.
        Vector3d direction = new Vector3d(forward);
        Vector3d pressureCenter = new Vector3d(airPosition);
        return new FlapModel() {
            @Override
            public SymmetricSailFlapAllocation.Wrench predict(
                    int component,
                    double angleDegrees,
                    double relativeSpeed
            ) {
                // component indexes effectors directly, so an out-of-range value throws from
                // List.get.
                return sample(effectors.get(component), angleDegrees, relativeSpeed);
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench quadratic(
                    int component,
                    double angleDegrees,
                    double relativeSpeed
            ) {
                return sample(quadraticEffectors.get(component), angleDegrees, relativeSpeed);
            }

            private SymmetricSailFlapAllocation.Wrench sample(
                    SymmetricSailFlapAllocation.Effector effector,
                    double angleDegrees,
                    double relativeSpeed
            ) {
                return SymmetricSailFlapAllocation.predict(
                        effector,
                        angleDegrees,
                        new Vector3d(direction).mul(relativeSpeed),
                        new Vector3d(),
                        pressureCenter,
                        pressureCenter,
                        sampler
                );
            }
        };
    }

    /**
     * Mounted-sail variant; its behaviour is defined entirely by FixedWingMountedSails.model.
     */
    public static FlapModel flapModel(
            List<SymmetricSailFlapAllocation.Effector> effectors,
            Vector3d forward,
            Vector3d airPosition,
            SymmetricSailFlapAllocation.PressureSampler sampler,
            boolean[] coefficientControl
    ) {
        return FixedWingMountedSails.model(effectors, forward, airPosition, sampler, coefficientControl);
    }

    /**
     * Sets the control layout used throughout: wing loadings, then one flap angle per range, then
     * one loading per mounted sail. Two wings, three ranges and one sail give six controls, with
     * the flaps at indices 2 to 4.
     */
    public static int controlCount(List<Wing> wings, List<AngleRange> ranges, FlapModel flaps) {
        return wings.size() + ranges.size() + flaps.sailControls().size();
    }

    /**
     * Sums the predicted wrenches of flap components 0 through angleDegrees.length − 1 and passes
     * the same sail loadings to each. An empty angle array gives the zero wrench.
     */
    public static SymmetricSailFlapAllocation.Wrench flapWrench(
            FlapModel flaps,
            double[] angleDegrees,
            double[] sailControls,
            double relativeSpeed
    ) {
        SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
        for (int component = 0; component < angleDegrees.length; component++) {
            total = total.add(flaps.predict(component, angleDegrees[component], relativeSpeed, sailControls));
        }
        return total;
    }

    /**
     * Flap angle limits in degrees. trim and verifyAt narrow them further to ±30 degrees times the
     * actuator scale.
     */
    public record AngleRange(double min, double max) {
    }

    public static Estimate estimate(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg
    ) {
        // Same search with no passive body.
        return estimate(wings, ranges, flaps, forward, massKg, PassiveModel.NONE);
    }

    public static Estimate estimate(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        // Runs only the speed search; no control values are produced.
        return search(wings, ranges, flaps, forward, massKg, passive).estimate();
    }

    /**
     * Carries the estimate plus a reason and the raw speeds found, which solve copies into
     * Solution. A candidate is NaN when its step was not reached.
     */
    private record Search(Estimate estimate, String reason, double v1Candidate, double vrCandidate) {
    }

    /**
     * VERIFIED reuses the previous controls, RETRIMMED keeps the previous speeds with new
     * controls, and SEARCHED ran a full solve.
     */
    public enum RefreshKind {
        VERIFIED,
        RETRIMMED,
        SEARCHED
    }

    public record Refresh(Solution solution, RefreshKind kind) {
    }

    /**
     * Both speeds come from minimum. V1 uses the full actuator range with lower bound 0; Vr uses
     * scale 0.8 and starts 20% above V1, so V1 = 50 searches Vr from 60 upward.
     */
    private static Search search(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        // forward must be a unit vector with no vertical part, because acceptable reads lift from
        // force.y and removes the forward part of the force error.
        if (!forward.isFinite()
                || Math.abs(forward.lengthSquared() - 1.0D) > 1.0E-6D
                || Math.abs(forward.y) > 1.0E-6D
                || !Double.isFinite(massKg)
                || massKg <= 1.0E-6D) {
            return new Search(Estimate.unavailable(), "invalid_input", Double.NaN, Double.NaN);
        }
        // With nothing able to produce force, the search stops with NO_WINGS before any sampling.
        if (wings.isEmpty() && ranges.isEmpty() && !passive.present()) {
            return new Search(new Estimate(Status.NO_WINGS, 0.0D, 0.0D, 0.0D), "no_effectors", Double.NaN, Double.NaN);
        }

        // Computed before the speed searches so that NO_TRIM results can still report it.
        double centerOffset = liftCenterOffset(wings, ranges, flaps, forward, passive);
        // A passive body or a speed-sampling flap model selects the lattice scan in minimum for
        // both searches.
        boolean boundedModel = passive.present() || flaps.requiresSpeedSampling();
        double v1 = minimum(wings, ranges, flaps, forward, massKg, 1.0D, passive, 0.0D, boundedModel);
        if (!Double.isFinite(v1)) {
            return new Search(new Estimate(Status.NO_TRIM, 0.0D, 0.0D, centerOffset), "v1_search", v1, Double.NaN);
        }
        // Scale 0.8 limits wing loadings to 0.8 and flap angles to ±24 degrees at Vr, and the 1.2
        // factor keeps Vr at least 20% above V1.
        double vr = minimum(wings, ranges, flaps, forward, massKg, 0.8D, passive, v1 * 1.2D, boundedModel);
        if (Double.isFinite(v1) && Double.isFinite(vr)) {
            return new Search(new Estimate(Status.READY, v1, vr, centerOffset), "ready", v1, vr);
        }
        // Reached only when Vr was not found; the V1 candidate is still returned alongside the
        // failed Vr.
        return new Search(new Estimate(Status.NO_TRIM, 0.0D, 0.0D, centerOffset), "vr_search", v1, vr);
    }

    /**
     * Averages arms weighted by each wing's upward maxLift at unit speed, with negative lift
     * clamped to zero, and returns the distance of that mean from the origin. Arms (1,0,0) and
     * (−1,0,0) with lifts 2 and 1 give (1/3,0,0), an offset of about 0.333.
     */
    private static double liftCenterOffset(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            PassiveModel passive
    ) {
        var weightedArm = new Vector3d(passive.weightedLiftArm());
        double totalLift = passive.referenceLift();
        for (Wing wing : wings) {
            double lift = Math.max(0.0D, sample(wing, forward, 1.0D).maxLift().y);
            weightedArm.fma(lift, wing.arm());
            totalLift += lift;
        }
        // Each mounted sail is placed where its effector would be at angle 0 clamped into its flap
        // range, so a range of [5, 20] places it at 5 degrees.
        for (int i = 0; i < flaps.sailControls().size(); i++) {
            var control = flaps.sailControls().get(i);
            AngleRange range = ranges.get(control.effector());
            Wing wing = flaps.mountedWing(i, Math.max(range.min(), Math.min(range.max(), 0.0D)));
            double lift = Math.max(0.0D, sample(wing, forward, 1.0D).maxLift().y);
            weightedArm.fma(lift, wing.arm());
            totalLift += lift;
        }
        // Returns 0 instead of dividing when there is no positive lift.
        return totalLift > 1.0E-12D ? weightedArm.div(totalLift).length() : 0.0D;
    }

    /**
     * Samples a wing in airflow along forward at the given speed. trim reads maxLift and force
     * from the result, and wrenchAt reads force.
     */
    private static IntegratedSailAerodynamics.Sample sample(Wing wing, Vector3d forward, double relativeSpeed) {
        return IntegratedSailAerodynamics.sample(
                new Vector3d(forward).mul(relativeSpeed),
                forward,
                wing.normal(),
                wing.density(),
                wing.tier(),
                wing.mode()
        );
    }

    /**
     * Fills the speeds by search, then trims and stores the controls at each speed. If the
     * estimate is not READY, both arrays stay zero-filled at the full control count.
     */
    public static Solution solve(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        Search searched = search(wings, ranges, flaps, forward, massKg, passive);
        Estimate estimate = searched.estimate();
        String trimReason = searched.reason();
        double[] v1Controls = new double[controlCount(wings, ranges, flaps)];
        double[] vrControls = v1Controls.clone();
        if (estimate.ready()) {
            // V1 controls use the full range and Vr controls the 0.8 range. The Vr trim runs only
            // after the V1 trim succeeds, so the reason names the first failure.
            if (!trim(wings, ranges, flaps, forward, massKg, estimate.v1(), 1.0D, passive, v1Controls)) {
                trimReason = "v1_controls";
            } else if (!trim(wings, ranges, flaps, forward, massKg, estimate.vr(), 0.8D, passive, vrControls)) {
                trimReason = "vr_controls";
            }
            // Any trim failure downgrades the result to NO_TRIM with zero speeds, but keeps the
            // lift centre offset and the search candidates.
            if (!trimReason.equals("ready")) {
                estimate = new Estimate(Status.NO_TRIM, 0.0D, 0.0D, estimate.liftCenterOffset());
            }
        }
        return new Solution(estimate, v1Controls, vrControls, trimReason, searched.v1Candidate(), searched.vrCandidate());
    }

    /**
     * Returns null whenever the previous result cannot be reused; refresh then runs a full search.
     */
    public static Refresh revalidate(
            Solution previous,
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        // The previous speeds must meet the limits trimAtSpeeds enforces: V1 finite and positive,
        // and Vr finite, at most 512 and at least 1.2 times V1.
        if (previous == null
                || !validTrimInput(forward, massKg)
                || !previous.estimate().ready()
                || !Double.isFinite(previous.estimate().v1())
                || previous.estimate().v1() <= 0.0D
                || !Double.isFinite(previous.estimate().vr())
                || previous.estimate().vr() > 512.0D
                || previous.estimate().vr() < previous.estimate().v1() * 1.2D) {
            return null;
        }
        double[] v1Controls = previous.v1Controls();
        double[] vrControls = previous.vrControls();
        RefreshKind kind = RefreshKind.VERIFIED;
        // A previous solution built for a different control count fails verify here and goes on to
        // a retrim at the old speeds.
        if (!verify(previous, wings, ranges, flaps, forward, massKg, passive)) {
            v1Controls = new double[controlCount(wings, ranges, flaps)];
            vrControls = v1Controls.clone();
            // Trims into fresh arrays, so a failed retrim leaves the previous controls untouched.
            if (!trim(wings, ranges, flaps, forward, massKg, previous.estimate().v1(), 1.0D, passive, v1Controls)
                    || !trim(wings, ranges, flaps, forward, massKg, previous.estimate().vr(), 0.8D, passive, vrControls)) {
                return null;
            }
            kind = RefreshKind.RETRIMMED;
        }
        // The speeds are carried over, but the lift centre is recomputed for the current wings,
        // flaps and passive body.
        Estimate estimate = new Estimate(
                Status.READY,
                previous.estimate().v1(),
                previous.estimate().vr(),
                liftCenterOffset(wings, ranges, flaps, forward, passive)
        );
        var solution = new Solution(
                estimate,
                v1Controls,
                vrControls,
                kind.name().toLowerCase(Locale.ROOT),
                estimate.v1(),
                estimate.vr()
        );
        // The assembled solution is verified once more, so controls are returned only if verify
        // accepts them as well as trim.
        return verify(solution, wings, ranges, flaps, forward, massKg, passive)
                ? new Refresh(solution, kind)
                : null;
    }

    /**
     * Tries to reuse or retrim at the previous speeds first. Otherwise a full solve always yields
     * a Refresh, even when its estimate is not READY.
     */
    public static Refresh refresh(
            Solution previous,
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        Refresh revalidated = revalidate(previous, wings, ranges, flaps, forward, massKg, passive);
        return revalidated != null
                ? revalidated
                : new Refresh(solve(wings, ranges, flaps, forward, massKg, passive), RefreshKind.SEARCHED);
    }

    /**
     * Trims a flight reference at the given V1 and Vr without searching for those speeds, unlike
     * {@link #solve(List, List, FlapModel, Vector3d, double, PassiveModel)}.
     */
    public static Solution trimAtSpeeds(
            double v1,
            double vr,
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        // Returns null on invalid input instead of a NO_TRIM solution. With v1 = 50, vr must lie
        // in [60, 512].
        if (!validTrimInput(forward, massKg)
                || !Double.isFinite(v1) || v1 <= 0.0D
                || !Double.isFinite(vr) || vr > 512.0D || vr < v1 * 1.2D) {
            return null;
        }
        double[] v1Controls = new double[controlCount(wings, ranges, flaps)];
        double[] vrControls = v1Controls.clone();
        if (!trim(wings, ranges, flaps, forward, massKg, v1, 1.0D, passive, v1Controls)
                || !trim(wings, ranges, flaps, forward, massKg, vr, 0.8D, passive, vrControls)) {
            return null;
        }
        var estimate = new Estimate(Status.READY, v1, vr, liftCenterOffset(wings, ranges, flaps, forward, passive));
        // The trim reason is fixed to "flight_reference", and the candidates are the given speeds.
        var solution = new Solution(estimate, v1Controls, vrControls, "flight_reference", v1, vr);
        return verify(solution, wings, ranges, flaps, forward, massKg, passive) ? solution : null;
    }

    /** Returns whether the airframe can be trimmed, with reduced actuator range, at the given speed. */
    public static boolean trimsAtFlightSpeed(
            double relativeSpeed,
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        // The speed must lie in (0, 512]. verifyAt rechecks the trimmed controls against their
        // bounds and the actual wrench.
        if (!validTrimInput(forward, massKg)
                || !Double.isFinite(relativeSpeed)
                || relativeSpeed <= 0.0D
                || relativeSpeed > 512.0D) {
            return false;
        }
        var controls = new double[controlCount(wings, ranges, flaps)];
        return trim(wings, ranges, flaps, forward, massKg, relativeSpeed, 0.8D, passive, controls)
                && verifyAt(controls, wings, ranges, flaps, forward, massKg, relativeSpeed, 0.8D, passive);
    }

    /**
     * The same input checks that open search, returned as a boolean for the callers that answer
     * null or false.
     */
    private static boolean validTrimInput(Vector3d forward, double massKg) {
        return forward.isFinite()
                && Math.abs(forward.lengthSquared() - 1.0D) <= 1.0E-6D
                && Math.abs(forward.y) <= 1.0E-6D
                && Double.isFinite(massKg)
                && massKg > 1.0E-6D;
    }

    /**
     * Rechecks each control set at its own speed and scale: V1 controls at full range, Vr controls
     * at 0.8.
     */
    public static boolean verify(
            Solution solution,
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            PassiveModel passive
    ) {
        if (!validTrimInput(forward, massKg) || !solution.estimate().ready()) {
            return false;
        }
        return verifyAt(solution.v1Controls(), wings, ranges, flaps, forward, massKg,
                        solution.estimate().v1(), 1.0D, passive)
                && verifyAt(solution.vrControls(), wings, ranges, flaps, forward, massKg,
                        solution.estimate().vr(), 0.8D, passive);
    }

    /**
     * Rejects controls that are out of bounds or whose wrench fails acceptable at the given speed.
     */
    private static boolean verifyAt(
            double[] controls,
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            double relativeSpeed,
            double actuatorScale,
            PassiveModel passive
    ) {
        // A control count mismatch returns false here instead of throwing as wrenchAt does.
        if (controls.length != controlCount(wings, ranges, flaps)) {
            return false;
        }
        for (int control = 0; control < controls.length; control++) {
            if (!Double.isFinite(controls[control])) {
                return false;
            }
            // Flap angles must lie within the range clipped to ±30 degrees times the scale, with
            // 1e-9 slack for rounding in trim's mapping. At scale 0.8, a range of [−40, 40] allows
            // [−24, 24].
            if (control >= wings.size() && control < wings.size() + ranges.size()) {
                var range = ranges.get(control - wings.size());
                if (controls[control] < Math.max(range.min(), -30.0D * actuatorScale) - 1.0E-9D
                        || controls[control] > Math.min(range.max(), 30.0D * actuatorScale) + 1.0E-9D) {
                    return false;
                }
            } else if (controls[control] < 0.0D || controls[control] > actuatorScale) {
                // Wing and mounted sail loadings outside [0, actuatorScale] fail, with no slack.
                return false;
            }
        }
        var wrench = wrenchAt(controls, wings, ranges, flaps, forward, relativeSpeed, passive);
        Vector3d force = wrench.force();
        Vector3d torque = wrench.torque();
        return force.isFinite() && torque.isFinite() && acceptable(force, torque, forward, massKg);
    }

    /**
     * Returns the lowest speed at which trim succeeds, to within the bisection width, or NaN if
     * none is found up to 512.
     */
    private static double minimum(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            double actuatorScale,
            PassiveModel passive,
            double lowerBound,
            boolean boundedModel
    ) {
        if (lowerBound > 512.0D) {
            // Nothing above the search limit is considered.
            return Double.NaN;
        }
        // A lower bound that already trims is returned unchanged; for the V1 search that bound is
        // 0.
        if (trim(wings, ranges, flaps, forward, massKg, lowerBound, actuatorScale, passive)) {
            return lowerBound;
        }
        double low = lowerBound;
        // high starts at 1 or at the lower bound, whichever is larger, for the growing bracket.
        double high = Math.max(1.0D, lowerBound);
        if (boundedModel) {
            // Trim need not be monotonic in speed here, so scan a fixed geometric speed lattice
            // (plus the passive model's own speeds) for the first trimmable speed, then bisect
            // below it.
            var speeds = new TreeSet<Double>();
            // Builds the lattice in 10% geometric steps from 0.05, keeping only speeds above the
            // lower bound.
            for (double candidate = 0.05D; candidate < 512.0D; candidate *= 1.1D) {
                if (candidate > lowerBound) {
                    speeds.add(candidate);
                }
            }
            for (double candidate : passive.searchSpeeds(massKg)) {
                if (Double.isFinite(candidate) && candidate > lowerBound && candidate <= 512.0D) {
                    speeds.add(candidate);
                }
            }
            // 512 is always included, so the scan reaches the search limit.
            speeds.add(512.0D);
            high = Double.NaN;
            // The TreeSet iterates in ascending order. high becomes the lowest lattice speed that
            // trims, and low the last one that failed, or the lower bound.
            for (double candidate : speeds) {
                if (trim(wings, ranges, flaps, forward, massKg, candidate, actuatorScale, passive)) {
                    high = candidate;
                    break;
                }
                low = candidate;
            }
            if (!Double.isFinite(high)) {
                return Double.NaN;
            }
        } else {
            // Grows the bracket by 1.5 each time: 1, 1.5, 2.25, 3.375 and so on, capped at 512.
            // Each failing speed becomes low.
            while (!trim(wings, ranges, flaps, forward, massKg, high, actuatorScale, passive)) {
                if (high >= 512.0D) {
                    return Double.NaN;
                }
                low = high;
                high = Math.min(512.0D, high * 1.5D);
            }
        }
        // low is always a speed that failed and high one that trimmed. Twelve halvings shrink the
        // bracket 4096-fold, so a [10, 11] bracket ends about 0.00024 wide.
        for (int iteration = 0; iteration < 12; iteration++) {
            double middle = (low + high) * 0.5D;
            if (trim(wings, ranges, flaps, forward, massKg, middle, actuatorScale, passive)) {
                high = middle;
            } else {
                low = middle;
            }
        }
        // On the lattice path the result is raised by 0.02% if that speed still trims; otherwise
        // high is kept.
        double marginedHigh = boundedModel ? Math.min(512.0D, high * 1.0002D) : high;
        return trim(wings, ranges, flaps, forward, massKg, marginedHigh, actuatorScale, passive)
                ? marginedHigh
                : high;
    }

    /**
     * Feasibility-only form used by minimum; no controls are written.
     */
    private static boolean trim(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            double relativeSpeed,
            double actuatorScale,
            PassiveModel passive
    ) {
        return trim(wings, ranges, flaps, forward, massKg, relativeSpeed, actuatorScale, passive, null);
    }

    /**
     * The default lift margin of 1.025 aims the solver at 2.5% more lift than massKg.
     */
    private static boolean trim(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            double relativeSpeed,
            double actuatorScale,
            PassiveModel passive,
            double[] output
    ) {
        return trim(wings, ranges, flaps, forward, massKg, relativeSpeed, actuatorScale, passive, output, 1.025D);
    }

    /**
     * Each of up to 12 passes linearises the wrench around the current normalised values,
     * minimises the squared residual over the unit box, and line-searches that step on the actual
     * wrench. On success, output receives wing loadings and flap angles in physical units.
     */
    private static boolean trim(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            double relativeSpeed,
            double actuatorScale,
            PassiveModel passive,
            double[] output,
            double liftMargin
    ) {
        // With mounted sails, a flap's wrench depends on the sail loadings, so those cases go to
        // coupledTrim instead of summing per-control wrenches here.
        if (!flaps.sailControls().isEmpty()) {
            return coupledTrim(wings, ranges, flaps, forward, massKg, relativeSpeed, actuatorScale, passive, output, liftMargin);
        }
        int wingCount = wings.size();
        int rangeCount = ranges.size();
        int variableCount = wingCount + rangeCount;
        List<IntegratedSailAerodynamics.Sample> wingSamples = wings.stream()
                .map(wing -> sample(wing, forward, relativeSpeed))
                .toList();
        // The passive wrench does not depend on the controls; it is added to every trial.
        SymmetricSailFlapAllocation.Wrench passiveWrench = passive.predict(relativeSpeed);
        if (!passiveWrench.force().isFinite() || !passiveWrench.torque().isFinite()) {
            throw new IllegalArgumentException("Invalid passive wrench");
        }
        // With no controls, the passive wrench alone decides.
        if (variableCount == 0) {
            return acceptable(passiveWrench.force(), passiveWrench.torque(), forward, massKg);
        }
        // Without flaps, lift is bounded by each wing's possible lift at the scaled loading, which
        // rejects a speed cheaply. With massKg = 1000, the upper sum must reach 999 and the lower
        // sum must not exceed 1040.
        if (rangeCount == 0) {
            double minimumLift = passiveWrench.force().y;
            double maximumLift = minimumLift;
            for (var sample : wingSamples) {
                minimumLift += Math.min(0.0D, sample.maxLift().y * actuatorScale);
                maximumLift += Math.max(0.0D, sample.maxLift().y * actuatorScale);
            }
            if (maximumLift < massKg * 0.999D || minimumLift > massKg * 1.04D) {
                return false;
            }
        }

        // values are normalised to [0, 1]; lower and upper map them to loadings in [0,
        // actuatorScale] or to flap angles.
        double[] values = new double[variableCount];
        double[] lower = new double[variableCount];
        double[] upper = new double[variableCount];
        for (int i = 0; i < variableCount; i++) {
            // Each flap range is intersected with ±30 degrees times the scale, and an empty
            // intersection makes trim impossible.
            lower[i] = i < wingCount ? 0.0D : Math.max(ranges.get(i - wingCount).min(), -30.0D * actuatorScale);
            upper[i] = i < wingCount ? actuatorScale : Math.min(ranges.get(i - wingCount).max(), 30.0D * actuatorScale);
            if (lower[i] > upper[i]) {
                return false;
            }
            // Start flaps at their zero angle, clamped to the range, rather than at the range minimum.
            if (i >= wingCount && upper[i] > lower[i]) {
                // With lower −10 and upper 24 the start is 10/34 ≈ 0.294, which maps back to 0
                // degrees. A range lying wholly above or below zero starts at its end nearer zero.
                values[i] = Math.max(0.0D, Math.min(1.0D, (0.0D - lower[i]) / (upper[i] - lower[i])));
            }
        }

        // For a wing, the mapped value is the loading passed to the sample's force, and the torque
        // is arm × force. For a flap, the mapped value is an angle passed to plain predict with no
        // sail coefficients.
        var wrenchAt = (BiFunction<Integer, Double, SymmetricSailFlapAllocation.Wrench>) (control, value) -> {
            double angle = lower[control] + (upper[control] - lower[control]) * value;
            if (control >= wingCount) {
                var wrench = flaps.predict(control - wingCount, angle, relativeSpeed);
                if (!wrench.force().isFinite() || !wrench.torque().isFinite()) {
                    throw new IllegalArgumentException("Invalid flap wrench");
                }
                return wrench;
            }
            Vector3d force = wingSamples.get(control).force(angle);
            return new SymmetricSailFlapAllocation.Wrench(force, new Vector3d(wings.get(control).arm()).cross(force));
        };

        // Each pass rebuilds the linear model at the current values.
        for (int pass = 0; pass < 12; pass++) {
            var matrix = new double[variableCount][6];
            // residual starts from the passive components with the lift target removed from row 1.
            // A zero model residual therefore means lift equal to liftMargin times massKg, with no
            // off-axis force and no torque.
            var residual = components(passiveWrench.force(), passiveWrench.torque(), forward, massKg);
            residual[1] -= liftMargin;
            double largestColumn = 0.0D;
            for (int control = 0; control < variableCount; control++) {
                double value = values[control];
                // Central difference with step 0.001 clamped to the box, so at value 0 it becomes
                // one-sided over [0, 0.001].
                double step = 0.001D;
                double from = Math.max(0.0D, value - step);
                double to = Math.min(1.0D, value + step);
                var base = wrenchAt.apply(control, value);
                var start = wrenchAt.apply(control, from);
                var end = wrenchAt.apply(control, to);
                var forceDerivative = new Vector3d(end.force()).sub(start.force()).div(to - from);
                var torqueDerivative = new Vector3d(end.torque()).sub(start.torque()).div(to - from);
                matrix[control] = components(forceDerivative, torqueDerivative, forward, massKg);
                var baseComponents = components(base.force(), base.torque(), forward, massKg);
                for (int component = 0; component < 6; component++) {
                    // Adds each control's wrench minus its linear term, so that residual +
                    // matrix·x reproduces the current total at x = values.
                    residual[component] += baseComponents[component] - matrix[control][component] * value;
                    // Sums the squared Frobenius norm of the matrix. This bounds the largest
                    // eigenvalue of its Gram matrix from above, and the descent divides each step
                    // by it.
                    largestColumn += matrix[control][component] * matrix[control][component];
                }
            }

            var projected = values.clone();
            var projectedAnchor = projected.clone();
            double largestEigenvalue = largestColumn;
            // If every column is near zero, the descent is skipped and projected stays equal to
            // values.
            if (largestEigenvalue > 1.0E-20D) {
                // Projected gradient descent with Nesterov momentum (FISTA) over the unit box.
                double momentum = 1.0D;
                for (int iteration = 0; iteration < 1536; iteration++) {
                    // gradient is the model residual at the extrapolated point; projecting it onto
                    // each column below gives that control's derivative.
                    var gradient = residual.clone();
                    for (int control = 0; control < variableCount; control++) {
                        for (int component = 0; component < 6; component++) {
                            gradient[component] += matrix[control][component] * projectedAnchor[control];
                        }
                    }
                    // The FISTA momentum sequence starts at 1 and goes on to 1.618, 2.194 and so
                    // on.
                    double nextMomentum = (1.0D + Math.sqrt(1.0D + 4.0D * momentum * momentum)) / 2.0D;
                    boolean unchanged = true;
                    for (int control = 0; control < variableCount; control++) {
                        double derivative = 0.0D;
                        for (int component = 0; component < 6; component++) {
                            derivative += matrix[control][component] * gradient[component];
                        }
                        double candidate = Math.max(0.0D, Math.min(1.0D, projectedAnchor[control] - derivative / largestEigenvalue));
                        // The loop ends early only when both the projected point and the
                        // extrapolated point stop moving; otherwise it is capped at 1536
                        // iterations.
                        if (candidate != projected[control] || projectedAnchor[control] != projected[control]) {
                            unchanged = false;
                        }
                        projectedAnchor[control] = candidate
                                + ((momentum - 1.0D) / nextMomentum) * (candidate - projected[control]);
                        projected[control] = candidate;
                    }
                    if (unchanged) {
                        break;
                    }
                    momentum = nextMomentum;
                }
            }

            double currentResidual = Double.POSITIVE_INFINITY;
            double[] bestValues = values;
            // Tries the full step, then seven halvings, and finally blend 0, which is the current
            // point: 1, 0.5, …, 1/128, 0.
            for (int reduction = 0; reduction < 9; reduction++) {
                double blend = reduction == 8 ? 0.0D : Math.pow(0.5D, reduction);
                var trial = new double[variableCount];
                var total = new Vector3d(passiveWrench.force());
                var torque = new Vector3d(passiveWrench.torque());
                for (int control = 0; control < variableCount; control++) {
                    trial[control] = values[control] + blend * (projected[control] - values[control]);
                    var wrench = wrenchAt.apply(control, trial[control]);
                    total.add(wrench.force());
                    torque.add(wrench.torque());
                }
                // Success is judged on the actual nonlinear wrench against acceptable's 0.999 lift
                // floor, not against the lift margin target.
                if (acceptable(total, torque, forward, massKg)) {
                    if (output != null) {
                        for (int i = 0; i < variableCount; i++) {
                            // Writes physical values: loadings for wings and degrees for flaps.
                            output[i] = lower[i] + (upper[i] - lower[i]) * trial[i];
                        }
                    }
                    return true;
                }
                // Trials that fail are ranked by score against massKg times liftMargin, and the
                // best becomes the next pass's starting point.
                double trialResidual = score(total, torque, forward, massKg * liftMargin);
                if (trialResidual < currentResidual) {
                    currentResidual = trialResidual;
                    bestValues = trial;
                }
            }
            // If the best trial equals the current values, either the blend-0 trial or a descent
            // that did not move, trim fails instead of repeating the same pass.
            if (Arrays.equals(values, bestValues)) {
                return false;
            }
            values = bestValues;
        }
        return false;
    }

    /**
     * Uses the same scheme as trim, but mounted sail loadings are variables too, and the linear
     * model is built around the full wrench because a sail loading changes its effector's flap
     * wrench. output receives physical controls in controlCount order.
     */
    private static boolean coupledTrim(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            double relativeSpeed,
            double actuatorScale,
            PassiveModel passive,
            double[] output,
            double liftMargin
    ) {
        int wingCount = wings.size();
        int rangeEnd = wingCount + ranges.size();
        int variableCount = controlCount(wings, ranges, flaps);
        double[] lower = new double[variableCount];
        double[] upper = new double[variableCount];
        double[] values = new double[variableCount];
        for (int control = 0; control < variableCount; control++) {
            // Only indices in the flap range block are signed angles; wings and mounted sails are
            // loadings in [0, actuatorScale].
            boolean signedFlap = control >= wingCount && control < rangeEnd;
            lower[control] = signedFlap
                    ? Math.max(ranges.get(control - wingCount).min(), -30.0D * actuatorScale)
                    : 0.0D;
            upper[control] = signedFlap
                    ? Math.min(ranges.get(control - wingCount).max(), 30.0D * actuatorScale)
                    : actuatorScale;
            if (lower[control] > upper[control]) {
                return false;
            }
            if (signedFlap && upper[control] > lower[control]) {
                values[control] = Math.max(0.0D, Math.min(
                        1.0D,
                        (0.0D - lower[control]) / (upper[control] - lower[control])
                ));
            }
        }

        // Maps normalised values to physical controls in the order wrenchAt expects.
        var angles = (Function<double[], double[]>) normalized -> {
            var result = new double[variableCount];
            for (int i = 0; i < variableCount; i++) {
                result[i] = lower[i] + (upper[i] - lower[i]) * normalized[i];
            }
            return result;
        };
        // Gives the wrench that a column differences: a wing's own force and torque, or the whole
        // wrench of the flap effector that a flap or mounted sail acts on, sampled with the
        // current sail loadings.
        var sampleTerm = (BiFunction<Integer, double[], SymmetricSailFlapAllocation.Wrench>) (term, angleValues) -> {
            if (term < wingCount) {
                Vector3d force = sample(wings.get(term), forward, relativeSpeed).force(angleValues[term]);
                return new SymmetricSailFlapAllocation.Wrench(
                        force,
                        new Vector3d(wings.get(term).arm()).cross(force)
                );
            }
            // A mounted sail's effector comes from its SailControl, so its column measures how its
            // loading changes that effector's flap wrench.
            int flapControl = term < rangeEnd
                    ? term - wingCount
                    : flaps.sailControls().get(term - rangeEnd).effector();
            int flapAxis = wingCount + flapControl;
            return flaps.predict(
                    flapControl,
                    angleValues[flapAxis],
                    relativeSpeed,
                    java.util.Arrays.copyOfRange(angleValues, rangeEnd, variableCount)
            );
        };

        for (int pass = 0; pass < 12; pass++) {
            var currentAngles = angles.apply(values);
            // The current total comes from wrenchAt, which includes the passive body and every
            // control and throws on any value outside its limits.
            var current = wrenchAt(currentAngles, wings, ranges, flaps, forward, relativeSpeed, passive);
            // Subtracting matrix·values below makes the linear model match this actual total at x
            // = values.
            var residual = components(current.force(), current.torque(), forward, massKg);
            residual[1] -= liftMargin;
            double[][] matrix = new double[variableCount][6];
            // The squared Frobenius norm of the matrix, used as largestColumn is in trim.
            double lipschitz = 0.0D;
            for (int control = 0; control < variableCount; control++) {
                double step = 0.001D;
                double from = Math.max(0.0D, values[control] - step);
                double to = Math.min(1.0D, values[control] + step);
                var fromAngles = currentAngles.clone();
                var toAngles = currentAngles.clone();
                fromAngles[control] = lower[control] + (upper[control] - lower[control]) * from;
                toAngles[control] = lower[control] + (upper[control] - lower[control]) * to;
                var fromWrench = sampleTerm.apply(control, fromAngles);
                var toWrench = sampleTerm.apply(control, toAngles);
                var forceColumn = new Vector3d(toWrench.force()).sub(fromWrench.force()).div(to - from);
                var torqueColumn = new Vector3d(toWrench.torque()).sub(fromWrench.torque()).div(to - from);
                matrix[control] = components(forceColumn, torqueColumn, forward, massKg);
                for (int component = 0; component < 6; component++) {
                    residual[component] -= matrix[control][component] * values[control];
                    lipschitz += matrix[control][component] * matrix[control][component];
                }
            }
            var projected = values.clone();
            var projectedAnchor = projected.clone();
            double momentum = 1.0D;
            if (lipschitz > 1.0E-20D) {
                for (int iteration = 0; iteration < 1536; iteration++) {
                    var gradient = residual.clone();
                    for (int control = 0; control < variableCount; control++) {
                        for (int component = 0; component < 6; component++) {
                            gradient[component] += matrix[control][component] * projectedAnchor[control];
                        }
                    }
                    double nextMomentum = (1.0D + Math.sqrt(1.0D + 4.0D * momentum * momentum)) / 2.0D;
                    boolean unchanged = true;
                    for (int control = 0; control < variableCount; control++) {
                        double derivative = 0.0D;
                        for (int component = 0; component < 6; component++) {
                            derivative += matrix[control][component] * gradient[component];
                        }
                        double candidate = Math.max(0.0D, Math.min(1.0D,
                                projectedAnchor[control] - derivative / lipschitz));
                        if (candidate != projected[control] || projectedAnchor[control] != projected[control]) {
                            unchanged = false;
                        }
                        projectedAnchor[control] = candidate
                                + ((momentum - 1.0D) / nextMomentum) * (candidate - projected[control]);
                        projected[control] = candidate;
                    }
                    if (unchanged) {
                        break;
                    }
                    momentum = nextMomentum;
                }
            }

            var best = values;
            double bestResidual = Double.POSITIVE_INFINITY;
            for (int reduction = 0; reduction < 9; reduction++) {
                double blend = reduction == 8 ? 0.0D : Math.pow(0.5D, reduction);
                var trial = new double[variableCount];
                for (int control = 0; control < variableCount; control++) {
                    trial[control] = values[control] + blend * (projected[control] - values[control]);
                }
                var trialAngles = angles.apply(trial);
                var next = wrenchAt(trialAngles, wings, ranges, flaps, forward, relativeSpeed, passive);
                if (acceptable(next.force(), next.torque(), forward, massKg)) {
                    if (output != null) {
                        // The mapped controls are already physical, so they are copied straight
                        // into output.
                        System.arraycopy(trialAngles, 0, output, 0, variableCount);
                    }
                    return true;
                }
                double trialResidual = score(next.force(), next.torque(), forward, massKg * liftMargin);
                if (trialResidual < bestResidual) {
                    bestResidual = trialResidual;
                    best = trial;
                }
            }
            if (java.util.Arrays.equals(values, best)) {
                return false;
            }
            values = best;
        }
        return false;
    }

    /**
     * Trims at full actuator range with a lift margin of 1.0, so the solver aims at lift equal to
     * massKg. Returns the physical controls, or null if trim fails; neither the input nor the
     * speed is range-checked here.
     */
    public static double[] levelControls(
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double massKg,
            double relativeSpeed,
            PassiveModel passive
    ) {
        var controls = new double[controlCount(wings, ranges, flaps)];
        return trim(wings, ranges, flaps, forward, massKg, relativeSpeed, 1.0D, passive, controls, 1.0D)
                ? controls
                : null;
    }

    /**
     * Sums the passive, wing and flap wrenches produced by the given controls at a relative speed.
     * The controls must be in the same order as those produced by {@link #solve}.
     */
    public static SymmetricSailFlapAllocation.Wrench wrenchAt(
            double[] controls,
            List<Wing> wings,
            List<AngleRange> ranges,
            FlapModel flaps,
            Vector3d forward,
            double relativeSpeed,
            PassiveModel passive
    ) {
        // Requires exactly controlCount entries, and any non-finite or out-of-range entry throws.
        if (controls.length != controlCount(wings, ranges, flaps)) {
            throw new IllegalArgumentException("Trim control count");
        }
        var passiveWrench = passive.predict(relativeSpeed);
        var force = new Vector3d(passiveWrench.force());
        var torque = new Vector3d(passiveWrench.torque());
        // Mounted sail loadings are passed into every flap prediction and add no wrench of their
        // own to this sum.
        double[] mountedSailControls = java.util.Arrays.copyOfRange(
                controls,
                wings.size() + ranges.size(),
                controls.length
        );
        for (int control = 0; control < controls.length; control++) {
            if (!Double.isFinite(controls[control])) {
                throw new IllegalArgumentException("Invalid trim control");
            }
            // Wing loadings must lie in [0, 1] and add arm × force as torque.
            if (control < wings.size()) {
                if (controls[control] < 0.0D || controls[control] > 1.0D) {
                    throw new IllegalArgumentException("Invalid wing loading");
                }
                Vector3d wingForce = sample(wings.get(control), forward, relativeSpeed).force(controls[control]);
                force.add(wingForce);
                torque.add(new Vector3d(wings.get(control).arm()).cross(wingForce));
            } else if (control < wings.size() + ranges.size()) {
                AngleRange range = ranges.get(control - wings.size());
                // Flap angles are checked against the range clipped to ±30 degrees, with no
                // actuator scale applied.
                if (controls[control] < Math.max(-30.0D, range.min())
                        || controls[control] > Math.min(30.0D, range.max())) {
                    throw new IllegalArgumentException("Invalid flap angle");
                }
                var wrench = flaps.predict(control - wings.size(), controls[control], relativeSpeed, mountedSailControls);
                force.add(wrench.force());
                torque.add(wrench.torque());
            } else if (controls[control] < 0.0D || controls[control] > 1.0D) {
                throw new IllegalArgumentException("Invalid mounted wing loading");
            }
        }
        return new SymmetricSailFlapAllocation.Wrench(force, torque);
    }

    /**
     * Requires lift of at least 99.9% of massKg, an off-axis force error of at most 4% of massKg,
     * and torque of at most 2.5% of massKg. The error is the force minus (0, massKg, 0) with its
     * forward part removed, so force along forward is ignored. For massKg = 1000: lift at least
     * 999, error at most 40, torque at most 25.
     */
    private static boolean acceptable(Vector3d force, Vector3d torque, Vector3d forward, double massKg) {
        Vector3d lateral = new Vector3d(force).sub(0.0D, massKg, 0.0D);
        lateral.fma(-lateral.dot(forward), forward);
        return force.y >= massKg * 0.999D
                && lateral.length() <= massKg * 0.04D
                && torque.length() <= massKg * 0.025D;
    }

    /**
     * Gives the solvers' six residual rows: the force with its forward part removed, divided by
     * mass, then the torque divided by mass and weighted by 4. The weight is not subtracted here;
     * trim subtracts the lift target from row 1.
     */
    private static double[] components(Vector3d force, Vector3d torque, Vector3d forward, double mass) {
        Vector3d lateral = new Vector3d(force).fma(-force.dot(forward), forward);
        return new double[]{
                lateral.x / mass,
                lateral.y / mass,
                lateral.z / mass,
                4.0D * torque.x / mass,
                4.0D * torque.y / mass,
                4.0D * torque.z / mass
        };
    }

    /**
     * Squared error weighted as in components, since 4² = 16, after removing the target weight and
     * the forward part. It changes the force vector passed in. For mass 1000, force (0, 1010, 0)
     * and zero torque give 100 / 10⁶ = 0.0001.
     */
    private static double score(Vector3d force, Vector3d torque, Vector3d forward, double mass) {
        force.sub(0.0D, mass, 0.0D);
        force.fma(-force.dot(forward), forward);
        return (force.lengthSquared() + 16.0D * torque.lengthSquared()) / (mass * mass);
    }
}
