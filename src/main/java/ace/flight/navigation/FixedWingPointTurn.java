/*
 * Plans and flies a turn toward a point: a circular arc of at least the planning radius, tangent
 * to the current horizontal heading, followed by a straight leg to the target. Each aim call
 * advances the timers and may replan or review the stored plan. It then measures progress around
 * the circle from successive radial directions and returns an aim point that blends orbit guidance
 * into the exit course, or null once the arc is finished and the flight is lined up. The static
 * choose and throughPoint build plans without touching instance state, and chooseSpeed scores
 * candidate speeds by planning the turn from where each speed change would end. The turn
 * feed-forward and convergence left by the last aim call are what turn() and convergence() return.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

/** Flies one arc on a turn circle, then a straight exit toward the target point. */
final class FixedWingPointTurn {
    /**
     * Active plan, or null when none could be built or the last one was dropped after
     * overshooting; outside the copy constructor only replace changes it, and replace also clears
     * the tracking fields below.
     */
    private Plan plan;
    /**
     * Horizontal unit radial from the center at the previous aim call; null right after a replan,
     * so the first sample of a plan adds no progress.
     */
    private Vector3d previousRadial;
    /**
     * Radians turned around the center in the plan's sense since the plan started; the remaining
     * arc is plan.arc minus this.
     */
    private double progress;
    /**
     * Seconds since the plan was replaced; a plan is rebuilt once this exceeds twice its length at
     * the commanded speed, and at least 10 s.
     */
    private double elapsed;
    /**
     * Seconds since the last shrink review, so a smaller-radius candidate is tried about once per
     * second at most.
     */
    private double review;
    /**
     * Exit blend from the latest aim call; set to 1 whenever no arc guidance is produced.
     */
    private double convergence;

    /**
     * The center sits at the target's height, tangent is where the arc meets the straight leg,
     * course is the unit horizontal exit direction, and sense is +1 or -1 and picks the orbit
     * direction; plans from choose keep arc in [0, 2π).
     */
    record Plan(
            Vector3d center,
            Vector3d tangent,
            Vector3d course,
            double radius,
            int sense,
            double arc,
            double straight) {
        /**
         * Arc length plus exit leg, e.g. radius 100 with arc π/2 and straight 50 gives about 207.
         */
        double length() {
            return radius * arc + straight;
        }
    }

    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;

    FixedWingPointTurn() {
    }

    /**
     * The radial vector is duplicated so both copies can be advanced separately, while the plan
     * record is shared.
     */
    FixedWingPointTurn(FixedWingPointTurn source) {
        plan = source.plan;
        previousRadial = source.previousRadial == null ? null : new Vector3d(source.previousRadial);
        progress = source.progress;
        elapsed = source.elapsed;
        review = source.review;
        turn = source.turn;
        convergence = source.convergence;
    }

    FixedWingGuidance.OrbitFeedForward turn() {
        return turn;
    }

    double convergence() {
        return convergence;
    }

    /**
     * Remaining arc is reported in radians, not distance, and clamped at zero after an overshoot;
     * radius and remaining arc read 0 when there is no plan.
     */
    String telemetry() {
        return String.format(
                java.util.Locale.ROOT,
                "turnRadius=%.2f,remainingArc=%.2f,turnElapsed=%.2f",
                plan == null ? 0D : plan.radius,
                plan == null ? 0D : Math.max(0D, plan.arc - progress),
                elapsed);
    }

    /**
     * Same as the full overload with a heading rate of zero.
     */
    Vector3d aim(
            FixedWingGuidance.Settings settings,
            Vector3d p,
            Vector3d forward,
            Vector3d target,
            double speed,
            double actual,
            Vector3d velocity,
            double dt) {
        return aim(settings, p, forward, target, speed, actual, velocity, dt, 0D);
    }

