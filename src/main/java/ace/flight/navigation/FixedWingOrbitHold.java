/*
 * Holds an aircraft on a horizontal circle around a given center once the orbit has been entered,
 * and produces each tick a nose direction plus turn-rate and bank feed-forward. update
 * dead-reckons a heading and a reference position from a slewed bank, then steers that heading
 * toward a vector field that blends the circle tangent with a radial correction. When qualify is
 * set, observe collects evidence that measured bank, yaw rate and arc swept match the steady-turn
 * prediction, and after enough time and arc it bumps validation counters and may record a bank
 * reference. recovery exposes this state as a Recovery record. resume and resetEvidence restart
 * the evidence, and the copy constructor gives a hold whose Vector3d fields are its own.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

final class FixedWingOrbitHold {

    /**
     * When false, update never calls observe, so the evidence, readiness flags and validation
     * counters are never touched.
     */
    private final boolean qualify;

    /**
     * Snapshot of the hold's qualification state; referenceRadius is NaN unless a caller supplies
     * it or an available bank reference provides one.
     */
    record Recovery(
        boolean captured,
        boolean ready,
        long validation,
        double bankScale,
        boolean adjusting,
        boolean probeReady,
        long probeValidation,
        FixedWingExecutionBudget.BankReference bankReference,
        double referenceRadius
    ) {

        /**
         * Seven-argument form for callers with no bank reference; it chains with
         * BankReference.NONE.
         */
        Recovery(
            boolean captured,
            boolean ready,
            long validation,
            double bankScale,
            boolean adjusting,
            boolean probeReady,
            long probeValidation
        ) {
            this(
                captured,
                ready,
                validation,
                bankScale,
                adjusting,
                probeReady,
                probeValidation,
                FixedWingExecutionBudget.BankReference.NONE
            );
        }

        Recovery(
            boolean captured,
            boolean ready,
            long validation,
            double bankScale,
            boolean adjusting,
            boolean probeReady,
            long probeValidation,
            FixedWingExecutionBudget.BankReference bankReference
        ) {
            // Derives referenceRadius from the bank reference only when it is available, so an
            // unqualified reference gives NaN.
            this(
                captured,
                ready,
                validation,
                bankScale,
                adjusting,
                probeReady,
                probeValidation,
                bankReference,
                bankReference == null || !bankReference.available()
                    ? Double.NaN
                    : bankReference.radius()
            );
        }

        Recovery {
            // Null is replaced by NONE so the accessor never returns null.
            bankReference = bankReference == null
                ? FixedWingExecutionBudget.BankReference.NONE
                : bankReference;
        }

        /**
         * Default for a missing hold: not captured, neutral scale 1.0 and zero counters.
         */
        static final Recovery NONE = new Recovery(false, false, 0L, 1.0, false, false, 0L);
    }

    /**
     * Advanced by dead reckoning in update and snapped to the real position when on track; lost
     * measures drift from it.
     */
    private Vector3d referencePosition;
    /**
     * Unit horizontal heading that update rotates by the integrated turn rate; it is not taken
     * from the measured forward vector.
     */
    private Vector3d direction;
    /**
     * Stays null until observe has seen one sample with positive dt; while null, advance is zero
     * and tracking fails.
     */
    private Vector3d previousRadial;
    private double bank;
    private double targetRadius;
    private double stableSeconds;
    private double stableAngle;
    private double previousBank;
    private double previousSpeed;
    /**
     * NaN makes the scale comparison in observe false until a real scale is stored.
     */
    private double previousScale = Double.NaN;
    /**
     * NaN makes the command-change test in stable false until the first observed command is
     * stored.
     */
    private double previousCommand = Double.NaN;
    private boolean adjusting;
    /**
     * Once set it is never cleared here, so every later stable window needs only a quarter turn
     * instead of a full circle.
     */
    private boolean validated;
    private boolean ready;
    private long validation;
    private double probeSeconds;
    private double probeAngle;
    private boolean probeReady;
    private boolean localValidated;
    private double probeWindow = 4.0;
    private double probeRequiredAngle = Math.PI / 3.0;
    private double validatedSpeed = Double.NaN;
    private double validatedBank = Double.NaN;
    private double probeResponse;
    private long probeValidation;
    private FixedWingExecutionBudget.BankReference bankReference =
        FixedWingExecutionBudget.BankReference.NONE;
    /**
     * Cached output returned (as a copy) by the zero-dt shortcut in update.
     */
    private FixedWingOrbitEntry.Output lastResult;
    /**
     * Inputs of the last update or resume, compared by the unchanged shortcut.
     */
    private Vector3d samplePosition;
    private Vector3d sampleVelocity;
    private Vector3d sampleForward;

    FixedWingOrbitHold(
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        FixedWingOrbitEntry.Output seed,
        double radius
    ) {
        this(position, forward, velocity, seed, radius, true);
    }

    FixedWingOrbitHold(
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        FixedWingOrbitEntry.Output seed,
        double radius,
        boolean qualify
    ) {
        this.qualify = qualify;
        referencePosition = new Vector3d(position);
        // Heading comes from the seed target direction flattened, falling back to forward if that
        // is vertical or zero.
        direction = horizontal(seed.target().direction(), forward);
        bank = seed.turn().bankRadians();
        targetRadius = radius;
        lastResult = copy(seed);
        samplePosition = new Vector3d(position);
        sampleVelocity = new Vector3d(velocity);
        sampleForward = new Vector3d(forward);
    }

    FixedWingOrbitHold(FixedWingOrbitHold other) {
        qualify = other.qualify;
        referencePosition = new Vector3d(other.referencePosition);
        direction = new Vector3d(other.direction);
        previousRadial = other.previousRadial == null
            ? null
            : new Vector3d(other.previousRadial);
        bank = other.bank;
        targetRadius = other.targetRadius;
        stableSeconds = other.stableSeconds;
        stableAngle = other.stableAngle;
        previousBank = other.previousBank;
        previousSpeed = other.previousSpeed;
        previousScale = other.previousScale;
        previousCommand = other.previousCommand;
        adjusting = other.adjusting;
        validated = other.validated;
        ready = other.ready;
        validation = other.validation;
        probeSeconds = other.probeSeconds;
        probeAngle = other.probeAngle;
        probeReady = other.probeReady;
        probeValidation = other.probeValidation;
        localValidated = other.localValidated;
        probeWindow = other.probeWindow;
        probeRequiredAngle = other.probeRequiredAngle;
        validatedSpeed = other.validatedSpeed;
        validatedBank = other.validatedBank;
        probeResponse = other.probeResponse;
        bankReference = other.bankReference;
        lastResult = copy(other.lastResult);
        samplePosition = new Vector3d(other.samplePosition);
        sampleVelocity = new Vector3d(other.sampleVelocity);
        sampleForward = new Vector3d(other.sampleForward);
    }

    boolean adjusting() {
        return adjusting;
    }

    /**
     * Always reports captured; bankScale is the last scale seen by observe (NaN before any), and
     * referenceRadius is the current target radius, not the bank reference's.
     */
    Recovery recovery() {
        return new Recovery(
            true,
            ready,
            validation,
            previousScale,
            adjusting,
            probeReady,
            probeValidation,
            bankReference,
            targetRadius
        );
    }

    /**
     * Re-anchors at the current pose with the measured bank and clears the per-window evidence.
     * Unlike resetEvidence it keeps validatedBank, validatedSpeed and bankReference, and neither
     * method clears validated or the validation counters.
     */
    void resume(
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        double measuredBank,
        double measuredYaw
    ) {
        referencePosition.set(position);
        direction = horizontal(forward, velocity);
        bank = measuredBank;
        probeAngle = 0.0;
        probeSeconds = 0.0;
        stableAngle = 0.0;
        stableSeconds = 0.0;
        localValidated = false;
        probeReady = false;
        ready = false;
        previousRadial = null;
        probeWindow = 4.0;
        probeRequiredAngle = Math.PI / 3.0;
        probeResponse = 0.0;
        samplePosition.set(position);
        sampleVelocity.set(velocity);
        sampleForward.set(forward);
        // Keeps the previous target speed when there is one, so a following zero-dt update with
        // the same commanded speed can still hit the shortcut.
        double speed = lastResult == null
            ? Math.hypot(velocity.x, velocity.z)
            : lastResult.target().speed();
        lastResult = new FixedWingOrbitEntry.Output(
            new FixedWingGuidance.Target(new Vector3d(forward), speed, targetRadius, false),
            new FixedWingGuidance.OrbitFeedForward(measuredYaw, measuredBank),
            true
        );
    }

    void resetEvidence() {
        probeAngle = 0.0;
        probeSeconds = 0.0;
        stableAngle = 0.0;
        stableSeconds = 0.0;
        localValidated = false;
        probeReady = false;
        ready = false;
        previousRadial = null;
        probeWindow = 4.0;
        probeRequiredAngle = Math.PI / 3.0;
        validatedBank = Double.NaN;
        validatedSpeed = Double.NaN;
        probeResponse = 0.0;
        bankReference = FixedWingExecutionBudget.BankReference.NONE;
    }

    /**
     * One-line status string; radian fields are printed in degrees, and probeEstablished is the
     * localValidated flag.
     */
    String telemetry() {
        return String.format(
            Locale.ROOT,
            "(adjusting=%s,stableSeconds=%.2f,stableAngle=%.2f,validation=%d,"
                + "ready=%s,"
                + "probeReady=%s,probeValidation=%d,probeSeconds=%.2f,"
                + "probeAngle=%.2f,"
                + "probeEstablished=%s,probeWindowSeconds=%.2f,"
                + "probeRequiredAngleDeg=%.2f,probeResponseSeconds=%.2f,"
                + "probeFromSpeed=%.2f,probeFromBankDeg=%.2f)",
            adjusting,
            stableSeconds,
            Math.toDegrees(stableAngle),
            validation,
            ready,
            probeReady,
            probeValidation,
            probeSeconds,
            Math.toDegrees(probeAngle),
            localValidated,
            probeWindow,
            Math.toDegrees(probeRequiredAngle),
            probeResponse,
            validatedSpeed,
            Math.toDegrees(validatedBank)
        ) + String.format(
            Locale.ROOT,
            ",circleReference=(radius=%.3f,qualified=%s,speed=%.4f,"
                + "radiusAtValidation=%.3f)",
            targetRadius,
            bankReference.available(),
            bankReference.speed(),
            bankReference.radius()
        );
    }

    boolean lost(
        FixedWingGuidance.Settings settings,
        Vector3d position,
        double actual,
        double safeRadius
    ) {
        // Example: target radius 100 m at 40 m/s gives a corridor of max(50, 60) = 60 m of
        // horizontal drift from the reference position.
        double corridor = Math.max(
            targetRadius * 0.5,
            actual * 1.5
        );
        double horizontal = Math.hypot(
            position.x - referencePosition.x,
            position.z - referencePosition.z
        );
        // Also lost when the requested radius grows past four times the held one, or the bank
        // limit at this speed falls under 3 degrees.
        return horizontal > corridor
            || safeRadius > targetRadius * 4.0
            || FixedWingGuidance.maneuverBankRadians(settings, actual)
                < Math.toRadians(3.0);
    }

    FixedWingOrbitEntry.Output update(
        FixedWingGuidance.Settings settings,
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        Vector3d center,
        double safeRadius,
        boolean clockwise,
        double commanded,
        double actualForward,
        double measuredYaw,
        double dt
    ) {
        double actual = Math.max(1.0, Math.hypot(velocity.x, velocity.z));
        double planning = Math.max(actual, commanded);
        // A zero-dt call with identical inputs returns the cached output without changing state,
        // but only while its bank and turn rate still fit the current limits.
        boolean unchanged = dt == 0.0
            && lastResult != null
            && safeRadius == targetRadius
            && commanded == lastResult.target().speed()
            && samplePosition.equals(position)
            && sampleVelocity.equals(velocity)
            && sampleForward.equals(forward)
            && Math.abs(lastResult.turn().bankRadians())
                <= FixedWingGuidance.maneuverBankRadians(settings, planning)
            && Math.abs(lastResult.turn().turnRateWorldY())
                <= FixedWingTurnGuidance.rateLimit(settings, planning);
        if (unchanged) {
            return copy(lastResult);
        }
        double distance = Math.hypot(position.x - center.x, position.z - center.z);
        double previousRadius = targetRadius;
        targetRadius = safeRadius;
        // Radial points outward from the center; the tangent is the radial turned 90 degrees, with
        // its sign set by the orbit direction.
        Vector3d radial = horizontal(new Vector3d(position).sub(center), forward);
        Vector3d tangent = new Vector3d(-radial.z, 0.0, radial.x)
            .mul(clockwise ? 1.0 : -1.0);
        double sense = clockwise ? 1.0 : -1.0;
        // Positive inside the circle, pushing outward along radial. Example: radius 100, distance
        // 120 gives -20/50 = -0.4, so the field leans 0.4 toward the center before normalising.
        double correction = clamp((safeRadius - distance) / Math.max(1.0, safeRadius * 0.5), -1.5, 1.5);
        Vector3d field = new Vector3d(tangent).fma(correction, radial).normalize();
        double limit = FixedWingTurnGuidance.rateLimit(settings, planning);
        // Nominal orbit rate speed over radius, using the larger of radius and current distance,
        // capped by the rate limit; 30 m/s at 100 m gives 0.3 rad/s.
        double base = Math.min(limit, actual / Math.max(1.0, Math.max(safeRadius, distance)));
        double response = Math.max(3.0, 2.0 * FixedWingTurnGuidance.responseSeconds(settings, planning));
        // Heading error toward the field divided by a response time of at least 3 s, capped at 80
        // percent of the nominal rate so it cannot reverse the turn.
        double feedback = clamp(FixedWingGuidance.headingError(direction, field) / response, -base * 0.8, base * 0.8);
        double requestedRate = clamp(-sense * base + feedback, -limit, limit);
        // Coordinated-turn bank from tan(bank) = speed times rate over gravity, signed opposite
        // the rate.
        double desiredBank = -Math.atan2(actual * requestedRate, settings.gravity());
        double bankLimit = FixedWingGuidance.maneuverBankRadians(settings, planning);
        double oldBank = clamp(bank, -bankLimit, bankLimit);
        // Bank only slews at the roll rate when time advances; a zero step keeps the old bank.
        bank = dt > 0.0
            ? FixedWingSegmentSpeed.slew(oldBank, desiredBank, settings.execution().rollRate(), dt)
            : oldBank;
        bank = clamp(bank, -bankLimit, bankLimit);
        // Turn rate uses the mean of old and new bank over the step, a trapezoid approximation of
        // the slew.
        double rate = -settings.gravity() * Math.tan((oldBank + bank) * 0.5) / actual;
        rate = clamp(rate, -limit, limit);
        Vector3d oldDirection = new Vector3d(direction);
        if (dt > 0.0) {
            direction.rotateY(rate * dt);
            // Reference position moves at measured horizontal speed along the mid-step heading.
            referencePosition.fma(actual * dt, new Vector3d(oldDirection).rotateY(rate * dt * 0.5));
        }
        // Aim point lies at least 15 m or three seconds of commanded flight ahead, at the center's
        // altitude.
        Vector3d aim = new Vector3d(position).fma(Math.max(15.0, commanded * 3.0), direction);
        aim.y = center.y;
        FixedWingGuidance.Target target = FixedWingGuidance.toward(settings, position, forward, aim, commanded, actualForward);
        double pitch = Math.asin(clamp(target.direction().y, -1.0, 1.0));
        // Nose keeps the dead-reckoned heading and borrows only the pitch from the climb or
        // descent target.
        Vector3d nose = new Vector3d(direction).mul(Math.cos(pitch));
        nose.y = Math.sin(pitch);
        double error = Math.hypot(distance - safeRadius, position.y - center.y);
        // With radius 100 the hold counts as adjusting beyond 5 m of combined radial and vertical
        // error, or if the radius changed by more than 1 m.
        adjusting = error > Math.max(2.0, safeRadius * 0.05)
            || Math.abs(safeRadius - previousRadius) > Math.max(0.1, safeRadius * 0.01);
        if (qualify) {
            observe(
                settings, position, forward, velocity, center, radial, tangent,
                clockwise, commanded, measuredYaw, dt, error, rate
            );
        }
        // Snapping the reference only when settled and aligned within 8 degrees keeps lost from
        // measuring accumulated integration drift.
        if (!adjusting && Math.abs(FixedWingGuidance.headingError(forward, direction)) < Math.toRadians(8.0)) {
            referencePosition.set(position);
        }
        // Feed-forward bank is derived from the clamped rate, not from the slewed bank.
        double feedBank = -Math.atan2(actual * rate, settings.gravity());
        lastResult = new FixedWingOrbitEntry.Output(
            new FixedWingGuidance.Target(nose, commanded, safeRadius, false),
            new FixedWingGuidance.OrbitFeedForward(rate, feedBank)
        );
        samplePosition.set(position);
        sampleVelocity.set(velocity);
        sampleForward.set(forward);
        return copy(lastResult);
    }

    private void observe(
        FixedWingGuidance.Settings settings,
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        Vector3d center,
        Vector3d radial,
        Vector3d tangent,
        boolean clockwise,
        double commanded,
        double measuredYaw,
        double dt,
        double error,
        double feedRate
    ) {
        // Zero or negative dt leaves every previous-sample field unchanged, so rates are never
        // divided by zero.
        if (dt <= 0.0) {
            return;
        }
        double actual = Math.hypot(velocity.x, velocity.z);
        double scale = settings.execution().bankScale();
        // Steady-turn bank atan(v²/(g·r·efficiency)), efficiency floored at 0.01; 30 m/s on 100 m
        // with efficiency 1 gives about 42.5 degrees.
        double required = Math.atan2(
            actual * actual,
            settings.gravity() * targetRadius
                * Math.max(0.01, settings.maneuver().efficiency())
        );
        // Signed so a bank in the orbit's turn direction is positive, comparable with required.
        double measured = settings.execution().measuredBank()
            * (clockwise ? 1 : -1);
        // Expected yaw rate is speed over radius; 30 m/s on 100 m gives 0.3 rad/s, signed opposite
        // the orbit sense.
        double expectedYaw = -(clockwise ? 1 : -1) * actual
            / Math.max(1.0, targetRadius);
        double courseRate = previousRadial == null
            ? Double.NaN
            : FixedWingGuidance.headingError(previousRadial, radial) / dt;
        // Measured yaw is preferred; otherwise the rotation rate of the radial since the last
        // sample stands in.
        double observed = Double.isFinite(measuredYaw)
            ? measuredYaw
            : courseRate;
        // Signed angle swept by the radial since the last sample, positive when moving in the
        // orbit direction.
        double advance = previousRadial == null
            ? 0.0
            : (clockwise ? 1 : -1)
                * Math.atan2(
                    previousRadial.x * radial.z - previousRadial.z * radial.x,
                    previousRadial.dot(radial)
                );
        // Tracking needs every check: on radius, bank within 15 percent or 3 degrees of required,
        // heading and velocity within 8 degrees of tangent, yaw and feed rate within 15 percent or
        // 1 degree of expected, no drop in bank scale, required bank inside 97 percent of the
        // limit, and forward advance no more than twice v·dt/r (30 m/s, 0.05 s, 100 m caps it at
        // 0.03 rad).
        boolean tracking = previousRadial != null
            && !adjusting
            && required > Math.toRadians(3.0)
            && error <= Math.max(2.0, targetRadius * 0.05)
            && Math.abs(measured - required)
                <= Math.max(Math.toRadians(3.0), required * 0.15)
            && Math.abs(
                FixedWingGuidance.headingError(forward, tangent)
            ) <= Math.toRadians(8.0)
            && Math.abs(
                FixedWingGuidance.headingError(velocity, tangent)
            ) <= Math.toRadians(8.0)
            && Double.isFinite(observed)
            && Math.abs(observed - expectedYaw)
                <= Math.max(
                    Math.toRadians(1.0),
                    Math.abs(expectedYaw) * 0.15
                )
            && Math.abs(feedRate - expectedYaw)
                <= Math.max(
                    Math.toRadians(1.0),
                    Math.abs(expectedYaw) * 0.15
                )
            && scale >= previousScale - 0.002
            && required
                <= FixedWingGuidance.maneuverBankRadians(settings, actual)
                    * 0.97
            && advance > 0.0
            && advance <= actual * dt / Math.max(1.0, targetRadius) * 2.0;
        if (!tracking) {
            // Losing tracking drops local probe validation and the bank reference but leaves
            // validated untouched.
            localValidated = false;
            bankReference = FixedWingExecutionBudget.BankReference.NONE;
        }
        // Stable also needs speed within max(0.3, 2 percent) of command, command change under
        // 0.05, acceleration under 0.3 m/s² and measured bank changing under 3 degrees per second.
        boolean stable = tracking
            && Math.abs(actual - commanded) <= Math.max(0.3, commanded * 0.02)
            && Math.abs(commanded - previousCommand) <= 0.05
            && Math.abs((actual - previousSpeed) / dt) <= 0.3
            && Math.abs(
                (measured - previousBank) / dt
            ) <= Math.toRadians(3.0);
        if (!stable) {
            stableAngle = 0.0;
            stableSeconds = 0.0;
            ready = false;
        } else {
            stableSeconds += dt;
            stableAngle += advance;
            double window = Math.max(3.0, 2.0 * FixedWingTurnGuidance.responseSeconds(settings, actual));
            // After at least 3 s or twice the response time, the first validation needs a full
            // circle of arc and later ones a quarter turn.
            if (stableSeconds >= window
                && stableAngle >= (validated ? Math.PI / 2.0 : Math.PI * 2.0)) {
                validated = true;
                ready = true;
                ++validation;
                stableAngle = 0.0;
                stableSeconds = 0.0;
                retainBankReference(settings, commanded);
            }
        }
        // After a local validation the probe only needs the response time for the increment from
        // the last validated bank, flagged when speed moved by more than 0.05.
        probeResponse = localValidated
            ? FixedWingTurnGuidance.incrementResponseSeconds(
                settings,
                actual,
                validatedBank,
                required,
                Math.abs(commanded - validatedSpeed) > 0.05
            )
            : FixedWingTurnGuidance.responseSeconds(settings, actual);
        probeWindow = Math.max(
            localValidated ? 2.0 : 4.0,
            2.0 * probeResponse
        );
        // Probe arc drops from 60 to 15 degrees once locally validated.
        probeRequiredAngle = localValidated
            ? Math.PI / 12.0
            : Math.PI / 3.0;
        // The probe accumulates only while stable, a demand is present and recovery is not already
        // probing; otherwise it restarts.
        if (stable && settings.demand() != null && !settings.execution().recovery().probing()) {
            probeSeconds += dt;
            probeAngle += advance;
            if (probeSeconds >= probeWindow && probeAngle >= probeRequiredAngle) {
                localValidated = true;
                probeReady = true;
                ++probeValidation;
                probeAngle = 0.0;
                probeSeconds = 0.0;
                validatedSpeed = actual;
                validatedBank = required;
                retainBankReference(settings, commanded);
            }
        } else {
            probeAngle = 0.0;
            probeSeconds = 0.0;
            probeReady = false;
        }
        previousRadial = new Vector3d(radial);
        previousBank = measured;
        previousSpeed = actual;
        previousScale = scale;
        previousCommand = commanded;
    }

    /**
     * Records a reference only when planned and measured bank are finite, share a sign, planned is
     * at least 3 degrees, and the two agree within 2 degrees; otherwise clears it.
     */
    private void retainBankReference(
        FixedWingGuidance.Settings settings,
        double commanded
    ) {
        double planned = settings.execution().recovery()
            .reference().plannedBank();
        double measured = settings.execution().measuredBank();
        bankReference = Double.isFinite(planned + measured)
            && Math.abs(planned) >= Math.toRadians(3.0)
            && planned * measured > 0.0
            && Math.abs(planned - measured) <= Math.toRadians(2.0)
            ? new FixedWingExecutionBudget.BankReference(
                true,
                commanded,
                targetRadius,
                planned,
                measured
            )
            : FixedWingExecutionBudget.BankReference.NONE;
    }

    /**
     * Flattened unit vector, falling back to the fallback's horizontal part and then to +X, so the
     * result is never zero length.
     */
    private static Vector3d horizontal(Vector3d v, Vector3d fallback) {
        Vector3d result = new Vector3d(v.x, 0.0, v.z);
        if (result.lengthSquared() < 1.0e-12) {
            result.set(fallback.x, 0.0, fallback.z);
        }
        return result.lengthSquared() < 1.0e-12
            ? result.set(1.0, 0.0, 0.0)
            : result.normalize();
    }

    private static double clamp(double v, double low, double high) {
        return Math.max(low, Math.min(high, v));
    }

    /**
     * Gives callers a fresh direction vector so they cannot mutate the cached output; the turn
     * value is passed through as is.
     */
    private static FixedWingOrbitEntry.Output copy(
        FixedWingOrbitEntry.Output value
    ) {
        return value == null
            ? null
            : new FixedWingOrbitEntry.Output(
                new FixedWingGuidance.Target(
                    new Vector3d(value.target().direction()),
                    value.target().speed(),
                    value.target().radius(),
                    value.target().radiusLimited()
                ),
                value.turn()
            );
    }
}
