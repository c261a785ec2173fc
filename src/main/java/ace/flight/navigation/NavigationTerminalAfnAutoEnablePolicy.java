/*
 * Chooses which AFN channels of a waypoint route to enable automatically, and registers them
 * through a caller-supplied predicate. If the whole set is refused, registration falls back to
 * admitting channels one at a time. The policy also decides whether an enable request needs fresh
 * authorization, based on whether the profile and enabled channels still match what was
 * authorized. The owner-checked selection and the SDK selection use different tests for
 * authentication.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class NavigationTerminalAfnAutoEnablePolicy {

    /**
     * Same text that NavigationTaskDiagnosticText.summary maps to its own translation key.
     */
    public static final String AUTHORIZATION_REQUIRED = "afn_auto_authorization_required";

    private NavigationTerminalAfnAutoEnablePolicy() {
    }

    /**
     * Only referenced channels whose board addresses name an owner are kept. Channels with no
     * owner, or with differing owners at their two ends, are skipped. If two kept channels name
     * different owners, the result is empty.
     */
    public static Set<UUID> selectAuthenticatedReferencedChannels(
            NavigationProfileDefinition.WaypointRoute route) {
        Set<String> referenced = route.referencedAfnChannelNames();
        Set<UUID> selected = new HashSet<>();
        UUID owner = null;
        for (NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
            if (!referenced.contains(channel.name())) continue;
            Optional<UUID> channelOwner = authenticationOwner(channel);
            if (channelOwner.isEmpty()) continue;
            if (owner != null && !owner.equals(channelOwner.orElseThrow())) {
                return Set.of();
            }
            owner = channelOwner.orElseThrow();
            selected.add(NavigationAfnRouteResolver.channelConfigurationId(channel));
        }
        return Set.copyOf(selected);
    }

    /**
     * Uses the authenticated flag on either end of the frequency, with no owner check. A null
     * profile or a profile that is not a waypoint route gives an empty set.
     */
    public static Set<UUID> selectSdkAuthenticatedReferencedChannels(
            NavigationProfileDefinition profile) {
        if (profile == null || !profile.isWaypointRoute()) return Set.of();
        NavigationProfileDefinition.WaypointRoute route = profile.waypointRoute();
        Set<String> referenced = route.referencedAfnChannelNames();
        Set<UUID> selected = new HashSet<>();
        for (NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
            if (referenced.contains(channel.name())
                    && (channel.frequency().first().authenticated()
                    || channel.frequency().second().authenticated())) {
                selected.add(NavigationAfnRouteResolver.channelConfigurationId(channel));
            }
        }
        return Set.copyOf(selected);
    }

    /**
     * If the full desired set is rejected, registration starts from the previously enabled ids
     * that are still desired, which are kept without retesting. It then tries each remaining id in
     * sorted UUID order. For example, with desired {a,b,c}, previous {b}, and any set holding c
     * refused, {a,b} is admitted and c is dropped.
     */
    public static Set<UUID> registerAvailableChannels(Set<UUID> desired, Set<UUID> previouslyEnabled,
                                                      Predicate<Set<UUID>> register) {
        if (desired.isEmpty()) return Set.of();
        if (register.test(desired)) return Set.copyOf(desired);

        Set<UUID> admitted = new HashSet<>(previouslyEnabled);
        admitted.retainAll(desired);
        for (UUID id : desired.stream().sorted().toList()) {
            if (admitted.contains(id)) continue;
            Set<UUID> candidate = new HashSet<>(admitted);
            candidate.add(id);
            // Each candidate is copied into an immutable set before testing, so the predicate
            // cannot change admitted.
            if (register.test(Set.copyOf(candidate))) admitted.add(id);
        }
        return Set.copyOf(admitted);
    }

    /**
     * Returns true only for an enable request on a parsed profile with authenticated referenced
     * channels, where the profile differs from the authorized one or the authorized set lacks any
     * desired id.
     */
    public static boolean requiresAuthorization(boolean enableRequested,
                                                NavigationProfileDefinition parsedProfile,
                                                NavigationProfileDefinition authorizedProfile,
                                                Set<UUID> authorizedEnabled) {
        if (!enableRequested || parsedProfile == null) return false;
        Set<UUID> desired = selectSdkAuthenticatedReferencedChannels(parsedProfile);
        return !desired.isEmpty() && (!parsedProfile.equals(authorizedProfile)
                || !authorizedEnabled.containsAll(desired));
    }

    /**
     * One owner present gives that owner. Two equal owners give that owner. Two different owners
     * give empty.
     */
    private static Optional<UUID> authenticationOwner(NavigationProfileDefinition.AfnChannel channel) {
        Optional<UUID> first = channel.frequency().first().boardAddress()
                .flatMap(AfnFrequencyAddress.BoardAddress::owner);
        Optional<UUID> second = channel.frequency().second().boardAddress()
                .flatMap(AfnFrequencyAddress.BoardAddress::owner);
        if (first.isPresent() && second.isPresent() && !first.orElseThrow().equals(second.orElseThrow())) {
            return Optional.empty();
        }
        return first.isPresent() ? first : second;
    }
}
