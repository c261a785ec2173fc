/*
 * Holds an immutable navigation profile document and checks it as it is built: a schema version, a
 * document id, a revision, a payload and a 64-character lowercase hex hash. The payload is either
 * a single direct fly-to target or a waypoint route. The compact constructor first checks that the
 * payload uses only features its schema version allows, then recomputes the hash with
 * NavigationProfileCanonicalizer and requires it to match. Every constructor goes through these
 * checks. The factories compute the hash before constructing, and the update methods keep the
 * document id while raising the revision by one. Nested records check their own fields and
 * normalize doubles when built, so a payload is already well formed before the version check sees
 * it.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * The canonicalHash component is redundant with the other four: it must equal
 * computeHash(schemaVersion, documentId, definitionRevision, payload), so changing any of them
 * means computing a new hash.
 */
public record NavigationProfileDefinition(
        int schemaVersion,
        UUID documentId,
        long definitionRevision,
        Payload payload,
        String canonicalHash
) {
    /**
     * Schema versions are cumulative. Each number from 8 up brings in a route feature that
     * validatePayloadVersion refuses below that number, and versions 2 to 6 also have their own
     * tighter rules.
     */
    public static final int DIRECT_FLY_TO_SCHEMA_VERSION = 1;
    public static final int WAYPOINT_ROUTE_SCHEMA_VERSION = 2;
    public static final int THROTTLED_WAYPOINT_ROUTE_SCHEMA_VERSION = 3;
    public static final int HOVER_WAYPOINT_ROUTE_SCHEMA_VERSION = 4;
    public static final int AFN_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION = 5;
    public static final int AFN_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION = 6;
    public static final int FLIGHT_PRESET_WAYPOINT_ROUTE_SCHEMA_VERSION = 7;
    public static final int SELF_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION = 8;
    public static final int FRAME_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION = 9;
    public static final int FLIGHT_TERMINAL_WAYPOINT_ROUTE_SCHEMA_VERSION = 10;
    public static final int AFN_CHANNEL_API_SCHEMA_VERSION = 11;
    public static final int SELF_FRAME_STATIC_SCHEMA_VERSION = 12;
    public static final int APPROACH_LANDING_SCHEMA_VERSION = 13;
    public static final int FCMAP_SCHEMA_VERSION = 14;
    public static final int TERMINAL_SLOWDOWN_SCHEMA_VERSION = 15;
    public static final int FOLLOW_TRAJECTORY_SCHEMA_VERSION = 16;
    public static final int SMOOTH_DIRECT_SCHEMA_VERSION = 17;
    /**
     * The newest version; createWaypointRoute stamps every new or updated route with this value
     * (17).
     */
    public static final int CURRENT_SCHEMA_VERSION = SMOOTH_DIRECT_SCHEMA_VERSION;
    /**
     * Size limits for names. The dimension limit is counted in UTF-8 bytes of the "namespace:path"
     * string; names are limited both in code points and in UTF-8 bytes.
     */
    public static final int MAX_DIMENSION_ID_UTF8_BYTES = 255;
    public static final int MAX_PROFILE_NAME_CODE_POINTS = 64;
    public static final int MAX_PROFILE_NAME_UTF8_BYTES = 256;
    public static final int MAX_PATH_COUNT = 64;
    public static final int MAX_AFN_CHANNEL_COUNT = 8;
    public static final int MAX_AFN_CHANNEL_NAME_CODE_POINTS = 32;
    public static final int MAX_AFN_CHANNEL_NAME_UTF8_BYTES = 128;
    /**
     * Throttles are integers in the inclusive range 1..15. The default equals the maximum, and
     * schema 2 routes must keep both throttles at exactly 15.
     */
    public static final int MIN_PATH_THROTTLE = 1;
    public static final int MAX_PATH_THROTTLE = 15;
    public static final int DEFAULT_PATH_THROTTLE = MAX_PATH_THROTTLE;
    public static final double DEFAULT_ORBIT_RADIUS = 16.0D;
    /**
     * Requires exactly 64 lowercase hex digits, so an uppercase digest fails here with
     * invalid_canonical_hash_format before any comparison.
     */
    private static final Pattern CANONICAL_HASH_PATTERN =
            Pattern.compile("[0-9a-f]{64}");

    /**
     * Checks run in this order: nulls, a revision of at least zero (0 is allowed), the
     * payload-versus-schema rules, the hash format, and last the hash recomputation. A bad payload
     * therefore reports its feature error rather than a hash mismatch.
     */
    public NavigationProfileDefinition {
        Objects.requireNonNull(documentId, "documentId");
        if (definitionRevision < 0L) {
            throw new IllegalArgumentException("negative_definition_revision");
        }
        Objects.requireNonNull(payload, "payload");
        validatePayloadVersion(schemaVersion, payload);
        Objects.requireNonNull(canonicalHash, "canonicalHash");
        if (!CANONICAL_HASH_PATTERN.matcher(canonicalHash).matches()) {
            throw new IllegalArgumentException("invalid_canonical_hash_format");
        }
        // The hash is recomputed from the accepted components rather than trusted. A definition
        // built with a hash from another revision, payload or version fails with
        // canonical_hash_mismatch.
        String expectedHash = NavigationProfileCanonicalizer.computeHash(
                schemaVersion,
                documentId,
                definitionRevision,
                payload
        );
        if (!expectedHash.equals(canonicalHash)) {
            throw new IllegalArgumentException("canonical_hash_mismatch");
        }
    }

    /**
     * Wraps target and directFlyTo in a DirectFlyToV1, but the caller still supplies
     * schemaVersion. Any value other than 1 reaches the final branches of validatePayloadVersion
     * and fails with schema_payload_mismatch or unsupported_schema_version.
     */
    public NavigationProfileDefinition(
            int schemaVersion,
            UUID documentId,
            long definitionRevision,
            Target target,
            DirectFlyTo directFlyTo,
            String canonicalHash
    ) {
        this(
                schemaVersion,
                documentId,
                definitionRevision,
                new DirectFlyToV1(target, directFlyTo),
                canonicalHash
        );
    }

    /**
     * Always builds a schema 1 document. The arguments are checked for null before computeHash
     * runs, so a missing argument reports its own name. A negative revision is still rejected by
     * the canonical constructor.
     */
    public static NavigationProfileDefinition create(
            UUID documentId,
            long definitionRevision,
            Target target,
            DirectFlyTo directFlyTo
    ) {
        DirectFlyToV1 payload = new DirectFlyToV1(
                Objects.requireNonNull(target, "target"),
                Objects.requireNonNull(directFlyTo, "directFlyTo")
        );
        String hash = NavigationProfileCanonicalizer.computeHash(
                DIRECT_FLY_TO_SCHEMA_VERSION,
                Objects.requireNonNull(documentId, "documentId"),
                definitionRevision,
                payload
        );
        return new NavigationProfileDefinition(
                DIRECT_FLY_TO_SCHEMA_VERSION,
                documentId,
                definitionRevision,
                payload,
                hash
        );
    }

    /**
     * Always stamps the current version (17), whatever features the route uses, so every feature
     * gate passes. The route's own constructor has already checked its internal consistency.
     */
    public static NavigationProfileDefinition createWaypointRoute(
            UUID documentId,
            long definitionRevision,
            WaypointRoute route
    ) {
        Objects.requireNonNull(route, "route");
        String hash = NavigationProfileCanonicalizer.computeHash(
                SMOOTH_DIRECT_SCHEMA_VERSION,
                Objects.requireNonNull(documentId, "documentId"),
                definitionRevision,
                route
        );
        return new NavigationProfileDefinition(
                SMOOTH_DIRECT_SCHEMA_VERSION,
                documentId,
                definitionRevision,
                route,
                hash
        );
    }

    /**
     * Works only on a schema 1 profile; requireDirectFlyToV1 throws IllegalStateException
     * otherwise. The result keeps the document id and takes revision n+1, for example 4 becomes 5,
     * with a freshly computed hash.
     */
    public NavigationProfileDefinition updated(Target target, DirectFlyTo directFlyTo) {
        requireDirectFlyToV1();
        return create(documentId, nextDefinitionRevision(), target, directFlyTo);
    }

    /**
     * The waypointRoute() call is used only as a guard that this profile is a route; its result is
     * discarded. The new definition is written at schema 17 even if the old one was, say, schema
     * 3, so updating a route also raises its version.
     */
    public NavigationProfileDefinition updatedWaypointRoute(WaypointRoute route) {
        waypointRoute();
        return createWaypointRoute(documentId, nextDefinitionRevision(), route);
    }

    /**
     * Bundles the id, revision and hash. Two definitions that share id and revision but differ in
     * content get different fingerprints through the hash.
     */
    public NavigationProfileFingerprint fingerprint() {
        return new NavigationProfileFingerprint(
                documentId,
                definitionRevision,
                canonicalHash
        );
    }

    /**
     * Each isX predicate tests both the schema number and the payload type. The constructor
     * rejects mismatched pairs, so in practice the schema number decides the answer.
     */
    public boolean isDirectFlyToV1() {
        return schemaVersion == DIRECT_FLY_TO_SCHEMA_VERSION && payload instanceof DirectFlyToV1;
    }

    public boolean isWaypointRouteV2() {
        return schemaVersion == WAYPOINT_ROUTE_SCHEMA_VERSION && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV3() {
        return schemaVersion == THROTTLED_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV4() {
        return schemaVersion == HOVER_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV5() {
        return schemaVersion == AFN_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV6() {
        return schemaVersion == AFN_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV7() {
        return schemaVersion == FLIGHT_PRESET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV8() {
        return schemaVersion == SELF_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV9() {
        return schemaVersion == FRAME_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV10() {
        return schemaVersion == FLIGHT_TERMINAL_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV11() {
        return schemaVersion == AFN_CHANNEL_API_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV12() {
        return schemaVersion == SELF_FRAME_STATIC_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV13() {
        return schemaVersion == APPROACH_LANDING_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV14() {
        return schemaVersion == FCMAP_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV15() {
        return schemaVersion == TERMINAL_SLOWDOWN_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV16() {
        return schemaVersion == FOLLOW_TRAJECTORY_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    public boolean isWaypointRouteV17() {
        return schemaVersion == SMOOTH_DIRECT_SCHEMA_VERSION
                && payload instanceof WaypointRoute;
    }

    /**
     * True for a WaypointRoute payload at any schema from 2 through 17, which, given the
     * constructor's checks, is every route-typed profile.
     */
    public boolean isWaypointRoute() {
        return isWaypointRouteV2() || isWaypointRouteV3() || isWaypointRouteV4()
                || isWaypointRouteV5() || isWaypointRouteV6() || isWaypointRouteV7()
                || isWaypointRouteV8() || isWaypointRouteV9() || isWaypointRouteV10()
                || isWaypointRouteV11() || isWaypointRouteV12() || isWaypointRouteV13()
                || isWaypointRouteV14() || isWaypointRouteV15() || isWaypointRouteV16()
                || isWaypointRouteV17();
    }

    /**
     * Not a record accessor, since there is no target component. It unwraps the schema 1 payload
     * and throws IllegalStateException for route profiles; directFlyTo() below behaves the same
     * way.
     */
    public Target target() {
        return requireDirectFlyToV1().target();
    }

    public DirectFlyTo directFlyTo() {
        return requireDirectFlyToV1().directFlyTo();
    }

    /**
     * The list covers every route schema, 2 through 17, in a different order from the constants;
     * adding a new route version means adding it here as well as to the predicates and to
     * validatePayloadVersion.
     */
    public WaypointRoute waypointRoute() {
        if (!(payload instanceof WaypointRoute route)
                || (schemaVersion != WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != THROTTLED_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != HOVER_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != AFN_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != AFN_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != FLIGHT_PRESET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != SELF_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != FRAME_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != FLIGHT_TERMINAL_WAYPOINT_ROUTE_SCHEMA_VERSION
                && schemaVersion != AFN_CHANNEL_API_SCHEMA_VERSION
                && schemaVersion != SELF_FRAME_STATIC_SCHEMA_VERSION
                && schemaVersion != FCMAP_SCHEMA_VERSION
                && schemaVersion != FOLLOW_TRAJECTORY_SCHEMA_VERSION
                && schemaVersion != SMOOTH_DIRECT_SCHEMA_VERSION
                && schemaVersion != TERMINAL_SLOWDOWN_SCHEMA_VERSION
                && schemaVersion != APPROACH_LANDING_SCHEMA_VERSION)) {
            throw new IllegalStateException("profile_is_not_waypoint_route");
        }
        return route;
    }

    /**
     * Shared guard for target(), directFlyTo() and updated(): it requires schema 1 together with a
     * DirectFlyToV1 payload and returns the payload already cast.
     */
    private DirectFlyToV1 requireDirectFlyToV1() {
        if (!(payload instanceof DirectFlyToV1 directFlyToV1)
                || schemaVersion != DIRECT_FLY_TO_SCHEMA_VERSION) {
            throw new IllegalStateException("profile_is_not_direct_fly_to_v1");
        }
        return directFlyToV1;
    }

    /**
     * Refuses to step past Long.MAX_VALUE. Adding 1 there would wrap to a negative revision, which
     * the constructor would reject with a less specific message.
     */
    private long nextDefinitionRevision() {
        if (definitionRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("definition_revision_exhausted");
        }
        return definitionRevision + 1L;
    }

    /**
     * Works in two phases. First come the feature gates, from newest (17) down to 8: each rejects
     * a route that uses a feature when schemaVersion is below that feature's version. Then come
     * the exact per-version rules. Because the gates run newest first, a schema 7 route using both
     * a follow preset and a self reference reports follow_requires_schema_v16.
     */
    private static void validatePayloadVersion(int schemaVersion, Payload payload) {
        if (schemaVersion < SMOOTH_DIRECT_SCHEMA_VERSION && payload instanceof WaypointRoute route
                && route.paths().stream().anyMatch(path
                -> path.flightPreset() instanceof SmoothDirectFlightPreset)) {
            throw new IllegalArgumentException("smooth_direct_requires_schema_v17");
        }
        if (schemaVersion < FOLLOW_TRAJECTORY_SCHEMA_VERSION && payload instanceof WaypointRoute route
                && route.paths().stream().anyMatch(path -> path.flightPreset() instanceof FollowFlightPreset)) {
            throw new IllegalArgumentException("follow_requires_schema_v16");
        }
        // This gate fires when terminalSlowdown is false. Routes below schema 15 must therefore
        // keep it true, which is the default filled in by the shorter WaypointRoute constructors;
        // turning it off is the v15 feature.
        if (schemaVersion < TERMINAL_SLOWDOWN_SCHEMA_VERSION
                && payload instanceof WaypointRoute route && !route.terminalSlowdown()) {
            throw new IllegalArgumentException("terminal_slowdown_requires_schema_v15");
        }
        // What counts as using an fcmap is decided by NavigationFcMapRouteResolver.usesFcMap, not
        // in this class.
        if (schemaVersion < FCMAP_SCHEMA_VERSION && payload instanceof WaypointRoute route
                && NavigationFcMapRouteResolver.usesFcMap(route)) {
            throw new IllegalArgumentException("fcmap_requires_schema_v14");
        }
        if (schemaVersion < APPROACH_LANDING_SCHEMA_VERSION && payload instanceof WaypointRoute route
                && route.endBehavior() == EndBehavior.APPROACH_LANDING) {
            throw new IllegalArgumentException("approach_landing_requires_schema_v13");
        }
        // Either a path's selfOffsetFrame flag, or a SelfStaticVariableReference on any of its
        // three axes, needs schema 12. Empty axis references are dropped by Optional::stream
        // before the type test.
        if (schemaVersion < SELF_FRAME_STATIC_SCHEMA_VERSION && payload instanceof WaypointRoute route
                && route.paths().stream().anyMatch(path -> path.selfOffsetFrame()
                || Stream.of(path.xReference(), path.yReference(), path.zReference())
                        .flatMap(Optional::stream)
                        .anyMatch(SelfStaticVariableReference.class::isInstance))) {
            throw new IllegalArgumentException("self_frame_static_requires_schema_v12");
        }
        // A channel needs schema 11 if either half of its frequency address reports a stack
        // snapshot.
        if (schemaVersion < AFN_CHANNEL_API_SCHEMA_VERSION && payload instanceof WaypointRoute route
                && route.afnChannels().stream().anyMatch(channel
                -> channel.frequency().first().hasStackSnapshot()
                || channel.frequency().second().hasStackSnapshot())) {
            throw new IllegalArgumentException("afn_snapshot_requires_schema_v11");
        }
        // FOLLOW_FLIGHT_TERMINAL is the only attitude value other than CUSTOM, so any path using
        // it needs schema 10.
        if (schemaVersion < FLIGHT_TERMINAL_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute route
                && route.paths().stream().anyMatch(path
                -> path.attitudeControl() != AttitudeControl.CUSTOM)) {
            throw new IllegalArgumentException("flight_terminal_requires_schema_v10");
        }
        // A named offset frame on a path, or any channel whose value kind is POSE, needs schema 9.
        // The two go together because an offset frame must name a POSE channel.
        if (schemaVersion < FRAME_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute route
                && (route.paths().stream().anyMatch(path -> path.offsetFrame().isPresent())
                || route.afnChannels().stream()
                .anyMatch(channel -> channel.valueKind() == AfnValueKind.POSE))) {
            throw new IllegalArgumentException("frame_offset_requires_schema_v9");
        }
        // An empty reference becomes null through orElse, and null fails instanceof, so paths
        // without references pass this gate.
        if (schemaVersion < SELF_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute route
                && route.paths().stream()
                .flatMap(path -> Stream.of(path.xReference(), path.yReference(), path.zReference()))
                .anyMatch(reference -> reference.orElse(null) instanceof SelfVariableReference)) {
            throw new IllegalArgumentException("self_reference_requires_schema_v8");
        }
        // From here on the checks match exact versions. A schema 1 profile with a DirectFlyToV1
        // payload needs nothing more, because DirectFlyTo and Target checked themselves.
        if (schemaVersion == DIRECT_FLY_TO_SCHEMA_VERSION && payload instanceof DirectFlyToV1) {
            return;
        }
        // Schema 2 is the strictest route form. It allows only direct presets, no AFN channels or
        // references, no hover, and both throttles at the default 15. A path with a linear
        // throttle of 10 fails with schema_v2_non_default_throttle.
        if (schemaVersion == WAYPOINT_ROUTE_SCHEMA_VERSION && payload instanceof WaypointRoute v2Route) {
            requireDirectFlightPresets(v2Route, "schema_v2_flight_preset_not_supported");
            requireNoAfnVariables(v2Route, "schema_v2_afn_not_supported");
            requireLegacyEndBehavior(v2Route, "schema_v2_hover_not_supported");
            boolean hasNonDefaultThrottle = v2Route.paths().stream().anyMatch(
                    path -> path.linearVelocityThrottle() != MAX_PATH_THROTTLE
                            || path.angularVelocityThrottle() != MAX_PATH_THROTTLE
            );
            if (hasNonDefaultThrottle) {
                throw new IllegalArgumentException("schema_v2_non_default_throttle");
            }
            return;
        }
        // Schema 3 drops only the throttle restriction of schema 2.
        if (schemaVersion == THROTTLED_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute v3Route) {
            requireDirectFlightPresets(v3Route, "schema_v3_flight_preset_not_supported");
            requireNoAfnVariables(v3Route, "schema_v3_afn_not_supported");
            requireLegacyEndBehavior(v3Route, "schema_v3_hover_not_supported");
            return;
        }
        // Schema 4 also allows hover end behavior and its attitude; presets and AFN use are still
        // restricted.
        if (schemaVersion == HOVER_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute v4Route) {
            requireDirectFlightPresets(v4Route, "schema_v4_flight_preset_not_supported");
            requireNoAfnVariables(v4Route, "schema_v4_afn_not_supported");
            return;
        }
        // Schema 5 allows AFN references, but each waypoint axis that has a reference must be
        // exactly 0.0. Direct presets are still required.
        if (schemaVersion == AFN_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute v5Route) {
            requireDirectFlightPresets(v5Route, "schema_v5_flight_preset_not_supported");
            requireZeroOffsetsForReferences(v5Route);
            return;
        }
        // Schema 6 lifts the zero-offset rule; only the direct-preset rule remains.
        if (schemaVersion == AFN_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                && payload instanceof WaypointRoute v6Route) {
            requireDirectFlightPresets(v6Route, "schema_v6_flight_preset_not_supported");
            return;
        }
        // Schemas 7 through 17 carry no extra rules beyond the feature gates above, so any route
        // payload that got this far is accepted.
        if ((schemaVersion == FLIGHT_PRESET_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == SELF_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == FRAME_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == FLIGHT_TERMINAL_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == AFN_CHANNEL_API_SCHEMA_VERSION
                || schemaVersion == SELF_FRAME_STATIC_SCHEMA_VERSION
                || schemaVersion == FCMAP_SCHEMA_VERSION
                || schemaVersion == FOLLOW_TRAJECTORY_SCHEMA_VERSION
                || schemaVersion == SMOOTH_DIRECT_SCHEMA_VERSION
                || schemaVersion == TERMINAL_SLOWDOWN_SCHEMA_VERSION
                || schemaVersion == APPROACH_LANDING_SCHEMA_VERSION)
                && payload instanceof WaypointRoute) {
            return;
        }
        // A known version paired with the wrong payload type, such as schema 1 with a route, fails
        // as a mismatch. Any other number, including 0, negatives and 18 or more, is unsupported.
        if (schemaVersion == DIRECT_FLY_TO_SCHEMA_VERSION
                || schemaVersion == WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == THROTTLED_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == HOVER_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == AFN_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == AFN_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == FLIGHT_PRESET_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == SELF_VARIABLE_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == FRAME_OFFSET_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == FLIGHT_TERMINAL_WAYPOINT_ROUTE_SCHEMA_VERSION
                || schemaVersion == AFN_CHANNEL_API_SCHEMA_VERSION
                || schemaVersion == SELF_FRAME_STATIC_SCHEMA_VERSION
                || schemaVersion == FCMAP_SCHEMA_VERSION
                || schemaVersion == FOLLOW_TRAJECTORY_SCHEMA_VERSION
                || schemaVersion == SMOOTH_DIRECT_SCHEMA_VERSION
                || schemaVersion == TERMINAL_SLOWDOWN_SCHEMA_VERSION
                || schemaVersion == APPROACH_LANDING_SCHEMA_VERSION) {
            throw new IllegalArgumentException("schema_payload_mismatch");
        }
        throw new IllegalArgumentException("unsupported_schema_version");
    }

    /**
     * Sealed to exactly these two types, so the instanceof tests in this class cover every
     * possible payload.
     */
    public sealed interface Payload
            permits DirectFlyToV1, WaypointRoute {}

    public record DirectFlyToV1(
            Target target,
            DirectFlyTo directFlyTo
    ) implements Payload {
        public DirectFlyToV1 {
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(directFlyTo, "directFlyTo");
        }
    }

    /**
     * A route has a name, a dimension, one to 64 path entries, an end behavior, an optional hover
     * attitude, up to 8 named AFN channels and a terminal-slowdown flag. The shorter constructors
     * default terminalSlowdown to true, hoverAttitude to empty and afnChannels to an empty list.
     */
    public record WaypointRoute(
            String profileName,
            ResourceLocation dimension,
            List<PathEntry> paths,
            EndBehavior endBehavior,
            Optional<HoverAttitude> hoverAttitude,
            List<AfnChannel> afnChannels,
            boolean terminalSlowdown
    ) implements Payload {
        public WaypointRoute(
                String profileName,
                ResourceLocation dimension,
                List<PathEntry> paths,
                EndBehavior endBehavior,
                Optional<HoverAttitude> hoverAttitude,
                List<AfnChannel> afnChannels
        ) {
            this(profileName, dimension, paths, endBehavior, hoverAttitude, afnChannels, true);
        }

        public WaypointRoute(
                String profileName,
                ResourceLocation dimension,
                List<PathEntry> paths,
                EndBehavior endBehavior,
                Optional<HoverAttitude> hoverAttitude
        ) {
            this(profileName, dimension, paths, endBehavior, hoverAttitude, List.of());
        }

        public WaypointRoute(
                String profileName,
                ResourceLocation dimension,
                List<PathEntry> paths,
                EndBehavior endBehavior
        ) {
            this(profileName, dimension, paths, endBehavior, Optional.empty(), List.of());
        }

        /**
         * The length, byte and control-character checks run on the raw name, before strip(), and
         * the stripped name is what is stored. "  Route A  " is stored as "Route A". A name of
         * spaces only fails as empty, and 65 code points that include padding fail even though the
         * stripped name would fit. Tabs and newlines count as ISO control characters and are
         * rejected.
         */
        public WaypointRoute {
            Objects.requireNonNull(profileName, "profileName");
            if (profileName.codePointCount(0, profileName.length()) > MAX_PROFILE_NAME_CODE_POINTS) {
                throw new IllegalArgumentException("profile_name_too_long");
            }
            if (profileName.getBytes(StandardCharsets.UTF_8).length > MAX_PROFILE_NAME_UTF8_BYTES) {
                throw new IllegalArgumentException("profile_name_utf8_too_long");
            }
            if (profileName.codePoints().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("profile_name_contains_control_character");
            }
            profileName = profileName.strip();
            if (profileName.isEmpty()) {
                throw new IllegalArgumentException("profile_name_empty");
            }
            dimension = requireDimension(dimension);
            // List.copyOf takes an unmodifiable copy and throws NullPointerException on a null
            // element, so later changes to the caller's list do not reach the route.
            paths = List.copyOf(Objects.requireNonNull(paths, "paths"));
            if (paths.isEmpty() || paths.size() > MAX_PATH_COUNT) {
                throw new IllegalArgumentException("path_count_out_of_range");
            }
            Objects.requireNonNull(endBehavior, "endBehavior");
            // Approach landing needs at least two paths, and the last two, for example indices 1
            // and 2 of three, must both use the direct preset and follow the flight terminal's
            // attitude.
            if (endBehavior == EndBehavior.APPROACH_LANDING) {
                if (paths.size() < 2)
                    throw new IllegalArgumentException("landing_requires_touchdown_and_stop");
                for (PathEntry path : paths.subList(paths.size() - 2, paths.size())) {
                    if (path.flightPreset() != DirectFlightPreset.INSTANCE)
                        throw new IllegalArgumentException("landing_requires_direct_final_paths");
                    if (path.attitudeControl() != AttitudeControl.FOLLOW_FLIGHT_TERMINAL)
                        throw new IllegalArgumentException("landing_requires_flight_terminal");
                }
            }
            // A hover attitude is required for HOVER and forbidden for every other end behavior.
            hoverAttitude = Objects.requireNonNull(hoverAttitude, "hoverAttitude");
            if (endBehavior == EndBehavior.HOVER && hoverAttitude.isEmpty()) {
                throw new IllegalArgumentException("hover_attitude_required");
            }
            if (endBehavior != EndBehavior.HOVER && hoverAttitude.isPresent()) {
                throw new IllegalArgumentException("hover_attitude_without_hover_behavior");
            }
            afnChannels = List.copyOf(Objects.requireNonNull(afnChannels, "afnChannels"));
            if (afnChannels.size() > MAX_AFN_CHANNEL_COUNT) {
                throw new IllegalArgumentException("afn_channel_count_out_of_range");
            }
            // Maps each channel name to its value kind. Names were stripped by AfnChannel, so " a"
            // and "a" collide. Because valueKind is never null, a non-null return from put can
            // only mean a duplicate name.
            Map<String, AfnValueKind> channelKinds = new HashMap<>();
            for (AfnChannel channel : afnChannels) {
                Objects.requireNonNull(channel, "afnChannel");
                if (channelKinds.put(channel.name(), channel.valueKind()) != null) {
                    throw new IllegalArgumentException("duplicate_afn_channel_name");
                }
            }
            // Every offset frame must name a POSE channel. An unknown name gives null from the map
            // and fails with the same message. Each axis reference is then checked against the
            // channel map.
            for (PathEntry path : paths) {
                path.offsetFrame().ifPresent(frame -> {
                    if (channelKinds.get(frame) != AfnValueKind.POSE)
                        throw new IllegalArgumentException("offset_frame_requires_pose_channel");
                });
                validateReference(path.xReference(), channelKinds);
                validateReference(path.yReference(), channelKinds);
                validateReference(path.zReference(), channelKinds);
            }
        }

        /**
         * True only for RELEASE_CONTROL, and then only when terminal slowdown is off or the last
         * path uses the smooth direct preset. APPROACH_LANDING returns false even though it
         * releases control. getLast is safe because the constructor requires at least one path.
         */
        public boolean flyThroughFinalWaypoint() {
            return endBehavior == EndBehavior.RELEASE_CONTROL
                    && (!terminalSlowdown
                    || paths.getLast().flightPreset() instanceof SmoothDirectFlightPreset);
        }

        /**
         * Returns the set of channel names the paths actually use: named offset frames plus the
         * channel names of AFN references on any axis. Self, self-static and fcmap references are
         * left out, and repeated names collapse in the unmodifiable set. The constructor ensures
         * each name belongs to a declared channel.
         */
        public Set<String> referencedAfnChannelNames() {
            return Stream.concat(paths.stream().flatMap(path -> path.offsetFrame().stream()),
                            paths.stream()
                                    .flatMap(path -> Stream.of(path.xReference(), path.yReference(), path.zReference()))
                                    .flatMap(Optional::stream)
                                    .filter(AfnVariableReference.class::isInstance)
                                    .map(AfnVariableReference.class::cast)
                                    .map(AfnVariableReference::channelName))
                    .collect(Collectors.toUnmodifiableSet());
        }

        /**
         * Only AFN references are checked; other reference kinds and empty axes return at once. A
         * SCALAR channel may be read only as VALUE, and XYZ or POSE channels only as X, Y or Z.
         * For example, referencing SCALAR channel "speed" with X fails with
         * invalid_scalar_afn_component.
         */
        private static void validateReference(
                Optional<CoordinateVariableReference> reference,
                Map<String, AfnValueKind> channelKinds
        ) {
            if (!(reference.orElse(null) instanceof AfnVariableReference value)) {
                return;
            }
            AfnValueKind kind = channelKinds.get(value.channelName());
            if (kind == null) {
                throw new IllegalArgumentException("unknown_afn_channel_reference");
            }
            if (kind == AfnValueKind.SCALAR && value.component() != AfnVariableComponent.VALUE) {
                throw new IllegalArgumentException("invalid_scalar_afn_component");
            }
            if ((kind == AfnValueKind.XYZ || kind == AfnValueKind.POSE)
                    && value.component() == AfnVariableComponent.VALUE) {
                throw new IllegalArgumentException("invalid_xyz_afn_component");
            }
        }
    }

    /**
     * The name is stripped and checked by validateAfnChannelName, so the stored name is the form
     * that references and offset frames are compared against.
     */
    public record AfnChannel(
            String name,
            AfnFrequencyAddress frequency,
            AfnValueKind valueKind
    ) {
        public AfnChannel {
            name = validateAfnChannelName(name);
            Objects.requireNonNull(frequency, "frequency");
            Objects.requireNonNull(valueKind, "valueKind");
        }
    }

    public enum AfnValueKind {
        SCALAR,
        XYZ,
        POSE
    }

    /**
     * Each suffix is appended to a base name to form a variable name: channel "pos" with X gives
     * "pos.x", while VALUE adds nothing. Channel names may not contain '.', so the first '.' in an
     * AFN variable name always starts the suffix.
     */
    public enum AfnVariableComponent {
        VALUE(""),
        X(".x"),
        Y(".y"),
        Z(".z");

        private final String suffix;

        AfnVariableComponent(String suffix) {
            this.suffix = suffix;
        }

        public String suffix() {
            return suffix;
        }
    }

    /**
     * Sealed to four kinds of reference. Each supplies the variable name it reads and the
     * component used for it.
     */
    public sealed interface CoordinateVariableReference
            permits AfnVariableReference, SelfVariableReference, SelfStaticVariableReference, FcMapVariableReference {
        String variableName();

        AfnVariableComponent component();
    }

    /**
     * Names are "self.x", "self.y" and "self.z". fromComponent maps X, Y and Z one to one and
     * rejects VALUE, since a position has no scalar form here.
     */
    public enum SelfVariableReference implements CoordinateVariableReference {
        X(AfnVariableComponent.X),
        Y(AfnVariableComponent.Y),
        Z(AfnVariableComponent.Z);

        private final AfnVariableComponent component;

        SelfVariableReference(AfnVariableComponent component) {
            this.component = component;
        }

        @Override
        public AfnVariableComponent component() {
            return component;
        }

        @Override
        public String variableName() {
            return "self" + component.suffix();
        }

        public static SelfVariableReference fromComponent(AfnVariableComponent component) {
            return switch (Objects.requireNonNull(component, "component")) {
                case X -> X;
                case Y -> Y;
                case Z -> Z;
                case VALUE -> throw new IllegalArgumentException("invalid_self_component");
            };
        }
    }

    /**
     * Names carry a "_static" tail after the suffix, for example "self.x_static". VALUE is
     * rejected just as in SelfVariableReference.
     */
    public enum SelfStaticVariableReference implements CoordinateVariableReference {
        X(AfnVariableComponent.X),
        Y(AfnVariableComponent.Y),
        Z(AfnVariableComponent.Z);

        private final AfnVariableComponent component;

        SelfStaticVariableReference(AfnVariableComponent component) {
            this.component = component;
        }

        @Override
        public AfnVariableComponent component() {
            return component;
        }

        @Override
        public String variableName() {
            return "self" + component.suffix() + "_static";
        }

        public static SelfStaticVariableReference fromComponent(AfnVariableComponent component) {
            return switch (Objects.requireNonNull(component, "component")) {
                case X -> X;
                case Y -> Y;
                case Z -> Z;
                case VALUE -> throw new IllegalArgumentException("invalid_self_static_component");
            };
        }
    }

    /**
     * Only the X and Z components are accepted, so the names are "fcmap.x" or "fcmap.z". A null
     * component also fails here with invalid_fcmap_component, because null matches neither.
     */
    public record FcMapVariableReference(
            FcMapSource source,
            AfnVariableComponent component
    ) implements CoordinateVariableReference {
        public FcMapVariableReference {
            Objects.requireNonNull(source, "source");
            if (component != AfnVariableComponent.X && component != AfnVariableComponent.Z) {
                throw new IllegalArgumentException("invalid_fcmap_component");
            }
        }

        @Override
        public String variableName() {
            return "fcmap" + component.suffix();
        }
    }

    /**
     * The channel name is normalized the same way as AfnChannel names, so " pos " here matches a
     * channel declared as "pos". Whether that channel exists is checked by WaypointRoute, not
     * here.
     */
    public record AfnVariableReference(
            String channelName,
            AfnVariableComponent component
    ) implements CoordinateVariableReference {
        public AfnVariableReference {
            channelName = validateAfnChannelName(channelName);
            Objects.requireNonNull(component, "component");
        }

        @Override
        public String variableName() {
            return channelName + component.suffix();
        }
    }

    /**
     * Each angle must be finite and has -0.0 normalized to 0.0; no range is enforced, so 540
     * degrees is accepted as given.
     */
    public record HoverAttitude(
            double pitchDegrees,
            double rollDegrees,
            double yawDegrees
    ) {
        public HoverAttitude {
            pitchDegrees = normalizeFinite(pitchDegrees, "hover_pitch_not_finite");
            rollDegrees = normalizeFinite(rollDegrees, "hover_roll_not_finite");
            yawDegrees = normalizeFinite(yawDegrees, "hover_yaw_not_finite");
        }
    }

    /**
     * One route leg. The shorter constructors fill defaults in a chain: selfOffsetFrame false,
     * attitudeControl CUSTOM, no offset frame, the direct preset, empty axis references, and both
     * throttles at 15.
     */
    public record PathEntry(
            Waypoint waypoint,
            AxisSetting pitch,
            AxisSetting roll,
            AxisSetting yaw,
            int linearVelocityThrottle,
            int angularVelocityThrottle,
            Optional<CoordinateVariableReference> xReference,
            Optional<CoordinateVariableReference> yReference,
            Optional<CoordinateVariableReference> zReference,
            FlightPreset flightPreset,
            Optional<String> offsetFrame,
            AttitudeControl attitudeControl,
            boolean selfOffsetFrame
    ) {
        public PathEntry(
                Waypoint waypoint,
                AxisSetting pitch,
                AxisSetting roll,
                AxisSetting yaw,
                int linearVelocityThrottle,
                int angularVelocityThrottle,
                Optional<CoordinateVariableReference> xReference,
                Optional<CoordinateVariableReference> yReference,
                Optional<CoordinateVariableReference> zReference,
                FlightPreset flightPreset,
                Optional<String> offsetFrame,
                AttitudeControl attitudeControl
        ) {
            this(
                    waypoint,
                    pitch,
                    roll,
                    yaw,
                    linearVelocityThrottle,
                    angularVelocityThrottle,
                    xReference,
                    yReference,
                    zReference,
                    flightPreset,
                    offsetFrame,
                    attitudeControl,
                    false
            );
        }

        public PathEntry(
                Waypoint waypoint,
                AxisSetting pitch,
                AxisSetting roll,
                AxisSetting yaw,
                int linearVelocityThrottle,
                int angularVelocityThrottle,
                Optional<CoordinateVariableReference> xReference,
                Optional<CoordinateVariableReference> yReference,
                Optional<CoordinateVariableReference> zReference,
                FlightPreset flightPreset,
                Optional<String> offsetFrame
        ) {
            this(
                    waypoint,
                    pitch,
                    roll,
                    yaw,
                    linearVelocityThrottle,
                    angularVelocityThrottle,
                    xReference,
                    yReference,
                    zReference,
                    flightPreset,
                    offsetFrame,
                    AttitudeControl.CUSTOM
            );
        }

        public PathEntry(
                Waypoint waypoint,
                AxisSetting pitch,
                AxisSetting roll,
                AxisSetting yaw,
                int linearVelocityThrottle,
                int angularVelocityThrottle,
                Optional<CoordinateVariableReference> xReference,
                Optional<CoordinateVariableReference> yReference,
                Optional<CoordinateVariableReference> zReference,
                FlightPreset flightPreset
        ) {
            this(
                    waypoint,
                    pitch,
                    roll,
                    yaw,
                    linearVelocityThrottle,
                    angularVelocityThrottle,
                    xReference,
                    yReference,
                    zReference,
                    flightPreset,
                    Optional.empty()
            );
        }

        public PathEntry(
                Waypoint waypoint,
                AxisSetting pitch,
                AxisSetting roll,
                AxisSetting yaw,
                int linearVelocityThrottle,
                int angularVelocityThrottle,
                Optional<CoordinateVariableReference> xReference,
                Optional<CoordinateVariableReference> yReference,
                Optional<CoordinateVariableReference> zReference
        ) {
            this(
                    waypoint,
                    pitch,
                    roll,
                    yaw,
                    linearVelocityThrottle,
                    angularVelocityThrottle,
                    xReference,
                    yReference,
                    zReference,
                    DirectFlightPreset.INSTANCE
            );
        }

        public PathEntry(
                Waypoint waypoint,
                AxisSetting pitch,
                AxisSetting roll,
                AxisSetting yaw,
                int linearVelocityThrottle,
                int angularVelocityThrottle
        ) {
            this(
                    waypoint,
                    pitch,
                    roll,
                    yaw,
                    linearVelocityThrottle,
                    angularVelocityThrottle,
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    DirectFlightPreset.INSTANCE
            );
        }

        public PathEntry(
                Waypoint waypoint,
                AxisSetting pitch,
                AxisSetting roll,
                AxisSetting yaw
        ) {
            this(
                    waypoint,
                    pitch,
                    roll,
                    yaw,
                    DEFAULT_PATH_THROTTLE,
                    DEFAULT_PATH_THROTTLE,
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    DirectFlightPreset.INSTANCE
            );
        }

        /**
         * Roll may not be VelocityDirection, while pitch and yaw may. A named offsetFrame is
         * stripped and checked like a channel name, and it cannot be combined with
         * selfOffsetFrame. Whether references and frames point at real channels is checked by
         * WaypointRoute, not here.
         */
        public PathEntry {
            Objects.requireNonNull(attitudeControl, "attitudeControl");
            Objects.requireNonNull(waypoint, "waypoint");
            Objects.requireNonNull(pitch, "pitch");
            Objects.requireNonNull(roll, "roll");
            if (roll == VelocityDirection.INSTANCE) {
                throw new IllegalArgumentException("velocity_direction_not_allowed:roll");
            }
            Objects.requireNonNull(yaw, "yaw");
            validatePathThrottle(
                    linearVelocityThrottle,
                    "linear_velocity_throttle_out_of_range"
            );
            validatePathThrottle(
                    angularVelocityThrottle,
                    "angular_velocity_throttle_out_of_range"
            );
            xReference = Objects.requireNonNull(xReference, "xReference");
            yReference = Objects.requireNonNull(yReference, "yReference");
            zReference = Objects.requireNonNull(zReference, "zReference");
            Objects.requireNonNull(flightPreset, "flightPreset");
            offsetFrame = Objects.requireNonNull(offsetFrame, "offsetFrame")
                    .map(NavigationProfileDefinition::validateAfnChannelName);
            if (selfOffsetFrame && offsetFrame.isPresent())
                throw new IllegalArgumentException("multiple_offset_frames");
        }
    }

    /**
     * The serialized names are lowercase snake case. fromSerializedName needs an exact,
     * case-sensitive match; a null name matches nothing and fails as
     * "invalid_attitude_control:null".
     */
    public enum AttitudeControl {
        CUSTOM("custom"),
        FOLLOW_FLIGHT_TERMINAL("follow_flight_terminal");

        private final String serializedName;

        AttitudeControl(String name) {
            serializedName = name;
        }

        public String serializedName() {
            return serializedName;
        }

        public static AttitudeControl fromSerializedName(String name) {
            for (AttitudeControl value : values())
                if (value.serializedName.equals(name)) return value;
            throw new IllegalArgumentException("invalid_attitude_control:" + name);
        }
    }

    /**
     * Orbit and follow report indefinite() as true; the direct and smooth direct presets report
     * false.
     */
    public sealed interface FlightPreset permits DirectFlightPreset, OrbitFlightPreset, FollowFlightPreset, SmoothDirectFlightPreset {
        default boolean indefinite() {
            return this instanceof OrbitFlightPreset || this instanceof FollowFlightPreset;
        }
    }

    /**
     * The distance must be finite and within (0, 1024]. The no-argument form uses 10.
     */
    public record FollowFlightPreset(double distance) implements FlightPreset {
        public static final double DEFAULT_DISTANCE = 10.0D;
        public static final double MAX_DISTANCE = 1024.0D;

        public FollowFlightPreset() {
            this(DEFAULT_DISTANCE);
        }

        public FollowFlightPreset {
            if (!Double.isFinite(distance) || distance <= 0.0D || distance > MAX_DISTANCE)
                throw new IllegalArgumentException("follow_distance_out_of_range");
        }
    }

    /**
     * Cruise altitude is optional; when present it must be finite and has -0.0 normalized to 0.0.
     * A null Optional itself is rejected.
     */
    public record SmoothDirectFlightPreset(
            Optional<Double> cruiseAltitude
    ) implements FlightPreset {
        public SmoothDirectFlightPreset() {
            this(Optional.empty());
        }

        public SmoothDirectFlightPreset {
            Objects.requireNonNull(cruiseAltitude, "cruiseAltitude");
            cruiseAltitude = cruiseAltitude.map(value
                    -> normalizeFinite(value, "invalid_cruise_altitude"));
        }
    }

    public enum DirectFlightPreset implements FlightPreset {
        INSTANCE
    }

    /**
     * The radius must be finite and positive. The normal vector is rescaled to unit length unless
     * it is already within 1e-15 of 1: (3, 0, 4) has hypot(hypot(3, 0), 4) = 5 and becomes (0.6,
     * 0, 0.8). A length of 1e-12 or less is treated as zero and rejected. Math.hypot avoids
     * overflow in the intermediate squares.
     */
    public record OrbitFlightPreset(
            double radius,
            OrbitDirection direction,
            double normalX,
            double normalY,
            double normalZ
    ) implements FlightPreset {
        private static final double MIN_NORMAL_LENGTH = 1.0E-12D;

        public OrbitFlightPreset {
            radius = normalizeFinite(radius, "orbit_radius_not_finite");
            if (radius <= 0.0D) {
                throw new IllegalArgumentException("orbit_radius_must_be_positive");
            }
            Objects.requireNonNull(direction, "direction");
            normalX = normalizeFinite(normalX, "orbit_normal_x_not_finite");
            normalY = normalizeFinite(normalY, "orbit_normal_y_not_finite");
            normalZ = normalizeFinite(normalZ, "orbit_normal_z_not_finite");
            double length = Math.hypot(Math.hypot(normalX, normalY), normalZ);
            if (!Double.isFinite(length) || length <= MIN_NORMAL_LENGTH) {
                throw new IllegalArgumentException("orbit_normal_zero");
            }
            if (Math.abs(length - 1.0D) > 1.0E-15D) {
                normalX = normalizeFinite(normalX / length, "orbit_normal_x_not_finite");
                normalY = normalizeFinite(normalY / length, "orbit_normal_y_not_finite");
                normalZ = normalizeFinite(normalZ / length, "orbit_normal_z_not_finite");
            }
        }
    }

    /**
     * fromSerializedName requires an exact lowercase match and throws invalid_orbit_direction
     * otherwise.
     */
    public enum OrbitDirection {
        CLOCKWISE("clockwise"),
        COUNTERCLOCKWISE("counterclockwise");

        private final String serializedName;

        OrbitDirection(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        public static OrbitDirection fromSerializedName(String serializedName) {
            for (OrbitDirection direction : values()) {
                if (direction.serializedName.equals(serializedName)) {
                    return direction;
                }
            }
            throw new IllegalArgumentException("invalid_orbit_direction");
        }
    }

    /**
     * Coordinates must be finite and have -0.0 normalized to 0.0, which is what lets the schema 5
     * zero-offset test compare with 0.0.
     */
    public record Waypoint(
            double x,
            double y,
            double z
    ) {
        public Waypoint {
            x = normalizeFinite(x, "waypoint_x_not_finite");
            y = normalizeFinite(y, "waypoint_y_not_finite");
            z = normalizeFinite(z, "waypoint_z_not_finite");
        }
    }

    /**
     * Sealed to a fixed angle, a fixed angular velocity, or the VelocityDirection singleton;
     * PathEntry forbids the singleton on roll.
     */
    public sealed interface AxisSetting
            permits FixedAngle, FixedAngularVelocity, VelocityDirection {
    }

    public record FixedAngle(
            double degrees
    ) implements AxisSetting {
        public FixedAngle {
            degrees = normalizeFinite(degrees, "fixed_angle_not_finite");
        }
    }

    public record FixedAngularVelocity(
            double radiansPerSecond
    ) implements AxisSetting {
        public FixedAngularVelocity {
            radiansPerSecond = normalizeFinite(
                    radiansPerSecond,
                    "fixed_angular_velocity_not_finite"
            );
        }
    }

    public enum VelocityDirection implements AxisSetting {
        INSTANCE
    }

    /**
     * releasesControl is true for RELEASE_CONTROL and APPROACH_LANDING, and false for
     * HOLD_LAST_TARGET and HOVER.
     */
    public enum EndBehavior {
        RELEASE_CONTROL("release_control"),
        HOLD_LAST_TARGET("hold_last_target"),
        HOVER("hover"),
        APPROACH_LANDING("approach_landing");

        private final String serializedName;

        EndBehavior(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        public boolean releasesControl() {
            return this == RELEASE_CONTROL || this == APPROACH_LANDING;
        }

        public static EndBehavior fromSerializedName(String serializedName) {
            for (EndBehavior behavior : values()) {
                if (behavior.serializedName.equals(serializedName)) {
                    return behavior;
                }
            }
            throw new IllegalArgumentException("invalid_end_behavior");
        }
    }

    /**
     * The dimension is length-checked by requireDimension, and each coordinate must be finite,
     * with -0.0 stored as 0.0.
     */
    public record Target(
            ResourceLocation dimension,
            double x,
            double y,
            double z
    ) {
        public Target {
            dimension = requireDimension(dimension);
            x = normalizeFinite(x, "target_x_not_finite");
            y = normalizeFinite(y, "target_y_not_finite");
            z = normalizeFinite(z, "target_z_not_finite");
        }
    }

    /**
     * Measures the UTF-8 bytes of the "namespace:path" text form and returns the same instance if
     * it is 255 bytes or fewer.
     */
    private static ResourceLocation requireDimension(ResourceLocation dimension) {
        Objects.requireNonNull(dimension, "dimension");
        int dimensionBytes = dimension.toString()
                .getBytes(StandardCharsets.UTF_8)
                .length;
        if (dimensionBytes > MAX_DIMENSION_ID_UTF8_BYTES) {
            throw new IllegalArgumentException("dimension_id_too_long");
        }
        return dimension;
    }

    /**
     * Speeds and tolerances are normalized first, then range-checked. maxSpeed and both tolerances
     * must be positive, the arrival speed tolerance and dwellTicks may be zero, and slowdownRadius
     * may not be smaller than horizontalTolerance; with a tolerance of 2, a radius of 1.5 is
     * rejected.
     */
    public record DirectFlyTo(
            double maxSpeed,
            double slowdownRadius,
            double horizontalTolerance,
            double verticalTolerance,
            double arrivalSpeedTolerance,
            int dwellTicks,
            boolean requestAttitudeHold
    ) {
        public DirectFlyTo {
            maxSpeed = normalizeFinite(maxSpeed, "max_speed_not_finite");
            slowdownRadius = normalizeFinite(slowdownRadius, "slowdown_radius_not_finite");
            horizontalTolerance = normalizeFinite(
                    horizontalTolerance,
                    "horizontal_tolerance_not_finite"
            );
            verticalTolerance = normalizeFinite(
                    verticalTolerance,
                    "vertical_tolerance_not_finite"
            );
            arrivalSpeedTolerance = normalizeFinite(
                    arrivalSpeedTolerance,
                    "arrival_speed_tolerance_not_finite"
            );
            if (maxSpeed <= 0.0D) {
                throw new IllegalArgumentException("max_speed_must_be_positive");
            }
            if (horizontalTolerance <= 0.0D) {
                throw new IllegalArgumentException("horizontal_tolerance_must_be_positive");
            }
            if (verticalTolerance <= 0.0D) {
                throw new IllegalArgumentException("vertical_tolerance_must_be_positive");
            }
            if (slowdownRadius < horizontalTolerance) {
                throw new IllegalArgumentException("slowdown_radius_below_horizontal_tolerance");
            }
            if (arrivalSpeedTolerance < 0.0D) {
                throw new IllegalArgumentException("negative_arrival_speed_tolerance");
            }
            if (dwellTicks < 0) {
                throw new IllegalArgumentException("negative_dwell_ticks");
            }
        }
    }

    /**
     * Rejects NaN and both infinities. The ternary returns 0.0 for -0.0, because -0.0 == 0.0 is
     * true; otherwise record equality, which compares doubles as Double.compare does, would tell
     * the two zeros apart.
     */
    private static double normalizeFinite(double value, String error) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(error);
        }
        return value == 0.0D ? 0.0D : value;
    }

    /**
     * Both bounds are inclusive, so 1 and 15 pass and 0 and 16 fail.
     */
    private static void validatePathThrottle(int value, String error) {
        if (value < MIN_PATH_THROTTLE || value > MAX_PATH_THROTTLE) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Used by schemas 2 and 3: the route may neither end in HOVER nor carry a hover attitude.
     */
    private static void requireLegacyEndBehavior(WaypointRoute route, String error) {
        if (route.endBehavior() == EndBehavior.HOVER || route.hoverAttitude().isPresent()) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Used by schemas 2 to 4: any declared channel, or any reference of any kind on any axis,
     * fails.
     */
    private static void requireNoAfnVariables(WaypointRoute route, String error) {
        if (!route.afnChannels().isEmpty() || route.paths().stream().anyMatch(
                path -> path.xReference().isPresent()
                        || path.yReference().isPresent()
                        || path.zReference().isPresent()
        )) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Only axes that carry a reference are tested, so a path with xReference set and waypoint (0,
     * 5, 7) passes, while waypoint x = 3 fails.
     */
    private static void requireZeroOffsetsForReferences(WaypointRoute route) {
        boolean hasNonZeroReferenceOffset = route.paths().stream().anyMatch(
                path -> (path.xReference().isPresent() && path.waypoint().x() != 0.0D)
                        || (path.yReference().isPresent() && path.waypoint().y() != 0.0D)
                        || (path.zReference().isPresent() && path.waypoint().z() != 0.0D)
        );
        if (hasNonZeroReferenceOffset) {
            throw new IllegalArgumentException("schema_v5_reference_offset_not_supported");
        }
    }

    /**
     * Compares against the DirectFlightPreset singleton; any orbit, follow or smooth direct preset
     * on any path fails.
     */
    private static void requireDirectFlightPresets(WaypointRoute route, String error) {
        if (route.paths().stream().anyMatch(
                path -> path.flightPreset() != DirectFlightPreset.INSTANCE
        )) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Unlike the profile name, this strips first and then measures, so surrounding spaces never
     * count toward the 32 code point or 128 byte limits. The '.' ban matters because the component
     * suffixes in variable names begin with '.'.
     */
    static String validateAfnChannelName(String name) {
        Objects.requireNonNull(name, "name");
        name = name.strip();
        if (name.isEmpty()) throw new IllegalArgumentException("afn_channel_name_empty");
        if (name.codePointCount(0, name.length()) > MAX_AFN_CHANNEL_NAME_CODE_POINTS
                || name.getBytes(StandardCharsets.UTF_8).length > MAX_AFN_CHANNEL_NAME_UTF8_BYTES)
            throw new IllegalArgumentException("afn_channel_name_too_long");
        if (name.indexOf('.') >= 0 || name.codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("invalid_afn_channel_name");
        return name;
    }
}
