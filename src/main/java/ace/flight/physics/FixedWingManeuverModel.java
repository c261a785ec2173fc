/*
 * Builds a compact drag and roll-rate estimate for a fixed-wing craft from a one-time sample at a
 * reference speed, then evaluates that estimate at other speeds and banks. The
 * three-parameter-list estimate method samples every wing and mounted sail to sum lift capacity,
 * roll torque authority in each direction and parasite drag. It probes each flap's roll torque
 * across its range and, when passive or flap forces depend on speed, wraps them in a SpeedBaseline
 * lambda that Estimate calls later. Estimate turns these numbers into a per-mass drag at a speed
 * and bank and a roll time for a bank change, while Cached limits reuse by tick age, topology and
 * session. forwardAcceleration bounds thrust along forward from a navigation snapshot, skipping
 * thrusters whose link index the estimate lists as aerodynamic.
 */
package ace.flight.physics;

import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Drag and roll-rate model for fixed-wing craft. */
public final class FixedWingManeuverModel {
    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private FixedWingManeuverModel() {
    }

    /** {@code normalDragPerLift < 0} selects the clamped quadratic drag law. */
    public record DragWing(double q, double share, double normalDragPerLift) {
        /**
         * Passes -1.0, so a wing built this way always uses the clamped quadratic law in drag.
         */
        public DragWing(double q, double share) {
            this(q, share, -1.0);
        }
    }

    /** Baseline forward force, upward force and torque at a speed. */
    public record SpeedSample(double forwardForce, double upForce, Vector3d torque) {
        public SpeedSample {
            // Copies the vector, so later changes to the caller's vector do not alter the stored
            // sample.
            torque = new Vector3d(torque);
        }
    }

    /** Roll torque change at one flap angle. */
    public record AngleTorque(double angle, double torqueDelta) {
    }

    /**
     * Per-flap roll diagnostic, with torque deltas measured against the torque at the neutral
     * angle and projected on forward; as built by estimate, neutralTorqueDelta is always 0.
     */
    public record FlapRollSample(int index, double minimumAngle, double neutralAngle, double maximumAngle,
                                 double minimumTorqueDelta, double neutralTorqueDelta,
                                 double maximumTorqueDelta, double positivePeakAngle,
                                 double negativePeakAngle,
                                 List<AngleTorque> samples) {
        public FlapRollSample {
            samples = List.copyOf(samples);
        }
    }

    /**
     * Reports the sums behind the roll estimate: the positive and negative bounds are the summed
     * per-direction authorities, the bias is the baseline torque about forward, and acceleration
     * is the resulting alpha.
     */
    public record RollDiagnostics(double speed, double inertiaMoment, double positiveTorqueBound,
                                  double negativeTorqueBound, double fixedTorqueBias,
                                  double fixedForwardForce, double fixedUpForce, double acceleration,
                                  List<FlapRollSample> flapSamples) {
        public RollDiagnostics {
            flapSamples = List.copyOf(flapSamples);
        }
    }

    /** Prediction of the fixed/passive wrench by speed. Null is treated as none. */
    @FunctionalInterface
    public interface SpeedBaseline {
        /**
         * drag and withCachedSpeedBaseline test for this constant by identity, so a separate
         * lambda that also returns zeros does not count as no baseline.
         */
        SpeedBaseline NONE = speed -> new SpeedSample(0.0, 0.0, new Vector3d());

        SpeedSample predict(double speed);
    }

