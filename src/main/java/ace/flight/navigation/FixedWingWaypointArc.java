/*
 * Decides whether a waypoint can be reached more cheaply by first slowing down and then flying a
 * curved arc through it, and then flies that plan. A caller creates it with admit, which returns
 * null unless a braking-plus-arc plan beats the current-speed turn by a clear margin. Each tick,
 * update runs first: it checks the plan is still valid and, once the slowed straight entry has
 * settled, plans the arc. aim then returns the steering point and sets the turn feed-forward that
 * turn() and geometricRate() expose. The failed flag is shared state: update, aim and the getters
 * all treat it as terminal.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

/**
 * One waypoint transaction: brake to a slower speed, then fly an arc through the target point.
 * Once it has failed it stays failed.
 */
final class FixedWingWaypointArc {
    /**
     * Planned arcs use 1.5 times the planning radius, which leaves slack so the arc stays flyable
     * if speed creeps up.
     */
    private static final double CURVATURE_MARGIN = 1.5;
    private final Vector3d target;
    private final Vector3d heading;
    private final double speed;
    /**
     * Axial response time the admitted plan assumed; update never lets the wait fall below it,
     * even if settings later report a shorter response.
     */
    private final double initialResponse;
    private final double timeout;
    private double elapsed;
    /**
     * Signed angle in radians flown along the arc so far, accumulated by aim from successive
     * radial directions.
     */
    private double progress;
    private FixedWingPointTurn.Plan arc;
    private Vector3d previousRadial;
    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
    private boolean failed;

    private record Admission(
            double speed,
            double response,
            double roll,
            FixedWingPointTurn.Plan plan,
            double score
    ) {
    }

    private FixedWingWaypointArc(Vector3d target, Vector3d heading, Admission admission,
            double actual, double braking) {
        this.target = new Vector3d(target);
        this.heading = new Vector3d(heading);
        this.speed = admission.speed;
        this.initialResponse = admission.response;
        // Allows twice the planned time, with a 10 s floor. For example, response 1 s, slowing
        // from 60 to 40 at braking 5 (4 s), roll 1 s and a 200 m arc at 40 (5 s) add up to 11 s,
        // so the timeout is 22 s.
        this.timeout = Math.max(10.0,
                2.0 * (initialResponse + Math.max(0.0, actual - speed) / braking + admission.roll
                        + admission.plan.length() / speed));
    }

    /**
     * Copies the vectors so the copy's mutable state is independent; the arc plan and turn are
     * shared by reference.
     */
    FixedWingWaypointArc(FixedWingWaypointArc source) {
        this.target = new Vector3d(source.target);
        this.heading = new Vector3d(source.heading);
        this.speed = source.speed;
        this.initialResponse = source.initialResponse;
        this.timeout = source.timeout;
        this.elapsed = source.elapsed;
        this.progress = source.progress;
        this.arc = source.arc;
        this.previousRadial = source.previousRadial == null ? null : new Vector3d(source.previousRadial);
        this.turn = source.turn;
        this.failed = source.failed;
    }

