/*
 * Binds a profile fingerprint and slot/topology generations to the concrete controller endpoints
 * that a route will command. The compact constructor enforces the shape: a body-velocity
 * controller, at least one attitude controller (angular or mouse-flight), a valid forward
 * reference, kind-checked altitude and attitude suppressors, and a non-empty domain set. It also
 * copies lists and sets into immutable ones. sameLeaseContractAs() decides whether two bindings
 * address the same endpoints under the same generations; it compares endpoint identity rather than
 * settings. Controller is one endpoint, identified by index and node incarnation, and it produces
 * the control domains used as command keys.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record NavigationRouteBinding(
        NavigationProfileFingerprint profileFingerprint,
        long slotGeneration,
        long topologyEpoch,
        Controller velocityController,
        Controller angularVelocityController,
        NavigationForwardReferenceSnapshot forwardReference,
        List<Controller> altitudeSuppressors,
        List<Controller> attitudeSuppressors,
        Set<NavigationControlDomain> domains,
        Controller flightController,
        List<Controller> extraSuppressors) {
    /**
     * This shorter form has no mouse-flight controller and no extra suppressors, so it still needs
     * a non-null angular controller.
     */
    public NavigationRouteBinding(NavigationProfileFingerprint fingerprint, long slotGeneration,
            long topologyEpoch, Controller velocity, Controller angular,
            NavigationForwardReferenceSnapshot forward, List<Controller> altitude,
            List<Controller> attitude, Set<NavigationControlDomain> domains) {
        this(fingerprint, slotGeneration, topologyEpoch, velocity, angular, forward, altitude,
                attitude, domains, null, List.of());
    }

    public NavigationRouteBinding {
        Objects.requireNonNull(profileFingerprint, "profileFingerprint");
        if (slotGeneration < 0L || topologyEpoch < 0L) {
            throw new IllegalArgumentException("route generations must not be negative");
        }
        Objects.requireNonNull(velocityController, "velocityController");
        // A null list or a null element makes List.copyOf throw. The kinds of extra suppressors
        // are not checked here.
        extraSuppressors = List.copyOf(extraSuppressors);
        // Either attitude controller suffices, and both may be present.
        if (angularVelocityController == null && flightController == null) {
            throw new IllegalArgumentException("missing attitude controller");
        }
        // A flight controller must pair the MOUSE_FLIGHT kind with MouseFlight settings. This is
        // why flightSettings() can cast.
        if (flightController != null && (flightController.kind() != NavigationControllerKind.MOUSE_FLIGHT
                || !(flightController.settings() instanceof NavigationControllerSettings.MouseFlight))) {
            throw new IllegalArgumentException("invalid flight terminal binding");
        }
        // The kind and the settings type must agree for the velocity controller. This is why
        // velocitySettings() casts without checking.
        if (velocityController.kind() != NavigationControllerKind.BODY_VELOCITY
                || !(velocityController.settings() instanceof NavigationControllerSettings.BodyVelocity)) {
            throw new IllegalArgumentException("invalid velocity route binding");
        }
        if (angularVelocityController != null
                && (angularVelocityController.kind()
                        != NavigationControllerKind.BODY_ANGULAR_VELOCITY
                || !(angularVelocityController.settings()
                        instanceof NavigationControllerSettings.BodyAngularVelocity))) {
            throw new IllegalArgumentException("invalid angular route binding");
        }
        Objects.requireNonNull(forwardReference, "forwardReference");
        if (!forwardReference.isValid()) {
            throw new IllegalArgumentException("route forward reference must be valid");
        }
        altitudeSuppressors = List.copyOf(Objects.requireNonNull(altitudeSuppressors,
                "altitudeSuppressors"));
        attitudeSuppressors = List.copyOf(Objects.requireNonNull(attitudeSuppressors,
                "attitudeSuppressors"));
        // Each altitude suppressor must be ALTITUDE_HOLD and each attitude suppressor
        // ATTITUDE_HOLD. One mismatch rejects the whole binding.
        if (altitudeSuppressors.stream()
                .anyMatch(controller -> controller.kind() != NavigationControllerKind.ALTITUDE_HOLD)
                || attitudeSuppressors.stream()
                .anyMatch(controller -> controller.kind() != NavigationControllerKind.ATTITUDE_HOLD)) {
            throw new IllegalArgumentException("invalid route suppressor kind");
        }
        // Set.copyOf collapses duplicate domains and throws on null elements. The emptiness check
        // runs on the collapsed set.
        domains = Set.copyOf(Objects.requireNonNull(domains, "domains"));
        if (domains.isEmpty()) {
            throw new IllegalArgumentException("route domains must not be empty");
        }
    }

    public NavigationControllerSettings.BodyVelocity velocitySettings() {
        return (NavigationControllerSettings.BodyVelocity) velocityController.settings();
    }

    /**
     * Returns null when the binding has no angular controller, which the constructor allows when a
     * flight controller is present.
     */
    public NavigationControllerSettings.BodyAngularVelocity angularVelocitySettings() {
        return angularVelocityController == null ? null
                : (NavigationControllerSettings.BodyAngularVelocity) angularVelocityController.settings();
    }

    public NavigationControllerSettings.MouseFlight flightSettings() {
        return flightController == null ? null
                : (NavigationControllerSettings.MouseFlight) flightController.settings();
    }

    public BodyForwardFacing bodyForward() {
        return forwardReference.facing();
    }

    /**
     * Controller settings are not compared. Two bindings that differ only in tuning count as the
     * same contract. Suppressor lists are compared position by position, so the same controllers
     * in a different order do not match.
     */
    public boolean sameLeaseContractAs(NavigationRouteBinding other) {
        if (other == null || !profileFingerprint.equals(other.profileFingerprint)
                || slotGeneration != other.slotGeneration
                || topologyEpoch != other.topologyEpoch
                || !forwardReference.equals(other.forwardReference)
                || !domains.equals(other.domains)
                || !velocityController.sameLeaseEndpointAs(other.velocityController)
                || !sameEndpoint(angularVelocityController, other.angularVelocityController)
                || !sameEndpoint(flightController, other.flightController)
                || !sameEndpoints(extraSuppressors, other.extraSuppressors)
                || altitudeSuppressors.size() != other.altitudeSuppressors.size()
                || attitudeSuppressors.size() != other.attitudeSuppressors.size()) {
            return false;
        }
        // The size checks above guarantee both lists have the same length, so indexing the other
        // list cannot go out of bounds.
        for (int i = 0; i < altitudeSuppressors.size(); i++) {
            if (!altitudeSuppressors.get(i).sameLeaseEndpointAs(other.altitudeSuppressors.get(i))) {
                return false;
            }
        }
        for (int i = 0; i < attitudeSuppressors.size(); i++) {
            if (!attitudeSuppressors.get(i).sameLeaseEndpointAs(other.attitudeSuppressors.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order is altitude, then attitude, then extra suppressors. Duplicates are kept, and the
     * returned list is unmodifiable.
     */
    public List<Controller> suppressors() {
        ArrayList<Controller> result = new ArrayList<>(altitudeSuppressors.size()
                + attitudeSuppressors.size());
        result.addAll(altitudeSuppressors);
        result.addAll(attitudeSuppressors);
        result.addAll(extraSuppressors);
        return List.copyOf(result);
    }

    private static boolean sameEndpoint(Controller a, Controller b) {
        // Two nulls match. A null and a non-null never match, in either order, because
        // sameLeaseEndpointAs rejects a null argument.
        return a == null ? b == null : a.sameLeaseEndpointAs(b);
    }

    /**
     * Lists match only with equal length and pairwise matching endpoints in the same order.
     */
    private static boolean sameEndpoints(List<Controller> a, List<Controller> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!sameEndpoint(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * One controller endpoint. index must be positive, and localAuthorityRevision must not be
     * negative.
     */
    public record Controller(int index, UUID nodeIncarnation, NavigationControllerKind kind,
            NavigationControllerSettings settings, NavigationControllerCapabilities capabilities,
            long localAuthorityRevision, boolean redstoneOnly) {
        /**
         * Endpoints built with this constructor are not redstone-only, so their authority revision
         * takes part in lease comparison.
         */
        public Controller(int index, UUID nodeIncarnation, NavigationControllerKind kind,
                NavigationControllerSettings settings, NavigationControllerCapabilities capabilities,
                long localAuthorityRevision) {
            this(index, nodeIncarnation, kind, settings, capabilities, localAuthorityRevision, false);
        }

        public Controller {
            if (index <= 0) {
                throw new IllegalArgumentException("controller index must be positive");
            }
            Objects.requireNonNull(nodeIncarnation, "nodeIncarnation");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(settings, "settings");
            Objects.requireNonNull(capabilities, "capabilities");
            if (localAuthorityRevision < 0L) {
                throw new IllegalArgumentException("local authority revision must not be negative");
            }
        }

        /**
         * Domains are keyed by index and node incarnation, so the same index on a new incarnation
         * yields different domains.
         */
        public NavigationControlDomain participationDomain() {
            return NavigationControlDomain.participation(index, nodeIncarnation);
        }

        public NavigationControlDomain axisDomain(NavigationControlDomain.SemanticAxis axis) {
            return NavigationControlDomain.axis(index, nodeIncarnation, axis);
        }

        // Redstone-only endpoints ignore the local authority revision.
        private boolean sameLeaseEndpointAs(Controller other) {
            // Settings are excluded from the comparison. With the same index, incarnation, kind
            // and capabilities, revisions 3 and 4 match when both endpoints are redstone-only and
            // differ when neither is.
            return other != null && index == other.index
                    && nodeIncarnation.equals(other.nodeIncarnation)
                    && kind == other.kind
                    && capabilities.equals(other.capabilities)
                    && redstoneOnly == other.redstoneOnly
                    && (redstoneOnly || localAuthorityRevision == other.localAuthorityRevision);
        }
    }
}