    /**
     * Drag/roll parameters normalized at {@code referenceSpeed}.
     * {@code aerodynamicSlots} lists linked thruster slots left out of the forward thrust bound.
     */
    public record Estimate(boolean ready, double referenceSpeed, double rollAcceleration,
                           double parasite, double flapDrag, double mass, double gravity,
                           List<DragWing> wings, Set<Integer> aerodynamicSlots,
                           SpeedBaseline speedBaseline,
                           double engineRollAcceleration) {
        public Estimate(boolean ready, double referenceSpeed, double rollAcceleration,
                        double parasite, double flapDrag, double mass, double gravity,
                        List<DragWing> wings, Set<Integer> aerodynamicSlots,
                        SpeedBaseline speedBaseline) {
            this(ready, referenceSpeed, rollAcceleration, parasite, flapDrag, mass, gravity,
                    wings, aerodynamicSlots, speedBaseline, 0.0);
        }

        public Estimate(boolean ready, double referenceSpeed, double rollAcceleration,
                        double parasite, double flapDrag, double mass, double gravity,
                        List<DragWing> wings, Set<Integer> aerodynamicSlots) {
            this(ready, referenceSpeed, rollAcceleration, parasite, flapDrag, mass, gravity,
                    wings, aerodynamicSlots, SpeedBaseline.NONE);
        }

        /**
         * Normalizes every construction, including the with-methods: the lists become immutable
         * copies, a null baseline becomes NONE, and a negative or non-finite engine roll
         * acceleration becomes 0.
         */
        public Estimate {
            wings = List.copyOf(wings);
            aerodynamicSlots = Set.copyOf(aerodynamicSlots);
            speedBaseline = speedBaseline == null ? SpeedBaseline.NONE : speedBaseline;
            if (!Double.isFinite(engineRollAcceleration) || engineRollAcceleration < 0.0) {
                engineRollAcceleration = 0.0;
            }
        }

        /**
         * Rebuilds through the canonical constructor, so the new slot set is copied and the other
         * fields are normalized again.
         */
        public Estimate withAerodynamicSlots(Set<Integer> slots) {
            return new Estimate(ready, referenceSpeed, rollAcceleration, parasite, flapDrag,
                    mass, gravity, wings, slots, speedBaseline, engineRollAcceleration);
        }

        public Estimate withEngineRollAcceleration(double acceleration) {
            return new Estimate(ready, referenceSpeed, rollAcceleration, parasite, flapDrag,
                    mass, gravity, wings, aerodynamicSlots, speedBaseline, acceleration);
        }

        /** Returns a copy whose speed baseline remembers the result for the last queried speed. */
        public Estimate withCachedSpeedBaseline() {
            // NONE is kept as it is, so drag still skips the speed-range check for an estimate
            // without a sampled baseline.
            if (speedBaseline == SpeedBaseline.NONE) {
                return this;
            }
            // Single-entry memo: each copy keeps its own last speed and sample, so repeated
            // queries at one speed, such as drag at several banks, call the wrapped predictor
            // once.
            SpeedBaseline cached = new SpeedBaseline() {
                private boolean available;
                private long speedBits;
                private SpeedSample sample;

                @Override
                public SpeedSample predict(double speed) {
                    // Compares raw bits rather than values, so 0.0 and -0.0 are separate keys and
                    // a NaN speed can still hit the cache when its bit pattern repeats.
                    long bits = Double.doubleToRawLongBits(speed);
                    if (!available || speedBits != bits) {
                        SpeedSample predicted = speedBaseline.predict(speed);
                        sample = predicted;
                        speedBits = bits;
                        available = true;
                    }
                    return sample;
                }
            };
            return new Estimate(ready, referenceSpeed, rollAcceleration, parasite, flapDrag,
                    mass, gravity, wings, aerodynamicSlots, cached, engineRollAcceleration);
        }

        /**
         * Returns the larger of the aerodynamic and engine figures, for example 3.0 for 2.0 and
         * 3.0; rollTime uses this only to detect zero authority and scales the two fields
         * separately.
         */
        public double rollAcceleration() {
            return Math.max(rollAcceleration, engineRollAcceleration);
        }

        public static Estimate unavailable() {
            // Not ready, with reference speed 1, mass 1, gravity 9.81, no wings, no slots and the
            // NONE baseline.
            return new Estimate(false, 1.0, 0, 0, 0, 1.0, 9.81, List.of(), Set.of());
        }

        /**
         * Returns drag as an acceleration: required lift is weight divided by the clamped cosine
         * of the bank, less the baseline's upward force, and is spread over the wings by share.
         * Example: mass 1000, gravity 10, bank 0, one quadratic wing with share 1 and q 2 at speed
         * 50 gives lift 10000, q·v² = 5000, wing force 0.08·10⁸/15000 ≈ 533, which adds about 0.53
         * to the result.
         */
        public double drag(double speed, double bank) {
            // Sampled baselines are only used for finite speeds up to 512.
            if (speedBaseline != SpeedBaseline.NONE
                    && (!Double.isFinite(speed) || speed < 0.0 || speed > 512.0)) {
                // Outside that range a sampled baseline is not consulted, and infinite drag makes
                // the speed look unusable.
                return Double.POSITIVE_INFINITY;
            }
            SpeedSample baseline = speedBaseline.predict(speed);
            // Flooring the cosine at 0.1 caps the lift demand at ten times the weight as the bank
            // nears 90 degrees, and flooring the result at zero stops baseline up force from
            // producing negative lift.
            double lift = Math.max(0.0, mass * gravity / Math.max(0.1, Math.cos(bank))
                    - baseline.upForce());
            // Baseline forward force counts against drag, so a forward push from passive surfaces
            // lowers the result.
            double force = -baseline.forwardForce();
            for (DragWing wing : wings) {
                double l = lift * wing.share;
                // The quadratic law tends to 0.08·l when l dominates q·v² and falls as
                // 0.08·l²/(q·v²) at high speed; the 1e-9 floor avoids dividing by zero when both
                // speed and lift are zero.
                force += wing.normalDragPerLift >= 0.0
                        ? l * wing.normalDragPerLift
                        : 0.08 * l * l / Math.max(1.0e-9, wing.q * speed * speed + l);
            }
            // parasite and flapDrag were already divided by mass in estimate, so all three terms
            // are accelerations.
            return parasite * speed * speed + flapDrag * speed + force / mass;
        }

        /**
         * Treats the roll as accelerating for half the bank change and decelerating for the rest,
         * so t = 2·sqrt(|bank|/alpha), clamped to 0.5–20 s. Example: reference 50, speed 25 gives
         * ratio 0.5, scaling 0.25; with rollAcceleration 2 and no engine term, alpha is 0.5 and a
         * 1 rad bank takes about 2.83 s.
         */
        public double rollTime(double speed, double bank) {
            if (rollAcceleration() <= 1.0e-9) {
                // A fixed 5 s stands in when neither aerodynamic nor engine roll authority exists.
                return 5.0;
            }
            double ratio = Math.max(0.1, speed / referenceSpeed);
            // Authority scales with the square of the speed ratio below the reference speed and
            // only linearly above it; the 0.1 floor keeps alpha nonzero at very low speed.
            double scaling = Math.min(ratio, ratio * ratio);
            // Engine authority does not grow above the reference speed because its scaling is
            // capped at 1.
            double alpha = Math.max(rollAcceleration * scaling,
                    engineRollAcceleration * Math.min(1.0, scaling));
            return Math.min(20.0, Math.max(0.5, 2.0 * Math.sqrt(Math.abs(bank) / alpha)));
        }
    }

