/*
 * Computes and remembers how much bank angle, roll rate and roll acceleration a fixed-wing command
 * may use, and raises that allowance only through short, checked trials. Immutable records carry
 * the envelope (Limits), the heading braking model, circle speed-step requests and per-tick
 * tracking evidence. History is the mutable per-protocol memory: each tick the caller passes it
 * the envelope on offer, it shrinks its proven limits at once when the envelope drops, and it
 * raises the bank scale only after a trial has stayed settled for one second. Continuity keeps a
 * copy of History and the braking model across interruptions for up to 30 seconds under an equal
 * key. Sample binds finished Limits to one vehicle snapshot, topology and session, so readers get
 * UNAVAILABLE once any of them changes or the snapshot fails its 250 ms freshness check.
 */
package ace.flight.navigation;

/** Bank, roll and heading-stopping limits for fixed-wing execution, with probe-based bank recovery. */
public final class FixedWingExecutionBudget {
    /**
     * Holds only nested types and static factories, so it is never instantiated.
     */
    private FixedWingExecutionBudget() {}

    /**
     * Heading-rate braking model: positiveBrake applies to a non-negative rate and negativeBrake
     * to a negative one, after delaySeconds of reaction delay.
     */
    public record HeadingStopping(boolean available, double positiveBrake, double negativeBrake,
                                  double delaySeconds, double measuredRate) {
        public static final HeadingStopping UNAVAILABLE = new HeadingStopping(false, 0.0, 0.0, 0.0, 0.0);
        public HeadingStopping {
            // Invalid input does not throw; a negative or non-finite brake, or a non-finite delay
            // or rate, quietly turns the model unavailable.
            available = available && Double.isFinite(positiveBrake) && positiveBrake >= 0.0
                    && Double.isFinite(negativeBrake) && negativeBrake >= 0.0 && Double.isFinite(delaySeconds)
                    && Double.isFinite(measuredRate);
            // The delay is clamped to 0..0.5 s, so 0.8 becomes 0.5 and -0.1 becomes 0.0; an
            // unavailable model always carries zero delay.
            delaySeconds = available ? Math.max(0.0, Math.min(0.5, delaySeconds)) : 0.0;
        }
        public double braking(double rate) {return rate >= 0.0 ? positiveBrake : negativeBrake;}
        /**
         * Time to bring the rate to zero: delay plus |rate| over the brake for that sign. With
         * rate 0.2, brake 0.4 and delay 0.1 this gives 0.1 + 0.5 = 0.6 s; a brake at or near zero
         * gives infinity, and an unavailable model or a near-zero rate gives 0.
         */
        public double stopSeconds(double rate) {
            if (!available || Math.abs(rate) < 1.0E-9) return 0.0;
            double brake = braking(rate);
            return brake <= 1.0E-9 ? Double.POSITIVE_INFINITY : delaySeconds + Math.abs(rate) / brake;
        }
    }

