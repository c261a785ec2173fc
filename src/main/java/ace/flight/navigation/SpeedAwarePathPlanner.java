/*
 * Produces the ordered point list that SmoothDirectPath follows in radius-constrained mode. Unless
 * the entry already aims at the target, plan first levels a pitched entry with a vertical arc.
 * When the heights then match, it joins the target with one turn and a straight. Otherwise it
 * searches 16 final headings for the shortest level arc-line-arc route to an exit point, runs
 * straight for postHandoffDriveMaximum, pitches up or down and follows a straight slope into the
 * target. Horizontal holds one arc-line-arc shape and replays it into points, arc and pitchArc
 * emit points at most 0.015 radians apart and return their end, and add drops near-duplicates. The
 * last point must land near the target or an IllegalStateException is thrown.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Turn-radius-constrained planner for the smooth direct path: levels out,
 * takes the shortest horizontal arc-line-arc path and, if the target is at a
 * different height, finishes with a pitch arc into a straight slope.
 */
final class SpeedAwarePathPlanner {
    private static final double TAU = Math.PI * 2d;
    /**
     * Arc sampling step; e.g. a quarter turn needs ceil(1.5708 / 0.015) = 105 segments.
     */
    private static final double MAX_ARC_STEP_RADIANS = 0.015d;

    /**
     * Headings are atan2(z, x) angles in the XZ plane; first and second are non-negative sweeps in
     * radians, sign and endSign pick the turn direction, and straight is the length of the line
     * between the arcs.
     */
    private record Horizontal(
        Vector3d start,
        double heading,
        double first,
        int sign,
        double straight,
        double second,
        int endSign,
        double radius) {
        double length() {
            return radius * (first + second) + straight;
        }

        void append(List<Vector3d> output) {
            Vector3d position = new Vector3d(start);
            double current = heading;
            // arc returns a fresh end point, which is then moved along the straight; add stores
            // copies, so moving it does not alter stored points.
            position = arc(output, position, current, sign, first, radius);
            current += sign * first;
            position.fma(straight, horizontal(current));
            add(output, position);
            // The final arc starts at the end of the straight, using the heading reached after the
            // first arc.
            arc(output, position, current, endSign, second, radius);
        }
    }

