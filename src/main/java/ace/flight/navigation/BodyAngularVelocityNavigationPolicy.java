/*
 * Pure helpers for body angular velocity axes: the capabilities that support all three body axes,
 * a signed target from two opposing signal levels, and whether any of an axis's three actions is
 * claimed.
 */
package ace.flight.navigation;

import java.util.Set;

public final class BodyAngularVelocityNavigationPolicy {
    public static final NavigationControllerCapabilities CAPABILITIES = NavigationControllerCapabilities.of(
            true,
            NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X,
            NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y,
            NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z);

    private BodyAngularVelocityNavigationPolicy() {}

    public static double targetFromSignals(double positiveMax, int positiveSignal,
                                           double negativeMax, int negativeSignal) {
        // The result is scaled so that a signal of 15 gives the full maximum. For example,
        // positiveMax 4 at signal 15 with negativeSignal 0 gives 4. Opposing signals cancel in
        // proportion: 4·15 − 4·15 gives 0.
        return (positiveMax * positiveSignal - negativeMax * negativeSignal) / 15.0;
    }

    public static boolean locallyClaimsAxis(Set<String> claims, String positiveAction,
                                            String negativeAction, String disableAction) {
        return claims.contains(positiveAction)
                || claims.contains(negativeAction)
                || claims.contains(disableAction);
    }
}