    /** Cache value with an explicit invalidation domain. */
    public record Cached(Estimate estimate, long tick, long topology, long session) {
        /**
         * The Long.MIN_VALUE tick acts as a sentinel, so read never returns the stored estimate.
         */
        public static Cached unavailable() {
            return new Cached(Estimate.unavailable(), Long.MIN_VALUE, -1L, -1L);
        }

        public Estimate read(long now, long currentTopology, long currentSession) {
            // Valid only when fewer than 100 ticks have passed since the tick was recorded and the
            // topology and session still match; a clock that moved backwards also invalidates it,
            // and the sentinel check comes first.
            return tick != Long.MIN_VALUE && now >= tick && now - tick < 100
                    && topology == currentTopology
                    && session == currentSession
                    ? estimate : Estimate.unavailable();
        }
    }

    /**
     * Same estimate with no passive model and no diagnostics.
     */
    public static Estimate estimate(List<FixedWingPerformance.Wing> wings,
                                    List<FixedWingPerformance.AngleRange> flaps,
                                    FixedWingPerformance.FlapModel model, Vector3d forward,
                                    Matrix3d inertia, double mass, double gravity,
                                    double speed) {
        return estimate(wings, flaps, model, forward, inertia, mass, gravity, speed,
                FixedWingPerformance.PassiveModel.NONE);
    }

