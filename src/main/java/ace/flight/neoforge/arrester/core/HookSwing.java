/*
 * Integrates the hook rod's swing about its hinge, starting fully deployed at MAX_ANGLE and
 * keeping rate for the next step. step splits dt into sub-steps of at most 1/120 s, each picking
 * the angle that minimizes one cost mixing inertia and damping with wire tension, gravity and
 * aircraft rotation; constrainToPlane separately moves the angle to the nearest one keeping the
 * contact point above the plane.
 */
package ace.flight.neoforge.arrester.core;

public final class HookSwing {
    private static final double MASS_PER_BLOCK = 12, ANGULAR_DAMPING = 4;
    private double angle = HookGeometry.MAX_ANGLE, rate;
    public double angle() { return angle; }
    public double rate() { return rate; }
    public double deployment() { return HookGeometry.deploymentForAngle(angle); }
    public void constrainToPlane(double length, V3 aircraftForward, V3 pulleyPlane, V3 inwardNormal) {
        // The pulley center is the origin here, so pulleyPlane must be relative to the pulley.
        double limited = WireHeight.limitDeployment(deployment(), V3.ZERO, aircraftForward, length, pulleyPlane, inwardNormal);
        double next = HookGeometry.angleForDeployment(limited);
        if (Math.abs(next - angle) > 1.0e-10) { angle = next; rate = 0; }
    }
    public void step(double length, V3 aircraftForward, V3 relativeRoot, V3 relativeMouth, double pulleyTension, V3 gravity, V3 localOmega, V3 localAlpha, double dt) {
        if (!Double.isFinite(dt) || dt <= 0 || !Double.isFinite(pulleyTension) || pulleyTension < 0) throw new IllegalArgumentException("hinge sample");
        V3 aft = aircraftForward.mul(-1).unit(), down = new V3(0, -1, 0);
        // Uniform rod hinged at one end: length 2 gives mass 24 and inertia 24·4/3 = 32.
        V3 rodAxis = aft.cross(down); double mass = MASS_PER_BLOCK * length, inertia = mass * length * length / 3;
        Load load = new Load(length, aft, relativeRoot, relativeMouth, pulleyTension, gravity, localOmega, inertia * localAlpha.dot(rodAxis), mass, inertia);
        int steps = Math.max(1, (int)Math.ceil(dt / (1.0 / 120))); double h = dt / steps;
        // Rate is zeroed within 1e-10 of either limit, so a rod against a stop carries no speed
        // into the next sub-step.
        for (int i = 0; i < steps; i++) { double old = angle; angle = minimum(load, h); rate = (angle - old) / h; if (angle <= 1e-10 || angle >= HookGeometry.MAX_ANGLE - 1e-10) rate = 0; }
    }
    private record Load(double length, V3 aft, V3 root, V3 mouth, double tension, V3 gravity, V3 omega, double eulerTorque, double mass, double inertia) {
        double energy(double candidate, double old, double oldRate, double h) {
            double cos = Math.cos(candidate), sin = Math.sin(candidate);
            double radial = (length - 0.03125) * cos - 0.1375 * sin, normal = (length - 0.03125) * sin + 0.1375 * cos;
            double rx = aft.x() * radial, ry = -normal, rz = aft.z() * radial;
            double ax = root.x() - rx, ay = root.y() - ry, az = root.z() - rz;
            double bx = mouth.x() - rx, by = mouth.y() - ry, bz = mouth.z() - rz;
            double gz = gravity.dot(aft) * cos - gravity.y() * sin, wz = omega.dot(aft) * cos - omega.y() * sin, delta = candidate - old;
            // Implicit inertia and damping cost of moving delta from the old angle and rate, plus
            // tension times the wire's two-leg length through the contact point, the rod center's
            // gravity potential, a term in squared wz and the Euler torque.
            return .5 * inertia * (1 / (h * h) + ANGULAR_DAMPING / h) * delta * delta - inertia * oldRate / h * delta
                    + tension * (Math.sqrt(ax * ax + ay * ay + az * az) + Math.sqrt(bx * bx + by * by + bz * bz))
                    - mass * length / 2 * gz + .5 * inertia * wz * wz + eulerTorque * delta;
        }
    }
    private double minimum(Load load, double h) {
        // Scans 17 evenly spaced angles, then golden-section searches one sample either side of
        // the best; 28 rounds shrink that bracket to about 1.4e-6 of its width.
        int best = 0; double bestValue = load.energy(0, angle, rate, h);
        for (int i = 1; i <= 16; i++) { double value = load.energy(HookGeometry.MAX_ANGLE * i / 16, angle, rate, h); if (value < bestValue) { best = i; bestValue = value; } }
        double lo = HookGeometry.MAX_ANGLE * Math.max(0, best - 1) / 16, hi = HookGeometry.MAX_ANGLE * Math.min(16, best + 1) / 16;
        double ratio = (Math.sqrt(5) - 1) / 2, a = hi - ratio * (hi - lo), b = lo + ratio * (hi - lo);
        double fa = load.energy(a, angle, rate, h), fb = load.energy(b, angle, rate, h);
        for (int i = 0; i < 28; i++) if (fa < fb) { hi = b; b = a; fb = fa; a = hi - ratio * (hi - lo); fa = load.energy(a, angle, rate, h); }
        else { lo = a; a = b; fa = fb; b = lo + ratio * (hi - lo); fb = load.energy(b, angle, rate, h); }
        double result = (lo + hi) / 2, resultValue = load.energy(result, angle, rate, h);
        // The refined midpoint wins only if it scores lower than the best sample.
        return resultValue < bestValue ? result : HookGeometry.MAX_ANGLE * best / 16;
    }
}
