/*
 * Picks a reference speed for fixed-wing flight from a measured speed and the velocity targets of
 * participating controllers in airborne bundles. A bundle counts as airborne when a participating
 * view tracks a direction that is not level, ground roll or landing approach, and a participating
 * view tracks all three body-velocity axes. select raises the measured speed to the largest such
 * target projected onto the forward vector.
 */
package ace.flight.navigation;

import java.util.List;

import org.joml.Vector3d;

public final class FixedWingFlightReferenceSpeed
{
    private FixedWingFlightReferenceSpeed()
    {
    }

    public static boolean airborneRecovery(List<NavigationPortTopologySnapshot.ResolvedBundle> bundles)
    {
        // True when at least one bundle is airborne; an empty list gives false.
        return bundles.stream().anyMatch(FixedWingFlightReferenceSpeed::airborne);
    }

    private static boolean airborne(NavigationPortTopologySnapshot.ResolvedBundle bundle)
    {
        // The two conditions may be met by different views of the same bundle.
        return bundle.views().values().stream().anyMatch(view -> view.direction().tracking()
            && !view.direction().level() && !view.direction().groundRoll()
            && !view.direction().landingApproach()
            && view.participation() != NavigationControlCommand.Participation.REQUEST_OFF)
            && bundle.views().values().stream().anyMatch(view -> view.participation()
            != NavigationControlCommand.Participation.REQUEST_OFF
            && view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X).mode()
            == NavigationControlCommand.Axis.Mode.TRACK
            && view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y).mode()
            == NavigationControlCommand.Axis.Mode.TRACK
            && view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z).mode()
            == NavigationControlCommand.Axis.Mode.TRACK);
    }

    public static double select(double measured, Vector3d forward,
        List<NavigationPortTopologySnapshot.ResolvedBundle> bundles)
    {
        // A non-finite measurement gives NaN, whatever the targets are.
        if (!Double.isFinite(measured)) {
            return Double.NaN;
        }
        double speed = measured;
        for (NavigationPortTopologySnapshot.ResolvedBundle bundle : bundles) {
            if (!airborne(bundle)) {
                continue;
            }
            // Each view of an airborne bundle is checked again, so only views that participate and
            // track all three axes contribute.
            for (NavigationControllerCommandView view : bundle.views().values()) {
                if (view.participation() == NavigationControlCommand.Participation.REQUEST_OFF) {
                    continue;
                }
                NavigationControlCommand.Axis x = view.target(
                    NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X);
                NavigationControlCommand.Axis y = view.target(
                    NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
                NavigationControlCommand.Axis z = view.target(
                    NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
                if (x.mode() != NavigationControlCommand.Axis.Mode.TRACK
                    || y.mode() != NavigationControlCommand.Axis.Mode.TRACK
                    || z.mode() != NavigationControlCommand.Axis.Mode.TRACK) {
                    continue;
                }
                // The result never drops below measured, e.g. measured 40 with target (50, 0, 0)
                // and forward (1, 0, 0) gives 50, while target (-10, 0, 0) projects to -10 and
                // leaves 40.
                speed = Math.max(speed, new Vector3d(x.target(), y.target(), z.target()).dot(forward));
            }
        }
        return speed;
    }
}
