/*
 * Builds a sampled polyline from a start pose to a target, stores the cumulative arc length at
 * each sample, and answers position, tangent, projection and speed-limit queries against it. With
 * a positive turn radius the constructor copies points from SpeedAwarePathPlanner; with zero it
 * samples one or two cubic Bézier legs, and a third leg is added when the start tangent points
 * back from the chord. It then derives a turning vector per unit length at each interior sample
 * from the directions of the neighbouring segments. A sample is appended only when it lies more
 * than 1e-9 from the previous one, so arc length strictly increases and interpolation divides by a
 * positive step. Instances are immutable after construction.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Vector3d;

/** Arc-length parameterized continuous path from current pose to a finite guide target. */
public final class SmoothDirectPath {
    /**
     * Samples in increasing s order; the start at s = 0 is always the first, so the list is never
     * empty.
     */
    private final List<Point> points;
    /**
     * Interior samples where the direction changes, each holding rotation per unit arc length;
     * read only by speedLimit.
     */
    private final List<Turn> turns;
    /**
     * Zero selects the cubic-curve mode and also switches speedLimit to the per-axis rate.
     */
    private final double turnRadius;

    /**
     * s is the arc length from the start; position() builds a fresh vector, so callers may mutate
     * it.
     */
    private record Point(double s, double x, double y, double z) {
        Vector3d position() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * x, y, z hold a rotation vector divided by arc length, so the vector grows longer as the bend
     * gets sharper.
     */
    private record Turn(double s, double x, double y, double z) {
    }

    public SmoothDirectPath(
        Vector3d start,
        Vector3d initialDirection,
        Vector3d target,
        Optional<Double> bottomAltitude) {
        this(start, initialDirection, target, bottomAltitude, 0d, 0d);
    }

    /**
     * Plans a turn-radius-constrained path when {@code turnRadius} is positive;
     * {@code turnRadius == 0} joins start and target with cubic curves.
     */
    public SmoothDirectPath(
        Vector3d start,
        Vector3d initialDirection,
        Vector3d target,
        Optional<Double> bottomAltitude,
        double turnRadius,
        double postHandoffDriveMaximum) {
        // Both scalars must be finite and non-negative; postHandoffDriveMaximum is only passed on
        // to the planner.
        if (!Double.isFinite(turnRadius) || turnRadius < 0d
                || !Double.isFinite(postHandoffDriveMaximum) || postHandoffDriveMaximum < 0d) {
            throw new IllegalArgumentException("invalid_smooth_turn_radius");
        }
        this.turnRadius = turnRadius;
        // Rejects non-finite vectors and a present but non-finite bottom altitude; an empty
        // Optional is accepted.
        if (!start.isFinite() || !initialDirection.isFinite() || !target.isFinite()
                || bottomAltitude.stream().anyMatch(value -> !Double.isFinite(value))) {
            throw new IllegalArgumentException("invalid_smooth_path");
        }
        ArrayList<Point> samples = new ArrayList<>();
        samples.add(new Point(0d, start.x, start.y, start.z));
        // Falls back to the direct bearing when initialDirection has zero length.
        Vector3d incoming = unit(initialDirection, new Vector3d(target).sub(start));
        Vector3d displacement = new Vector3d(target).sub(start);
        if (turnRadius > 0d) {
            for (Vector3d planned : SpeedAwarePathPlanner.plan(
                start,
                incoming,
                target,
                turnRadius,
                postHandoffDriveMaximum)) {
                Point previous = samples.getLast();
                double step = previous.position().distance(planned);
                // Planner output starts with start itself, which this filter drops as a zero step,
                // along with any other near-duplicate point.
                if (step > 1e-9d) {
                    samples.add(new Point(previous.s + step, planned.x, planned.y, planned.z));
                }
            }
        } else if (displacement.lengthSquared() > 1e-12d) {
            // The corridor detour needs a bottom altitude, more than 4 units of horizontal travel
            // and a target more than 0.5 away from that altitude; e.g. start (0,10,0), target
            // (10,10,0) and bottom 2 give an exit at (6.5,2,0).
            if (bottomAltitude.isPresent()
                    && Math.hypot(displacement.x, displacement.z) > 4d
                    && Math.abs(target.y - bottomAltitude.get()) > 0.5d) {
                Vector3d outgoing = unit(new Vector3d(displacement.x, 0d, displacement.z), incoming);
                Vector3d corridorExit = new Vector3d(start).lerp(target, 0.65d);
                corridorExit.y = bottomAltitude.get();
                // Leaves the start along the horizontal part of the entry direction, or along
                // outgoing when the entry is vertical.
                Vector3d corridorTangent = unit(
                    new Vector3d(incoming.x, 0d, incoming.z), outgoing);
                connect(
                    samples,
                    start,
                    corridorTangent,
                    corridorExit,
                    outgoing);
                // The second leg ends tangent to the straight line from the corridor exit to the
                // target.
                connect(samples, corridorExit, outgoing, target, unit(new Vector3d(target).sub(corridorExit), outgoing));
            } else {
                connect(samples, start, incoming, target, unit(displacement, incoming));
            }
        }
        this.points = List.copyOf(samples);

        ArrayList<Turn> discontinuities = new ArrayList<>();
        for (int i = 1; i < points.size() - 1; i++) {
            Point previous = points.get(i - 1);
            Point current = points.get(i);
            Point next = points.get(i + 1);
            // Rotation from the incoming to the outgoing segment at this sample, as returned by
            // FollowHeadingGuidance.
            Vector3d turn = FollowHeadingGuidance.rotation(
                current.position().sub(previous.position()), next.position().sub(current.position()));
            // Divides by the mean of the two adjacent steps to get rotation per unit length; e.g.
            // steps of 0.2 and 0.4 give a divisor of 0.3.
            turn.div((next.s - previous.s) * 0.5d);
            if (turn.lengthSquared() > 1e-12d) {
                discontinuities.add(new Turn(current.s, turn.x, turn.y, turn.z));
            }
        }
        this.turns = List.copyOf(discontinuities);
    }