    static List<Vector3d> plan(
        Vector3d start,
        Vector3d requestedTangent,
        Vector3d target,
        double radius,
        double postHandoffDriveMaximum) {
        ArrayList<Vector3d> output = new ArrayList<>();
        add(output, start);
        Vector3d tangent = SmoothDirectPath.unit(requestedTangent, new Vector3d(target).sub(start));
        Vector3d displacement = new Vector3d(target).sub(start);
        // When the target coincides with the start, the output is only the start.
        if (displacement.lengthSquared() < 1e-12d) {
            return output;
        }
        // Already aimed at the target, so a single straight segment is enough.
        if (tangent.dot(new Vector3d(displacement).normalize()) > 1d - 1e-10d) {
            add(output, target);
            return output;
        }

        Vector3d tangentHorizontal = SmoothDirectPath.unit(
            new Vector3d(tangent.x, 0d, tangent.z),
            new Vector3d(displacement.x, 0d, displacement.z));
        // Heading of the horizontal part of the entry tangent, falling back to the direct bearing
        // when the tangent is vertical.
        double entryHeading = Math.atan2(tangentHorizontal.z, tangentHorizontal.x);
        double elevation = Math.asin(Math.clamp(tangent.y, -1d, 1d));
        Vector3d transitionEnd = new Vector3d(start);
        if (Math.abs(elevation) > 1e-8d) {
            // Pitch arc from the entry elevation down or up to level, in the vertical plane of the
            // heading; its end is where the horizontal route begins.
            transitionEnd = pitchArc(output, start, tangentHorizontal, elevation, 0d, radius);
        }
        double remainingHeight = target.y - transitionEnd.y;
        if (Math.abs(remainingHeight) < 1e-8d) {
            // Level target: one turn and a straight, with the final heading left free.
            freeHeading(transitionEnd, entryHeading, target, radius).append(output);
        } else {
            // Fly level to an entry point, run straight, then pitch into a
            // straight slope of at most 45 degrees that ends at the target.
            double maximumPitch = Math.PI * 0.25d;
            // Pitch is the smaller of 45 degrees and the arc angle whose rise r(1 - cos) equals
            // the height; e.g. radius 10 and height 20 give 1 - 2, which clamps to -1, so acos
            // returns pi and 45 degrees wins.
            double pitch = Math.min(maximumPitch,
                Math.acos(Math.clamp(1d - Math.abs(remainingHeight) / radius, -1d, 1d)));
            double verticalTransition = radius * (1d - Math.cos(pitch));
            // In that example the arc covers 10(1 - cos 45°) ≈ 2.93 of height, leaving ≈ 17.07 for
            // a slope ≈ 24.14 long, so horizontalTransition ≈ 7.07 + 17.07 ≈ 24.14.
            double deadReckoning = Math.max(0d, Math.abs(remainingHeight) - verticalTransition);
            double slopedDistance = deadReckoning / Math.sin(pitch);
            double horizontalTransition = radius * Math.sin(pitch)
                + slopedDistance * Math.cos(pitch);
            double finalHeading = Math.atan2(
                target.z - transitionEnd.z,
                target.x - transitionEnd.x);
            Horizontal bestExit = null;
            Vector3d bestHeading = null;
            // Tries 16 final headings 22.5 degrees apart, starting at the direct bearing, and
            // keeps the shortest level route to an exit set back from the target by the climb's
            // horizontal reach plus the post-handoff run.
            for (int candidate = 0; candidate < 16; candidate++) {
                double heading = finalHeading + candidate * TAU / 16d;
                Vector3d horizontalHeading = horizontal(heading);
                Vector3d exit = new Vector3d(target).fma(
                    -horizontalTransition - postHandoffDriveMaximum,
                    horizontalHeading);
                // The exit stays at the levelled altitude, so the horizontal route is flat.
                exit.y = transitionEnd.y;
                Horizontal plane = poseToPose(transitionEnd, entryHeading, exit, heading, radius);
                if (bestExit == null || plane.length() < bestExit.length()) {
                    bestExit = plane;
                    bestHeading = horizontalHeading;
                }
            }
            bestExit.append(output);
            Vector3d climbStart = new Vector3d(output.getLast())
                .fma(postHandoffDriveMaximum, bestHeading);
            add(output, climbStart);
            Vector3d climbEnd = pitchArc(
                output, climbStart, bestHeading, 0d, Math.copySign(pitch, remainingHeight), radius);
            climbEnd.fma(slopedDistance,
                new Vector3d(bestHeading).mul(Math.cos(pitch))
                    .add(0d, Math.copySign(Math.sin(pitch), remainingHeight), 0d));
            add(output, climbEnd);
        }
        // The tolerance scales with the radius and is at least 1e-5; after the check, the last
        // point is replaced by the exact target.
        if (output.getLast().distance(target) > 1e-5d * Math.max(1d, radius)) {
            throw new IllegalStateException("speed_aware_path_not_closed");
        }
        output.set(output.size() - 1, new Vector3d(target));
        return output;
    }

