/*
 * Decides whether a saved orbit publication may be resumed, returning a rejection code or "none":
 * the orbited body must be the identical object, then the generic landing-resume checks must pass,
 * then at most 5 seconds may have passed since publication.
 */
package ace.flight.navigation;

public record NavigationOrbitResume(NavigationLandingResume publication, Object bodyIncarnation) {
    public String rejection(NavigationRouteBinding binding, NavigationVehicleStateSnapshot state, long nowTicks,
            long nowNanos, NavigationLandingResume.Configuration configuration, Object computerIncarnation,
            Object currentBodyIncarnation) {
        if (bodyIncarnation == null || currentBodyIncarnation == null || bodyIncarnation != currentBodyIncarnation) {
            return "body_replaced_or_unavailable";
        }
        final var generic = publication.rejection(
                binding, state, nowTicks, nowNanos, configuration, computerIncarnation);
        if (!"none".equals(generic)) {
            return generic;
        }
        // 5,000,000,000 ns is 5 s; a gap of exactly 5 s is still accepted.
        return nowNanos - publication.publishedNanos()
                > 5000000000L ? "resume_gap" : "none";
    }
}