    /**
     * Appends samples of a curve from start to end that leaves along startTangent and arrives
     * along endTangent; it does nothing when the points are within 1e-8 of each other.
     */
    private static void connect(ArrayList<Point> output, Vector3d start, Vector3d startTangent,
        Vector3d end, Vector3d endTangent) {
        double distance = start.distance(end);
        if (distance < 1e-8d) {
            return;
        }
        Vector3d chord = new Vector3d(end).sub(start).normalize();

        // Handles are a third of the chord length, but at least 0.05; e.g. a 9-unit chord gives 3.
        double handleLength = Math.max(0.05d, distance / 3d);
        // Fires when the start tangent is more than 120 degrees away from the chord.
        if (startTangent.dot(chord) < -0.5d) {
            // Targets behind the start tangent go through a sideways apex so a
            // single cubic does not fold back into a cusp.
            Vector3d sideways = new Vector3d(startTangent).cross(0d, 1d, 0d);
            // A vertical tangent has no horizontal cross product, so +X serves as the sideways
            // direction.
            if (sideways.lengthSquared() < 1e-8d) {
                sideways.set(1d, 0d, 0d);
            }
            sideways.normalize();
            Vector3d apex = new Vector3d(start)
                .fma(handleLength, startTangent)
                .fma(handleLength, sideways);
            Vector3d apexTangent = unit(new Vector3d(end).sub(apex), sideways);
            // Both cubics use apexTangent at the apex, so the direction is continuous where they
            // meet.
            cubic(
                output,
                start,
                new Vector3d(start).fma(handleLength, startTangent),
                new Vector3d(apex).fma(-handleLength * 0.5d, apexTangent),
                apex);
            cubic(
                output,
                apex,
                new Vector3d(apex).fma(handleLength * 0.5d, apexTangent),
                new Vector3d(end).fma(-handleLength, endTangent),
                end);
            return;
        }
        cubic(
            output,
            start,
            new Vector3d(start).fma(handleLength, startTangent),
            new Vector3d(end).fma(-handleLength, endTangent),
            end);
    }

    /**
     * Evaluates a cubic Bézier with Bernstein weights and appends points after start; each step is
     * measured from the last stored sample, so output is expected to end at or near start.
     */
    private static void cubic(ArrayList<Point> output, Vector3d start, Vector3d first,
        Vector3d second, Vector3d end) {
        double control = start.distance(first) + first.distance(second) + second.distance(end);
        // The sample count is twice the control-polygon length, clamped to 32..256; e.g. a length
        // of 40 gives 80 segments and a length of 5 gives 32.
        int segments = (int) Math.max(32d, Math.min(256d, Math.ceil(control * 2d)));
        for (int i = 1; i <= segments; i++) {
            double progress = i / (double) segments;
            double inverse = 1d - progress;
            Vector3d position = new Vector3d(start).mul(inverse * inverse * inverse)
                .fma(3d * inverse * inverse * progress, first)
                .fma(3d * inverse * progress * progress, second)
                .fma(progress * progress * progress, end);
            Point previous = output.getLast();
            double step = previous.position().distance(position);
            if (step > 1e-9d) {
                output.add(new Point(previous.s + step, position.x, position.y, position.z));
            }
        }
    }

