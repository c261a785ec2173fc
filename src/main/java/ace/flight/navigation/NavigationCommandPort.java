/*
 * Contract for a component that adds navigation force and torque to a rigid body and reports its
 * incarnation, capabilities and authority revisions.
 */
package ace.flight.navigation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.UUID;

public interface NavigationCommandPort {
    default boolean navigationCommandPortEnabled() {
        return true;
    }

    /**
     * Returns null for objects that are not ports, for disabled ports, and for ports whose enabled
     * check throws a RuntimeException.
     */
    static NavigationCommandPort enabledPort(Object candidate) {
        if (!(candidate instanceof NavigationCommandPort port)) return null;
        try {
            return port.navigationCommandPortEnabled() ? port : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    UUID navigationNodeIncarnation();

    NavigationControllerCapabilities navigationCapabilities();

    long navigationLocalAuthorityRevision();

    /**
     * Revision of the forward reference snapshot, or 0 when the port provides none.
     */
    default long navigationControlBasisRevision() {
        // The revision is read from a new snapshot on each call.
        return this instanceof NavigationForwardReferenceProvider provider
                ? provider.navigationForwardReferenceSnapshot().revision()
                : 0L;
    }

    /**
     * By default, reports no claimed authority at the port's current authority revision.
     */
    default NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        return NavigationLocalAuthoritySnapshot.unclaimed(navigationLocalAuthorityRevision());
    }

    void invalidateNavigationTransientState();

    /**
     * Writes its force and torque into the caller's outputForce and outputTorque arrays and
     * reports the outcome through the returned result.
     */
    NavigationPortResult contributeNavigationWrench(
            NavigationControllerCommandView commandView,
            Object subLevel,
            RigidBodyHandle handle,
            double timeStep,
            double[] outputForce,
            double[] outputTorque
    );
}
