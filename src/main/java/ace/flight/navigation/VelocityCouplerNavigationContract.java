/*
 * Holds the string action keys and the capability set of the velocity coupler, and maps a set of
 * requested actions to the body-velocity axes those actions take over. Both static checks are pure
 * functions of their arguments with no shared state.
 */
package ace.flight.navigation;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Action keys, capabilities and axis claims of the velocity coupler. */
public final class VelocityCouplerNavigationContract {
    /**
     * Action keys for body-frame velocity commands. POS and NEG carry the
     * sign of the commanded velocity.
     */
    public static final String ACTION_BODY_VX_POS = "body_vx_pos";
    public static final String ACTION_BODY_VX_NEG = "body_vx_neg";
    public static final String ACTION_BODY_VY_POS = "body_vy_pos";
    public static final String ACTION_BODY_VY_NEG = "body_vy_neg";
    public static final String ACTION_BODY_VZ_POS = "body_vz_pos";
    public static final String ACTION_BODY_VZ_NEG = "body_vz_neg";
    /**
     * Disable keys also claim their axis, so switching an axis off still counts as controlling it.
     */
    public static final String ACTION_DISABLE_VX = "disable_vx";
    public static final String ACTION_DISABLE_VY = "disable_vy";
    public static final String ACTION_DISABLE_VZ = "disable_vz";

    /**
     * Lists the X, Y and Z body-velocity axes as the axes this controller drives.
     */
    public static final NavigationControllerCapabilities CAPABILITIES =
        NavigationControllerCapabilities.of(true,
            NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
            NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y,
            NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);

    private VelocityCouplerNavigationContract() {
    }

    /**
     * An axis is claimed when any of its positive, negative or disable keys is present; other keys
     * are ignored, and an empty set gives an empty result.
     */
    public static Set<NavigationControlDomain.SemanticAxis> claimedAxes(
            Set<String> abstractActions) {
        // A null set throws NullPointerException with the message claims.
        Objects.requireNonNull(abstractActions, "claims");
        Set<NavigationControlDomain.SemanticAxis> claims = new HashSet<>();
        if (abstractActions.contains(ACTION_BODY_VX_POS)
                || abstractActions.contains(ACTION_BODY_VX_NEG)
                || abstractActions.contains(ACTION_DISABLE_VX)) {
            claims.add(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X);
        }
        if (abstractActions.contains(ACTION_BODY_VY_POS)
                || abstractActions.contains(ACTION_BODY_VY_NEG)
                || abstractActions.contains(ACTION_DISABLE_VY)) {
            claims.add(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
        }
        if (abstractActions.contains(ACTION_BODY_VZ_POS)
                || abstractActions.contains(ACTION_BODY_VZ_NEG)
                || abstractActions.contains(ACTION_DISABLE_VZ)) {
            claims.add(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
        }
        // Returns an unmodifiable copy.
        return Set.copyOf(claims);
    }

    /** History is reset on authority, participation or source changes, or when an axis becomes active. */
    public static boolean shouldResetAxisHistory(boolean authorityChanged,
        boolean participationRising, boolean sourceChanged,
        boolean axisWasActive, boolean axisWillBeActive) {
        // && binds tighter than ||, so the last term is only the inactive-to-active transition; an
        // axis that stays active is reset only when one of the other flags is set.
        return authorityChanged || participationRising
            || sourceChanged || !axisWasActive && axisWillBeActive;
    }
}