    static FixedWingWaypointArc admit(
            FixedWingGuidance.Settings settings,
            Vector3d p,
            Vector3d forward,
            Vector3d target,
            double actual,
            double commanded,
            double requested,
            double braking
    ) {
        // Uses the lower of the caller's braking and the segment braking limit, so plans never
        // assume more deceleration than either allows.
        braking = Math.min(braking, FixedWingSegmentSpeed.braking(settings, braking));
        if (!available(settings, actual) || !settings.axial().available()
                || braking <= 0.0 || requested <= 0.0) {
            return null;
        }
        Vector3d heading = horizontal(forward);
        Vector3d delta = new Vector3d(target).sub(p);
        delta.y = 0.0;
        double distance = delta.length();
        double error = Math.abs(FixedWingGuidance.headingError(heading, delta));
        // Only handles heading errors from 12 degrees up to, but not including, 90 degrees with
        // the target ahead. Smaller errors need no special turn, and larger ones are left to other
        // logic.
        if (error < Math.toRadians(12.0) || error >= Math.PI * 0.5 || delta.dot(heading) <= 0.0) {
            return null;
        }
        double currentRadius = planningRadius(settings, Math.max(actual, Math.max(commanded, requested)));
        if (distance > 3.0 * currentRadius) {
            return null;
        }
        FixedWingPointTurn.Plan old = FixedWingPointTurn.choose(p, heading, target, currentRadius);
        if (old == null) {
            return null;
        }
        // Baseline cost of turning at the current speed: the flight time plus half the time the
        // same path takes at the requested speed.
        double oldScore = old.length() / Math.max(1.0, actual) + 0.5 * old.length() / requested;
        Admission best = null;
        // Candidate speeds are never pushed below the smaller of the requested speed and 1.2 times
        // vr.
        double floor = Math.min(requested, 1.2 * settings.performance().vr());
        for (double fraction : new double[] {1.0, 0.85, 0.7, 0.55, 0.4, 0.35, 0.3, 0.275, 0.25, 0.225, 0.2, 0.175, 0.15, 0.0}) {
            double candidate = Math.min(requested, Math.max(floor, requested * fraction));
            // Only candidates reachable by braking are tried, because this plan never speeds up.
            if (candidate > Math.max(actual, commanded) + 1e-6) {
                continue;
            }
            Admission value = finance(settings, p, heading, target, Math.max(actual, commanded),
                    candidate, braking, settings.axial().responseSeconds());
            if (value != null && (best == null || value.score < best.score)) {
                best = value;
            }
        }
        double savings = oldScore - (best == null ? Double.POSITIVE_INFINITY : best.score);
        // The slower plan must save more than 3 or 10 percent of the baseline score, whichever is
        // larger; otherwise the caller keeps its ordinary turn.
        if (best == null || savings <= Math.max(3.0, oldScore * 0.10)) {
            return null;
        }
        return new FixedWingWaypointArc(target, heading, best, Math.max(actual, commanded), braking);
    }

    double speed() {
        return speed;
    }

    boolean curved() {
        return arc != null && !failed;
    }

    double geometricRate() {
        return turn.turnRateWorldY();
    }

    FixedWingGuidance.OrbitFeedForward turn() {
        return turn;
    }

    String telemetry() {
        return String.format(Locale.ROOT,
                "waypointArc=%s,arcSpeed=%.2f,arcRadius=%.2f,arcElapsed=%.2f",
                failed ? "fallback" : (arc == null ? "braking" : "arc"),
                speed, arc == null ? 0.0 : arc.radius(), elapsed);
    }

    boolean update(
            FixedWingGuidance.Settings settings,
            Vector3d p,
            Vector3d forward,
            Vector3d velocity,
            Vector3d destination,
            double actual,
            double commanded,
            double requested,
            double braking,
            double dt,
            boolean discontinuity,
            double headingRate
    ) {
        braking = Math.min(braking, FixedWingSegmentSpeed.braking(settings, braking));
        // A discontinuity, a moved destination (more than 0.75 away), a requested speed now below
        // the planned one, or a timeout all abandon the plan for good.
        if (failed || discontinuity || !available(settings, actual) || !settings.axial().available()
                || braking <= 0.0 || target.distance(destination) > 0.75
                || speed > requested + 1e-6 || elapsed > timeout) {
            failed = true;
            return false;
        }
        // Only sane steps of up to 0.25 s count toward the timeout, so a stall or bad dt cannot
        // expire or freeze the clock.
        if (Double.isFinite(dt) && dt > 0.0 && dt <= 0.25) {
            elapsed += dt;
        }
        if (arc != null) {
            // While on the arc, the plan fails if the speed now needs a radius above arc radius /
            // 1.05 (about 95 percent of it), or if the remaining height change can no longer be
            // flown.
            if (planningRadius(settings, Math.max(actual, commanded)) > arc.radius() / 1.05
                    || !heightFunded(settings, p, target,
                            Math.hypot(target.x - p.x, target.z - p.z), actual)) {
                failed = true;
            }
            return !failed;
        }
        if (!settings.axial().available() || braking <= 0.0) {
            failed = true;
            return false;
        }
        // Re-checks the braking phase with only the unspent response time, so a plan that has
        // become unreachable is dropped before the arc starts.
        double response = Math.max(initialResponse, settings.axial().responseSeconds());
        Admission remaining = finance(settings, p, heading, target, Math.max(actual, commanded),
                speed, braking, Math.max(0.0, response - elapsed));
        if (remaining == null) {
            failed = true;
            return false;
        }
        // The arc starts only after the response time has passed, both speeds are within 0.25 of
        // the planned speed, and flight is aligned with, and settled on, the stored heading.
        if (dt > 0.0 && elapsed >= response && actual <= speed + 0.25 && commanded <= speed + 0.25
                && velocity != null && FixedWingTurnGuidance.straightAligned(forward, velocity, heading)
                && FixedWingTurnGuidance.straightSettled(settings, headingRate)) {
            // Plan the arc through the target once the straight, slowed entry has settled.
            arc = FixedWingPointTurn.throughPoint(p, forward, target,
                    CURVATURE_MARGIN * planningRadius(settings, Math.max(actual, commanded)));
            if (arc == null || !heightFunded(settings, p, target,
                    Math.min(arc.length(), Math.hypot(target.x - p.x, target.z - p.z)), actual)) {
                failed = true;
                return false;
            }
        }
        return true;
    }

