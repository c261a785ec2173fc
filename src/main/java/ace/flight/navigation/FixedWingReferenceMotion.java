/*
 * Keeps a bank-angle state so that a reference heading turns only as fast as bank could build up
 * under the roll-rate and roll-acceleration limits. advance turns a proposed heading change into a
 * coordinated-turn goal bank, moves the bank toward it and rotates the heading by the turn rate of
 * the average bank. advanceCoordinated and advanceCapture build on advance to also move the angle
 * between path and nose toward a desired offset, returning both directions with a turn
 * feed-forward. The bank state persists across calls, is zeroed on reset or first use, and can be
 * seeded by rebase.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Vector3d;

/** Advances a bank-limited coordinated heading reference. */
final class FixedWingReferenceMotion {
    /**
     * Path and nose are horizontal unit directions.
     */
    record Coordinated(Vector3d path, Vector3d nose, FixedWingGuidance.OrbitFeedForward turn) {
    }

    /**
     * False until the first advance or rebase; the first advance then starts from level bank.
     */
    private boolean initialized;
    private double bank;
    private double bankRate;
    private double bankAcceleration;

    FixedWingReferenceMotion() {
    }

    FixedWingReferenceMotion(FixedWingReferenceMotion source) {
        initialized = source.initialized;
        bank = source.bank;
        bankRate = source.bankRate;
        bankAcceleration = source.bankAcceleration;
    }

    void reset() {
        initialized = false;
        bankAcceleration = 0D;
        bankRate = 0D;
        bank = 0D;
    }

    /** Restarts from a measured bank and rate with zero bank acceleration. */
    void rebase(double measuredBank, double measuredRate) {
        // Marking it initialized keeps the next advance from zeroing the measured values.
        initialized = true;
        bank = measuredBank;
        bankRate = measuredRate;
        bankAcceleration = 0D;
    }

    double bank() {
        return bank;
    }

    double bankRate() {
        return bankRate;
    }

    double bankAcceleration() {
        return bankAcceleration;
    }

    /** Rate-continuously transfer active path/nose coordination to a new desired offset. */
    Coordinated advanceCapture(FixedWingGuidance.Settings settings,
            Vector3d pathSeed,
            Vector3d noseSeed,
            double pathRate,
            double desiredOffset,
            double speed,
            double dt,
            double maximumRate) {
        Vector3d fromPath = horizontal(pathSeed);
        Vector3d fromNose = horizontal(noseSeed);
        // The path-to-nose offset is eased toward the desired value with a 2 s first-order
        // response capped at 2°/s: a 10° error with dt 0.05 asks about 0.25° and is cut to 0.1°.
        double offset = FixedWingGuidance.headingError(fromPath, fromNose);
        double change = 0D;
        if (Double.isFinite(dt) && dt > 0D && dt <= 0.25D) {
            double error = Math.atan2(Math.sin(desiredOffset - offset),
                    Math.cos(desiredOffset - offset));
            change = clamp(error * -Math.expm1(-dt / 2D),
                    -Math.toRadians(2D) * dt,
                    Math.toRadians(2D) * dt);
        }
        // The nose is asked to turn at the path rate plus the offset correction, within the
        // maximum rate, and not at all when heading stopping reports no braking for that rate.
        double requested = clamp(pathRate + (dt > 0D ? change / dt : 0D),
                -maximumRate, maximumRate);
        FixedWingExecutionBudget.HeadingStopping stopping =
                settings.execution().headingStopping();
        if (stopping.available() && stopping.braking(requested) <= 1e-9D) {
            requested = 0D;
        }
        Vector3d proposed = new Vector3d(fromNose).rotateY(
                requested * Math.max(0D, dt));
        return advanceCoordinated(settings, fromPath, fromNose, proposed,
                desiredOffset, speed, dt, maximumRate);
    }

    Coordinated advanceCoordinated(FixedWingGuidance.Settings settings,
            Vector3d pathSeed,
            Vector3d noseSeed,
            Vector3d proposedNose,
            double desiredOffset,
            double speed,
            double dt,
            double maximumRate) {
        Vector3d fromPath = horizontal(pathSeed);
        Vector3d fromNose = horizontal(noseSeed);
        // The nose moves only as far as the bank dynamics allow.
        Vector3d nose = horizontal(
                advance(settings, fromNose, proposedNose, speed, dt,
                        maximumRate));
        double offset = FixedWingGuidance.headingError(fromPath, fromNose);
        // The offset change is kept within the nose's actual turn this tick ± the rate allowance,
        // so the path's own turn stays within that allowance; managed recovery widens it to at
        // least the nose turn. With an out-of-range dt the offset is left unchanged.
        if (Double.isFinite(dt) && dt > 0D && dt <= 0.25D) {
            double error = Math.atan2(Math.sin(desiredOffset - offset),
                    Math.cos(desiredOffset - offset));
            double change = clamp(error * -Math.expm1(-dt / 2D),
                    -Math.toRadians(2D) * dt, Math.toRadians(2D) * dt);
            double angle = FixedWingGuidance.headingError(fromNose, nose);
            double allowance = Math.min(Math.max(0D, maximumRate),
                    FixedWingTurnGuidance.rateLimit(settings, speed)) * dt;
            if (settings.execution().recovery().managed()) {
                allowance = Math.max(allowance, Math.abs(angle));
            }
            change = clamp(change, angle - allowance, angle + allowance);
            offset += change;
        }
        // The path is the nose turned back by the offset.
        Vector3d path = new Vector3d(nose).rotateY(-offset);
        return new Coordinated(path, nose, FixedWingTurnGuidance.referenceTurn(
                settings, speed, fromNose, nose, dt));
    }