    /**
     * Same estimate without a diagnostics consumer.
     */
    public static Estimate estimate(List<FixedWingPerformance.Wing> wings,
                                    List<FixedWingPerformance.AngleRange> flaps,
                                    FixedWingPerformance.FlapModel model, Vector3d forward,
                                    Matrix3d inertia, double mass, double gravity, double speed,
                                    FixedWingPerformance.PassiveModel passive) {
        return estimate(wings, flaps, model, forward, inertia, mass, gravity, speed, passive,
                null);
    }

    public static Estimate estimate(List<FixedWingPerformance.Wing> wings,
                                    List<FixedWingPerformance.AngleRange> flaps,
                                    FixedWingPerformance.FlapModel model, Vector3d forward,
                                    Matrix3d inertia, double mass, double gravity, double speed,
                                    FixedWingPerformance.PassiveModel passive,
                                    Consumer<RollDiagnostics> diagnostics) {
        // Any RuntimeException from the samplers or models, such as an out-of-range effector
        // index, yields the unavailable estimate instead of propagating.
        try {
            // Computes forward·(inertia·forward), the moment of inertia about the forward axis
            // when forward is a unit vector; it must be positive and finite for the roll division
            // later.
            double moment = forward.dot(new Vector3d(forward).mul(inertia));
            if (mass <= 0.0 || moment <= 0.0 || speed <= 0.0 || !Double.isFinite(moment)) {
                return Estimate.unavailable();
            }
            // When sampled, passive and neutral-flap forces are read through the baseline at every
            // speed, and the per-flap parasite and linear drag terms below are skipped so they are
            // not counted twice.
            boolean sampled = passive.present() || model.requiresSpeedSampling();
            Vector3d direction = new Vector3d(forward);
            // Each flap's neutral angle is 0 clamped into its range, e.g. [0.2, 0.8] gives 0.2 and
            // [-0.5, 0.5] gives 0.
            double[] neutralAngles = flaps.stream()
                    .mapToDouble(range -> Math.max(range.min(),
                            Math.min(range.max(), 0.0))).toArray();
            // Zero array with one entry per sail control, passed to flapWrench alongside the
            // neutral angles.
            double[] mountedZero = new double[model.sailControls().size()];
            // The lambda projects the combined wrench onto the copied forward direction and takes
            // the world y component as upward force, so later changes to the caller's forward
            // vector do not affect it.
            SpeedBaseline baseline = sampled ? (SpeedBaseline) v -> {
                SymmetricSailFlapAllocation.Wrench combined = passive.predict(v)
                        .add(FixedWingPerformance.flapWrench(model, neutralAngles,
                                mountedZero, v));
                return new SpeedSample(combined.force().dot(direction),
                        combined.force().y, combined.torque());
            } : SpeedBaseline.NONE;
            double capacity = 0.0;
            double positive = 0.0;
            double negative = 0.0;
            double parasite = 0.0;
            double flapDrag = 0.0;
            ArrayList<FlapRollSample> rollSamples = diagnostics == null
                    ? null : new ArrayList<>();
            // The plain wings are followed by one mounted wing per sail control, posed at the
            // neutral angle of that control's effector, so indices below wings.size() are plain
            // wings.
            ArrayList<FixedWingPerformance.Wing> loadingWings = new ArrayList<>(wings);
            for (int i = 0; i < model.sailControls().size(); i++) {
                loadingWings.add(model.mountedWing(i, neutralAngles[model.sailControls().get(i).effector()]));
            }
            List<IntegratedSailAerodynamics.Sample> samples = loadingWings.stream().map(w ->
                    IntegratedSailAerodynamics.sample(new Vector3d(forward).mul(speed), forward,
                            w.normal(), w.density(), w.tier(), w.mode())).toList();
            // Lift capacity sums the positive vertical maximum lift; roll torque is arm × control
            // force projected on forward, accumulated separately for each direction; parasite
            // comes only from plain wings and is divided by v² so drag can scale it by speed
            // squared.
            for (int i = 0; i < loadingWings.size(); i++) {
                IntegratedSailAerodynamics.Sample sample = samples.get(i);
                capacity += Math.max(0.0, sample.maxLift().y);
                double torque = new Vector3d(loadingWings.get(i).arm())
                        .cross(sample.controlForce()).dot(forward);
                positive += Math.max(0.0, torque);
                negative += Math.max(0.0, -torque);
                if (i < wings.size()) {
                    parasite += Math.max(0.0, -sample.baseDrag().dot(forward))
                            / (speed * speed);
                }
            }
            // For each flap, roll torque at every probed angle is measured relative to the neutral
            // wrench; the neutral angle maps exactly to 0, and the strongest positive and negative
            // peaks add to the directional authorities.
            for (int i = 0; i < flaps.size(); i++) {
                FixedWingPerformance.AngleRange range = flaps.get(i);
                double neutral = Math.max(range.min(), Math.min(range.max(), 0.0));
                SymmetricSailFlapAllocation.Wrench base =
                        model.predict(i, neutral, speed);
                int index = i;
                FixedWingFlapRollSampler.Result sampledRoll = FixedWingFlapRollSampler.sample(
                        range, angle -> angle == neutral ? 0.0
                                : new Vector3d(model.predict(index, angle, speed).torque())
                                .sub(base.torque()).dot(forward));
                if (rollSamples != null) {
                    rollSamples.add(new FlapRollSample(i, range.min(), neutral, range.max(),
                            sampledRoll.at(range.min()), 0.0, sampledRoll.at(range.max()),
                            sampledRoll.positive().angle(), sampledRoll.negative().angle(),
                            sampledRoll.samples().stream()
                                    .map(s -> new AngleTorque(s.angle(), s.torque()))
                                    .toList()));
                }
                positive += Math.max(0.0, sampledRoll.positive().torque());
                negative += Math.max(0.0, -sampledRoll.negative().torque());
                // The quadratic part's forward drag, divided by v², feeds parasite, and the
                // remainder of the neutral wrench, divided by v, feeds the linear flapDrag term.
                if (!sampled) {
                    SymmetricSailFlapAllocation.Wrench quadratic =
                            model.quadratic(i, neutral, speed);
                    parasite += Math.max(0.0, -quadratic.force().dot(forward))
                            / (speed * speed);
                    flapDrag += Math.max(0.0,
                            -new Vector3d(base.force()).sub(quadratic.force()).dot(forward))
                            / speed;
                }
            }
            // With no wing lift capacity and no upward baseline force, nothing supports the
            // weight, so no estimate is made.
            SpeedSample fixed = baseline.predict(speed);
            if (capacity + Math.max(0.0, fixed.upForce()) <= 1.0e-9) {
                return Estimate.unavailable();
            }
            // A copy is needed because the lambda below may only capture an effectively final
            // variable and capacity was reassigned.
            double total = capacity;
            // q is divided by v² so drag's q·speed² rebuilds the sampled term at any speed; share
            // is each sample's fraction of total lift capacity; symmetric-mode samples store
            // control drag per unit lift, and all others get -1 for the quadratic law.
            List<DragWing> dragWings = samples.stream().map(s -> new DragWing(s.q()
                    / (speed * speed),
                    total > 1.0e-9 ? Math.max(0.0, s.maxLift().y) / total : 0.0,
                    s.mode() == IntegratedSailMode.SYMMETRIC
                            ? Math.max(0.0, -s.controlDrag().dot(forward))
                            / Math.max(1.0e-12, s.maxLift().y) : -1.0)).toList();
            // Each direction's authority is reduced by the bias that opposes it, the weaker
            // direction wins, and 35% of it is used. Example: positive 100, negative 80, bias 20
            // gives min(100, 60) = 60, so alpha is 0.35·60/moment, or 2.1 for a moment of 10.
            double bias = fixed.torque().dot(forward);
            double alpha = 0.35 * Math.min(Math.max(0.0, positive - Math.max(0.0, -bias)),
                    Math.max(0.0, negative - Math.max(0.0, bias))) / moment;
            // Diagnostics are reported before the finiteness check, so the consumer can see
            // non-finite values that make the result unavailable.
            if (diagnostics != null) {
                diagnostics.accept(new RollDiagnostics(speed, moment, positive, negative,
                        bias, fixed.forwardForce(), fixed.upForce(), alpha,
                        rollSamples));
            }
            if (!Double.isFinite(alpha + parasite + flapDrag)) {
                return Estimate.unavailable();
            }
            // Drag terms are divided by mass here; the aerodynamic slots are left empty and engine
            // roll acceleration is 0, to be set with the with-methods.
            return new Estimate(true, speed, alpha, parasite / mass,
                    flapDrag / mass, mass, gravity, dragWings, Set.of(), baseline);
        } catch (RuntimeException invalid) {
            return Estimate.unavailable();
        }
    }