    Vector3d aim(FixedWingGuidance.Settings settings, Vector3d p, Vector3d forward, Vector3d velocity,
            double actual, double captureRadius, double dt, double headingRate) {
        // Cleared every call so a failed or braking-phase aim never leaves a stale turn
        // feed-forward behind.
        turn = FixedWingGuidance.OrbitFeedForward.NONE;
        if (failed) {
            return null;
        }
        // The aim distance is three seconds of flight with a 10 m floor; at 20 m/s it is 60 m.
        double lookahead = Math.max(10.0, speed * 3.0);
        if (arc == null) {
            // Braking phase: flies straight and level along the heading fixed at admission.
            Vector3d aim = new Vector3d(p).fma(lookahead, heading);
            aim.y = p.y;
            return aim;
        }
        Vector3d radial = new Vector3d(p).sub(arc.center());
        radial.y = 0.0;
        if (radial.lengthSquared() < 1e-12) {
            failed = true;
            return null;
        }
        radial.normalize();
        if (previousRadial != null && dt > 0.0) {
            // Adds the signed angle between the previous and current radial, computed with atan2
            // of their cross and dot products, so the step stays correct for any turn direction
            // and is multiplied by sense so that forward progress counts as positive.
            progress += arc.sense() * Math.atan2(
                    previousRadial.x * radial.z - previousRadial.z * radial.x,
                    previousRadial.dot(radial));
        }
        previousRadial = radial;
        double remaining = Math.max(0.0, arc.arc() - progress) * arc.radius();
        // Give up once the arc angle has been overrun or the timeout has passed.
        if (progress > arc.arc() + Math.max(0.05, captureRadius / arc.radius()) || elapsed > timeout) {
            failed = true;
            return null;
        }
        Vector3d motion = velocity == null ? new Vector3d(forward).mul(actual) : velocity;
        FixedWingGuidance.Target orbit = FixedWingGuidance.orbit(settings, p, forward,
                arc.center(), arc.radius(), arc.sense() > 0, speed, actual);
        FixedWingGuidance.OrbitFeedForward feed = FixedWingGuidance.orbitFeedForward(settings, p,
                forward, motion, arc.center(), arc.radius(), arc.sense() > 0);
        Vector3d direction = new Vector3d(orbit.direction());
        direction.y = 0.0;
        Vector3d toTarget = new Vector3d(target).sub(p);
        toTarget.y = 0.0;
        double intercept = FixedWingWaypointGuidance.interceptRate(p, target, motion);
        // When the target lies ahead of the motion, the line of sight to it replaces the orbit
        // direction. The turn rate is three times the line-of-sight rate, clamped to the rate
        // limit, and the bank comes from tan(bank) = v*rate/g.
        if (Double.isFinite(intercept) && toTarget.lengthSquared() > 1e-12) {
            // Steer along the line of sight to the target with a limited turn rate.
            direction = toTarget.normalize();
            double rate = intercept;
            double limit = FixedWingTurnGuidance.rateLimit(settings, Math.max(speed, actual));
            rate = Math.max(-limit, Math.min(limit, rate));
            turn = new FixedWingGuidance.OrbitFeedForward(rate,
                    -Math.atan2(Math.max(speed, actual) * rate, settings.gravity()));
        } else {
            turn = feed;
        }
        Vector3d aim = new Vector3d(p).fma(lookahead, direction);
        // Sets the aim height so the climb gradient reaches the target height over the remaining
        // arc or straight-line distance, whichever is shorter. That distance is floored at the
        // capture radius so it cannot fall to zero.
        aim.y = p.y + (target.y - p.y) * Math.max(lookahead, Math.hypot(aim.x - p.x, aim.z - p.z))
                / Math.max(captureRadius, Math.min(remaining, Math.hypot(target.x - p.x, target.z - p.z)));
        return aim;
    }