    /**
     * Snapshot of the requested-bank filter written by History.updateReference and published
     * through Recovery; UNAVAILABLE carries NaN for every measured value.
     */
    public record ReferenceStability(boolean quiet, double stableSeconds, double requestedBank,
                                     double filteredBank, double rawRate, double filteredRate,
                                     double deviation, double plannedBank, double plannedRate) {
        public static final ReferenceStability UNAVAILABLE = new ReferenceStability(false, 0.0,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * Bank held on a circle that has already been verified, used as the baseline for a coordinated
     * speed-step probe.
     */
    public record BankReference(boolean available, double speed, double radius, double plannedBank,
                                double measuredBank) {
        public static final BankReference NONE = new BankReference(false, 0.0, 0.0, 0.0, 0.0);

        public BankReference {
            // Only available references are checked; summing the four values catches any NaN or
            // infinity in one test. Speed and radius must be positive, the planned bank at least 3
            // degrees, and measured bank on the same side (zero counts as failing) and within 2
            // degrees of it: planned 10 degrees with measured 8.5 passes, measured 7.9 throws.
            if (available && (!Double.isFinite(speed + radius + plannedBank + measuredBank)
                    || speed <= 0.0 || radius <= 0.0
                    || Math.abs(plannedBank) < Math.toRadians(3.0)
                    || plannedBank * measuredBank <= 0.0
                    || Math.abs(plannedBank - measuredBank) > Math.toRadians(2.0))) {
                throw new IllegalArgumentException("invalid_verified_circle_reference");
            }
        }

        /**
         * A reference belongs to a probe only when its speed is within 0.05 of the probe's
         * starting speed.
         */
        public boolean matches(double fromSpeed) {
            return available && Math.abs(speed - fromSpeed) <= 0.05;
        }
    }

    /**
     * Diagnostic state of a coordinated probe, rebuilt by History.updateProbeLoad; blocked names
     * the first unmet condition and NONE uses a NaN radius.
     */
    public record ProbeLoad(String basis, double radius, double fromSpeed, double targetSpeed,
                            double originPlannedBank, double originMeasuredBank,
                            double admissionPlannedBank, double admissionMeasuredBank,
                            double requiredRise, double requestedRise, double plannedRise,
                            double measuredRise, boolean fundedRequest, double requestSeconds,
                            boolean requestEstablished, boolean plannedLoaded, boolean measuredLoaded,
                            boolean speedTracked, double elapsedSeconds, String blocked) {
        public static final ProbeLoad NONE = new ProbeLoad("none", Double.NaN, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false, 0.0, false, false, false, false, 0.0, "none");
    }

    /**
     * Published state of History's probe logic: verifiedScale is the proven bank scale and
     * trialScale is NaN while no trial runs.
     */
    public record Recovery(boolean probing, double verifiedScale, double trialScale, double stableSeconds,
                           double cooldownSeconds, String reason, boolean coordinated,
                           String lastOutcome, ReferenceStability reference, ProbeLoad load) {
        public Recovery {
            // Null reference and load default to their empty constants, so readers never see null.
            reference = reference == null ? ReferenceStability.UNAVAILABLE : reference;
            load = load == null ? ProbeLoad.NONE : load;
        }
        public Recovery(boolean probing, double verifiedScale, double trialScale, double stableSeconds,
                        double cooldownSeconds, String reason, boolean coordinated,
                        String lastOutcome, ReferenceStability reference) {
            this(probing, verifiedScale, trialScale, stableSeconds, cooldownSeconds, reason,
                    coordinated, lastOutcome, reference, ProbeLoad.NONE);
        }
        public Recovery(boolean probing, double verifiedScale, double trialScale, double stableSeconds,
                        double cooldownSeconds, String reason, boolean coordinated, String lastOutcome) {
            this(probing, verifiedScale, trialScale, stableSeconds, cooldownSeconds, reason,
                    coordinated, lastOutcome, ReferenceStability.UNAVAILABLE);
        }
        public Recovery(boolean probing, double verifiedScale, double trialScale, double stableSeconds,
                        double cooldownSeconds, String reason, boolean coordinated) {
            this(probing, verifiedScale, trialScale, stableSeconds, cooldownSeconds, reason, coordinated, "none");
        }
        public Recovery(boolean probing, double verifiedScale, double trialScale, double stableSeconds,
                        double cooldownSeconds, String reason) { this(probing, verifiedScale, trialScale, stableSeconds, cooldownSeconds, reason, false); }
        /**
         * Limits built through the short constructors carry this instance, which marks them as
         * coming from the evidence-free path.
         */
        public static final Recovery NONE = new Recovery(false, 1.0, Double.NaN, 0.0, 0.0, "legacy");
        /**
         * Any reason other than "legacy" means History produced the recovery with evidence.
         */
        public boolean managed() { return !"legacy".equals(reason); }
    }

    /** Side-effect free speed-step request for a coordinated circle bank probe. */
    public record OrbitProbe(boolean request, boolean speedTracked, double fromSpeed,
                             double targetSpeed, BankReference reference) {
        /**
         * Builds a probe without a verified circle reference.
         */
        public OrbitProbe(boolean request, boolean speedTracked, double fromSpeed, double targetSpeed) {
            this(request, speedTracked, fromSpeed, targetSpeed, BankReference.NONE);
        }

        public static final OrbitProbe NONE = new OrbitProbe(false, false, 0.0, 0.0);
        public OrbitProbe {
            reference = reference == null ? BankReference.NONE : reference;
            // The speed step must be finite, non-negative and non-decreasing; a step from zero
            // speed is refused, as is one beyond maximumStep. A request or speedTracked flag needs
            // a real step, and an available reference must match fromSpeed within 0.05 and also
            // come with a step. At fromSpeed 30 the limit is 1.5, so target 31.6 throws.
            if (!Double.isFinite(fromSpeed + targetSpeed) || fromSpeed < 0.0 || targetSpeed < fromSpeed
                    || targetSpeed > fromSpeed && fromSpeed <= 0.0
                    || targetSpeed - fromSpeed > maximumStep(fromSpeed) + 1.0E-9
                    || (request || speedTracked) && targetSpeed <= fromSpeed
                    || reference.available()
                    && (!reference.matches(fromSpeed) || targetSpeed <= fromSpeed)) {
                throw new IllegalArgumentException("invalid_orbit_budget_probe");
            }
        }
        /**
         * Active depends only on the speed step, not on the request flag; History uses this to
         * tell a pending speed change from a requested probe.
         */
        public boolean active() { return targetSpeed > fromSpeed; }
        /**
         * Step is 5% of speed clamped to 0.5..2.0: speed 5 gives 0.25, raised to 0.5; speed 60
         * gives 3, capped at 2.0; a negative speed counts as zero and gets 0.5.
         */
        public static double maximumStep(double speed) { return Math.max(0.5, Math.min(2.0, Math.max(0.0, speed) * 0.05)); }
    }

    /** Current execution quality used to prevent overlapping bank/speed probes. */
    public record Evidence(boolean eligible, boolean allocationAvailable, double requestedBank,
                           double plannedBank, double plannedRate, double measuredRate,
                           double pointingError, double accelerationError,
                           OrbitProbe orbitProbe, boolean entryTurn) {
        /**
         * Defaults entryTurn to false.
         */
        public Evidence(boolean eligible, boolean allocationAvailable, double requestedBank,
                        double plannedBank, double plannedRate, double measuredRate,
                        double pointingError, double accelerationError, OrbitProbe orbitProbe) {
            this(eligible, allocationAvailable, requestedBank, plannedBank, plannedRate,
                    measuredRate, pointingError, accelerationError, orbitProbe, false);
        }
        /**
         * Defaults to no circle probe.
         */
        public Evidence(boolean eligible, boolean allocationAvailable, double requestedBank,
                        double plannedBank, double plannedRate, double measuredRate,
                        double pointingError, double accelerationError) {
            this(eligible, allocationAvailable, requestedBank, plannedBank, plannedRate,
                    measuredRate, pointingError, accelerationError, OrbitProbe.NONE);
        }
        /**
         * An entry-turn trial and an active circle speed step cannot share one tick, so the pair
         * throws.
         */
        public Evidence { orbitProbe = orbitProbe == null ? OrbitProbe.NONE : orbitProbe; if (entryTurn && orbitProbe.active()) throw new IllegalArgumentException("conflicting_entry_and_circle_probes"); }
        /**
         * History compares against this exact instance by reference, so only this object means no
         * evidence; an equal-valued copy is treated as real evidence.
         */
        public static final Evidence NONE = new Evidence(false, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        boolean settled(double measuredBank) {
            // True only when every value is finite, planned bank is at least 3 degrees, measured
            // and requested bank share its sign, requested is no more than 2 degrees below planned
            // in magnitude, and measured is within 2 degrees of planned. Planned rate must be at
            // most 1 degree, measured rate at most 2, pointing error at most 8 degrees and
            // acceleration error at most 0.12.
            return eligible && allocationAvailable && Double.isFinite(requestedBank + plannedBank + plannedRate
                    + measuredRate + pointingError + accelerationError + measuredBank)
                    && Math.abs(plannedBank) >= Math.toRadians(3.0) && plannedBank * measuredBank > 0.0
                    && requestedBank * plannedBank > 0.0
                    && Math.abs(requestedBank) >= Math.abs(plannedBank) - Math.toRadians(2.0)
                    && Math.abs(measuredBank - plannedBank) <= Math.toRadians(2.0)
                    && Math.abs(plannedRate) <= Math.toRadians(1.0)
                    && Math.abs(measuredRate) <= Math.toRadians(2.0)
                    && pointingError <= Math.toRadians(8.0)
                    && accelerationError <= 0.12;
        }
    }

    /** Validated bank/roll command envelope. safetyBankScale caps the bank goal; bankScale is verified behavior. */
    public record Limits(boolean available, double bankScale, double rollRate, double rollAcceleration,
                         double measuredBank, NavigationVehicleStateSnapshot source,
                         HeadingStopping headingStopping, double safetyBankScale, Recovery recovery) {
        /**
         * Command envelope: bankScale is the scale goalBank uses, and safetyBankScale is the
         * ceiling that withBankGoal and safetyBank apply.
         */
        public Limits {
            headingStopping = headingStopping == null ? HeadingStopping.UNAVAILABLE : headingStopping;
            recovery = recovery == null ? Recovery.NONE : recovery;
            // A finite safety scale is clamped to 0..1; a NaN or infinite one falls back to
            // bankScale unclamped.
            safetyBankScale = Double.isFinite(safetyBankScale) ? Math.max(0.0, Math.min(1.0, safetyBankScale)) : bankScale;
        }
        /**
         * These shorter forms set the safety scale equal to bankScale and attach Recovery.NONE;
         * the five-argument one has no source and so applies to any vehicle.
         */
        public Limits(boolean available, double bankScale, double rate, double acceleration, double bank, NavigationVehicleStateSnapshot source, HeadingStopping stopping) { this(available, bankScale, rate, acceleration, bank, source, stopping, bankScale, Recovery.NONE); }
        public Limits(boolean available, double bankScale, double rate, double acceleration, double bank, NavigationVehicleStateSnapshot source) { this(available, bankScale, rate, acceleration, bank, source, HeadingStopping.UNAVAILABLE); }
        public Limits(boolean available, double bankScale, double rate, double acceleration, double bank) { this(available, bankScale, rate, acceleration, bank, null); }
        /**
         * With available false the infinite roll limits are never used: rollSeconds returns 0 and
         * goalBank scales by 1.0.
         */
        public static final Limits UNAVAILABLE = new Limits(false, 1.0, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY, 0.0);

        public Limits forVehicle(NavigationVehicleStateSnapshot vehicle) {
            // Compares by reference: a sourceless envelope applies to any vehicle, otherwise only
            // the exact snapshot it was sampled for.
            return source == null || source == vehicle ? this : UNAVAILABLE;
        }
        /**
         * Used only by Sample to stamp the snapshot into a copy.
         */
        private Limits sampled(NavigationVehicleStateSnapshot vehicle) { return new Limits(available, bankScale, rollRate, rollAcceleration, measuredBank, vehicle, headingStopping, safetyBankScale, recovery); }
        public Limits withHeadingStopping(HeadingStopping stopping) { return new Limits(available, bankScale, rollRate, rollAcceleration, measuredBank, source, stopping, safetyBankScale, recovery); }
        /**
         * Goal is clamped to 0..safetyBankScale: with safety 0.8, goal 0.9 gives 0.8 and goal -0.2
         * gives 0.
         */
        public Limits withBankGoal(double goal) { return new Limits(available, Math.min(safetyBankScale, Math.max(0.0, goal)), rollRate, rollAcceleration, measuredBank, source, headingStopping, safetyBankScale, recovery); }
        /**
         * When available roll rate or acceleration is near zero the bank cannot be reached, so the
         * goal becomes zero; otherwise it is envelope times bankScale.
         */
        public double goalBank(double envelope) { return envelope * (available && (rollRate <= 1.0E-9 || rollAcceleration <= 1.0E-9) ? 0.0 : bankScale); }
        public double safetyBank(double envelope) { return envelope * (available && (rollRate <= 1.0E-9 || rollAcceleration <= 1.0E-9) ? 0.0 : safetyBankScale); }

        /** Time to command a bank change with zero entry/exit roll rate; unusable roll limits give infinity. */
        public double rollSeconds(double bank) {
            // Sign is dropped, so rolling left and right cost the same.
            bank = Math.abs(bank);
            if (!available || bank < 1.0E-9) return 0.0;
            if (rollRate <= 1.0E-9 || rollAcceleration <= 1.0E-9) return Double.POSITIVE_INFINITY;
            // ramp is the time to reach full roll rate; a bank up to rollRate times ramp is
            // covered by a triangular accelerate-then-decelerate profile, a larger one by a
            // trapezoid. With rate 0.5 and acceleration 1.0 the switch is at 0.25: bank 0.16 takes
            // 2 times sqrt(0.16) = 0.8 s, bank 1.0 takes 0.5 + 2.0 = 2.5 s, and both forms give
            // 1.0 s at 0.25.
            double ramp = rollRate / rollAcceleration;
            return bank <= rollRate * ramp ? 2.0 * Math.sqrt(bank / rollAcceleration)
                    : ramp + bank / rollRate;
        }
    }

    /** Terminal-rollout ceiling from the airframe roll limits, available throttle and coordination scale. */
    public static Limits terminal(double profileRate, double profileAcceleration, double availableThrottle,
                                  double coordinationScale, double measuredBank) {
        // Coordination is clamped to 0..1; rate scales with its square root and acceleration
        // linearly with it.
        double scale = Math.max(0.0, Math.min(1.0, coordinationScale));
        // Negative throttle counts as zero, which gives zero rate and zero acceleration, so
        // goalBank then returns zero.
        double rate = Math.abs(profileRate) * Math.max(0.0, availableThrottle) * 0.80 * Math.sqrt(scale);
        // Acceleration is capped at 2.0 and at rate / 0.25, so reaching full rate takes at least
        // 0.25 s. Example: rate 1.0, throttle 1.0, coordination 0.64 gives rate 0.64; with profile
        // acceleration 4 the result is min(2, 1.28, 2.56) = 1.28.
        double acceleration = Math.min(2.0, Math.min(Math.abs(profileAcceleration) * 0.5 * scale, rate / 0.25));
        return new Limits(true, scale, rate, acceleration, measuredBank);
    }

    /** A resumed command cannot inherit a larger envelope or shorter brake model than the newly proven one. */
    public static Limits restrictForResume(Limits current, Limits previous) {
        // Nothing to merge unless both envelopes exist and are available.
        if (!current.available() || previous == null || !previous.available()) return current;
        HeadingStopping stopping = current.headingStopping();
        HeadingStopping previousStopping = previous.headingStopping();
        // Merged only when both models are available: weaker brakes and longer delay win, and
        // measured rate comes from current; otherwise current's model stands unchanged.
        stopping = stopping.available() && previousStopping.available()
                ? new HeadingStopping(
                true, Math.min(stopping.positiveBrake(), previousStopping.positiveBrake()),
                Math.min(stopping.negativeBrake(), previousStopping.negativeBrake()),
                Math.max(stopping.delaySeconds(), previousStopping.delaySeconds()),
                stopping.measuredRate())
                : stopping;
        // Each roll limit takes the smaller of the two, while measured bank, source, safety scale
        // and recovery come only from current.
        return new Limits(true, Math.min(current.bankScale(), previous.bankScale()),
                Math.min(current.rollRate(), previous.rollRate()),
                Math.min(current.rollAcceleration(), previous.rollAcceleration()),
                current.measuredBank(), current.source(), stopping, current.safetyBankScale(), current.recovery());
    }

    /**
     * Revalidates private budget memory against the continuity key and age before use. Successful updates
     * remember the continuity key, timestamp, a copy of the history and the heading stopping model.
     */
    public static final class Continuity {
        /** Owner, airframe, and model identities are compared without exposing foreign type structure. */
        public record Key(Object owner, Object body, Object configuration) {}
        /**
         * Key and nanos of the last remember; history is a private copy, never the caller's
         * object.
         */
        private Key key;
        private long nanos;
        private History history;
        private HeadingStopping stopping = HeadingStopping.UNAVAILABLE;
        /**
         * Seconds each braking term has, over contiguous ticks, stayed more conservative than the
         * current model; after one second constrain starts relaxing that term.
         */
        private double positiveModelSeconds;
        private double negativeModelSeconds;
        private double delayModelSeconds;

        public Continuity() {}
        /**
         * Deep-copies the history so the two instances never share mutable memory; the braking
         * model is an immutable record.
         */
        public Continuity(Continuity source) {
            key = source.key;
            nanos = source.nanos;
            history = source.history == null ? null : new History(source.history);
            stopping = source.stopping;
            positiveModelSeconds = source.positiveModelSeconds;
            negativeModelSeconds = source.negativeModelSeconds;
            delayModelSeconds = source.delayModelSeconds;
        }

        private boolean matches(Key next, long now) {
            // Requires an equal key and a timestamp no earlier than the stored one and at most 30
            // s after it.
            return key != null && key.equals(next) && now - nanos >= 0L && now - nanos <= 30_000_000_000L;
        }

        /** Returns an interrupted copy of the remembered history when the key still matches, otherwise a fresh one. */
        public History resume(Key next, long now) {
            // Relaxation timers always restart on resume.
            positiveModelSeconds = negativeModelSeconds = delayModelSeconds = 0.0;
            // A mismatch forgets all stored memory and starts a new History.
            if (!matches(next, now)) {
                key = null;
                history = null;
                stopping = HeadingStopping.UNAVAILABLE;
                return new History();
            }
            // The stored history stays intact; the caller gets an interrupted copy that keeps the
            // proven scale.
            History resumed = new History(history);
            resumed.interrupt();
            return resumed;
        }

        public HeadingStopping constrain(Key next, long now, HeadingStopping current,
                                         double navigationPositive, double navigationNegative, double dtSeconds) {
            // Without a live current model, an equal fresh key and a stored model there is nothing
            // to blend, so current passes through and the timers restart.
            if (!current.available() || !matches(next, now) || !stopping.available()) {
                positiveModelSeconds = negativeModelSeconds = delayModelSeconds = 0.0;
                return current;
            }
            // Contiguous means a short positive step of at most 0.25 s that lands at most 0.25 s
            // after the last remember.
            boolean contiguous = Double.isFinite(dtSeconds) && dtSeconds > 0.0
                    && dtSeconds <= 0.25 && now > nanos && now - nanos <= 250_000_000L;
            // Blend fraction 1 - exp(-dt/20): about 0.005 at dt 0.1, so moving back toward the
            // current model takes tens of seconds; a non-contiguous tick blends nothing.
            double blend = contiguous ? -Math.expm1(-dtSeconds / 20.0) : 0.0;
            // Starts from the more conservative of current and remembered brakes.
            double positive = Math.min(current.positiveBrake(), stopping.positiveBrake());
            double negative = Math.min(current.negativeBrake(), stopping.negativeBrake());
            // Timer grows only on contiguous ticks with no navigation brake and a current brake
            // above the conservative one; any other tick restarts it.
            positiveModelSeconds = contiguous && !Double.isFinite(navigationPositive)
                    && current.positiveBrake() > positive ? positiveModelSeconds + dtSeconds : 0.0;
            negativeModelSeconds = contiguous && !Double.isFinite(navigationNegative)
                    && current.negativeBrake() > negative ? negativeModelSeconds + dtSeconds : 0.0;
            // A finite navigation brake permits relaxation at once, capped by the current brake;
            // otherwise relaxation waits for one second on the timer. The max with zero means
            // blending only ever raises the brake.
            if (Double.isFinite(navigationPositive) || positiveModelSeconds + 1.0E-9 >= 1.0) {
                positive += Math.max(0.0, (Double.isFinite(navigationPositive)
                        ? Math.min(current.positiveBrake(), navigationPositive) : current.positiveBrake()) - positive) * blend;
            }
            if (Double.isFinite(navigationNegative) || negativeModelSeconds + 1.0E-9 >= 1.0) {
                negative += Math.max(0.0, (Double.isFinite(navigationNegative)
                        ? Math.min(current.negativeBrake(), navigationNegative) : current.negativeBrake()) - negative) * blend;
            }
            // The longer delay is kept, then blended down toward current only after one second on
            // its timer.
            double delay = Math.max(current.delaySeconds(), stopping.delaySeconds());
            delayModelSeconds = contiguous && current.delaySeconds() < delay ? delayModelSeconds + dtSeconds : 0.0;
            if (delayModelSeconds + 1.0E-9 >= 1.0) delay += (current.delaySeconds() - delay) * blend;
            // Time and stored model are not updated here; only remember advances them.
            return new HeadingStopping(true, positive, negative, delay, current.measuredRate());
        }

        public void remember(Key next, long now, History memory, Limits limits) {
            // A null key or unavailable limits leave the memory as it was.
            if (next == null || !limits.available()) return;
            if (!matches(next, now)) {
                // A new key, or a stale one, restarts the relaxation timers.
                positiveModelSeconds = negativeModelSeconds = delayModelSeconds = 0.0;
            }
            key = next;
            nanos = now;
            // Stores a copy, so later changes to the caller's history do not leak in.
            history = new History(memory);
            stopping = limits.headingStopping();
        }
    }

    /** Protocol-local memory. A probe commits only after exercised evidence has stayed settled. */
    public static final class History {
        /**
         * Time constant of the requested-bank filter and the quiet thresholds for its rate and its
         * deviation from the raw request.
         */
        private static final double REFERENCE_RESPONSE_SECONDS = 0.25;
        private static final double REFERENCE_MAX_RATE = Math.toRadians(1.0);
        private static final double REFERENCE_MAX_DEVIATION = Math.toRadians(0.5);
        /**
         * NaN time means no previous tick, so the next update re-initializes.
         */
        private double time = Double.NaN;
        /**
         * scale, rate and acceleration are the proven limits; recovery counts seconds of bank
         * saturation on the evidence-free path.
         */
        private double scale;
        private double rate;
        private double acceleration;
        private double recovery;
        /**
         * Bank scale under trial, NaN when idle.
         */
        private double trial = Double.NaN;
        private double stable;
        private double trialSeconds;
        private double cooldown;
        /**
         * Upper bound on new trials after a rejection; failedFeedback and failedBank hold the
         * envelope scale and planned bank at the time of failure and decide when the bound is
         * dropped.
         */
        private double failedLimit = Double.POSITIVE_INFINITY;
        private double failedFeedback;
        private double failedBank;
        private String reason = "initial";
        private String lastOutcome = "none";
        private double referenceStable;
        private double previousRequestedBank = Double.NaN;
        private double filteredRequestedBank = Double.NaN;
        private ReferenceStability reference = ReferenceStability.UNAVAILABLE;
        private boolean coordinated;
        private boolean entryTrial;
        private boolean departurePending;
        private boolean maneuverSeen;
        private double probePlannedBank;
        private double probeMeasuredBank;
        private double probeFromSpeed;
        private double probeTargetSpeed;
        private BankReference probeReference = BankReference.NONE;
        private double admissionPlannedBank;
        private double admissionMeasuredBank;
        private double requestSeconds;
        private boolean requestEstablished;
        /**
         * Set after the first update; while set, an update that finds no previous time keeps the
         * proven limits instead of adopting the envelope.
         */
        private boolean restricted;
        private ProbeLoad load = ProbeLoad.NONE;

        public History() {}
        /**
         * Copies every field; the referenced records are immutable.
         */
        public History(History source) {
            time = source.time; scale = source.scale; rate = source.rate; acceleration = source.acceleration;
            recovery = source.recovery; trial = source.trial; stable = source.stable; trialSeconds = source.trialSeconds;
            cooldown = source.cooldown; failedLimit = source.failedLimit; failedFeedback = source.failedFeedback;
            failedBank = source.failedBank; reason = source.reason; coordinated = source.coordinated;
            probePlannedBank = source.probePlannedBank; probeMeasuredBank = source.probeMeasuredBank;
            departurePending = source.departurePending; maneuverSeen = source.maneuverSeen; entryTrial = source.entryTrial;
            probeFromSpeed = source.probeFromSpeed; probeTargetSpeed = source.probeTargetSpeed;
            probeReference = source.probeReference;
            admissionPlannedBank = source.admissionPlannedBank; admissionMeasuredBank = source.admissionMeasuredBank;
            requestSeconds = source.requestSeconds; load = source.load;
            requestEstablished = source.requestEstablished;
            lastOutcome = source.lastOutcome;
            referenceStable = source.referenceStable; previousRequestedBank = source.previousRequestedBank;
            filteredRequestedBank = source.filteredRequestedBank; reference = source.reference;
            restricted = source.restricted;
        }

        /**
         * Clearing restricted makes the next update adopt the envelope as the proven limits. Probe
         * baseline fields and failedFeedback/failedBank are left alone, and a rejection bound is
         * dropped.
         */
        public void reset() {
            filteredRequestedBank = previousRequestedBank = Double.NaN;
            time = Double.NaN; cooldown = 0.0; trialSeconds = 0.0; referenceStable = 0.0;
            stable = 0.0; recovery = 0.0; reference = ReferenceStability.UNAVAILABLE;
            trial = Double.NaN; entryTrial = coordinated = false; failedLimit = Double.POSITIVE_INFINITY;
            reason = "reset"; lastOutcome = "none"; maneuverSeen = false; departurePending = false;
            probeReference = BankReference.NONE; requestSeconds = 0.0; requestEstablished = false;
            load = ProbeLoad.NONE;
            restricted = false;
        }

        /** Clears a pending trial and the reference filter while keeping the proven scale. */
        public void interrupt() {
            // Unlike reset, keeps scale, rate, acceleration, failedLimit, maneuverSeen and
            // restricted; a trial cut short forces at least 6 s of cooldown.
            boolean pending = Double.isFinite(trial);
            filteredRequestedBank = previousRequestedBank = Double.NaN;
            time = Double.NaN; requestSeconds = trialSeconds = referenceStable = stable = recovery = 0.0;
            cooldown = Math.max(cooldown, pending ? 6.0 : 0.0);
            trial = Double.NaN; requestEstablished = entryTrial = coordinated = false; departurePending = false;
            reference = ReferenceStability.UNAVAILABLE; load = ProbeLoad.NONE;
            lastOutcome = "continuity_revalidation"; reason = "continuity_revalidation";
        }

        /** Updates the limits and, until a maneuver has been seen, marks a departure handoff as pending. */
        public Limits departure(Limits envelope, double timeSeconds, double configuredBank) {
            // Marks the handoff pending only after this update, so a later evidence tick can take
            // it.
            Limits result = update(envelope, timeSeconds, configuredBank);
            if (!maneuverSeen) departurePending = true;
            return result;
        }

        public Limits update(Limits envelope, double timeSeconds, double configuredBank) {
            return update(envelope, timeSeconds, configuredBank, Evidence.NONE);
        }

        public Limits update(Limits envelope, double timeSeconds, double configuredBank, Evidence evidence) {
            return update(envelope, timeSeconds, configuredBank, evidence, true);
        }

        public Limits update(Limits envelope, double timeSeconds, double configuredBank, Evidence evidence,
                             boolean departureComplete) {
            // An unavailable envelope discards all memory and is returned unchanged.
            if (!envelope.available()) { reset(); return envelope; }
            double dt = timeSeconds - time;
            // First tick, NaN time, a clock that ran backwards, or a gap over 0.5 s.
            if (!Double.isFinite(time) || !Double.isFinite(dt) || dt < 0.0 || dt > 0.5) {
                // A gap after a finite time resets and re-adopts the envelope; a resumed history
                // (NaN time, still restricted) is only interrupted and keeps its proven limits. dt
                // is set to zero so no timer advances on this tick.
                if (Double.isFinite(time) || !restricted) reset(); else interrupt(); if (!restricted) { scale = envelope.bankScale(); rate = envelope.rollRate(); acceleration = envelope.rollAcceleration(); } recovery = 0.0; dt = 0.0;
            }
            restricted = true; time = timeSeconds;
            // The handoff is checked only on real evidence with time passing.
            if (evidence != Evidence.NONE && dt > 0.0) {
                // Once departure is complete, before any maneuver and with no trial or rejection
                // bound, near-level flight (measured bank at most 3 degrees, small rates and
                // errors) re-adopts the full envelope even above the proven scale.
                if (departurePending && departureComplete && !maneuverSeen && !Double.isFinite(failedLimit)
                        && !Double.isFinite(trial) && evidence.allocationAvailable()
                        && Math.abs(envelope.measuredBank()) <= Math.toRadians(3.0)
                        && Math.abs(evidence.plannedRate()) <= Math.toRadians(1.0)
                        && Math.abs(evidence.measuredRate()) <= Math.toRadians(2.0)
                        && evidence.pointingError() <= Math.toRadians(8.0)
                        && evidence.accelerationError() <= 0.12) {
                    scale = envelope.bankScale(); rate = envelope.rollRate();
                    acceleration = envelope.rollAcceleration(); referenceStable = stable = recovery = 0.0;
                    lastOutcome = "departure_handoff"; reason = "departure_handoff";
                }
                // The first completed-departure evidence tick ends the pending state whether or
                // not the handoff happened.
                if (departureComplete) { departurePending = false; maneuverSeen = true; }
            }
            // Any drop in the envelope lowers the proven limits at once and rejects a running
            // trial.
            boolean reduced = envelope.bankScale() < scale || envelope.rollRate() < rate || envelope.rollAcceleration() < acceleration;
            scale = Math.min(scale, envelope.bankScale()); rate = Math.min(rate, envelope.rollRate()); acceleration = Math.min(acceleration, envelope.rollAcceleration());
            if (reduced && Double.isFinite(trial)) reject(envelope, evidence, "capability_reduced");
            // Saturated means measured bank is at least half the configured bank at the proven
            // scale, and never below 0.5 degrees: configured 30 degrees at scale 0.6 gives 9
            // degrees.
            boolean saturated = Math.abs(envelope.measuredBank()) >= Math.max(
                    Math.toRadians(0.5), configuredBank * scale * 0.5);
            recovery = reduced || !saturated ? 0.0 : recovery + dt;
            // Only the evidence-free path regrows limits passively: after 2 s of saturation with
            // no trial, each limit moves by about 0.005 of its gap per 0.1 s tick.
            if (recovery >= 2.0 && dt > 0.0 && !Double.isFinite(trial) && evidence == Evidence.NONE) {
                double blend = -Math.expm1(-dt / 20.0);
                scale += (envelope.bankScale() - scale) * blend;
                rate += (envelope.rollRate() - rate) * blend;
                acceleration += (envelope.rollAcceleration() - acceleration) * blend;
            }
            // Cooldown, reference filter and trial logic advance only when time has passed.
            if (dt > 0.0) {
                cooldown = Math.max(0.0, cooldown - dt);
                boolean referenceSettled = updateReference(evidence, dt);
                boolean settled = evidence.settled(envelope.measuredBank());
                if (Double.isFinite(trial)) {
                    trialSeconds += dt;
                    // Coordinated trials refresh their load diagnostics before the authorization
                    // check reads them.
                    if (coordinated) updateProbeLoad(evidence, envelope, configuredBank, referenceSettled, settled, dt);
                    // The requested bank, capped at the trial's configured bank, has risen past
                    // the admission bank plus entryRise; this excuses an entry trial from the
                    // requested-below-planned check.
                    boolean entryEvidence = entryTrial && Math.min(Math.abs(evidence.requestedBank()),
                            configuredBank * trial) >= probePlannedBank + entryRise(configuredBank);
                    // A trial stays authorized only while the stage is eligible, allocation holds,
                    // an entry trial is still in an entry turn, and a coordinated trial sees the
                    // same active speed step and reference, with the reference bank on the planned
                    // side.
                    boolean authorized = evidence.eligible() && evidence.allocationAvailable()
                            && (!entryTrial || evidence.entryTurn())
                            && (!coordinated || evidence.orbitProbe().active()
                            && evidence.orbitProbe().fromSpeed() == probeFromSpeed
                            && evidence.orbitProbe().targetSpeed() == probeTargetSpeed
                            && evidence.orbitProbe().reference().equals(probeReference)
                            && (!probeReference.available() || !(probeReference.plannedBank() * evidence.plannedBank() <= 0.0)))
                            && !(evidence.requestedBank() * evidence.plannedBank() <= 0.0)
                            && (entryEvidence || !(Math.abs(evidence.requestedBank())
                            < Math.abs(evidence.plannedBank()) - Math.toRadians(2.0)));
                    // Losing authorization withdraws without a rejection bound; a shrunken
                    // envelope or large tracking errors reject and bound future trials.
                    if (!authorized) withdraw("stage_ineligible");
                    else if (envelope.bankScale() < trial - 1.0E-9
                            || evidence.allocationAvailable() && (evidence.accelerationError() > 0.25
                            || evidence.pointingError() > Math.toRadians(15.0)
                            || Math.abs(envelope.measuredBank() - evidence.plannedBank()) > Math.toRadians(6.0))) reject(envelope, evidence, "tracking_failed");
                    else {
                        // Plain trials count as exercised when planned bank comes within 2 degrees
                        // of the capped request.
                        boolean exercised = Math.abs(evidence.plannedBank()) >= Math.min(
                                Math.abs(evidence.requestedBank()), configuredBank * trial) - Math.toRadians(2.0);
                        // Coordinated trials use the probe load flags instead.
                        if (coordinated) exercised = load.fundedRequest() && load.speedTracked()
                                && load.plannedLoaded() && load.measuredLoaded();
                        if (entryTrial) {
                            // Entry trials need both planned and measured bank to rise by
                            // entryRise above their admission values.
                            double rise = entryRise(configuredBank);
                            exercised = Math.abs(evidence.plannedBank()) >= probePlannedBank + rise
                                    && Math.abs(envelope.measuredBank()) >= probeMeasuredBank + rise;
                        }
                        // Any tick that is unsettled, unexercised or reference-noisy restarts the
                        // one-second confirmation.
                        stable = settled && exercised && referenceSettled ? stable + dt : 0.0;
                        // On confirmation the trial becomes the proven scale; roll rate scales
                        // with the square root of trial over envelope scale, and acceleration
                        // linearly, each capped at the envelope. Envelope scale 0.8, rate 1.0,
                        // acceleration 2.0 with trial 0.5 gives rate 0.79 and acceleration 1.25,
                        // then 2 s of cooldown.
                        if (stable >= 1.0) { scale = trial; rate = Math.min(envelope.rollRate(), envelope.rollRate() * Math.sqrt(scale / Math.max(1.0E-9, envelope.bankScale()))); acceleration = Math.min(envelope.rollAcceleration(), envelope.rollAcceleration() * scale / Math.max(1.0E-9, envelope.bankScale())); trial = Double.NaN; entryTrial = coordinated = false; trialSeconds = 0.0; referenceStable = stable = 0.0; cooldown = 2.0; lastOutcome = "probe_confirmed"; reason = "probe_confirmed"; }
                        else if (trialSeconds >= (coordinated || entryTrial ? 10 : 6)) {
                            if (entryTrial && Math.abs(evidence.requestedBank()) < probePlannedBank + entryRise(configuredBank)) withdraw("entry_unexercised_timeout");
                            else if (referenceStable < 1.0) withdraw("reference_unsettled_timeout");
                            else if (coordinated && !requestEstablished) withdraw("coordinated_unexercised_timeout");
                            else reject(envelope, evidence, "probe_timeout");
                        }
                    }
                } else {
                    // While idle, stable counts seconds of settled tracking, the first gate for a
                    // new trial.
                    stable = settled ? stable + dt : 0.0;
                    // A rejection bound is dropped once cooldown is over and tracking is settled,
                    // and either the envelope scale has grown more than 0.05 past its value at
                    // failure or the planned bank has moved more than 5 degrees from it.
                    if (Double.isFinite(failedLimit) && cooldown == 0.0 && settled
                            && (envelope.bankScale() > failedFeedback + 0.05
                            || Math.abs(Math.abs(evidence.plannedBank()) - failedBank) > Math.toRadians(5.0))) {
                        failedLimit = Double.POSITIVE_INFINITY;
                    }
                    // reason records the first gate that blocks a new trial.
                    if (!evidence.eligible()) reason = "stage_ineligible";
                    else if (!settled) reason = "tracking_unsettled";
                    else if (cooldown > 0.0) reason = "cooldown";
                    else if (!referenceSettled) reason = "reference_unsettled";
                    else if (evidence.orbitProbe().active() && !evidence.orbitProbe().request()) reason = "coordinated_speed_pending";
                    else if (!evidence.orbitProbe().request() && (!evidence.entryTurn()
                            || !(Math.abs(envelope.measuredBank()) >= Math.toRadians(3.0)))
                            && Math.abs(evidence.requestedBank()) < configuredBank * scale - Math.toRadians(3.0)) reason = "goal_has_margin";
                    else if (stable >= 1.0 && referenceStable >= 1.0 && configuredBank > Math.toRadians(3.0) && rate > 1.0E-9 && acceleration > 1.0E-9) {
                        // Step is the smaller of 0.05 and 3 degrees over the configured bank,
                        // capped by envelope and rejection bound. Configured 30 degrees gives
                        // 0.05; configured 90 degrees gives about 0.033.
                        double candidate = Math.min(Math.min(envelope.bankScale(), failedLimit), scale + Math.min(0.05, Math.toRadians(3.0) / configuredBank));
                        // Steps of 0.002 or less are not worth a trial.
                        if (candidate > scale + 0.002) {
                            trial = candidate; referenceStable = stable = 0.0; trialSeconds = 0.0;
                            coordinated = evidence.orbitProbe().request(); lastOutcome = "none"; entryTrial = evidence.entryTurn();
                            // The admission bank values become the baseline that exercised and
                            // load checks measure rises from.
                            probePlannedBank = Math.abs(evidence.plannedBank());
                            probeMeasuredBank = Math.abs(envelope.measuredBank());
                            admissionPlannedBank = probePlannedBank; admissionMeasuredBank = probeMeasuredBank;
                            probeFromSpeed = evidence.orbitProbe().fromSpeed(); probeTargetSpeed = evidence.orbitProbe().targetSpeed();
                            probeReference = evidence.orbitProbe().reference(); requestSeconds = 0.0;
                            requestEstablished = false; load = ProbeLoad.NONE;
                            // A verified circle replaces the baseline with its own banks; if it
                            // lies on the other side from the current bank, the new trial is
                            // withdrawn at once.
                            if (coordinated && probeReference.available()) {
                                if (probeReference.plannedBank() * evidence.plannedBank() <= 0.0
                                        || probeReference.measuredBank() * envelope.measuredBank() <= 0.0) withdraw("stage_ineligible");
                                else { probePlannedBank = Math.abs(probeReference.plannedBank());
                                    probeMeasuredBank = Math.abs(probeReference.measuredBank()); }
                            }
                            if (Double.isFinite(trial)) { reason = coordinated ? "coordinated_bank_probe" : entryTrial ? "entry_bank_probe" : "bank_probe";
                                // A zero-dt load update publishes diagnostics without advancing
                                // the request timer.
                                if (coordinated) updateProbeLoad(evidence, envelope, configuredBank, referenceSettled, settled, 0.0); }
                        }
                        else reason = Double.isFinite(failedLimit) ? "failed_working_point" : "at_current_feedback";
                    }
                }
            }
            // During a trial the command already uses the trial scale.
            double decisionScale = Double.isFinite(trial) ? trial : scale;
            // The evidence-free path returns safety scale equal to the decision scale and
            // Recovery.NONE.
            if (evidence == Evidence.NONE) return new Limits(true, decisionScale, rate, acceleration,
                    envelope.measuredBank(), envelope.source(), envelope.headingStopping());
            // With evidence the safety ceiling is the envelope's scale and the full recovery state
            // is published.
            return new Limits(true, decisionScale, rate, acceleration, envelope.measuredBank(),
                    envelope.source(), envelope.headingStopping(), envelope.bankScale(),
                    new Recovery(Double.isFinite(trial), scale, trial, stable, cooldown, reason,
                            coordinated, lastOutcome, reference, load));
        }

        private void updateProbeLoad(Evidence evidence, Limits envelope, double configuredBank,
                                     boolean referenceSettled, boolean settled, double dt) {
            // Rise is half the extra bank a coordinated turn needs to hold its radius after the
            // speed step, since tan(bank) grows with speed squared, clamped to 0.02..0.5 degrees.
            // At 20 degrees from 30 to 31 the new bank is about 21.24 degrees, so half the gain,
            // 0.62, is capped at 0.5.
            double rise = Math.max(Math.toRadians(0.02), Math.min(Math.toRadians(0.5), 0.5 * (
                    Math.atan(Math.tan(probeMeasuredBank) * Math.pow(probeTargetSpeed / probeFromSpeed, 2.0))
                            - probeMeasuredBank)));
            double requestedRise = Math.abs(evidence.requestedBank()) - probePlannedBank;
            double plannedRise = Math.abs(evidence.plannedBank()) - probePlannedBank;
            double measuredRise = Math.abs(envelope.measuredBank()) - probeMeasuredBank;
            // The request, capped at the configured bank for the trial, must clear the baseline by
            // the rise.
            boolean funded = Math.min(Math.abs(evidence.requestedBank()), configuredBank * trial) >= probePlannedBank + rise;
            boolean available = evidence.eligible() && evidence.allocationAvailable()
                    && evidence.requestedBank() * evidence.plannedBank() > 0.0;
            // The request timer needs valid evidence, a quiet reference and funding on every tick;
            // it latches established after one second, and only a new trial clears it.
            requestSeconds = available && referenceSettled && funded ? requestSeconds + dt : 0.0;
            requestEstablished |= requestSeconds >= 1.0;
            boolean plannedLoaded = plannedRise >= rise;
            boolean measuredLoaded = measuredRise >= rise;
            boolean speedTracked = evidence.orbitProbe().speedTracked();
            // First unmet condition, in the order the probe must satisfy them.
            String blocked = !available ? "evidence_unavailable" : !funded ? "new_request_not_funded"
                    : !referenceSettled ? "reference_unsettled"
                    : !plannedLoaded ? "planned_increment_pending"
                    : !measuredLoaded ? "measured_increment_pending"
                    : !speedTracked ? "speed_pending" : !settled ? "tracking_unsettled" : "confirming";
            load = new ProbeLoad(probeReference.available() ? "verified_circle" : "admission",
                    probeReference.available() ? probeReference.radius() : Double.NaN,
                    probeFromSpeed, probeTargetSpeed, probePlannedBank, probeMeasuredBank,
                    admissionPlannedBank, admissionMeasuredBank, rise, requestedRise, plannedRise,
                    measuredRise, funded, requestSeconds, requestEstablished,
                    plannedLoaded, measuredLoaded, speedTracked, trialSeconds, blocked);
        }

        private boolean updateReference(Evidence evidence, double dt) {
            // Missing, ineligible or non-finite evidence clears the filter, so quiet time must
            // build again from scratch.
            if (evidence == Evidence.NONE || !evidence.eligible() || !evidence.allocationAvailable()
                    || !Double.isFinite(evidence.requestedBank() + evidence.plannedBank() + evidence.plannedRate())) {
                filteredRequestedBank = previousRequestedBank = Double.NaN;
                referenceStable = 0.0;
                reference = ReferenceStability.UNAVAILABLE;
                return false;
            }
            double requested = evidence.requestedBank();
            // NaN on the first tick after a clear, because no previous request exists.
            double rawRate = (requested - previousRequestedBank) / dt;
            double filteredRate = Double.NaN;
            if (Double.isFinite(filteredRequestedBank)) {
                double previous = filteredRequestedBank;
                // First-order filter: at dt 0.1 it moves 1 - exp(-0.4), about 0.33, of the gap
                // toward the raw request.
                filteredRequestedBank += (requested - previous)
                        * -Math.expm1(-dt / REFERENCE_RESPONSE_SECONDS);
                filteredRate = (filteredRequestedBank - previous) / dt;
            } else {
                filteredRequestedBank = requested;
            }
            previousRequestedBank = requested;
            double deviation = requested - filteredRequestedBank;
            // The first tick after a clear has no filtered rate, so it is never quiet. A 1-degree
            // step in the request leaves a 0.67-degree deviation after one 0.1 s tick, above the
            // 0.5-degree limit.
            boolean quiet = Double.isFinite(filteredRate)
                    && Math.abs(filteredRate) <= REFERENCE_MAX_RATE
                    && Math.abs(deviation) <= REFERENCE_MAX_DEVIATION
                    && Math.abs(evidence.plannedRate()) <= REFERENCE_MAX_RATE;
            referenceStable = quiet ? referenceStable + dt : 0.0;
            reference = new ReferenceStability(quiet, referenceStable, requested, filteredRequestedBank,
                    rawRate, filteredRate, deviation, evidence.plannedBank(), evidence.plannedRate());
            return quiet;
        }

        private double entryRise(double configuredBank) {
            // Half the bank gained by the trial, clamped to 0.25..1 degree: configured 30 degrees
            // with a 0.05 step gives 0.75 degrees.
            return Math.max(Math.toRadians(0.25), Math.min(Math.toRadians(1.0), 0.5 * configuredBank * (trial - scale)));
        }

        /**
         * Ends the trial with a 6 s cooldown and no rejection bound.
         */
        private void withdraw(String outcome) { trial = Double.NaN; entryTrial = coordinated = false; trialSeconds = referenceStable = stable = 0.0; cooldown = 6.0; lastOutcome = outcome; reason = outcome; }

        /**
         * Bounds future trials at the proven scale, not the trial scale, so no new trial starts
         * until the bound is cleared; it records the envelope scale and planned bank used by that
         * clearing check.
         */
        private void reject(Limits envelope, Evidence evidence, String outcome) { failedLimit = Math.min(failedLimit, scale); failedFeedback = envelope.bankScale(); failedBank = Math.abs(evidence.plannedBank()); withdraw(outcome); }
    }

    /** Immutable budget limits sampled for one vehicle snapshot, topology and session. */
    public record Sample(NavigationVehicleStateSnapshot vehicle, long topology, long session, Limits limits) {
        /**
         * Stamps this snapshot as the source, so forVehicle accepts only this exact instance.
         */
        public Sample { limits = limits.sampled(vehicle); }

        public Limits forRead(NavigationVehicleStateSnapshot current, long currentTopology,
                              long currentSession, long nowNanos) {
            // Compares the snapshot by reference and requires it to be non-null, available and
            // fresh within 250 ms, with equal topology and session; any mismatch yields
            // UNAVAILABLE.
            return vehicle == current && current != null && current.available()
                    && current.isFreshAt(nowNanos, 250_000_000L) && topology == currentTopology
                    && session == currentSession ? limits : Limits.UNAVAILABLE;
        }
    }
}