    /**
     * Meant to be called each tick: dt drives the replan and review timers, and p is sampled every
     * call to measure progress around the circle.
     */
    Vector3d aim(
            FixedWingGuidance.Settings settings,
            Vector3d p,
            Vector3d forward,
            Vector3d target,
            double speed,
            double actual,
            Vector3d velocity,
            double dt,
            double headingRate) {
        // Plans with the larger of commanded and measured speed, so a fast actual speed is not
        // given too tight a circle.
        double planningSpeed = Math.max(speed, Math.max(0D, actual));
        double radius = planningRadius(settings, planningSpeed);
        elapsed += dt;
        review += dt;
        // Replans when there is no plan, when the needed radius has grown more than 20%, when a
        // direct orbit is set and the stored radius is below its minimum, or when the plan has run
        // too long; at speed 20 a 300-long plan times out after 30 s.
        if (plan == null
                || radius > plan.radius * 1.20D
                || settings.directOrbit() != null
                        && plan.radius + 1e-6D < settings.minimumTurnRadius()
                || elapsed > Math.max(10D, 2D * plan.length() / Math.max(1D, speed))) {
            replace(choose(p, forward, target, radius));
        } else if (review >= 1D && radius < plan.radius * 0.8D) {
            review = 0D;
            Plan candidate = choose(p, forward, target, radius);
            double remaining = Math.max(0D, plan.arc - progress) * plan.radius
                    + plan.straight;
            if (candidate != null && remaining - candidate.length()
                    > Math.max(10D, remaining * 0.10D)) {
                replace(candidate);
            }
        }
        turn = FixedWingGuidance.OrbitFeedForward.NONE;
        convergence = 1D;
        if (plan == null) {
            return new Vector3d(target);
        }
        // Progress follows the change in horizontal bearing around the center, so it tracks the
        // actual path rather than time.
        Vector3d radial = new Vector3d(p).sub(plan.center);
        radial.y = 0D;
        radial.normalize();
        if (previousRadial != null) {
            progress += plan.sense * angle(previousRadial, radial);
        }
        previousRadial = radial;
        // Without a velocity sample, motion is assumed along the nose at the measured speed.
        Vector3d motion = velocity == null
                ? new Vector3d(forward).mul(actual)
                : velocity;
        Vector3d toTarget = new Vector3d(target).sub(p);
        toTarget.y = 0D;
        // The turn ends only when at most max(2, half the speed) of arc distance remains, the
        // target is ahead of both the exit course and the motion, the flight is aligned with it,
        // and, unless orbiting directly, the heading rate has settled.
        boolean ahead = toTarget.dot(plan.course) > 0D
                && toTarget.dot(motion) > 0D;
        boolean aligned = toTarget.lengthSquared() > 1e-12D
                && FixedWingTurnGuidance.straightAligned(forward, motion,
                        toTarget);
        boolean settled = settings.directOrbit() != null
                || FixedWingTurnGuidance.straightSettled(settings,
                        headingRate);
        if ((plan.arc - progress) * plan.radius
                <= Math.max(2D, speed * 0.5D) && ahead && aligned
                && settled) {
            return null;
        }
        // More than a quarter turn past the planned arc, the plan is dropped and the target is
        // aimed at directly; the next call then plans afresh.
        if (progress > plan.arc + Math.PI / 2D) {
            replace(null);
            return new Vector3d(target);
        }
        FixedWingGuidance.Target orbit = FixedWingGuidance.orbit(
                settings,
                p,
                forward,
                plan.center,
                plan.radius,
                plan.sense > 0,
                speed,
                actual);
        turn = FixedWingGuidance.orbitFeedForward(
                settings,
                p,
                forward,
                velocity == null ? new Vector3d(forward).mul(actual) : velocity,
                plan.center,
                plan.radius,
                plan.sense > 0);
        // Weighting from orbit toward the exit, driven by the remaining arc distance against the
        // roll distance; it is also kept as convergence.
        double blend = FixedWingTurnGuidance.exitBlend(
                settings,
                planningSpeed,
                headingRate,
                turn.turnRateWorldY(),
                Math.max(0D, plan.arc - progress) * plan.radius,
                FixedWingGuidance.rollDistance(settings, planningSpeed),
                forward,
                motion,
                plan.course);
        convergence = blend;
        // Cross-track offset from the exit line, i.e. the offset from the tangent point with its
        // along-course part removed; subtracting it from a point 3 s ahead on the course, and at
        // least 10, pulls back onto the line.
        Vector3d cross = new Vector3d(p).sub(plan.tangent);
        cross.y = 0D;
        cross.fma(-cross.dot(plan.course), plan.course);
        Vector3d straight = new Vector3d(p).fma(Math.max(10D, speed * 3D),
                plan.course).sub(cross);
        straight.y = target.y;
        // The horizontal closing direction comes from waypoint guidance, while its vertical part
        // is taken from steering toward the exit-line point, then renormalized.
        Vector3d closing = FixedWingWaypointGuidance.closing(
                settings,
                p,
                target,
                plan.course,
                motion,
                speed);
        closing.y = FixedWingGuidance.toward(
                settings,
                p,
                forward,
                straight,
                speed,
                actual).direction().y;
        closing.normalize();
        // The blended feed-forward replaces the pure orbit one that turn() reports.
        FixedWingTurnGuidance.Exit exit = FixedWingTurnGuidance.blendExit(
                orbit.direction(),
                turn,
                closing,
                settings.gravity(),
                speed,
                blend);
        turn = exit.turn();
        // The aim point uses the same look-ahead along the blended direction, at the target's
        // height.
        Vector3d aim = new Vector3d(p).fma(
                Math.max(10D, speed * 3D), exit.direction());
        aim.y = target.y;
        return aim;
    }