    Vector3d advance(FixedWingGuidance.Settings settings,
            Vector3d from,
            Vector3d proposed,
            double speed,
            double dt) {
        return advance(settings, from, proposed, speed, dt, Double.POSITIVE_INFINITY);
    }

    Vector3d advance(FixedWingGuidance.Settings settings,
            Vector3d from,
            Vector3d proposed,
            double speed,
            double dt,
            double maximumRate) {
        // With no execution model or under a direct orbit, bank state is cleared and the proposed
        // direction passes through unchanged.
        if (!settings.execution().available() || settings.directOrbit() != null) {
            reset();
            return new Vector3d(proposed);
        }
        // Coordinated bank for the maximum rate, tan(bank) = speed·rate/g, also capped by the
        // maneuver bank: speed 50 at 0.2 rad/s gives atan(10/9.81), about 45.5°.
        double goalLimit = Math.min(FixedWingGuidance.maneuverBankRadians(settings, speed),
                Math.atan2(Math.max(1D, speed) * Math.max(0D, maximumRate),
                        settings.gravity()));
        // During managed recovery the rate cap does not narrow the bank limit.
        double limit = Math.min(
                FixedWingGuidance.referenceBankLimitRadians(settings, speed),
                settings.execution().recovery().managed()
                        ? Double.POSITIVE_INFINITY
                        : goalLimit);
        if (!initialized) {
            bankAcceleration = 0D;
            bankRate = 0D;
            bank = 0D;
            initialized = true;
        }
        // The limit may have shrunk since the last tick, so the bank is re-clamped and any rate
        // still pushing outward is dropped.
        bank = clamp(bank, -limit, limit);
        if (bank >= limit && bankRate > 0D
                || bank <= -limit && bankRate < 0D) {
            bankRate = 0D;
        }
        // An out-of-range dt advances no bank state.
        if (!Double.isFinite(dt) || dt <= 0D || dt > 0.25D) {
            return FixedWingGuidance.steer(from, from, 0D);
        }
        // The goal is the coordinated bank for the heading rate the proposal implies, negated by
        // this class's sign convention and clamped to the goal limit.
        double rate = FixedWingGuidance.headingError(from, proposed) / dt;
        double goal = clamp(-Math.atan2(Math.max(1D, speed) * rate,
                settings.gravity()), -goalLimit, goalLimit);
        double velocity = settings.execution().rollRate();
        double acceleration = settings.execution().rollAcceleration();
        // Without positive roll rate and acceleration the bank is held level.
        if (velocity <= 1e-9D || acceleration <= 1e-9D) {
            bankAcceleration = 0D;
            bankRate = 0D;
            bank = 0D;
            return FixedWingGuidance.steer(from, from, 0D);
        }
        double startingBank = bank;
        // With a demand model the bounded trajectory helper steps the state; otherwise a built-in
        // integrator runs in sub-steps of at most 25 ms.
        if (settings.demand() != null) {
            BoundedBankTrajectory.State plan = BoundedBankTrajectory.step(
                    new BoundedBankTrajectory.State(bank, bankRate, bankAcceleration),
                    goal,
                    0D,
                    velocity,
                    acceleration,
                    limit,
                    dt);
            bank = plan.angle();
            bankRate = plan.rate();
            bankAcceleration = plan.acceleration();
        } else {
            for (double remaining = dt; remaining > 1e-9D;) {
                double step = Math.min(0.025D, remaining);
                double error = goal - bank;
                double sign = Math.abs(error) > 1e-12D
                        ? Math.signum(error)
                        : -Math.signum(bankRate);
                double oldRate = bankRate;
                double a = acceleration * step;
                // The desired rate is the largest that can still brake to the goal at this
                // acceleration, limited to the roll rate; with acceleration 1, a 25 ms step, zero
                // rate and a 0.5 rad error it is about 0.99 rad/s, but the rate changes by at most
                // 0.025 per sub-step.
                double discriminant = a * a - 4D * a * oldRate * sign
                        + 8D * acceleration * Math.abs(error);
                double desired = sign * clamp((Math.sqrt(Math.max(0D, discriminant)) - a)
                        * 0.5D, 0D, velocity);
                bankRate += clamp(desired - bankRate, -a, a);
                // Bank integrates with the mean of the old and new rates and stays within the
                // limit.
                bank = clamp(bank + 0.5D * (oldRate + bankRate) * step, -limit, limit);
                if (bank >= limit && bankRate > 0D
                        || bank <= -limit && bankRate < 0D) {
                    bankRate = 0D;
                }
                remaining -= step;
            }
        }
        // Turn by the heading change implied by the average bank over this tick.
        double angle = -settings.gravity()
                * Math.tan((startingBank + bank) * 0.5D)
                / Math.max(1D, speed) * dt;
        // An average bank of 30° at speed 50 with g 9.81 turns about 0.113 rad/s, so about 0.0057
        // rad over 50 ms.
        return FixedWingGuidance.steer(from, from, 0D).rotateY(angle);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static Vector3d horizontal(Vector3d value) {
        // Falls back to +x for a vertical or zero vector, so later heading angles stay defined.
        Vector3d out = new Vector3d(value.x, 0D, value.z);
        return out.lengthSquared() > 1e-12D
                ? out.normalize()
                : out.set(1D, 0D, 0D);
    }
}