    /** Thrust-only forward acceleration, requesting up to the model's gravity. */
    public static double forwardAcceleration(NavigationThrustSnapshot thrust,
                                            Vector3d forward, Estimate model) {
        // Requests up to the model's gravity, floored at zero.
        return forwardAcceleration(thrust, forward, model, Math.max(0.0, model.gravity()));
    }

    /**
     * Forward thrust acceleration bound, skipping thrusters in the model's aerodynamic slots.
     * Returns NaN when no usable thrust snapshot is available.
     */
    public static double forwardAcceleration(NavigationThrustSnapshot thrust, Vector3d forward,
                                             Estimate model, double requested) {
        // NaN marks a missing or unavailable snapshot and direct-force snapshots, for which no
        // bound is computed here.
        if (thrust == null || !thrust.available() || thrust.directForce()) {
            return Double.NaN;
        }
        // Unbounded thrust is left entirely to the snapshot, and aerodynamic slots are not
        // skipped.
        if (thrust.hasUnboundedThrust()) {
            return thrust.maximumAcceleration(forward, requested);
        }
        // Thrusters sharing a link index count once at their largest forward contribution, e.g. 10
        // and 6 on index 3 plus 5 on index 4 sum to 15 before scaling.
        HashMap<Integer, Double> engines = new HashMap<>();
        for (NavigationThrustSnapshot.Thruster t : thrust.thrusters()) {
            if (model.aerodynamicSlots().contains(t.linkedIndex())) {
                continue;
            }
            engines.merge(t.linkedIndex(), t.maximum() * t.support(forward), Math::max);
        }
        double bound = engines.values().stream().mapToDouble(Double::doubleValue)
                .sum() * thrust.actuatorToNetScale();
        // If any thruster has a force-plane normal, the snapshot computes the acceleration with
        // the request capped at the summed bound; otherwise the scaled sum is returned directly.
        return thrust.thrusters().stream().anyMatch(t -> t.forcePlaneNormal() != null)
                ? thrust.maximumAcceleration(forward, Math.min(requested, bound)) : bound;
    }
}
