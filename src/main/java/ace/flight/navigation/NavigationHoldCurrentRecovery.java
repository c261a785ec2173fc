/*
 * Pure decision over navigation participation flags: it reports whether the base control should be
 * suppressed this step and whether it should be recaptured after an earlier suppression. It keeps
 * no state, so the caller supplies the previous suppression flag.
 */
package ace.flight.navigation;

import java.util.Objects;

public final class NavigationHoldCurrentRecovery {
    private NavigationHoldCurrentRecovery() {}

    public static Transition evaluate(boolean previouslySuppressed, boolean baseEnabled,
                                      boolean effectiveNavigationActive,
                                      NavigationInputSource participationSource,
                                      boolean holdCurrentMode, boolean allTargetsLocal) {
        Objects.requireNonNull(participationSource, "participationSource");
        // Suppress when the base is enabled, navigation is not effectively active and
        // participation comes from NAVIGATION.
        var suppressedBase = baseEnabled && !effectiveNavigationActive
                && participationSource == NavigationInputSource.NAVIGATION;
        // Recapture only after an earlier suppression, once navigation is active again through a
        // non-NAVIGATION source, in hold-current mode with all targets local.
        var recaptureBase = previouslySuppressed && effectiveNavigationActive
                && participationSource != NavigationInputSource.NAVIGATION
                && holdCurrentMode && allTargetsLocal;
        return new Transition(suppressedBase, recaptureBase);
    }

    public record Transition(boolean suppressingBase, boolean recapture) {}
}
