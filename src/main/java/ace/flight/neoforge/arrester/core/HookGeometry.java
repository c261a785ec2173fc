/*
 * Converts between hook deployment in [0,1] and rod angle from the stowed astern axis, and builds
 * the hook pose at a pulley. Deployment blends the astern axis linearly toward one 0.6 astern and
 * 0.8 down, so the angle is atan2(0.8d, 1 − 0.4d), not linear in d; deploymentForAngle inverts it,
 * and d = 1 gives MAX_ANGLE.
 */
package ace.flight.neoforge.arrester.core;

public final class HookGeometry {
    public static final double ROD_WIDTH = 0.125, BAND_LENGTH = 0.25, CABLE_WIDTH = 0.1;
    private HookGeometry() {}
    /** Angle between the fully deployed rod axis and the stowed astern axis. */
    public static final double MAX_ANGLE = Math.atan2(0.8, 0.6);
    public static double deploymentForAngle(double angle) { double t = Math.tan(Math.clamp(angle, 0, MAX_ANGLE)); return Math.clamp(t / (0.8 + 0.4 * t), 0, 1); }
    public static double angleForDeployment(double deployment) { double d = Math.clamp(deployment, 0, 1); return Math.atan2(0.8 * d, 1 - 0.4 * d); }
    public record Pose(V3 root, V3 end, V3 heel, V3 toe, V3 contact, V3 direction, V3 forward) {}
    public static Pose pose(V3 pulleyCenter, V3 aircraftForward, double length, double deployment) {
        V3 stowed = aircraftForward.mul(-1);
        V3 deployed = aircraftForward.mul(-0.6).add(new V3(0, -0.8, 0));
        V3 axis = stowed.lerp(deployed, Math.clamp(deployment, 0, 1)).unit();
        // Straight down with its component along the rod removed, so foot and contact offsets lie
        // in the vertical plane through the rod.
        V3 lateral = new V3(0, -1, 0).sub(axis.mul(-axis.y())).unit();
        V3 radius = axis.mul(0.8).add(lateral.mul(0.6));
        V3 foot = lateral.mul(0.8).sub(axis.mul(0.6));
        V3 end = pulleyCenter.add(axis.mul(length));
        V3 heel = end.add(radius.mul(0.18));
        V3 toe = heel.add(foot.mul(0.24)).add(radius.mul(0.035));
        // Same 0.1375 side and 0.03125 back offsets that HookSwing and WireHeight use for the
        // contact point.
        V3 contact = end.add(lateral.mul(0.1375)).sub(axis.mul(0.03125));
        return new Pose(pulleyCenter, end, heel, toe, contact, axis, foot);
    }
}
