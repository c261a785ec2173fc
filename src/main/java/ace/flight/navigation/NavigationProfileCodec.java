/*
 * Converts NavigationProfileDefinition values to and from Minecraft NBT compounds, with one stored
 * layout per schema version. encode picks a writer from the definition's version predicates. The
 * route writers are layered: each calls the previous one and then adds fields to the compound it
 * got back. decode reads schemaVersion first, sends versions 2 to 17 to one flag-driven route
 * reader and handles version 1 inline. Most compounds are checked against an exact key set and
 * expected tag types before records are built, and a RuntimeException raised while decoding
 * becomes an invalid DecodeResult. A separate public pair writes and reads a bare AFN channel list
 * under schema 11.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class NavigationProfileCodec {
    public static final String CUSTOM_DATA_KEY = "create_flight_control:navigation_profile";

    /**
     * Tag keys for the stored compounds. The encoders and decoders share these constants, so
     * renaming one changes both directions at once. A few keys, such as offsetFrame,
     * attitudeControl, source, binding and stackSnapshot, are written as string literals at their
     * use sites instead, and must be kept in step by hand.
     */
    private static final String SCHEMA_VERSION = "schemaVersion";
    private static final String DOCUMENT_ID = "documentId";
    private static final String DEFINITION_REVISION = "definitionRevision";
    private static final String DIMENSION = "dimension";
    private static final String TARGET_X = "targetX";
    private static final String TARGET_Y = "targetY";
    private static final String TARGET_Z = "targetZ";
    private static final String DIRECT_FLY_TO = "directFlyTo";
    private static final String CANONICAL_HASH = "canonicalHash";
    private static final String PROFILE_NAME = "profileName";
    private static final String PATHS = "paths";
    private static final String WAYPOINT = "waypoint";
    private static final String ATTITUDE = "attitude";
    private static final String LINEAR_VELOCITY_THROTTLE = "linearVelocityThrottle";
    private static final String ANGULAR_VELOCITY_THROTTLE = "angularVelocityThrottle";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String PITCH = "pitch";
    private static final String ROLL = "roll";
    private static final String YAW = "yaw";
    private static final String MODE = "mode";
    private static final String DEGREES = "degrees";
    private static final String RADIANS_PER_SECOND = "radiansPerSecond";
    private static final String END_BEHAVIOR = "endBehavior";
    private static final String TERMINAL_SLOWDOWN = "terminalSlowdown";
    private static final String HOVER_ATTITUDE = "hoverAttitude";
    private static final String AFN_CHANNELS = "afnChannels";
    private static final String NAME = "name";
    private static final String VALUE_KIND = "valueKind";
    private static final String FREQUENCY = "frequency";
    private static final String FIRST = "first";
    private static final String SECOND = "second";
    private static final String ITEM_ID = "itemId";
    private static final String DYED_COLOR = "dyedColor";
    private static final String BOARD_ADDRESS = "boardAddress";
    private static final String CROSS_LAYER = "crossLayer";
    private static final String ALIASES = "aliases";
    private static final String MATCH_MODE = "matchMode";
    private static final String OWNER = "owner";
    private static final String ALIAS_VALUE = "value";
    private static final String ENABLED = "enabled";
    private static final String X_REFERENCE = "xReference";
    private static final String Y_REFERENCE = "yReference";
    private static final String Z_REFERENCE = "zReference";
    private static final String FLIGHT_PRESET = "flightPreset";
    private static final String RADIUS = "radius";
    private static final String DIRECTION = "direction";
    private static final String NORMAL = "normal";
    private static final String CHANNEL = "channel";
    private static final String COMPONENT = "component";
    private static final String FIXED_ANGLE = "fixed_angle";
    private static final String FIXED_ANGULAR_VELOCITY = "fixed_angular_velocity";
    private static final String VELOCITY_DIRECTION = "velocity_direction";
    private static final String DIRECT = "direct";
    private static final String ORBIT = "orbit";
    private static final String MAX_SPEED = "maxSpeed";
    private static final String SLOWDOWN_RADIUS = "slowdownRadius";
    private static final String HORIZONTAL_TOLERANCE = "horizontalTolerance";
    private static final String VERTICAL_TOLERANCE = "verticalTolerance";
    private static final String ARRIVAL_SPEED_TOLERANCE = "arrivalSpeedTolerance";
    private static final String DWELL_TICKS = "dwellTicks";
    private static final String REQUEST_ATTITUDE_HOLD = "requestAttitudeHold";

    /**
     * Exact top-level key set of a schema 1 direct fly-to document. decode rejects a tag with any
     * key missing or extra, so a field added to encodeDirectFlyToV1 also needs an entry here.
     */
    private static final Set<String> DEFINITION_KEYS = Set.of(
            SCHEMA_VERSION, DOCUMENT_ID, DEFINITION_REVISION, DIMENSION,
            TARGET_X, TARGET_Y, TARGET_Z, DIRECT_FLY_TO, CANONICAL_HASH);
    /**
     * Exact keys of the nested directFlyTo plan compound; they match the seven put calls in
     * encodeDirectFlyToV1.
     */
    private static final Set<String> DIRECT_FLY_TO_KEYS = Set.of(
            MAX_SPEED, SLOWDOWN_RADIUS, HORIZONTAL_TOLERANCE,
            VERTICAL_TOLERANCE, ARRIVAL_SPEED_TOLERANCE,
            DWELL_TICKS, REQUEST_ATTITUDE_HOLD);
    /**
     * The four route key sets cover two independent optional top-level fields: hoverAttitude
     * exists only when endBehavior is hover, and afnChannels only when the schema supports AFN (5
     * and later). decodeWaypointRoute picks one set from those two flags, copies it, and adds
     * terminalSlowdown for schema 15 and up.
     */
    private static final Set<String> WAYPOINT_ROUTE_KEYS = Set.of(
            SCHEMA_VERSION, DOCUMENT_ID, DEFINITION_REVISION, PROFILE_NAME,
            DIMENSION, PATHS, END_BEHAVIOR, CANONICAL_HASH);
    private static final Set<String> HOVER_WAYPOINT_ROUTE_KEYS = Set.of(
            SCHEMA_VERSION, DOCUMENT_ID, DEFINITION_REVISION, PROFILE_NAME,
            DIMENSION, PATHS, END_BEHAVIOR, HOVER_ATTITUDE, CANONICAL_HASH);
    private static final Set<String> AFN_WAYPOINT_ROUTE_KEYS = Set.of(
            SCHEMA_VERSION, DOCUMENT_ID, DEFINITION_REVISION, PROFILE_NAME,
            DIMENSION, PATHS, END_BEHAVIOR, AFN_CHANNELS, CANONICAL_HASH);
    private static final Set<String> AFN_HOVER_WAYPOINT_ROUTE_KEYS = Set.of(
            SCHEMA_VERSION, DOCUMENT_ID, DEFINITION_REVISION, PROFILE_NAME,
            DIMENSION, PATHS, END_BEHAVIOR, HOVER_ATTITUDE, AFN_CHANNELS, CANONICAL_HASH);
    /**
     * Per-path key sets. V2 paths hold only waypoint and attitude, V3 adds the two throttles, and
     * V7 adds flightPreset. For schema 9 and later the decoder starts from PATH_KEYS_V7 and adds
     * offsetFrame and the later keys itself.
     */
    private static final Set<String> PATH_KEYS_V2 = Set.of(WAYPOINT, ATTITUDE);
    private static final Set<String> PATH_KEYS_V3 = Set.of(
            WAYPOINT, ATTITUDE, LINEAR_VELOCITY_THROTTLE, ANGULAR_VELOCITY_THROTTLE);
    private static final Set<String> PATH_KEYS_V7 = Set.of(
            WAYPOINT, ATTITUDE, LINEAR_VELOCITY_THROTTLE, ANGULAR_VELOCITY_THROTTLE, FLIGHT_PRESET);
    /**
     * Exact waypoint keys for schemas without AFN. From schema 5 on, the looser
     * requireAllowedWaypointKeys check is used instead, so optional per-axis references can sit
     * beside x, y and z.
     */
    private static final Set<String> WAYPOINT_KEYS = Set.of(X, Y, Z);
    private static final Set<String> AFN_CHANNEL_KEYS = Set.of(NAME, VALUE_KIND, FREQUENCY);
    private static final Set<String> AFN_FREQUENCY_KEYS = Set.of(FIRST, SECOND);
    /**
     * A frequency selector without a stack snapshot has either these two keys, or these two plus
     * boardAddress. A snapshot selector uses its own literal key set in decodeFrequencySelector.
     */
    private static final Set<String> AFN_SELECTOR_KEYS = Set.of(ITEM_ID, DYED_COLOR);
    private static final Set<String> AFN_SELECTOR_WITH_BOARD_KEYS = Set.of(
            ITEM_ID, DYED_COLOR, BOARD_ADDRESS);
    private static final Set<String> AFN_BOARD_ADDRESS_KEYS = Set.of(
            FREQUENCY, CROSS_LAYER, ALIASES, MATCH_MODE, OWNER);
    private static final Set<String> AFN_ALIAS_KEYS = Set.of(ALIAS_VALUE, ENABLED);
    private static final Set<String> AFN_REFERENCE_KEYS = Set.of(CHANNEL, COMPONENT);
    /**
     * Shared by two different shapes: path attitudes hold one axis compound per key, while
     * hoverAttitude holds a plain double per key.
     */
    private static final Set<String> ATTITUDE_KEYS = Set.of(PITCH, ROLL, YAW);
    /**
     * Axis compounds are validated per mode. Each mode has its own exact set, so, for example, a
     * fixed_angle compound that also carries radiansPerSecond fails.
     */
    private static final Set<String> FIXED_ANGLE_KEYS = Set.of(MODE, DEGREES);
    private static final Set<String> FIXED_ANGULAR_VELOCITY_KEYS = Set.of(MODE, RADIANS_PER_SECOND);
    private static final Set<String> VELOCITY_DIRECTION_KEYS = Set.of(MODE);
    /**
     * Key sets for the direct and orbit presets. The smooth_direct and follow key sets are built
     * inline in decodeFlightPreset.
     */
    private static final Set<String> DIRECT_FLIGHT_PRESET_KEYS = Set.of(MODE);
    private static final Set<String> ORBIT_FLIGHT_PRESET_KEYS = Set.of(
            MODE, RADIUS, DIRECTION, NORMAL);
    private static final Set<String> ORBIT_NORMAL_KEYS = Set.of(X, Y, Z);

    /**
     * Static-only codec; no instances are created.
     */
    private NavigationProfileCodec() {}

    /**
     * Checks the definition's version predicates in order. V7 through V17 all go to
     * encodeWaypointRouteV7, which adds the version-gated fields itself. A definition that matches
     * none of the predicates raises IllegalArgumentException with unsupported_schema_version.
     * decode, by contrast, reports its failures through DecodeResult.
     */
    public static CompoundTag encode(NavigationProfileDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        if (definition.isDirectFlyToV1()) return encodeDirectFlyToV1(definition);
        if (definition.isWaypointRouteV2()) return encodeWaypointRouteV2(definition);
        if (definition.isWaypointRouteV3()) return encodeWaypointRouteV3(definition);
        if (definition.isWaypointRouteV4()) return encodeWaypointRouteV4(definition);
        if (definition.isWaypointRouteV5()) return encodeWaypointRouteV5(definition);
        if (definition.isWaypointRouteV6()) return encodeWaypointRouteV6(definition);
        if (definition.isWaypointRouteV7() || definition.isWaypointRouteV8()
                || definition.isWaypointRouteV9() || definition.isWaypointRouteV10()
                || definition.isWaypointRouteV11() || definition.isWaypointRouteV12()
                || definition.isWaypointRouteV13() || definition.isWaypointRouteV14()
                || definition.isWaypointRouteV15() || definition.isWaypointRouteV16()
                || definition.isWaypointRouteV17()) return encodeWaypointRouteV7(definition);
        throw new IllegalArgumentException("unsupported_schema_version");
    }

    /**
     * Writes the flat schema 1 layout: the target dimension and coordinates sit at top level, and
     * the plan goes in a nested directFlyTo compound. The keys written here must equal
     * DEFINITION_KEYS and DIRECT_FLY_TO_KEYS, or decode rejects this method's own output.
     */
    private static CompoundTag encodeDirectFlyToV1(NavigationProfileDefinition definition) {
        CompoundTag result = new CompoundTag();
        result.putInt(SCHEMA_VERSION, definition.schemaVersion());
        // putUUID stores the id as an int array. That is why decode checks documentId against type
        // 11 and then calls hasUUID.
        result.putUUID(DOCUMENT_ID, definition.documentId());
        result.putLong(DEFINITION_REVISION, definition.definitionRevision());
        result.putString(DIMENSION, definition.target().dimension().toString());
        result.putDouble(TARGET_X, definition.target().x());
        result.putDouble(TARGET_Y, definition.target().y());
        result.putDouble(TARGET_Z, definition.target().z());
        NavigationProfileDefinition.DirectFlyTo plan = definition.directFlyTo();
        CompoundTag planTag = new CompoundTag();
        planTag.putDouble(MAX_SPEED, plan.maxSpeed());
        planTag.putDouble(SLOWDOWN_RADIUS, plan.slowdownRadius());
        planTag.putDouble(HORIZONTAL_TOLERANCE, plan.horizontalTolerance());
        planTag.putDouble(VERTICAL_TOLERANCE, plan.verticalTolerance());
        planTag.putDouble(ARRIVAL_SPEED_TOLERANCE, plan.arrivalSpeedTolerance());
        planTag.putInt(DWELL_TICKS, plan.dwellTicks());
        // Written as a byte, 0 or 1. decode reads that byte back and refuses any other value.
        planTag.putBoolean(REQUEST_ATTITUDE_HOLD, plan.requestAttitudeHold());
        result.put(DIRECT_FLY_TO, planTag);
        // The canonical hash is copied from the definition unchanged; nothing in this codec
        // computes or verifies it.
        result.putString(CANONICAL_HASH, definition.canonicalHash());
        return result;
    }

    /**
     * Each path becomes a compound holding a waypoint compound (x, y, z) and an attitude compound
     * with one axis compound per rotation. List order follows route.paths(). The later writers
     * rely on that order when they look paths up by index.
     */
    private static CompoundTag encodeWaypointRouteV2(NavigationProfileDefinition definition) {
        NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
        CompoundTag result = new CompoundTag();
        result.putInt(SCHEMA_VERSION, definition.schemaVersion());
        result.putUUID(DOCUMENT_ID, definition.documentId());
        result.putLong(DEFINITION_REVISION, definition.definitionRevision());
        result.putString(PROFILE_NAME, route.profileName());
        result.putString(DIMENSION, route.dimension().toString());
        ListTag paths = new ListTag();
        for (NavigationProfileDefinition.PathEntry path : route.paths()) {
            CompoundTag pathTag = new CompoundTag();
            CompoundTag waypointTag = new CompoundTag();
            waypointTag.putDouble(X, path.waypoint().x());
            waypointTag.putDouble(Y, path.waypoint().y());
            waypointTag.putDouble(Z, path.waypoint().z());
            pathTag.put(WAYPOINT, waypointTag);
            CompoundTag attitudeTag = new CompoundTag();
            attitudeTag.put(PITCH, encodeAxis(path.pitch()));
            attitudeTag.put(ROLL, encodeAxis(path.roll()));
            attitudeTag.put(YAW, encodeAxis(path.yaw()));
            pathTag.put(ATTITUDE, attitudeTag);
            paths.add(pathTag);
        }
        result.put(PATHS, paths);
        // End behavior is stored as its serialized name and read back through
        // EndBehavior.fromSerializedName.
        result.putString(END_BEHAVIOR, route.endBehavior().serializedName());
        result.putString(CANONICAL_HASH, definition.canonicalHash());
        return result;
    }

    /**
     * Same layout as encodeWaypointRouteV2, plus two int throttles inside each path compound. The
     * decoder requires the throttles when throttlesRequired is set, and fills in 15 for both when
     * it is not.
     */
    private static CompoundTag encodeWaypointRouteV3(NavigationProfileDefinition definition) {
        NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
        CompoundTag result = new CompoundTag();
        result.putInt(SCHEMA_VERSION, definition.schemaVersion());
        result.putUUID(DOCUMENT_ID, definition.documentId());
        result.putLong(DEFINITION_REVISION, definition.definitionRevision());
        result.putString(PROFILE_NAME, route.profileName());
        result.putString(DIMENSION, route.dimension().toString());
        ListTag paths = new ListTag();
        for (NavigationProfileDefinition.PathEntry path : route.paths()) {
            CompoundTag pathTag = new CompoundTag();
            CompoundTag waypointTag = new CompoundTag();
            waypointTag.putDouble(X, path.waypoint().x());
            waypointTag.putDouble(Y, path.waypoint().y());
            waypointTag.putDouble(Z, path.waypoint().z());
            pathTag.put(WAYPOINT, waypointTag);
            CompoundTag attitudeTag = new CompoundTag();
            attitudeTag.put(PITCH, encodeAxis(path.pitch()));
            attitudeTag.put(ROLL, encodeAxis(path.roll()));
            attitudeTag.put(YAW, encodeAxis(path.yaw()));
            pathTag.put(ATTITUDE, attitudeTag);
            pathTag.putInt(LINEAR_VELOCITY_THROTTLE, path.linearVelocityThrottle());
            pathTag.putInt(ANGULAR_VELOCITY_THROTTLE, path.angularVelocityThrottle());
            paths.add(pathTag);
        }
        result.put(PATHS, paths);
        result.putString(END_BEHAVIOR, route.endBehavior().serializedName());
        result.putString(CANONICAL_HASH, definition.canonicalHash());
        return result;
    }

    /**
     * Adds hoverAttitude only for HOVER routes, matching the decoder, which requires that key
     * exactly when endBehavior is hover. A HOVER route must carry a hover attitude, or orElseThrow
     * fails. The attitude is stored as three plain doubles, not as the axis compounds that paths
     * use.
     */
    private static CompoundTag encodeWaypointRouteV4(NavigationProfileDefinition definition) {
        CompoundTag result = encodeWaypointRouteV3(definition);
        NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
        if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER) {
            NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
            CompoundTag attitudeTag = new CompoundTag();
            attitudeTag.putDouble(PITCH, hover.pitchDegrees());
            attitudeTag.putDouble(ROLL, hover.rollDegrees());
            attitudeTag.putDouble(YAW, hover.yawDegrees());
            result.put(HOVER_ATTITUDE, attitudeTag);
        }
        return result;
    }

    /**
     * Edits the V4 output in place. getList returns the paths list already stored in result, and
     * each waypoint compound is fetched by the same index the V3 writer used, so each reference
     * lands on the right path. afnChannels is written even when the list is empty, because
     * decodeWaypointRoute requires the key whenever afnSupported is set.
     */
    private static CompoundTag encodeWaypointRouteV5(NavigationProfileDefinition definition) {
        CompoundTag result = encodeWaypointRouteV4(definition);
        NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
        result.put(AFN_CHANNELS, encodeAfnChannelList(route.afnChannels()));
        ListTag paths = result.getList(PATHS, 10);
        for (int index = 0; index < route.paths().size(); index++) {
            NavigationProfileDefinition.PathEntry path = route.paths().get(index);
            CompoundTag waypointTag = paths.getCompound(index).getCompound(WAYPOINT);
            // Only present references are written. A waypoint without them keeps just x, y and z,
            // which requireAllowedWaypointKeys still accepts.
            path.xReference().ifPresent(value -> waypointTag.put(X_REFERENCE, encodeReference(value)));
            path.yReference().ifPresent(value -> waypointTag.put(Y_REFERENCE, encodeReference(value)));
            path.zReference().ifPresent(value -> waypointTag.put(Z_REFERENCE, encodeReference(value)));
        }
        return result;
    }

    /**
     * Schema 6 uses the same stored layout as schema 5, and decodeWaypointRouteV6 likewise matches
     * decodeWaypointRouteV5.
     */
    private static CompoundTag encodeWaypointRouteV6(NavigationProfileDefinition definition) {
        return encodeWaypointRouteV5(definition);
    }

    /**
     * Shared writer for V7 through V17. It starts from the V6 output and adds per-path fields
     * gated by version, so the written keys match the set decodeWaypointRoute expects for that
     * schemaVersion. For example, a V12 path ends with waypoint, attitude, two throttles,
     * flightPreset, attitudeControl, selfOffsetFrame and offsetFrame: eight keys.
     */
    private static CompoundTag encodeWaypointRouteV7(NavigationProfileDefinition definition) {
        CompoundTag result = encodeWaypointRouteV6(definition);
        // terminalSlowdown is gated on the numeric schema version rather than on the predicates.
        // This mirrors the decoder's schemaVersion >= 15 check, which makes the key mandatory from
        // then on.
        if (definition.schemaVersion() >= 15) {
            result.putBoolean(TERMINAL_SLOWDOWN, definition.waypointRoute().terminalSlowdown());
        }
        ListTag paths = result.getList(PATHS, 10);
        List<NavigationProfileDefinition.PathEntry> routePaths = definition.waypointRoute().paths();
        for (int index = 0; index < routePaths.size(); index++) {
            // flightPreset is written for every version this method handles, because the decoder
            // requires it whenever flightPresetSupported is set, which covers schemas 7 to 17.
            paths.getCompound(index).put(FLIGHT_PRESET, encodeFlightPreset(routePaths.get(index).flightPreset()));
            if (definition.isWaypointRouteV10()
                    || definition.isWaypointRouteV11()
                    || definition.isWaypointRouteV12()
                    || definition.isWaypointRouteV13()
                    || definition.isWaypointRouteV14()
                    || definition.isWaypointRouteV15()
                    || definition.isWaypointRouteV16()
                    || definition.isWaypointRouteV17()) {
                // attitudeControl from V10 and selfOffsetFrame from V12 mirror the decoder's >= 10
                // and >= 12 checks. Writing either one for an older version would add a key that
                // the decoder's exact path key set rejects.
                paths.getCompound(index).putString("attitudeControl",
                        routePaths.get(index).attitudeControl().serializedName());
            }
            if (definition.isWaypointRouteV12()
                    || definition.isWaypointRouteV13()
                    || definition.isWaypointRouteV14()
                    || definition.isWaypointRouteV15()
                    || definition.isWaypointRouteV16()
                    || definition.isWaypointRouteV17()) {
                paths.getCompound(index).putBoolean("selfOffsetFrame",
                        routePaths.get(index).selfOffsetFrame());
            }
            if (definition.isWaypointRouteV9()
                    || definition.isWaypointRouteV10()
                    || definition.isWaypointRouteV11()
                    || definition.isWaypointRouteV12()
                    || definition.isWaypointRouteV13()
                    || definition.isWaypointRouteV14()
                    || definition.isWaypointRouteV15()
                    || definition.isWaypointRouteV16()
                    || definition.isWaypointRouteV17()) {
                // offsetFrame is written for V9 and later, with an empty string when there is no
                // frame. The decoder turns an empty offsetFrame back into Optional.empty(), so a
                // present frame whose name is empty comes back as absent.
                paths.getCompound(index).putString("offsetFrame",
                        routePaths.get(index).offsetFrame().orElse(""));
            }
        }
        return result;
    }

    /**
     * Writes a mode string plus that preset's own fields. decodeFlightPreset checks the same key
     * set for each mode. The direct preset is matched by identity against its INSTANCE. A preset
     * of any type not listed here fails with unsupported_flight_preset.
     */
    private static CompoundTag encodeFlightPreset(NavigationProfileDefinition.FlightPreset preset) {
        CompoundTag result = new CompoundTag();
        if (preset == NavigationProfileDefinition.DirectFlightPreset.INSTANCE) {
            result.putString(MODE, DIRECT);
        } else if (preset instanceof NavigationProfileDefinition.SmoothDirectFlightPreset smooth) {
            result.putString(MODE, "smooth_direct");
            // cruiseAltitude is omitted when empty. The decoder chooses its allowed key set
            // according to whether this key exists.
            smooth.cruiseAltitude().ifPresent(value -> result.putDouble("cruiseAltitude", value));
        } else if (preset instanceof NavigationProfileDefinition.FollowFlightPreset follow) {
            result.putString(MODE, "follow");
            result.putDouble("distance", follow.distance());
        } else if (preset instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            result.putString(MODE, ORBIT);
            result.putDouble(RADIUS, orbit.radius());
            result.putString(DIRECTION, orbit.direction().serializedName());
            // The orbit normal is stored as its three components, unchanged; nothing here
            // normalizes it.
            CompoundTag normal = new CompoundTag();
            normal.putDouble(X, orbit.normalX());
            normal.putDouble(Y, orbit.normalY());
            normal.putDouble(Z, orbit.normalZ());
            result.put(NORMAL, normal);
        } else {
            throw new IllegalArgumentException("unsupported_flight_preset");
        }
        return result;
    }

    /**
     * Snapshot fields are written only when the selector has a stack snapshot, and boardAddress
     * only when one is present. decodeFrequencySelector accepts the snapshot form only from schema
     * 11, and only with exactly itemId, dyedColor, stackSnapshot and authenticated.
     */
    private static CompoundTag encodeFrequencySelector(AfnFrequencyAddress.FrequencySelector selector) {
        CompoundTag result = new CompoundTag();
        result.putString(ITEM_ID, selector.itemId().toString());
        result.putInt(DYED_COLOR, selector.dyedColor());
        if (selector.hasStackSnapshot()) {
            result.putString("stackSnapshot", selector.stackSnapshot());
            result.putBoolean("authenticated", selector.authenticated());
        }
        selector.boardAddress()
                .ifPresent(address -> result.put(BOARD_ADDRESS, encodeBoardAddress(address)));
        return result;
    }

    /**
     * Aliases keep their list order, and the match mode becomes lowercase or/and. A missing owner
     * is written as an empty string, which decodeBoardAddress reads back as no owner. The switch
     * expression names every MatchMode constant, so a new constant fails to compile here until it
     * is given a name; decodeBoardAddress then needs the matching case.
     */
    private static CompoundTag encodeBoardAddress(AfnFrequencyAddress.BoardAddress address) {
        CompoundTag result = new CompoundTag();
        result.putString(FREQUENCY, address.frequency());
        result.putBoolean(CROSS_LAYER, address.crossLayer());
        ListTag aliases = new ListTag();
        for (AfnFrequencyAddress.Alias alias : address.aliases()) {
            CompoundTag aliasTag = new CompoundTag();
            aliasTag.putString(ALIAS_VALUE, alias.value());
            aliasTag.putBoolean(ENABLED, alias.enabled());
            aliases.add(aliasTag);
        }
        result.put(ALIASES, aliases);
        result.putString(MATCH_MODE, switch (address.matchMode()) {
            case OR -> "or";
            case AND -> "and";
        });
        result.putString(OWNER, address.owner().map(UUID::toString).orElse(""));
        return result;
    }

    /**
     * Chooses the layout by reference type. AFN references carry a channel and no source key. FC
     * map references carry source fcmap plus the saved binding. Every other reference is written
     * as source self_static or self. decodeOptionalReference tells these apart by the source key,
     * so the AFN form must stay without one.
     */
    private static CompoundTag encodeReference(NavigationProfileDefinition.CoordinateVariableReference reference) {
        CompoundTag result = new CompoundTag();
        if (reference instanceof NavigationProfileDefinition.AfnVariableReference afn) {
            result.putString(CHANNEL, afn.channelName());
        } else if (reference instanceof NavigationProfileDefinition.FcMapVariableReference map) {
            result.putString("source", "fcmap");
            result.put("binding", map.source().save());
        } else {
            result.putString("source",
                    reference instanceof NavigationProfileDefinition.SelfStaticVariableReference
                            ? "self_static" : "self");
        }
        // Components are written as lowercase names. On decode, the fcmap branch accepts only x
        // and z; the other sources accept all four.
        result.putString(COMPONENT, switch (reference.component()) {
            case VALUE -> "value";
            case X -> "x";
            case Y -> "y";
            case Z -> "z";
        });
        return result;
    }

    /**
     * Each axis is stored as its mode plus at most one value. velocity_direction carries no value,
     * and it is matched by identity against the singleton INSTANCE. Any other AxisSetting fails
     * with unsupported_axis_setting.
     */
    private static CompoundTag encodeAxis(NavigationProfileDefinition.AxisSetting setting) {
        CompoundTag result = new CompoundTag();
        if (setting instanceof NavigationProfileDefinition.FixedAngle fixed) {
            result.putString(MODE, FIXED_ANGLE);
            result.putDouble(DEGREES, fixed.degrees());
        } else if (setting instanceof NavigationProfileDefinition.FixedAngularVelocity fixed) {
            result.putString(MODE, FIXED_ANGULAR_VELOCITY);
            result.putDouble(RADIANS_PER_SECOND, fixed.radiansPerSecond());
        } else if (setting == NavigationProfileDefinition.VelocityDirection.INSTANCE) {
            result.putString(MODE, VELOCITY_DIRECTION);
        } else {
            throw new IllegalArgumentException("unsupported_axis_setting");
        }
        return result;
    }

    /**
     * Malformed input produces a result, not an exception. Any RuntimeException raised inside is
     * caught, whether from the require helpers, enum lookups, FcMapSource.load or record
     * constructors, and its message becomes the error code; a null message becomes
     * invalid_profile.
     */
    public static DecodeResult decode(CompoundTag tag) {
        try {
            // schemaVersion must be an int tag before anything else is read. A missing version, or
            // one stored as another type, yields missing_or_wrong_type:schemaVersion.
            requireType(tag, SCHEMA_VERSION, 3);
            int schemaVersion = tag.getInt(SCHEMA_VERSION);
            if (schemaVersion == 2) return DecodeResult.valid(decodeWaypointRouteV2(tag));
            if (schemaVersion == 3) return DecodeResult.valid(decodeWaypointRouteV3(tag));
            if (schemaVersion == 4) return DecodeResult.valid(decodeWaypointRouteV4(tag));
            if (schemaVersion == 5) return DecodeResult.valid(decodeWaypointRouteV5(tag));
            if (schemaVersion == 6) return DecodeResult.valid(decodeWaypointRouteV6(tag));
            // Schemas 7 through 17 share one reader. The differences between them are resolved
            // inside decodeWaypointRoute by re-reading the stored schemaVersion.
            if (schemaVersion == 7 || schemaVersion == 8 || schemaVersion == 9
                    || schemaVersion == 10
                    || schemaVersion == 11
                    || schemaVersion == 12
                    || schemaVersion == 13
                    || schemaVersion == 14
                    || schemaVersion == 15
                    || schemaVersion == 16
                    || schemaVersion == 17) {
                return DecodeResult.valid(decodeWaypointRouteV7(tag));
            }
            // Only schema 1 falls through to the inline direct fly-to reader. 0, negative values
            // and anything above 17 are rejected here.
            if (schemaVersion != 1) throw new IllegalArgumentException("unsupported_schema_version");
            // Exact keys are checked before types, so an extra or missing key reports
            // definition_keys rather than a type error.
            requireExactKeys(tag, DEFINITION_KEYS, "definition_keys");
            requireType(tag, DOCUMENT_ID, 11);
            requireType(tag, DEFINITION_REVISION, 4);
            requireType(tag, DIMENSION, 8);
            requireType(tag, TARGET_X, 6);
            requireType(tag, TARGET_Y, 6);
            requireType(tag, TARGET_Z, 6);
            requireType(tag, DIRECT_FLY_TO, 10);
            requireType(tag, CANONICAL_HASH, 8);
            // requireType only proves there is an int-array tag. hasUUID also confirms it has the
            // shape of a UUID before getUUID reads it.
            if (!tag.hasUUID(DOCUMENT_ID)) throw new IllegalArgumentException("invalid_document_uuid");
            UUID documentId = tag.getUUID(DOCUMENT_ID);
            // tryParse returns null for a string that is not a valid resource location. That null
            // becomes invalid_dimension_id.
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString(DIMENSION));
            if (dimension == null) throw new IllegalArgumentException("invalid_dimension_id");

            CompoundTag planTag = tag.getCompound(DIRECT_FLY_TO);
            requireExactKeys(planTag, DIRECT_FLY_TO_KEYS, "direct_fly_to_keys");
            requireType(planTag, MAX_SPEED, 6);
            requireType(planTag, SLOWDOWN_RADIUS, 6);
            requireType(planTag, HORIZONTAL_TOLERANCE, 6);
            requireType(planTag, VERTICAL_TOLERANCE, 6);
            requireType(planTag, ARRIVAL_SPEED_TOLERANCE, 6);
            requireType(planTag, DWELL_TICKS, 3);
            requireType(planTag, REQUEST_ATTITUDE_HOLD, 1);
            // The flag is read as a raw byte and limited to 0 or 1. A stored 2, for instance,
            // fails with invalid_request_attitude_hold instead of being taken as true.
            byte requestAttitudeHold = planTag.getByte(REQUEST_ATTITUDE_HOLD);
            if (requestAttitudeHold != 0 && requestAttitudeHold != 1) {
                throw new IllegalArgumentException("invalid_request_attitude_hold");
            }

            NavigationProfileDefinition.Target target = new NavigationProfileDefinition.Target(
                    dimension, tag.getDouble(TARGET_X), tag.getDouble(TARGET_Y), tag.getDouble(TARGET_Z));
            NavigationProfileDefinition.DirectFlyTo plan = new NavigationProfileDefinition.DirectFlyTo(
                    planTag.getDouble(MAX_SPEED), planTag.getDouble(SLOWDOWN_RADIUS),
                    planTag.getDouble(HORIZONTAL_TOLERANCE), planTag.getDouble(VERTICAL_TOLERANCE),
                    planTag.getDouble(ARRIVAL_SPEED_TOLERANCE), planTag.getInt(DWELL_TICKS),
                    requestAttitudeHold == 1);
            // Any RuntimeException thrown by the Target, DirectFlyTo or definition constructors is
            // also caught below and reported by its message.
            return DecodeResult.valid(new NavigationProfileDefinition(tag.getInt(SCHEMA_VERSION),
                    documentId, tag.getLong(DEFINITION_REVISION), target, plan,
                    tag.getString(CANONICAL_HASH)));
        } catch (RuntimeException invalid) {
            String error = invalid.getMessage();
            // A message-less exception, such as one created without a message, is reported as
            // invalid_profile so the error string is never empty. The DecodeResult constructor
            // requires a non-empty error here.
            return DecodeResult.invalid(error == null ? "invalid_profile" : error);
        }
    }

    /**
     * Each versioned reader only presets the flags. V2 has no throttles or hover, V3 requires
     * throttles, V4 allows hover, V5 and V6 add AFN channels and coordinate references, and V7
     * adds flight presets.
     */
    private static NavigationProfileDefinition decodeWaypointRouteV2(CompoundTag tag) {
        return decodeWaypointRoute(tag, false, false);
    }

    private static NavigationProfileDefinition decodeWaypointRouteV3(CompoundTag tag) {
        return decodeWaypointRoute(tag, true, false);
    }

    private static NavigationProfileDefinition decodeWaypointRouteV4(CompoundTag tag) {
        return decodeWaypointRoute(tag, true, true);
    }

    private static NavigationProfileDefinition decodeWaypointRouteV5(CompoundTag tag) {
        return decodeWaypointRoute(tag, true, true, true);
    }

    private static NavigationProfileDefinition decodeWaypointRouteV6(CompoundTag tag) {
        return decodeWaypointRoute(tag, true, true, true);
    }

    private static NavigationProfileDefinition decodeWaypointRouteV7(CompoundTag tag) {
        return decodeWaypointRoute(tag, true, true, true, true);
    }

    /**
     * Shorter overloads default the later capability flags to false.
     */
    private static NavigationProfileDefinition decodeWaypointRoute(CompoundTag tag,
                                                                   boolean throttlesRequired,
                                                                   boolean hoverSupported) {
        return decodeWaypointRoute(tag, throttlesRequired, hoverSupported, false, false);
    }

    private static NavigationProfileDefinition decodeWaypointRoute(CompoundTag tag,
                                                                   boolean throttlesRequired,
                                                                   boolean hoverSupported,
                                                                   boolean afnSupported) {
        return decodeWaypointRoute(tag, throttlesRequired, hoverSupported, afnSupported, false);
    }

    /**
     * Validation runs top-down. End behavior comes first because it decides which key set applies;
     * then come exact top-level keys and types, each path, the hover attitude, AFN channels, and
     * finally the records are built. Rules beyond the four flags come from re-reading
     * schemaVersion, which decode has already confirmed is an int.
     */
    private static NavigationProfileDefinition decodeWaypointRoute(CompoundTag tag,
                                                                   boolean throttlesRequired,
                                                                   boolean hoverSupported,
                                                                   boolean afnSupported,
                                                                   boolean flightPresetSupported) {
        requireType(tag, END_BEHAVIOR, 8);
        NavigationProfileDefinition.EndBehavior endBehavior =
                NavigationProfileDefinition.EndBehavior.fromSerializedName(tag.getString(END_BEHAVIOR));
        boolean hover = endBehavior == NavigationProfileDefinition.EndBehavior.HOVER;
        // A hover end behavior is accepted only from schema 4 on; earlier schemas report
        // hover_not_supported_by_schema.
        if (hover && !hoverSupported) throw new IllegalArgumentException("hover_not_supported_by_schema");
        // Copied into a HashSet because the shared Set.of constants are immutable, and
        // terminalSlowdown may be added below.
        HashSet<String> routeKeys = new HashSet<>(afnSupported
                ? (hover ? AFN_HOVER_WAYPOINT_ROUTE_KEYS : AFN_WAYPOINT_ROUTE_KEYS)
                : (hover ? HOVER_WAYPOINT_ROUTE_KEYS : WAYPOINT_ROUTE_KEYS));
        // Routes stored before schema 15 have no terminalSlowdown key and decode with it switched
        // on. From 15 the key is mandatory and must be the byte 0 or 1.
        boolean terminalSlowdown = true;
        if (tag.getInt(SCHEMA_VERSION) >= 15) {
            routeKeys.add(TERMINAL_SLOWDOWN);
            requireType(tag, TERMINAL_SLOWDOWN, 1);
            byte value = tag.getByte(TERMINAL_SLOWDOWN);
            if (value != 0 && value != 1) {
                throw new IllegalArgumentException("invalid_terminal_slowdown");
            }
            terminalSlowdown = value == 1;
        }
        // Compared as a whole set. A schema 15 AFN route ending in hover, for example, needs
        // exactly its ten base keys plus terminalSlowdown, eleven in all.
        requireExactKeys(tag, routeKeys, "waypoint_route_keys");
        requireType(tag, DOCUMENT_ID, 11);
        requireType(tag, DEFINITION_REVISION, 4);
        requireType(tag, PROFILE_NAME, 8);
        requireType(tag, DIMENSION, 8);
        requireType(tag, PATHS, 9);
        requireType(tag, CANONICAL_HASH, 8);
        // hoverAttitude and afnChannels are type-checked only when the chosen key set includes
        // them.
        if (hover) requireType(tag, HOVER_ATTITUDE, 10);
        if (afnSupported) requireType(tag, AFN_CHANNELS, 9);
        if (!tag.hasUUID(DOCUMENT_ID)) throw new IllegalArgumentException("invalid_document_uuid");
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString(DIMENSION));
        if (dimension == null) throw new IllegalArgumentException("invalid_dimension_id");

        // PATHS was already type-checked above. This pattern match gives a typed ListTag for the
        // size and element checks.
        Tag rawPaths = tag.get(PATHS);
        if (!(rawPaths instanceof ListTag pathTags)) {
            throw new IllegalArgumentException("missing_or_wrong_type:" + PATHS);
        }
        // A route needs 1 to 64 paths. The element-type check comes after this, so an empty list
        // reports path_count_out_of_range.
        if (pathTags.isEmpty() || pathTags.size() > 64) {
            throw new IllegalArgumentException("path_count_out_of_range");
        }
        if (pathTags.getElementType() != 10) throw new IllegalArgumentException("paths_wrong_element_type");

        List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>(pathTags.size());
        for (int index = 0; index < pathTags.size(); index++) {
            CompoundTag pathTag = pathTags.getCompound(index);
            // From schema 9 the allowed path keys are built per version: offsetFrame is always
            // required, attitudeControl from 10 and selfOffsetFrame from 12. offsetFrame's type is
            // checked before the key set, so a wrong-typed offsetFrame reports a type error first.
            if (tag.getInt(SCHEMA_VERSION) >= 9) {
                requireType(pathTag, "offsetFrame", 8);
                Set<String> keys = new HashSet<>(PATH_KEYS_V7);
                keys.add("offsetFrame");
                if (tag.getInt(SCHEMA_VERSION) >= 12) {
                    keys.add("selfOffsetFrame");
                    requireType(pathTag, "selfOffsetFrame", 1);
                    // The selfOffsetFrame byte must be 0 or 1. The value itself is read later with
                    // getBoolean when the PathEntry is built.
                    byte frame = pathTag.getByte("selfOffsetFrame");
                    if (frame != 0 && frame != 1) {
                        throw new IllegalArgumentException("invalid_self_offset_frame");
                    }
                }
                if (tag.getInt(SCHEMA_VERSION) >= 10) {
                    keys.add("attitudeControl");
                    requireType(pathTag, "attitudeControl", 8);
                }
                requireExactKeys(pathTag, keys, "path_keys");
            } else {
                // Schemas 2 to 8 use a fixed key set: PATH_KEYS_V7 for 7 and 8, PATH_KEYS_V3 for 3
                // to 6, and PATH_KEYS_V2 for 2.
                requireExactKeys(pathTag, flightPresetSupported ? PATH_KEYS_V7
                        : (throttlesRequired ? PATH_KEYS_V3 : PATH_KEYS_V2), "path_keys");
            }
            requireType(pathTag, WAYPOINT, 10);
            requireType(pathTag, ATTITUDE, 10);
            if (throttlesRequired) {
                requireType(pathTag, LINEAR_VELOCITY_THROTTLE, 3);
                requireType(pathTag, ANGULAR_VELOCITY_THROTTLE, 3);
            }
            if (flightPresetSupported) requireType(pathTag, FLIGHT_PRESET, 10);

            CompoundTag waypointTag = pathTag.getCompound(WAYPOINT);
            // AFN-capable schemas let optional xReference, yReference and zReference keys sit
            // beside the coordinates. Each one is validated later, in decodeOptionalReference.
            if (afnSupported) requireAllowedWaypointKeys(waypointTag);
            else requireExactKeys(waypointTag, WAYPOINT_KEYS, "waypoint_keys");
            requireType(waypointTag, X, 6);
            requireType(waypointTag, Y, 6);
            requireType(waypointTag, Z, 6);
            CompoundTag attitudeTag = pathTag.getCompound(ATTITUDE);
            requireExactKeys(attitudeTag, ATTITUDE_KEYS, "attitude_keys");
            requireType(attitudeTag, PITCH, 10);
            requireType(attitudeTag, ROLL, 10);
            requireType(attitudeTag, YAW, 10);
            // Roll is decoded with velocityDirectionAllowed set to false, so only pitch and yaw
            // may follow the velocity direction.
            NavigationProfileDefinition.AxisSetting pitch =
                    decodeAxis(attitudeTag.getCompound(PITCH), PITCH, true);
            NavigationProfileDefinition.AxisSetting decodedRoll =
                    decodeAxis(attitudeTag.getCompound(ROLL), ROLL, false);
            NavigationProfileDefinition.AxisSetting yaw =
                    decodeAxis(attitudeTag.getCompound(YAW), YAW, true);
            // Fields missing from older schemas get fixed defaults: throttles of 15 before schema
            // 3, no coordinate references before 5, the direct preset before 7, no offset frame
            // before 9, CUSTOM attitude control before 10, and selfOffsetFrame false before 12.
            // Self-sourced references are allowed from schema 8.
            paths.add(new NavigationProfileDefinition.PathEntry(
                    new NavigationProfileDefinition.Waypoint(
                            waypointTag.getDouble(X),
                            waypointTag.getDouble(Y),
                            waypointTag.getDouble(Z)),
                    pitch, decodedRoll, yaw,
                    throttlesRequired ? pathTag.getInt(LINEAR_VELOCITY_THROTTLE) : 15,
                    throttlesRequired ? pathTag.getInt(ANGULAR_VELOCITY_THROTTLE) : 15,
                    afnSupported
                            ? decodeOptionalReference(waypointTag, X_REFERENCE,
                            tag.getInt(SCHEMA_VERSION) >= 8) : Optional.empty(),
                    afnSupported
                            ? decodeOptionalReference(waypointTag, Y_REFERENCE,
                            tag.getInt(SCHEMA_VERSION) >= 8) : Optional.empty(),
                    afnSupported
                            ? decodeOptionalReference(waypointTag, Z_REFERENCE,
                            tag.getInt(SCHEMA_VERSION) >= 8) : Optional.empty(),
                    flightPresetSupported
                            ? decodeFlightPreset(pathTag.getCompound(FLIGHT_PRESET))
                            : NavigationProfileDefinition.DirectFlightPreset.INSTANCE,
                    tag.getInt(SCHEMA_VERSION) >= 9 && !pathTag.getString("offsetFrame").isEmpty()
                            ? Optional.of(pathTag.getString("offsetFrame")) : Optional.empty(),
                    tag.getInt(SCHEMA_VERSION) >= 10
                            ? NavigationProfileDefinition.AttitudeControl
                            .fromSerializedName(pathTag.getString("attitudeControl"))
                            : NavigationProfileDefinition.AttitudeControl.CUSTOM,
                    tag.getInt(SCHEMA_VERSION) >= 12
                            && pathTag.getBoolean("selfOffsetFrame")));
        }

        // The hover attitude must be exactly pitch, roll and yaw, each stored as a double.
        Optional<NavigationProfileDefinition.HoverAttitude> hoverAttitude = Optional.empty();
        if (hover) {
            CompoundTag hoverTag = tag.getCompound(HOVER_ATTITUDE);
            requireExactKeys(hoverTag, ATTITUDE_KEYS, "hover_attitude_keys");
            requireType(hoverTag, PITCH, 6);
            requireType(hoverTag, ROLL, 6);
            requireType(hoverTag, YAW, 6);
            hoverAttitude = Optional.of(new NavigationProfileDefinition.HoverAttitude(
                    hoverTag.getDouble(PITCH), hoverTag.getDouble(ROLL), hoverTag.getDouble(YAW)));
        }
        // Routes without AFN support get an immutable empty list, so the route record always
        // receives a list.
        List<NavigationProfileDefinition.AfnChannel> afnChannels =
                afnSupported ? decodeAfnChannels(tag) : List.of();

        NavigationProfileDefinition.WaypointRoute route = new NavigationProfileDefinition.WaypointRoute(
                tag.getString(PROFILE_NAME), dimension, paths, endBehavior, hoverAttitude,
                afnChannels, terminalSlowdown);
        // The UUID is read from the tag again here; the earlier hasUUID check is what makes this
        // read valid.
        return new NavigationProfileDefinition(tag.getInt(SCHEMA_VERSION), tag.getUUID(DOCUMENT_ID),
                tag.getLong(DEFINITION_REVISION), route, tag.getString(CANONICAL_HASH));
    }

    /**
     * Reads the mode first, then checks that mode's exact keys before any field types. An unknown
     * mode reports invalid_flight_preset_mode, and a known mode with extra keys reports
     * flight_preset_keys.
     */
    private static NavigationProfileDefinition.FlightPreset decodeFlightPreset(CompoundTag tag) {
        requireType(tag, MODE, 8);
        return switch (tag.getString(MODE)) {
            case DIRECT -> {
                requireExactKeys(tag, DIRECT_FLIGHT_PRESET_KEYS, "flight_preset_keys");
                yield NavigationProfileDefinition.DirectFlightPreset.INSTANCE;
            }
            case "smooth_direct" -> {
                // smooth_direct has two valid shapes: mode alone, or mode plus a double
                // cruiseAltitude. Which key set is required depends on whether the key is present.
                boolean altitude = tag.contains("cruiseAltitude");
                requireExactKeys(tag, altitude
                        ? Set.of(MODE, "cruiseAltitude") : Set.of(MODE), "flight_preset_keys");
                if (altitude) requireType(tag, "cruiseAltitude", 6);
                yield new NavigationProfileDefinition.SmoothDirectFlightPreset(
                        altitude ? Optional.of(tag.getDouble("cruiseAltitude")) : Optional.empty());
            }
            case "follow" -> {
                requireExactKeys(tag, Set.of(MODE, "distance"), "flight_preset_keys");
                requireType(tag, "distance", 6);
                yield new NavigationProfileDefinition.FollowFlightPreset(tag.getDouble("distance"));
            }
            case ORBIT -> {
                requireExactKeys(tag, ORBIT_FLIGHT_PRESET_KEYS, "flight_preset_keys");
                requireType(tag, RADIUS, 6);
                requireType(tag, DIRECTION, 8);
                requireType(tag, NORMAL, 10);
                CompoundTag normal = tag.getCompound(NORMAL);
                requireExactKeys(normal, ORBIT_NORMAL_KEYS, "orbit_normal_keys");
                requireType(normal, X, 6);
                requireType(normal, Y, 6);
                requireType(normal, Z, 6);
                // The direction string goes to OrbitDirection.fromSerializedName. If that throws a
                // RuntimeException, decode reports its message.
                yield new NavigationProfileDefinition.OrbitFlightPreset(
                        tag.getDouble(RADIUS),
                        NavigationProfileDefinition.OrbitDirection.fromSerializedName(
                                tag.getString(DIRECTION)),
                        normal.getDouble(X), normal.getDouble(Y), normal.getDouble(Z));
            }
            default -> throw new IllegalArgumentException("invalid_flight_preset_mode");
        };
    }

    /**
     * The axis name is appended to each error code, for example axis_keys:roll, so callers can
     * tell which axis failed. For velocity_direction the key check runs before the permission
     * check, so a roll compound holding only mode reports velocity_direction_not_allowed:roll.
     */
    private static NavigationProfileDefinition.AxisSetting decodeAxis(
            CompoundTag tag, String axis, boolean velocityDirectionAllowed) {
        requireType(tag, MODE, 8);
        return switch (tag.getString(MODE)) {
            case FIXED_ANGLE -> {
                requireExactKeys(tag, FIXED_ANGLE_KEYS, "axis_keys:" + axis);
                requireType(tag, DEGREES, 6);
                yield new NavigationProfileDefinition.FixedAngle(tag.getDouble(DEGREES));
            }
            case FIXED_ANGULAR_VELOCITY -> {
                requireExactKeys(tag, FIXED_ANGULAR_VELOCITY_KEYS, "axis_keys:" + axis);
                requireType(tag, RADIANS_PER_SECOND, 6);
                yield new NavigationProfileDefinition.FixedAngularVelocity(
                        tag.getDouble(RADIANS_PER_SECOND));
            }
            case VELOCITY_DIRECTION -> {
                requireExactKeys(tag, VELOCITY_DIRECTION_KEYS, "axis_keys:" + axis);
                if (!velocityDirectionAllowed) {
                    throw new IllegalArgumentException("velocity_direction_not_allowed:" + axis);
                }
                yield NavigationProfileDefinition.VelocityDirection.INSTANCE;
            }
            default -> throw new IllegalArgumentException("invalid_axis_mode:" + axis);
        };
    }

    /**
     * Writes a standalone channel list stamped with schema 11, the only version
     * decodeBuilderAfnChannels accepts. The stamp also lets decodeFrequencySelector accept stack
     * snapshots, which it allows only from schema 11.
     */
    public static CompoundTag encodeBuilderAfnChannels(
            List<NavigationProfileDefinition.AfnChannel> channels) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(SCHEMA_VERSION, 11);
        tag.put(AFN_CHANNELS, encodeAfnChannelList(channels));
        return tag;
    }

    /**
     * Unlike decode, this throws IllegalArgumentException directly on bad input instead of
     * returning a DecodeResult, so callers must handle it. Channel names must be unique: names a,
     * b, a give two distinct names for three channels and fail with duplicate_afn_channel_name.
     */
    public static List<NavigationProfileDefinition.AfnChannel> decodeBuilderAfnChannels(
            CompoundTag tag) {
        requireExactKeys(tag, Set.of(SCHEMA_VERSION, AFN_CHANNELS), "builder_afn_channel_keys");
        requireType(tag, SCHEMA_VERSION, 3);
        if (tag.getInt(SCHEMA_VERSION) != 11) {
            throw new IllegalArgumentException("unsupported_builder_afn_schema");
        }
        List<NavigationProfileDefinition.AfnChannel> channels = decodeAfnChannels(tag);
        if (channels.stream().map(NavigationProfileDefinition.AfnChannel::name).distinct().count()
                != channels.size()) {
            throw new IllegalArgumentException("duplicate_afn_channel_name");
        }
        return channels;
    }

    /**
     * Shared by the route writer and the builder form. Each channel stores its name, its value
     * kind in lowercase, and a frequency compound with first and second selectors.
     */
    private static ListTag encodeAfnChannelList(
            List<NavigationProfileDefinition.AfnChannel> values) {
        ListTag channels = new ListTag();
        for (NavigationProfileDefinition.AfnChannel channel : values) {
            CompoundTag channelTag = new CompoundTag();
            channelTag.putString(NAME, channel.name());
            channelTag.putString(VALUE_KIND, switch (channel.valueKind()) {
                case SCALAR -> "scalar";
                case XYZ -> "xyz";
                case POSE -> "pose";
            });
            CompoundTag frequencyTag = new CompoundTag();
            frequencyTag.put(FIRST, encodeFrequencySelector(channel.frequency().first()));
            frequencyTag.put(SECOND, encodeFrequencySelector(channel.frequency().second()));
            channelTag.put(FREQUENCY, frequencyTag);
            channels.add(channelTag);
        }
        return channels;
    }

    /**
     * Allows 0 to 8 channels, and checks the element type only for a non-empty list. It reads
     * schemaVersion from the same tag it is given: for a route that is the document version, for
     * the builder form it is always 11.
     */
    private static List<NavigationProfileDefinition.AfnChannel>
    decodeAfnChannels(CompoundTag tag) {
        Tag rawChannels = tag.get(AFN_CHANNELS);
        if (!(rawChannels instanceof ListTag channelTags)) {
            throw new IllegalArgumentException("missing_or_wrong_type:" + AFN_CHANNELS);
        }
        if (channelTags.size() > 8) {
            throw new IllegalArgumentException("afn_channel_count_out_of_range");
        }
        if (!channelTags.isEmpty() && channelTags.getElementType() != 10) {
            throw new IllegalArgumentException("afn_channels_wrong_element_type");
        }
        List<NavigationProfileDefinition.AfnChannel> result = new ArrayList<>(channelTags.size());
        for (int index = 0; index < channelTags.size(); index++) {
            CompoundTag channelTag = channelTags.getCompound(index);
            requireExactKeys(channelTag, AFN_CHANNEL_KEYS, "afn_channel_keys");
            requireType(channelTag, NAME, 8);
            requireType(channelTag, VALUE_KIND, 8);
            requireType(channelTag, FREQUENCY, 10);
            CompoundTag frequencyTag = channelTag.getCompound(FREQUENCY);
            requireExactKeys(frequencyTag, AFN_FREQUENCY_KEYS, "afn_frequency_keys");
            requireType(frequencyTag, FIRST, 10);
            requireType(frequencyTag, SECOND, 10);
            NavigationProfileDefinition.AfnValueKind valueKind =
                    switch (channelTag.getString(VALUE_KIND)) {
                        case "scalar" -> NavigationProfileDefinition.AfnValueKind.SCALAR;
                        case "xyz" -> NavigationProfileDefinition.AfnValueKind.XYZ;
                        case "pose" -> NavigationProfileDefinition.AfnValueKind.POSE;
                        default -> throw new IllegalArgumentException("invalid_afn_value_kind");
                    };
            result.add(new NavigationProfileDefinition.AfnChannel(channelTag.getString(NAME),
                    new AfnFrequencyAddress(
                            decodeFrequencySelector(frequencyTag.getCompound(FIRST),
                                    tag.getInt(SCHEMA_VERSION)),
                            decodeFrequencySelector(frequencyTag.getCompound(SECOND),
                                    tag.getInt(SCHEMA_VERSION))),
                    valueKind));
        }
        // List.copyOf returns an unmodifiable list, so holders of the result cannot add channels
        // to it.
        return List.copyOf(result);
    }

    /**
     * Whether stackSnapshot is present picks one of three exact key sets: the snapshot form, the
     * board form (itemId, dyedColor, boardAddress) or the plain form. A snapshot is refused before
     * schema 11 or when its string is empty. stackSnapshot and authenticated are read and passed
     * to the selector record in every form.
     */
    private static AfnFrequencyAddress.FrequencySelector decodeFrequencySelector(
            CompoundTag tag, int schemaVersion) {
        boolean snapshot = tag.contains("stackSnapshot");
        if (snapshot) {
            if (schemaVersion < 11
                    || tag.getString("stackSnapshot").isEmpty()) {
                throw new IllegalArgumentException("invalid_afn_snapshot_schema");
            }
            requireExactKeys(tag, Set.of(
                    ITEM_ID, DYED_COLOR, "stackSnapshot", "authenticated"),
                    "afn_frequency_selector_keys");
            requireType(tag, "stackSnapshot", 8);
            requireType(tag, "authenticated", 1);
        } else {
            if (tag.contains(BOARD_ADDRESS)) {
                requireExactKeys(tag, AFN_SELECTOR_WITH_BOARD_KEYS,
                        "afn_frequency_selector_keys");
                requireType(tag, BOARD_ADDRESS, 10);
            } else {
                requireExactKeys(tag, AFN_SELECTOR_KEYS, "afn_frequency_selector_keys");
            }
        }
        requireType(tag, ITEM_ID, 8);
        requireType(tag, DYED_COLOR, 3);
        // tryParse returns null for a malformed item id, and that null becomes
        // invalid_afn_frequency_item_id.
        var itemId = ResourceLocation.tryParse(tag.getString(ITEM_ID));
        if (itemId == null) throw new IllegalArgumentException("invalid_afn_frequency_item_id");
        return new AfnFrequencyAddress.FrequencySelector(itemId, tag.getInt(DYED_COLOR),
                tag.contains(BOARD_ADDRESS)
                        ? Optional.of(decodeBoardAddress(tag.getCompound(BOARD_ADDRESS)))
                        : Optional.empty(),
                tag.getString("stackSnapshot"),
                tag.getBoolean("authenticated"));
    }

    /**
     * Checks all five keys and their types before reading any of them; the aliases type check is
     * what makes the ListTag cast below hold. A board address may have at most 5 aliases, each
     * exactly value and enabled.
     */
    private static AfnFrequencyAddress.BoardAddress decodeBoardAddress(CompoundTag tag) {
        requireExactKeys(tag, AFN_BOARD_ADDRESS_KEYS, "afn_board_address_keys");
        requireType(tag, FREQUENCY, 8);
        requireType(tag, CROSS_LAYER, 1);
        requireType(tag, ALIASES, 9);
        requireType(tag, MATCH_MODE, 8);
        requireType(tag, OWNER, 8);
        ListTag aliasTags = (ListTag) tag.get(ALIASES);
        if (aliasTags.size() > 5) {
            throw new IllegalArgumentException("afn_frequency_aliases_invalid");
        }
        // The element type is checked only for a non-empty list, so an empty alias list is always
        // accepted.
        if (!aliasTags.isEmpty() && aliasTags.getElementType() != 10) {
            throw new IllegalArgumentException("afn_frequency_aliases_invalid");
        }
        List<AfnFrequencyAddress.Alias> aliases = new ArrayList<>(aliasTags.size());
        for (int index = 0; index < aliasTags.size(); index++) {
            CompoundTag aliasTag = aliasTags.getCompound(index);
            requireExactKeys(aliasTag, AFN_ALIAS_KEYS, "afn_frequency_alias_keys");
            requireType(aliasTag, ALIAS_VALUE, 8);
            requireType(aliasTag, ENABLED, 1);
            aliases.add(new AfnFrequencyAddress.Alias(
                    aliasTag.getString(ALIAS_VALUE), aliasTag.getBoolean(ENABLED)));
        }
        // Match mode must be lowercase or or and, the same strings encodeBoardAddress writes.
        AfnFrequencyAddress.MatchMode mode = switch (tag.getString(MATCH_MODE)) {
            case "or" -> AfnFrequencyAddress.MatchMode.OR;
            case "and" -> AfnFrequencyAddress.MatchMode.AND;
            default -> throw new IllegalArgumentException("invalid_afn_frequency_match_mode");
        };
        // An empty owner string means no owner. Anything else must parse as a UUID, and the
        // IllegalArgumentException from UUID.fromString is replaced by a stable error code.
        String rawOwner = tag.getString(OWNER);
        Optional<UUID> owner;
        try {
            owner = rawOwner.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(rawOwner));
        } catch (IllegalArgumentException invalidOwner) {
            throw new IllegalArgumentException("invalid_afn_frequency_owner");
        }
        return new AfnFrequencyAddress.BoardAddress(tag.getString(FREQUENCY),
                tag.getBoolean(CROSS_LAYER), aliases, mode, owner);
    }

    /**
     * A missing key means no reference. The fcmap form is recognised first, for every AFN-capable
     * schema, and allows only the x and z components. Otherwise a source key marks a self or
     * self_static reference when selfSupported is set (schema 8 and up); without a source key the
     * tag must be exactly channel and component. Before schema 8, a tag carrying source fails the
     * afn_reference_keys check.
     */
    private static Optional<NavigationProfileDefinition.CoordinateVariableReference>
    decodeOptionalReference(CompoundTag waypointTag, String key, boolean selfSupported) {
        if (!waypointTag.contains(key)) return Optional.empty();
        requireType(waypointTag, key, 10);
        CompoundTag referenceTag = waypointTag.getCompound(key);
        if ("fcmap".equals(referenceTag.getString("source"))) {
            requireExactKeys(referenceTag, Set.of("source", COMPONENT, "binding"),
                    "fcmap_reference_keys");
            requireType(referenceTag, COMPONENT, 8);
            requireType(referenceTag, "binding", 10);
            NavigationProfileDefinition.AfnVariableComponent component =
                    switch (referenceTag.getString(COMPONENT)) {
                        case "x" -> NavigationProfileDefinition.AfnVariableComponent.X;
                        case "z" -> NavigationProfileDefinition.AfnVariableComponent.Z;
                        default -> throw new IllegalArgumentException("invalid_fcmap_component");
                    };
            // The binding compound is passed to FcMapSource.load; any RuntimeException it throws
            // ends up in decode's invalid result.
            return Optional.of(new NavigationProfileDefinition.FcMapVariableReference(
                    FcMapSource.load(referenceTag.getCompound("binding")), component));
        }
        boolean self = selfSupported && referenceTag.contains("source");
        if (self) {
            requireExactKeys(referenceTag, Set.of("source", COMPONENT), "self_reference_keys");
            requireType(referenceTag, "source", 8);
            if (!"self".equals(referenceTag.getString("source"))
                    && !"self_static".equals(referenceTag.getString("source"))) {
                throw new IllegalArgumentException("invalid_coordinate_source");
            }
        } else {
            requireExactKeys(referenceTag, AFN_REFERENCE_KEYS, "afn_reference_keys");
            requireType(referenceTag, CHANNEL, 8);
        }
        requireType(referenceTag, COMPONENT, 8);
        NavigationProfileDefinition.AfnVariableComponent component = switch (referenceTag.getString(
                COMPONENT)) {
            case "value" -> NavigationProfileDefinition.AfnVariableComponent.VALUE;
            case "x" -> NavigationProfileDefinition.AfnVariableComponent.X;
            case "y" -> NavigationProfileDefinition.AfnVariableComponent.Y;
            case "z" -> NavigationProfileDefinition.AfnVariableComponent.Z;
            default -> throw new IllegalArgumentException("invalid_afn_component");
        };
        if (self) {
            if ("self_static".equals(referenceTag.getString("source"))) {
                return Optional.of(NavigationProfileDefinition.SelfStaticVariableReference
                        .fromComponent(component));
            }
            return Optional.of(NavigationProfileDefinition.SelfVariableReference
                    .fromComponent(component));
        }
        return Optional.of(new NavigationProfileDefinition.AfnVariableReference(
                referenceTag.getString(CHANNEL), component));
    }

    /**
     * Looser than requireExactKeys: the keys must be a subset of the six allowed names and must
     * include x, y and z. The caller checks the coordinate types, and decodeOptionalReference
     * checks the reference entries.
     */
    private static void requireAllowedWaypointKeys(CompoundTag tag) {
        Set<String> allowed = Set.of(X, Y, Z, X_REFERENCE, Y_REFERENCE, Z_REFERENCE);
        if (!allowed.containsAll(tag.getAllKeys())
                || !tag.contains(X) || !tag.contains(Y) || !tag.contains(Z)) {
            throw new IllegalArgumentException("waypoint_keys");
        }
    }

    /**
     * Set equality against getAllKeys, so a missing key and an extra key both fail with the same
     * caller-given code. Tag types are not checked here.
     */
    private static void requireExactKeys(CompoundTag tag, Set<String> expected, String error) {
        if (!tag.getAllKeys().equals(expected)) throw new IllegalArgumentException(error);
    }

    /**
     * contains with a type id succeeds only when the key exists with that tag type, so one call
     * covers both missing and wrong-typed entries. The ids callers pass match the put methods used
     * by the encoders.
     */
    private static void requireType(CompoundTag tag, String key, int type) {
        if (!tag.contains(key, type)) {
            throw new IllegalArgumentException("missing_or_wrong_type:" + key);
        }
    }

    /**
     * Holds exactly one outcome: a present definition with an empty error, or an empty definition
     * with a non-empty error code. A null error is normalized to empty, and the constructor
     * rejects any mix; new DecodeResult(Optional.empty(), null) throws
     * decode_result_state_mismatch.
     */
    public record DecodeResult(Optional<NavigationProfileDefinition> definition, String error) {
        public DecodeResult {
            definition = Objects.requireNonNull(definition, "definition");
            error = error == null ? "" : error;
            if (definition.isPresent() == !error.isEmpty()) {
                throw new IllegalArgumentException("decode_result_state_mismatch");
            }
        }

        /**
         * Depends only on whether a definition is present; the constructor guarantees that the
         * error is empty exactly then.
         */
        public boolean valid() {
            return definition.isPresent();
        }

        /**
         * Private factories used by decode. Other code builds results only through the public
         * constructor, which enforces the same one-outcome rule.
         */
        private static DecodeResult valid(NavigationProfileDefinition definition) {
            return new DecodeResult(Optional.of(definition), "");
        }

        private static DecodeResult invalid(String error) {
            return new DecodeResult(Optional.empty(), error);
        }
    }
}