    /**
     * Progress, both timers and the last radial all refer to the old circle, so every plan change
     * restarts them.
     */
    private void replace(Plan value) {
        plan = value;
        previousRadial = null;
        review = 0D;
        elapsed = 0D;
        progress = 0D;
    }

    /**
     * Radius large enough for the turn-radius limit and for a quarter circle to cover the roll
     * distance: a roll distance of 157 needs radius 100.
     */
    private static double planningRadius(
            FixedWingGuidance.Settings settings, double speed) {
        return Math.max(
                FixedWingGuidance.turnRadius(settings, speed),
                FixedWingGuidance.rollDistance(settings, speed)
                        / (Math.PI / 2D));
    }

    /** Try both turn senses and tangent sides and choose the shortest plan. */
    static Plan choose(
            Vector3d p, Vector3d forward, Vector3d target, double radius) {
        Vector3d heading = new Vector3d(forward.x, 0D, forward.z);
        if (heading.lengthSquared() < 1e-9D) {
            return null;
        }
        heading.normalize();
        Plan best = null;
        // For each sense the center is one radius to that side of the heading, so the circle is
        // tangent to the current track; a target inside or on that circle gives no plan for that
        // sense.
        for (int sense : new int[] { -1, 1 }) {
            Vector3d center = new Vector3d(p).add(
                    -sense * radius * heading.z,
                    0D,
                    sense * radius * heading.x);
            center.y = target.y;
            Vector3d delta = new Vector3d(target).sub(center);
            delta.y = 0D;
            double distance = delta.length();
            if (distance <= radius + 1e-6D) {
                continue;
            }
            // Of the two tangent points at base ± acos(r/d), only the one whose exit runs along
            // the circle's direction of travel passes the 0.99 check; radius 100 and distance 200
            // give ±60° and a straight leg of about 173.
            double base = Math.atan2(delta.z, delta.x);
            double offset = Math.acos(radius / distance);
            for (int side : new int[] { -1, 1 }) {
                double a = base + side * offset;
                Vector3d radial = new Vector3d(Math.cos(a), 0D, Math.sin(a));
                Vector3d tangent = new Vector3d(center).fma(radius, radial);
                Vector3d course = new Vector3d(target).sub(tangent);
                course.y = 0D;
                double straight = course.length();
                course.normalize();
                if (course.dot(
                        new Vector3d(-sense * radial.z, 0D, sense * radial.x))
                        < 0.99D) {
                    continue;
                }
                Vector3d start = new Vector3d(p).sub(center);
                start.y = 0D;
                start.normalize();
                // Arc is measured from the current radial to the tangent radial in the turn sense
                // and wrapped into [0, 2π), so a tangent just behind in that sense costs nearly a
                // full circle.
                double arc = sense * angle(start, radial);
                if (arc < 0D) {
                    arc += Math.PI * 2D;
                }
                Plan candidate = new Plan(
                        center,
                        tangent,
                        course,
                        radius,
                        sense,
                        arc,
                        straight);
                // Shortest total length wins; the result is null when the heading is vertical or
                // the target lies inside both circles.
                if (best == null || candidate.length() < best.length()) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /** Single arc from the current heading that passes through the target. */
    static Plan throughPoint(
            Vector3d p, Vector3d forward, Vector3d target, double minimumRadius) {
        Vector3d heading = new Vector3d(forward.x, 0D, forward.z);
        Vector3d delta = new Vector3d(target).sub(p);
        delta.y = 0D;
        if (heading.lengthSquared() < 1e-12D
                || !Double.isFinite(minimumRadius)
                || minimumRadius <= 0D) {
            return null;
        }
        heading.normalize();
        // The cross product of heading and target offset: its sign picks the turn direction and
        // its size sets the radius.
        double side = heading.x * delta.z - heading.z * delta.x;
        // Targets almost straight ahead, which would need a huge radius, and targets behind the
        // heading get no plan.
        if (Math.abs(side) < 1e-9D
                || delta.dot(heading) <= 0D) {
            return null;
        }
        // A circle tangent to the heading through the target has radius |delta|² / (2·|side|); a
        // target 100 ahead and 100 to the side gives radius 100 and a quarter-circle arc.
        double radius = delta.lengthSquared() / (2D * Math.abs(side));
        if (!Double.isFinite(radius)
                || radius + 1e-6D < minimumRadius) {
            return null;
        }
        int sense = side > 0D ? 1 : -1;
        Vector3d center = new Vector3d(p).add(-sense * radius * heading.z,
                0D,
                sense * radius * heading.x);
        center.y = target.y;
        Vector3d start = new Vector3d(p).sub(center);
        start.y = 0D;
        start.normalize();
        Vector3d finish = new Vector3d(target).sub(center);
        finish.y = 0D;
        finish.normalize();
        double arc = sense * angle(start, finish);
        if (arc < 0D) {
            arc += Math.PI * 2D;
        }
        // Arcs longer than a half circle are refused.
        if (arc > Math.PI + 1e-6D) {
            return null;
        }
        // The exit course is the circle's tangent at the target; the plan's tangent point is the
        // target itself, with a zero straight leg.
        Vector3d course = new Vector3d(
                -sense * finish.z, 0D, sense * finish.x);
        return new Plan(center, new Vector3d(target), course, radius, sense, arc,
                0D);
    }

    /** Picks a reduced speed when it makes the turn enough cheaper; otherwise the requested speed. */
    static double chooseSpeed(FixedWingGuidance.Settings settings,
            Vector3d p,
            Vector3d forward,
            Vector3d target,
            double actual,
            double requested,
            double braking) {
        // Targets within 60° of the nose keep the requested speed without scoring.
        if (Math.abs(FixedWingGuidance.headingError(
                forward, new Vector3d(target).sub(p))) < Math.toRadians(60D)) {
            return requested;
        }
        double baseline = cost(settings, p, forward, target, actual, requested,
                requested, braking);
        double best = baseline;
        double choice = requested;
        // Candidates are fractions of the request, floored at 1.2 times vr and never above the
        // request, so the 0 fraction tries the floor itself.
        for (double fraction : new double[] { 0.85D, 0.70D, 0.55D, 0.40D, 0D }) {
            double candidate = Math.min(
                    requested,
                    Math.max(settings.performance().vr() * 1.20D,
                            requested * fraction));
            double score = cost(settings, p, forward, target, actual, candidate,
                    requested, braking);
            if (score < best) {
                best = score;
                choice = candidate;
            }
        }
        // A slower speed is chosen if the requested speed has no plan while a slower one does, or
        // if it saves more than 5 or 10% of the baseline cost.
        return Double.isInfinite(baseline) && Double.isFinite(best)
                || baseline - best > Math.max(5D, baseline * 0.10D)
                ? choice
                : requested;
    }

    /**
     * Estimated time: the speed change, then the turn at the new speed, plus half of the whole
     * path at the requested speed; the turn is planned from where the speed change ends along the
     * heading.
     */
    private static double cost(FixedWingGuidance.Settings s, Vector3d p,
            Vector3d f, Vector3d target, double actual, double speed,
            double requested, double braking) {
        // Slowing from 60 to 40 with braking 5 takes 200 of distance and 4 s.
        double distance = Math.max(0D, actual * actual - speed * speed)
                / (2D * braking);
        double changeSeconds = Math.max(0D, actual - speed) / braking;
        // When speeding up under the creative configuration, acceleration plus a response delay of
        // 1 and the response seconds replace braking; with no positive acceleration the speed
        // counts as unreachable.
        if (FixedWingSegmentSpeed.configuredCreative(s)
                && speed > actual + 1e-9D) {
            double acceleration =
                    FixedWingSegmentSpeed.acceleration(s, actual, braking);
            if (acceleration <= 0D) {
                return Double.POSITIVE_INFINITY;
            }
            double response = 1D
                    + FixedWingSegmentSpeed.responseSeconds(s);
            distance = (speed * speed - actual * actual)
                    / (2D * acceleration) + speed * response;
            changeSeconds = (speed - actual) / acceleration + response;
        }
        Vector3d heading = new Vector3d(f.x, 0D, f.z).normalize();
        Plan plan = choose(new Vector3d(p).fma(distance, heading), f, target,
                planningRadius(s, speed));
        if (plan == null) {
            return Double.POSITIVE_INFINITY;
        }
        return changeSeconds + plan.length() / speed
                + 0.5D * (distance + plan.length()) / requested;
    }

    /**
     * Signed angle from a to b about the vertical axis, within ±π.
     */
    private static double angle(Vector3d a, Vector3d b) {
        return Math.atan2(a.x * b.z - a.z * b.x, a.dot(b));
    }
}