    /**
     * Shortest route from a pose to a point with a free final heading: one arc in either
     * direction, then a straight tangent to that arc.
     */
    private static Horizontal freeHeading(Vector3d start, double startHeading, Vector3d target, double radius) {
        Horizontal shortest = null;
        Vector3d startForward = horizontal(startHeading);
        Vector3d displacement = new Vector3d(target).sub(start);
        if (displacement.lengthSquared() < 1e-12d) {
            return new Horizontal(start, startHeading, 0d, 1, 0d, 0d, 1, radius);
        }
        // Target straight ahead: no arc, only a straight of the full distance.
        if (displacement.dot(startForward) > 0d
            && Math.abs(displacement.x * startForward.z - displacement.z * startForward.x) < 1e-8d) {
            return new Horizontal(start, startHeading, 0d, 1, displacement.length(), 0d, 1, radius);
        }
        for (int startSign : new int[] {1, -1}) {
            // Try both turn directions; the sign picks the side of the turning circle.
            Vector3d startCenter = new Vector3d(start).add(
                -startSign * radius * startForward.z,
                0d,
                startSign * radius * startForward.x);
            Vector3d toTarget = new Vector3d(target).sub(startCenter);
            double centerDistance = toTarget.length();
            // A target inside the circle cannot be reached by a tangent line from that circle.
            if (centerDistance < radius - 1e-8d) {
                continue;
            }
            toTarget.normalize();
            // The tangent point lies at angle acos(r / d) from the centre-to-target line; e.g. r 5
            // and d 10 give 60 degrees.
            double cosine = Math.clamp(radius / centerDistance, 0d, 1d);
            double sine = Math.sqrt(Math.max(0d, 1d - cosine * cosine));
            for (int side : new int[] {1, -1}) {
                Vector3d radial = new Vector3d(toTarget).mul(cosine).add(
                    -side * sine * toTarget.z,
                    0d,
                    side * sine * toTarget.x);
                Vector3d tangentPoint = new Vector3d(startCenter).fma(radius, radial);
                Vector3d endTangent = new Vector3d(
                    -startSign * radial.z, 0d, startSign * radial.x);
                Vector3d finalStraight = new Vector3d(target).sub(tangentPoint);
                // Rejects a tangent whose direction of travel points away from the target.
                if (finalStraight.dot(endTangent) < -1e-7d) {
                    continue;
                }
                double endHeading = Math.atan2(endTangent.z, endTangent.x);
                double signedTurn = startSign * (endHeading - startHeading);
                double first = positive(signedTurn);
                Horizontal candidate = new Horizontal(
                    start, startHeading, first, startSign,
                    finalStraight.length(), 0d, startSign, radius);
                if (shortest == null || candidate.length() < shortest.length()) {
                    shortest = candidate;
                }
            }
        }
        if (shortest == null) {
            throw new IllegalStateException("speed_aware_tangent_missing");
        }
        return shortest;
    }

    /**
     * Shortest arc-line-arc route between two poses, trying both turn directions at each end;
     * every sweep is wrapped into [0, 2pi).
     */
    private static Horizontal poseToPose(
        Vector3d start,
        double startHeading,
        Vector3d target,
        double targetHeading,
        double radius) {
        Horizontal shortest = null;
        Vector3d forward = horizontal(startHeading);
        Vector3d targetForward = horizontal(targetHeading);
        for (int startSign : new int[] {1, -1}) {
            for (int endSign : new int[] {1, -1}) {
                Vector3d startCenter = new Vector3d(start).add(
                    -startSign * radius * forward.z, 0d, startSign * radius * forward.x);
                Vector3d endCenter = new Vector3d(target).add(
                    -endSign * radius * targetForward.z, 0d, endSign * radius * targetForward.x);
                Vector3d centerDelta = endCenter.sub(startCenter);
                double centerDistance = Math.hypot(centerDelta.x, centerDelta.z);
                // 0 when both circles turn the same way; ±2r when they turn opposite ways and the
                // straight must cross between them.
                double centerOffset = endSign * radius - startSign * radius;
                // Coinciding circles that turn the same way: a single arc joins the poses, with no
                // straight.
                if (centerDistance < 1e-8d && startSign == endSign) {
                    Horizontal candidate = new Horizontal(
                        start, startHeading,
                        positive(startSign * (targetHeading - startHeading)),
                        startSign, 0d, 0d, startSign, radius);
                    if (shortest == null || candidate.length() < shortest.length()) {
                        shortest = candidate;
                    }
                    continue;
                }
                // Crossing tangents need centres at least 2r apart, and coinciding opposite
                // circles have no tangent at all.
                if (centerDistance < 1e-8d
                    || centerDistance < Math.abs(centerOffset) - 1e-8d) {
                    continue;
                }
                double centerLineHeading = Math.atan2(centerDelta.z, centerDelta.x);
                // Tilt of the tangent line relative to the centre line; zero for circles turning
                // the same way.
                double tangentOrientation = Math.asin(Math.clamp(centerOffset / centerDistance, -1d, 1d));
                double directionAngle = centerLineHeading - tangentOrientation;
                double first = positive(startSign * (directionAngle - startHeading));
                double last = positive(endSign * (targetHeading - directionAngle));
                // The straight is the tangent segment, sqrt(d² - offset²); e.g. d 10 gives 10 with
                // offset 0 and 8 with offset 6.
                Horizontal candidate = new Horizontal(
                    start,
                    startHeading,
                    first,
                    startSign,
                    Math.sqrt(Math.max(0d, centerDistance * centerDistance - centerOffset * centerOffset)),
                    last,
                    endSign,
                    radius);
                if (shortest == null || candidate.length() < shortest.length()) {
                    shortest = candidate;
                }
            }
        }
        if (shortest == null) {
            throw new IllegalStateException("speed_aware_connection_missing");
        }
        return shortest;
    }