    /**
     * Builds the cost of slowing to speed and then arcing through the target. It assumes straight
     * flight during the response time, the braking run and the roll-in, and returns null if the
     * target is no longer ahead or the plan cannot be flown.
     */
    private static Admission finance(FixedWingGuidance.Settings settings, Vector3d p, Vector3d heading,
            Vector3d target, double actual, double speed, double braking, double response) {
        if (braking <= 0.0 || speed <= 0.0 || !Double.isFinite(actual + response)) {
            return null;
        }
        double deltaBank = Math.copySign(
                FixedWingGuidance.maneuverBankRadians(settings, speed),
                -FixedWingGuidance.headingError(heading, new Vector3d(target).sub(p)));
        double roll = Math.max(0.5, FixedWingGuidance.rollSeconds(settings, speed,
                settings.execution().measuredBank(), deltaBank));
        // From v^2 = u^2 - 2ad: slowing from 60 to 40 at braking 5 takes (3600 - 1600) / 10 = 200
        // m.
        double brakingDistance = Math.max(0.0, actual * actual - speed * speed) / (2.0 * braking);
        double distance = actual * response + brakingDistance + speed * roll;
        Vector3d projected = new Vector3d(p).fma(distance, heading);
        Vector3d delta = new Vector3d(target).sub(projected);
        delta.y = 0.0;
        if (delta.dot(heading) <= 0.0) {
            return null;
        }
        FixedWingPointTurn.Plan plan = FixedWingPointTurn.throughPoint(projected, heading, target,
                CURVATURE_MARGIN * planningRadius(settings, speed));
        if (plan == null || !heightFunded(settings, projected, target,
                Math.min(plan.length(), delta.length()), speed)) {
            return null;
        }
        // Scores the total time of the manoeuvre plus half the time the straight run and the arc
        // would take at the current speed, on the same scale as the baseline score in admit.
        double score = response + Math.max(0.0, actual - speed) / braking + roll
                + plan.length() / speed + 0.5 * (distance + plan.length()) / Math.max(1.0, actual);
        return new Admission(speed, response, roll, plan, score);
    }

    private static boolean available(FixedWingGuidance.Settings settings, double actual) {
        return settings.directOrbit() == null && settings.execution().available()
                && settings.execution().rollRate() > 0.0
                && settings.execution().rollAcceleration() > 0.0
                && actual >= settings.performance().vr() * 0.99;
    }

    private static boolean heightFunded(FixedWingGuidance.Settings settings, Vector3d p,
            Vector3d target, double distance, double speed) {
        double angle = target.y > p.y ? FixedWingGuidance.climbLimitRadians(settings, speed)
                : Math.toRadians(12.0);
        // Allows 70 percent of the angle: the climb limit when climbing, otherwise 12 degrees. At
        // 12 degrees the slope is tan(8.4 degrees), about 0.148, so 100 m of distance allows about
        // 14.8 m of height change.
        return Math.abs(target.y - p.y) <= Math.max(1e-6, distance * Math.tan(angle * 0.70));
    }

    private static double planningRadius(FixedWingGuidance.Settings settings, double speed) {
        // Treats the roll-in distance as a quarter-circle arc, so a radius below rollDistance /
        // (pi/2) is never used.
        return Math.max(FixedWingGuidance.turnRadius(settings, speed),
                FixedWingGuidance.rollDistance(settings, speed) / (Math.PI * 0.5));
    }

    private static Vector3d horizontal(Vector3d input) {
        Vector3d out = new Vector3d(input.x, 0.0, input.z);
        // A vertical input has no horizontal direction, so +x is used instead of a zero vector.
        return out.lengthSquared() > 1e-12 ? out.normalize() : out.set(1.0, 0.0, 0.0);
    }
}