    /** Maximum speed at a path position that still allows slowing down for the turns ahead. */
    public double speedLimit(
        double pathDistance,
        double targetSpeed,
        FollowHeadingGuidance.Limits limits,
        double maximumAcceleration,
        double commandDelay) {
        // Starts at targetSpeed and lowers it for each turn that is ahead of, or no more than 0.5
        // behind, pathDistance.
        double limit = targetSpeed;
        for (Turn turn : turns) {
            // A turn up to 0.5 behind still counts, with zero remaining distance, so its limit
            // holds while the turn is being passed.
            if (turn.s < pathDistance - 0.5d) {
                continue;
            }
            Vector3d discontinuity = new Vector3d(turn.x, turn.y, turn.z);
            double availableRate;
            if (turnRadius > 0d) {
                // Radius-constrained paths use the axis-independent minimum rate.
                availableRate = limits.minimumPointingRate();
            } else {
                availableRate = limits.rateAlong(discontinuity);
            }
            // The speed at which rotation per distance times speed equals 70 percent of the
            // available angular rate, capped at targetSpeed.
            double safeRate = Math.min(targetSpeed, 0.70d * availableRate / discontinuity.length());
            double turnDistance = Math.max(0d, turn.s - pathDistance);
            double a = maximumAcceleration;
            double delayedSpeed = safeRate + a * commandDelay;
            // Raises the turn speed with the distance left before the turn; e.g. safeRate 2, a 1,
            // delay 0.5 and distance 10 give sqrt(2.5² + 20) - 0.5 ≈ 4.62, and zero distance gives
            // exactly safeRate.
            double availableSpeed = Math.sqrt(delayedSpeed * delayedSpeed + 2d * a * turnDistance)
                - a * commandDelay;
            limit = Math.min(limit, availableSpeed);
        }
        return Math.max(0d, limit);
    }

    public double turnRadius() {
        return turnRadius;
    }

    public double length() {
        return points.getLast().s;
    }

    public int sampleCount() {
        return points.size();
    }

    /**
     * Scans for the first sample at or beyond distance and interpolates linearly; values at or
     * below zero, or beyond length, clamp to the end points.
     */
    public Vector3d at(double distance) {
        if (distance <= 0d) {
            return points.getFirst().position();
        }
        for (int i = 1; i < points.size(); i++) {
            Point previous = points.get(i - 1);
            Point current = points.get(i);
            if (distance <= current.s) {
                double blend = (distance - previous.s) / (current.s - previous.s);
                return previous.position().lerp(current.position(), blend);
            }
        }
        return points.getLast().position();
    }

    /**
     * Central difference over 0.2 units, clamped at the path ends; a zero-length path yields -Z.
     */
    public Vector3d tangent(double distance) {
        Vector3d ahead = at(Math.min(length(), distance + 0.10d));
        Vector3d behind = at(Math.max(0d, distance - 0.10d));
        return unit(ahead.sub(behind), new Vector3d(0d, 0d, -1d));
    }

    /** Closest arc length within the given interval, ignoring parts of the path outside it. */
    public double project(Vector3d position, double previous, double lookahead) {
        // Clamps the window into [0, length] and keeps lookahead no smaller than previous.
        previous = Math.max(0d, Math.min(length(), previous));
        lookahead = Math.max(previous, Math.min(length(), lookahead));
        double bestS = previous;
        // Starts from the window start; a later candidate replaces the best only when it is
        // strictly closer, so ties keep the earlier arc length.
        double bestDistance = position.distanceSquared(at(previous));
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            if (b.s < previous || a.s > lookahead) {
                continue;
            }
            Vector3d segment = b.position().sub(a.position());
            // Takes the foot of the perpendicular on the segment, clamped to the segment ends and
            // then to the window.
            double fraction = Math.clamp(
                new Vector3d(position).sub(a.position()).dot(segment) / segment.lengthSquared(), 0d, 1d);
            double arcLength = Math.clamp(a.s + fraction * (b.s - a.s), previous, lookahead);
            double distance = position.distanceSquared(at(arcLength));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestS = arcLength;
            }
        }
        return bestS;
    }

    /**
     * Returns a normalized copy of input, else of fallback, else -Z; neither argument is modified.
     */
    static Vector3d unit(Vector3d input, Vector3d fallback) {
        if (input.lengthSquared() > 1e-12d) {
            return new Vector3d(input).normalize();
        }
        if (fallback.lengthSquared() > 1e-12d) {
            return new Vector3d(fallback).normalize();
        }
        return new Vector3d(0d, 0d, -1d);
    }
}