    /**
     * Samples a horizontal circular arc of the given sweep and direction, computing each point in
     * closed form from start rather than from the previous point, and returns the final point.
     */
    private static Vector3d arc(
        List<Vector3d> output,
        Vector3d start,
        double startHeading,
        int sign,
        double angle,
        double radius) {
        Vector3d previous = new Vector3d(start);
        // A zero sweep still runs one segment, and add drops that point as a duplicate of start.
        int segments = Math.max(1, (int) Math.ceil(angle / MAX_ARC_STEP_RADIANS));
        for (int segment = 1; segment <= segments; segment++) {
            double progress = angle * segment / segments;
            double heading = startHeading + sign * progress;
            // Dividing by sign, which is ±1, flips the offset so the arc bends to the other side.
            previous.set(start).add(
                radius * (Math.sin(heading) - Math.sin(startHeading)) / sign,
                0d,
                radius * (Math.cos(startHeading) - Math.cos(heading)) / sign);
            add(output, previous);
        }
        return previous;
    }

    /**
     * Same construction in the vertical plane containing horizontal: pitch moves from startPitch
     * to endPitch on a circle of the given radius, and the end point is returned.
     */
    private static Vector3d pitchArc(
        List<Vector3d> output,
        Vector3d start,
        Vector3d horizontal,
        double startPitch,
        double endPitch,
        double radius) {
        // The curvature sign bends the arc upward when pitch increases and downward when it
        // decreases.
        double curvature = Math.copySign(1d / radius, endPitch - startPitch);
        int segments = Math.max(1,
            (int) Math.ceil(Math.abs(endPitch - startPitch) / MAX_ARC_STEP_RADIANS));
        Vector3d end = new Vector3d(start);
        for (int segment = 1; segment <= segments; segment++) {
            double pitch = startPitch + (endPitch - startPitch) * segment / segments;
            end.set(start).fma((Math.sin(pitch) - Math.sin(startPitch)) / curvature, horizontal)
                .add(0d, (Math.cos(startPitch) - Math.cos(pitch)) / curvature, 0d);
            add(output, end);
        }
        return end;
    }

    private static Vector3d horizontal(double heading) {
        return new Vector3d(Math.cos(heading), 0d, Math.sin(heading));
    }

    /**
     * Wraps an angle into [0, 2pi); e.g. -pi/2 becomes 3pi/2.
     */
    private static double positive(double angle) {
        double result = angle % TAU;
        if (result < 0d) {
            result += TAU;
        }
        // Sweeps within rounding of zero or a full turn count as no turn.
        return result < 1e-10d || result > TAU - 1e-10d ? 0d : result;
    }

    /**
     * Appends a copy unless the point lies within 1e-8 of the last stored one.
     */
    private static void add(List<Vector3d> output, Vector3d point) {
        if (output.isEmpty() || output.getLast().distanceSquared(point) > 1e-16d) {
            output.add(new Vector3d(point));
        }
    }
}
