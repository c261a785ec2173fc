/*
 * Turns a passive sail predictor into an immutable piecewise-quadratic table of the force and
 * torque it gives when flying straight along one forward direction at speeds from 0 to 512, plus a
 * lift-weighted lever arm about a solver center. capture memoizes every predictor call in a sorted
 * map and splits each doubling speed interval until a quadratic through its ends and middle
 * matches the predictor at the quarter points. It stores the accepted segments in ascending speed
 * order. predict binary-searches those segments, and searchSpeeds turns them into candidate speeds
 * where lift is near the weight.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.DoubleFunction;

import org.joml.Vector3d;

public final class FixedWingPassiveSnapshot implements FixedWingPerformance.PassiveModel {
    /**
     * Caps the number of distinct speeds sampled in one capture; repeated speeds hit the memo and
     * do not count.
     */
    public static final int MAX_SAMPLES = 257;

    /**
     * Contiguous segments in ascending speed order, the first starting at 0 and the last ending at
     * 512; predict's binary search depends on this order.
     */
    private final List<Segment> segments;
    private final Vector3d weightedArm;
    private final double referenceLift;

    private record Segment(
        double low,
        double high,
        SymmetricSailFlapAllocation.Wrench first,
        SymmetricSailFlapAllocation.Wrench middle,
        SymmetricSailFlapAllocation.Wrench last
    ) {
        // Quadratic Lagrange interpolation through the low, middle and high samples.
        SymmetricSailFlapAllocation.Wrench at(double speed) {
            // t runs from 0 at low to 1 at high; high is above low because every segment comes
            // from halving an interval of positive width.
            double t = (speed - low) / (high - low);
            // Each basis is 1 at its own node and 0 at the other two, e.g. t = 0.5 gives l0 = 0,
            // l1 = 1, l2 = 0, so the middle sample comes back exactly.
            double l0 = 2.0 * (t - 0.5) * (t - 1.0);
            double l1 = -4.0 * t * (t - 1.0);
            double l2 = 2.0 * t * (t - 0.5);
            return new SymmetricSailFlapAllocation.Wrench(
                new Vector3d(first.force()).mul(l0).fma(l1, middle.force()).fma(l2, last.force()),
                new Vector3d(first.torque()).mul(l0).fma(l1, middle.torque()).fma(l2, last.torque())
            );
        }
    }

    private FixedWingPassiveSnapshot(List<Segment> segments, Vector3d arm, double lift) {
        this.segments = List.copyOf(segments);
        weightedArm = new Vector3d(arm);
        referenceLift = lift;
    }

    public static FixedWingPassiveSnapshot capture(
        PassiveSailPredictor source, Vector3d forward, Vector3d solverCenter, double weight
    ) {
        if (!Double.isFinite(weight) || weight <= 0.0) {
            throw new IllegalArgumentException("Invalid weight");
        }
        TreeMap<Double, SymmetricSailFlapAllocation.Wrench> values = new TreeMap<>();
        // Neighbouring segments share endpoints and midpoints, so each is computed once; a new
        // speed past the budget, or a non-finite force or torque, aborts the whole capture.
        DoubleFunction<SymmetricSailFlapAllocation.Wrench> sample = speed -> values.computeIfAbsent(speed, v -> {
            if (values.size() >= MAX_SAMPLES) {
                throw new IllegalArgumentException("Native sail curve exceeds sampling budget");
            }
            SymmetricSailFlapAllocation.Wrench w = source.predict(new Vector3d(forward).mul(v), new Vector3d());
            if (!w.force().isFinite() || !w.torque().isFinite()) {
                throw new IllegalArgumentException("Invalid native sail curve");
            }
            return new SymmetricSailFlapAllocation.Wrench(w.force(), w.torque());
        });
        ArrayList<Segment> segments = new ArrayList<>();
        double low = 0.0;
        // Octave-spaced intervals, each refined until the quadratic fit is within tolerance.
        for (double high = 0.25; high <= 512.0; high *= 2.0) {
            // Tolerance scales with weight: weight 1000 gives 0.01, while tiny weights bottom out
            // at 1e-8. The loop yields twelve base intervals, [0, 0.25], [0.25, 0.5] up to [256,
            // 512].
            refine(low, high, sample, segments, Math.max(1e-8, weight * 1.0e-5), 0);
            low = high;
        }
        Vector3d arm = new Vector3d();
        double[] lift = {0.0};
        // Only upward force components count, so rows pushing down add neither arm nor lift.
        source.forEachContribution(new Vector3d(forward), new Vector3d(), row -> {
            double vertical = Math.max(0.0, row.wrench().force().y);
            // arm stays a lift-weighted sum of offsets; it is never divided by the total lift.
            arm.fma(vertical, new Vector3d(row.point()).sub(solverCenter));
            lift[0] += vertical;
        });
        return new FixedWingPassiveSnapshot(segments, arm, lift[0]);
    }

    private static void refine(
        double low,
        double high,
        DoubleFunction<SymmetricSailFlapAllocation.Wrench> sample,
        List<Segment> output,
        double tolerance,
        int depth
    ) {
        // The quarter-point samples taken next become the middles of the halves if this segment is
        // split.
        Segment segment = new Segment(
            low, high, sample.apply(low), sample.apply((low + high) * 0.5), sample.apply(high)
        );
        boolean accurate = true;
        for (double t : new double[] {0.25, 0.75}) {
            double speed = low + (high - low) * t;
            SymmetricSailFlapAllocation.Wrench actual = sample.apply(speed);
            SymmetricSailFlapAllocation.Wrench predicted = segment.at(speed);
            // Both quarter points must pass, for force and torque alike, measured as Euclidean
            // distance.
            accurate &= actual.force().distance(predicted.force()) <= tolerance
                && actual.torque().distance(predicted.torque()) <= tolerance;
        }
        if (accurate) {
            output.add(segment);
            return;
        }
        // A segment still inaccurate after twelve halvings aborts the capture.
        if (depth >= 12) {
            throw new IllegalArgumentException("Unresolved native sail curve");
        }
        // Refining the left half before the right keeps output in ascending speed order.
        refine(low, (low + high) * 0.5, sample, output, tolerance, depth + 1);
        refine((low + high) * 0.5, high, sample, output, tolerance, depth + 1);
    }

    @Override
    public SymmetricSailFlapAllocation.Wrench predict(double speed) {
        if (!Double.isFinite(speed) || speed < 0.0 || speed > 512.0) {
            throw new IllegalArgumentException("Speed outside native profile");
        }
        int low = 0;
        int high = segments.size() - 1;
        // Finds the first segment whose high is at least speed; a boundary speed such as 0.25 goes
        // to [0, 0.25], which matches the next segment there since both pass through the same
        // memoized sample.
        while (low < high) {
            int mid = (low + high) / 2;
            if (speed > segments.get(mid).high) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return segments.get(low).at(speed);
    }

    @Override
    public double referenceLift() {
        return referenceLift;
    }

    @Override
    public Vector3d weightedLiftArm() {
        // Returns a copy so callers cannot change the stored arm.
        return new Vector3d(weightedArm);
    }

    @Override
    public List<Double> searchSpeeds(double weight) {
        ArrayList<Double> result = new ArrayList<>();
        for (Segment s : segments) {
            // Each segment's endpoints and middle are candidates, so shared boundaries appear
            // twice and the list is not sorted.
            result.add(s.low);
            result.add((s.low + s.high) * 0.5);
            result.add(s.high);
            // Lift within the segment as a*t^2 + b*t + first; solve for speeds reaching each target.
            double a = 2.0 * (
                s.first.force().y + s.last.force().y - 2.0 * s.middle.force().y
            );
            // Expanding the Lagrange form of force.y gives a = 2(y0 + y1 - 2ym), b = 4ym - 3y0 -
            // y1 and constant y0; y0 = 0, ym = 3, y1 = 4 gives a = -4, b = 8.
            double b = s.last.force().y - s.first.force().y - a;
            for (double target : new double[] {
                weight * 0.999, weight, weight * 1.005, weight * 1.025, weight * 1.040
            }) {
                // Solves a t^2 + b t + c = 0 for lift equal to the target; with the example above
                // and target 3, roots are t = 0.5 and 1.5, and addRoot keeps only 0.5.
                double c = s.first.force().y - target;
                // Nearly linear lift uses the linear root; flat lift adds nothing for this target.
                if (Math.abs(a) < 1.0e-12) {
                    if (Math.abs(b) > 1.0e-12) {
                        addRoot(result, s, -c / b);
                    }
                } else {
                    // A negative discriminant means this segment's lift curve never reaches the
                    // target.
                    double discriminant = b * b - 4.0 * a * c;
                    if (discriminant >= 0.0) {
                        addRoot(result, s, (-b - Math.sqrt(discriminant)) / (2.0 * a));
                        addRoot(result, s, (-b + Math.sqrt(discriminant)) / (2.0 * a));
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    private static void addRoot(List<Double> result, Segment s, double t) {
        // Roots outside the segment are dropped; t maps linearly back to a speed.
        if (Double.isFinite(t) && t >= 0.0 && t <= 1.0) {
            result.add(s.low + (s.high - s.low) * t);
        }
    }
}
