/*
 * clamp lifts a point below a plane onto it along the normal; limitDeployment finds the deployment
 * nearest the request whose contact height a·cos θ + b·sin θ stays on or above the plane, solving
 * the crossings with acos.
 */
package ace.flight.neoforge.arrester.core;

/** Keeps the wire above the supporting plane. */
public final class WireHeight {
    private WireHeight() {}

    /** @param inwardNormal unit vector from the supporting plane toward permitted space */
    public static V3 clamp(V3 point, V3 onPlane, V3 inwardNormal) {
        double height = point.sub(onPlane).dot(inwardNormal);
        // Height −0.2 moves the point 0.2 along the normal onto the plane; points on or above it
        // return unchanged.
        return height < 0 ? point.sub(inwardNormal.mul(height)) : point;
    }

    public static double limitDeployment(double deployment, V3 pulleyCenter, V3 aircraftForward,
            double length, V3 onPlane, V3 inwardNormal) {
        double angle = HookGeometry.angleForDeployment(deployment);
        V3 astern = aircraftForward.mul(-1).unit();
        double heightAlongAstern = inwardNormal.dot(astern), heightAlongY = -inwardNormal.y();
        double radialLength = length - 0.03125, tangentialWidth = 0.1375;
        double a = heightAlongAstern * radialLength + heightAlongY * tangentialWidth;
        double b = heightAlongY * radialLength - heightAlongAstern * tangentialWidth;
        double plane = onPlane.sub(pulleyCenter).dot(inwardNormal);
        if (a * Math.cos(angle) + b * Math.sin(angle) >= plane - 1.0e-10) return deployment;
        double amplitude = Math.hypot(a, b);
        // If the plane is above every reachable height, or height does not vary with angle, the
        // request is returned as is.
        if (amplitude < 1.0e-12 || plane > amplitude) return deployment;
        double phase = Math.atan2(b, a), delta = Math.acos(Math.clamp(plane / amplitude, -1, 1));
        // Crossings repeat every 2π, so three periods plus both limits are tried; the feasible one
        // nearest the current angle wins, or the current angle if none is feasible.
        double[] candidates = { 0, HookGeometry.MAX_ANGLE, phase-delta-2*Math.PI, phase+delta-2*Math.PI,
                phase-delta, phase+delta, phase-delta+2*Math.PI, phase+delta+2*Math.PI };
        double best = angle, bestDistance = Double.POSITIVE_INFINITY;
        for (double candidate : candidates) {
            if (candidate < 0 || candidate > HookGeometry.MAX_ANGLE) continue;
            if (a * Math.cos(candidate) + b * Math.sin(candidate) < plane - 1e-9) continue;
            double distance = Math.abs(candidate - angle);
            if (distance < bestDistance) { best = candidate; bestDistance = distance; }
        }
        return HookGeometry.deploymentForAngle(best);
    }
}
