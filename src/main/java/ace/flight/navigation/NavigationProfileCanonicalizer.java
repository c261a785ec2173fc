/*
 * Turns a navigation profile definition into a deterministic byte stream and returns the lowercase
 * hex SHA-256 of that stream, so the same definition under the same schema version always yields
 * the same hash. The public payload overload picks one encoder by schema version and payload type.
 * Each encoder writes a length-prefixed version label, the schema number, the document id and
 * revision, then the payload fields in a fixed order, using shared helpers for strings, axes,
 * coordinates, presets and AFN addresses. Schemas 7 through 17 share one encoder that adds fields
 * as the version rises. Every helper writes into the single DataOutputStream it is handed, so call
 * order fixes the bytes and any reordering changes every hash.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds no state. Every method is static and writes only to the stream passed to it, so concurrent
 * calls share no mutable data.
 */
public final class NavigationProfileCanonicalizer {
    /**
     * Each label is written as a four-byte length prefix followed by its UTF-8 bytes, ahead of the
     * schema number, so layouts keyed by different labels begin with different bytes.
     */
    private static final byte[] MAGIC = "create_flight_control/navigation_profile/v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Labels v2 through v8 are used by the waypoint-route encoders and MAGIC only by the direct
     * fly-to encoder. Labels v9 to v17 are built inline in computeWaypointRouteV7OrV8Hash.
     */
    private static final byte[] WAYPOINT_ROUTE_MAGIC = "create_flight_control/navigation_profile/v2".getBytes(StandardCharsets.UTF_8);
    private static final byte[] THROTTLED_WAYPOINT_ROUTE_MAGIC =
        "create_flight_control/navigation_profile/v3".getBytes(StandardCharsets.UTF_8);
    private static final byte[] HOVER_WAYPOINT_ROUTE_MAGIC =
        "create_flight_control/navigation_profile/v4".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AFN_VARIABLE_WAYPOINT_ROUTE_MAGIC =
        "create_flight_control/navigation_profile/v5".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AFN_OFFSET_WAYPOINT_ROUTE_MAGIC =
        "create_flight_control/navigation_profile/v6".getBytes(StandardCharsets.UTF_8);
    private static final byte[] FLIGHT_PRESET_WAYPOINT_ROUTE_MAGIC =
        "create_flight_control/navigation_profile/v7".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SELF_VARIABLE_WAYPOINT_ROUTE_MAGIC =
        "create_flight_control/navigation_profile/v8".getBytes(StandardCharsets.UTF_8);

    private NavigationProfileCanonicalizer() {
    }

    /**
     * Sends a payload to the encoder for its schema version. The version must fit the payload
     * type: a DirectFlyToV1 only with 1, and a WaypointRoute only with 2 through 17. For example,
     * schema 3 with a WaypointRoute goes to computeWaypointRouteV3Hash, while schema 1 with a
     * WaypointRoute matches no branch and throws.
     */
    public static String computeHash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.Payload payload
    ) {
        // The pattern binding unpacks target and settings so that the five-argument overload does
        // the actual encoding.
        if (schemaVersion == 1 && payload instanceof NavigationProfileDefinition.DirectFlyToV1 directFlyToV1) {
            return computeHash(schemaVersion, documentId, definitionRevision, directFlyToV1.target(), directFlyToV1.directFlyTo());
        }
        if (schemaVersion == 2 && payload instanceof NavigationProfileDefinition.WaypointRoute route) {
            return computeWaypointRouteV2Hash(schemaVersion, documentId, definitionRevision, route);
        }
        if (schemaVersion == 3 && payload instanceof NavigationProfileDefinition.WaypointRoute route) {
            return computeWaypointRouteV3Hash(schemaVersion, documentId, definitionRevision, route);
        }
        if (schemaVersion == 4 && payload instanceof NavigationProfileDefinition.WaypointRoute route) {
            return computeWaypointRouteV4Hash(schemaVersion, documentId, definitionRevision, route);
        }
        if (schemaVersion == 5 && payload instanceof NavigationProfileDefinition.WaypointRoute route) {
            return computeWaypointRouteV5Hash(schemaVersion, documentId, definitionRevision, route);
        }
        if (schemaVersion == 6 && payload instanceof NavigationProfileDefinition.WaypointRoute route) {
            return computeWaypointRouteV6Hash(schemaVersion, documentId, definitionRevision, route);
        }
        // Versions 7 through 17 share one encoder that turns optional fields on by version number
        // instead of having one method per version.
        if (
            (schemaVersion == 7 || schemaVersion == 8 || schemaVersion == 9 || schemaVersion == 10 || schemaVersion == 11
                || schemaVersion == 12 || schemaVersion == 13 || schemaVersion == 14 || schemaVersion == 15
                || schemaVersion == 16 || schemaVersion == 17)
                && payload instanceof NavigationProfileDefinition.WaypointRoute route
        ) {
            return computeWaypointRouteV7OrV8Hash(schemaVersion, documentId, definitionRevision, route);
        }
        // Reached for any version outside 1 to 17 and for any version paired with the wrong
        // payload type, such as 0, 18, or schema 2 with a DirectFlyToV1.
        throw new IllegalArgumentException("schema_payload_mismatch");
    }

    /**
     * Encodes the direct fly-to layout: header, target dimension and coordinates, five speed and
     * tolerance doubles, dwell ticks and the attitude-hold flag. It does not check that
     * schemaVersion is 1; the number is hashed exactly as passed in.
     */
    public static String computeHash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.Target target,
        final NavigationProfileDefinition.DirectFlyTo directFlyTo
    ) {
        try {
            // 256 is only the starting capacity. The buffer grows as needed, so larger payloads
            // still encode fully.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
            // DataOutputStream writes ints and longs big-endian, so the byte order, and with it
            // the hash, does not depend on the platform.
            output.writeInt(MAGIC.length);
            output.write(MAGIC);
            output.writeInt(schemaVersion);
            // The UUID is written as its two 64-bit halves, most significant first, always taking
            // 16 bytes.
            output.writeLong(documentId.getMostSignificantBits());
            output.writeLong(documentId.getLeastSignificantBits());
            output.writeLong(definitionRevision);

            // The dimension identifier is hashed through its string form. Its length prefix keeps
            // it from running into the coordinate bytes that follow.
            final byte[] dimension = target.dimension().toString().getBytes(StandardCharsets.UTF_8);
            output.writeInt(dimension.length);
            output.write(dimension);
            // doubleToLongBits folds every NaN into one bit pattern, so NaN inputs hash stably.
            // However, 0.0 and -0.0 keep different bits and so give different hashes.
            output.writeLong(Double.doubleToLongBits(target.x()));
            output.writeLong(Double.doubleToLongBits(target.y()));
            output.writeLong(Double.doubleToLongBits(target.z()));

            output.writeLong(Double.doubleToLongBits(directFlyTo.maxSpeed()));
            output.writeLong(Double.doubleToLongBits(directFlyTo.slowdownRadius()));
            output.writeLong(Double.doubleToLongBits(directFlyTo.horizontalTolerance()));
            output.writeLong(Double.doubleToLongBits(directFlyTo.verticalTolerance()));
            output.writeLong(Double.doubleToLongBits(directFlyTo.arrivalSpeedTolerance()));
            // dwellTicks takes four bytes, and the attitude-hold flag takes one byte, 0 or 1.
            output.writeInt(directFlyTo.dwellTicks());
            output.writeBoolean(directFlyTo.requestAttitudeHold());
            }

            // The digest runs only after the inner try has closed the DataOutputStream, so every
            // written field is already in the buffer.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toLowerHex(digest.digest(bytes.toByteArray()));
        } catch (final IOException impossible) {
            // Writes into a ByteArrayOutputStream do not throw IOException, so this wrapping is
            // not expected to run. It only keeps the checked exception out of the signature.
            throw new IllegalStateException("Failed to encode navigation profile", impossible);
        } catch (final NoSuchAlgorithmException impossible) {
            // Java platforms are required to provide SHA-256, so this branch likewise only
            // converts a checked exception.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Schema 2 waypoint route: profile name, dimension, each path's waypoint with its pitch, roll
     * and yaw settings, then one end-behavior byte. Only the release and hold endings are
     * accepted.
     */
    private static String computeWaypointRouteV2Hash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.WaypointRoute route
    ) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.writeInt(WAYPOINT_ROUTE_MAGIC.length);
            output.write(WAYPOINT_ROUTE_MAGIC);
            output.writeInt(schemaVersion);
            output.writeLong(documentId.getMostSignificantBits());
            output.writeLong(documentId.getLeastSignificantBits());
            output.writeLong(definitionRevision);
            // Name and dimension go through writeUtf8, whose length prefix keeps "ab" followed by
            // "c" distinct from "a" followed by "bc".
            writeUtf8(output, route.profileName());
            writeUtf8(output, route.dimension().toString());
            // The path count comes before the entries so entry boundaries are fixed. An empty
            // route writes a zero count and no entries.
            output.writeInt(route.paths().size());
            for (final NavigationProfileDefinition.PathEntry path : route.paths()) {
                output.writeLong(Double.doubleToLongBits(path.waypoint().x()));
                output.writeLong(Double.doubleToLongBits(path.waypoint().y()));
                output.writeLong(Double.doubleToLongBits(path.waypoint().z()));
                // The axis order pitch, roll, yaw is part of the layout; swapping these calls
                // changes the hash.
                writeAxis(output, path.pitch());
                writeAxis(output, path.roll());
                writeAxis(output, path.yaw());
            }
            // The switch expression must cover every EndBehavior constant, so adding a constant
            // stops compilation here until it gets a case.
            output.writeByte(switch (route.endBehavior()) {
                case RELEASE_CONTROL -> 0;
                case HOLD_LAST_TARGET -> 1;
                // HOVER is rejected here. The hover attitude fields first appear in the schema 4
                // layout.
                case HOVER -> throw new IllegalArgumentException("schema_v2_hover_not_supported");
                case APPROACH_LANDING -> throw new IllegalArgumentException("approach_landing_requires_schema_v13");
            });
            }

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toLowerHex(digest.digest(bytes.toByteArray()));
        } catch (final IOException impossible) {
            throw new IllegalStateException("Failed to encode navigation profile", impossible);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Schema 3 layout: the schema 2 fields under their own label, plus two throttle bytes after
     * each path's axis settings.
     */
    private static String computeWaypointRouteV3Hash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.WaypointRoute route
    ) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.writeInt(THROTTLED_WAYPOINT_ROUTE_MAGIC.length);
            output.write(THROTTLED_WAYPOINT_ROUTE_MAGIC);
            output.writeInt(schemaVersion);
            output.writeLong(documentId.getMostSignificantBits());
            output.writeLong(documentId.getLeastSignificantBits());
            output.writeLong(definitionRevision);
            writeUtf8(output, route.profileName());
            writeUtf8(output, route.dimension().toString());
            output.writeInt(route.paths().size());
            for (final NavigationProfileDefinition.PathEntry path : route.paths()) {
                output.writeLong(Double.doubleToLongBits(path.waypoint().x()));
                output.writeLong(Double.doubleToLongBits(path.waypoint().y()));
                output.writeLong(Double.doubleToLongBits(path.waypoint().z()));
                writeAxis(output, path.pitch());
                writeAxis(output, path.roll());
                writeAxis(output, path.yaw());
                // writeByte keeps only the low eight bits of the int, so throttle values hash
                // modulo 256. For example, 300 is written as 44, exactly like 44.
                output.writeByte(path.linearVelocityThrottle());
                output.writeByte(path.angularVelocityThrottle());
            }
            output.writeByte(switch (route.endBehavior()) {
                case RELEASE_CONTROL -> 0;
                case HOLD_LAST_TARGET -> 1;
                case HOVER -> throw new IllegalArgumentException("schema_v3_hover_not_supported");
                case APPROACH_LANDING -> throw new IllegalArgumentException("approach_landing_requires_schema_v13");
            });
            }

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toLowerHex(digest.digest(bytes.toByteArray()));
        } catch (final IOException impossible) {
            throw new IllegalStateException("Failed to encode navigation profile", impossible);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Schema 4 adds HOVER as end code 2, followed by the hover attitude; otherwise it matches the
     * schema 3 layout.
     */
    private static String computeWaypointRouteV4Hash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.WaypointRoute route
    ) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(544);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(HOVER_WAYPOINT_ROUTE_MAGIC.length);
                output.write(HOVER_WAYPOINT_ROUTE_MAGIC);
                output.writeInt(schemaVersion);
                output.writeLong(documentId.getMostSignificantBits());
                output.writeLong(documentId.getLeastSignificantBits());
                output.writeLong(definitionRevision);
                writeUtf8(output, route.profileName());
                writeUtf8(output, route.dimension().toString());
                output.writeInt(route.paths().size());
                for (final NavigationProfileDefinition.PathEntry path : route.paths()) {
                    output.writeLong(Double.doubleToLongBits(path.waypoint().x()));
                    output.writeLong(Double.doubleToLongBits(path.waypoint().y()));
                    output.writeLong(Double.doubleToLongBits(path.waypoint().z()));
                    writeAxis(output, path.pitch());
                    writeAxis(output, path.roll());
                    writeAxis(output, path.yaw());
                    output.writeByte(path.linearVelocityThrottle());
                    output.writeByte(path.angularVelocityThrottle());
                }
                output.writeByte(switch (route.endBehavior()) {
                    case RELEASE_CONTROL -> 0;
                    case HOLD_LAST_TARGET -> 1;
                    case HOVER -> 2;
                    case APPROACH_LANDING -> throw new IllegalArgumentException("approach_landing_requires_schema_v13");
                });
                // Only a HOVER ending appends the three attitude doubles. Routes with other
                // endings carry no trailing bytes, and any attitude they hold does not affect
                // their hash.
                if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER) {
                    // orElseThrow raises NoSuchElementException when a HOVER route has no hover
                    // attitude, which aborts the hash.
                    final NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
                    output.writeLong(Double.doubleToLongBits(hover.pitchDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.rollDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.yawDegrees()));
                }
            }

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toLowerHex(digest.digest(bytes.toByteArray()));
        } catch (final IOException impossible) {
            throw new IllegalStateException("Failed to encode navigation profile", impossible);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Schema 5 adds the AFN channel table before the paths. Through writeCoordinate, each waypoint
     * coordinate may be either a literal or a reference to a channel.
     */
    private static String computeWaypointRouteV5Hash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.WaypointRoute route
    ) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(768);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(AFN_VARIABLE_WAYPOINT_ROUTE_MAGIC.length);
                output.write(AFN_VARIABLE_WAYPOINT_ROUTE_MAGIC);
                output.writeInt(schemaVersion);
                output.writeLong(documentId.getMostSignificantBits());
                output.writeLong(documentId.getLeastSignificantBits());
                output.writeLong(definitionRevision);
                writeUtf8(output, route.profileName());
                writeUtf8(output, route.dimension().toString());
                // Channels are hashed in list order, so the same channels in a different order
                // give a different hash.
                output.writeInt(route.afnChannels().size());
                for (final NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
                    writeUtf8(output, channel.name());
                    // Value-kind codes SCALAR 0, XYZ 1 and POSE 2 are written explicitly rather
                    // than taken from ordinal(), so reordering the enum leaves the hash unchanged.
                    output.writeByte(switch (channel.valueKind()) {
                        case SCALAR -> 0;
                        case XYZ -> 1;
                        case POSE -> 2;
                    });
                    // Both frequency selectors are always written; only the board-address block
                    // that follows is optional.
                    writeFrequencySelector(output, channel.frequency().first());
                    writeFrequencySelector(output, channel.frequency().second());
                    // When neither selector has a board address, the channel ends here. When
                    // either has one, the marker and both addresses follow, each with its own
                    // presence flag, so an absent address takes a single zero byte.
                    if (channel.frequency().first().hasBoardAddress() || channel.frequency().second().hasBoardAddress()) {
                        // Marker ("AFNA") preceding the optional board addresses
                        output.writeInt(0x41464E41);
                        writeBoardAddress(output, channel.frequency().first().boardAddress());
                        writeBoardAddress(output, channel.frequency().second().boardAddress());
                    }
                }
                // Paths follow the whole channel table. A path's channel references are hashed by
                // channel name, not by position in the table.
                output.writeInt(route.paths().size());
                for (final NavigationProfileDefinition.PathEntry path : route.paths()) {
                    // writeCoordinate encodes each axis as a tagged literal or channel reference.
                    // When a reference is present, the literal value is left out.
                    writeCoordinate(output, path.waypoint().x(), path.xReference());
                    writeCoordinate(output, path.waypoint().y(), path.yReference());
                    writeCoordinate(output, path.waypoint().z(), path.zReference());
                    writeAxis(output, path.pitch());
                    writeAxis(output, path.roll());
                    writeAxis(output, path.yaw());
                    output.writeByte(path.linearVelocityThrottle());
                    output.writeByte(path.angularVelocityThrottle());
                }
                output.writeByte(switch (route.endBehavior()) {
                    case RELEASE_CONTROL -> 0;
                    case HOLD_LAST_TARGET -> 1;
                    case HOVER -> 2;
                    case APPROACH_LANDING -> throw new IllegalArgumentException("approach_landing_requires_schema_v13");
                });
                if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER) {
                    final NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
                    output.writeLong(Double.doubleToLongBits(hover.pitchDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.rollDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.yawDegrees()));
                }
            }

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toLowerHex(digest.digest(bytes.toByteArray()));
        } catch (final IOException impossible) {
            throw new IllegalStateException("Failed to encode navigation profile", impossible);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Schema 6 matches schema 5 except that coordinates go through writeOffsetCoordinate. That
     * helper always hashes the numeric value as an offset, then the optional reference.
     */
    private static String computeWaypointRouteV6Hash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.WaypointRoute route
    ) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(832);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(AFN_OFFSET_WAYPOINT_ROUTE_MAGIC.length);
                output.write(AFN_OFFSET_WAYPOINT_ROUTE_MAGIC);
                output.writeInt(schemaVersion);
                output.writeLong(documentId.getMostSignificantBits());
                output.writeLong(documentId.getLeastSignificantBits());
                output.writeLong(definitionRevision);
                writeUtf8(output, route.profileName());
                writeUtf8(output, route.dimension().toString());
                output.writeInt(route.afnChannels().size());
                for (final NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
                    writeUtf8(output, channel.name());
                    output.writeByte(switch (channel.valueKind()) {
                        case SCALAR -> 0;
                        case XYZ -> 1;
                        case POSE -> 2;
                    });
                    writeFrequencySelector(output, channel.frequency().first());
                    writeFrequencySelector(output, channel.frequency().second());
                    if (channel.frequency().first().hasBoardAddress() || channel.frequency().second().hasBoardAddress()) {
                        // Same board-address marker and layout as in the schema 5 encoder.
                        output.writeInt(0x41464E41);
                        writeBoardAddress(output, channel.frequency().first().boardAddress());
                        writeBoardAddress(output, channel.frequency().second().boardAddress());
                    }
                }
                output.writeInt(route.paths().size());
                for (final NavigationProfileDefinition.PathEntry path : route.paths()) {
                    // The three-argument overload passes selfSupported as false, so a
                    // SelfVariableReference is rejected in this layout.
                    writeOffsetCoordinate(output, path.waypoint().x(), path.xReference());
                    writeOffsetCoordinate(output, path.waypoint().y(), path.yReference());
                    writeOffsetCoordinate(output, path.waypoint().z(), path.zReference());
                    writeAxis(output, path.pitch());
                    writeAxis(output, path.roll());
                    writeAxis(output, path.yaw());
                    output.writeByte(path.linearVelocityThrottle());
                    output.writeByte(path.angularVelocityThrottle());
                }
                output.writeByte(switch (route.endBehavior()) {
                    case RELEASE_CONTROL -> 0;
                    case HOLD_LAST_TARGET -> 1;
                    case HOVER -> 2;
                    case APPROACH_LANDING -> throw new IllegalArgumentException("approach_landing_requires_schema_v13");
                });
                if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER) {
                    final NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
                    output.writeLong(Double.doubleToLongBits(hover.pitchDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.rollDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.yawDegrees()));
                }
            }

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toLowerHex(digest.digest(bytes.toByteArray()));
        } catch (final IOException impossible) {
            throw new IllegalStateException("Failed to encode navigation profile", impossible);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Encodes schemas 7 to 17 in one layout that adds fields as the version rises. Self references
     * start at 8, offset frames at 9, attitude control at 10, selector stack snapshots at 11, the
     * self-offset-frame flag at 12, approach landing at 13 and terminal slowdown at 15. Versions
     * 14, 16 and 17 add no field of their own, only a distinct label.
     */
    private static String computeWaypointRouteV7OrV8Hash(
        final int schemaVersion,
        final UUID documentId,
        final long definitionRevision,
        final NavigationProfileDefinition.WaypointRoute route
    ) {
        // Self references are accepted from schema 8 on. For schema 7, writeOffsetCoordinate
        // throws when it meets one.
        final boolean selfSupported = schemaVersion >= 8;
        // Chooses the label by version. Versions without their own branch fall through to the
        // selfSupported test, so 7 gets the v7 label and 8 the v8 label. The inline labels are
        // built as new arrays on every call.
        final byte[] magic = schemaVersion == 17
            ? "create_flight_control/navigation_profile/v17".getBytes(StandardCharsets.UTF_8)
            : schemaVersion == 16
            ? "create_flight_control/navigation_profile/v16".getBytes(StandardCharsets.UTF_8)
            : schemaVersion == 15
            ? "create_flight_control/navigation_profile/v15".getBytes(StandardCharsets.UTF_8)
            : schemaVersion == 14
            ? "create_flight_control/navigation_profile/v14".getBytes(StandardCharsets.UTF_8)
            : schemaVersion == 12
            ? "create_flight_control/navigation_profile/v12".getBytes(StandardCharsets.UTF_8)
            : schemaVersion == 11
            ? "create_flight_control/navigation_profile/v11".getBytes(StandardCharsets.UTF_8)
            : schemaVersion == 10
            ? "create_flight_control/navigation_profile/v10".getBytes(StandardCharsets.UTF_8)
            : schemaVersion == 9
            ? "create_flight_control/navigation_profile/v9".getBytes(StandardCharsets.UTF_8)
            : selfSupported
            ? SELF_VARIABLE_WAYPOINT_ROUTE_MAGIC
            : FLIGHT_PRESET_WAYPOINT_ROUTE_MAGIC;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(magic.length);
                output.write(magic);
                output.writeInt(schemaVersion);
                output.writeLong(documentId.getMostSignificantBits());
                output.writeLong(documentId.getLeastSignificantBits());
                output.writeLong(definitionRevision);
                writeUtf8(output, route.profileName());
                writeUtf8(output, route.dimension().toString());
                output.writeInt(route.afnChannels().size());
                for (final NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
                    writeUtf8(output, channel.name());
                    output.writeByte(switch (channel.valueKind()) {
                        case SCALAR -> 0;
                        case XYZ -> 1;
                        case POSE -> 2;
                    });
                    writeFrequencySelector(output, channel.frequency().first());
                    writeFrequencySelector(output, channel.frequency().second());
                    // From schema 11, each selector's stack snapshot and authenticated flag follow
                    // both selectors, the first selector's pair before the second's. Both pairs
                    // come before the board-address block.
                    if (schemaVersion >= 11) {
                        writeUtf8(output, channel.frequency().first().stackSnapshot());
                        output.writeBoolean(channel.frequency().first().authenticated());
                        writeUtf8(output, channel.frequency().second().stackSnapshot());
                        output.writeBoolean(channel.frequency().second().authenticated());
                    }
                    if (channel.frequency().first().hasBoardAddress() || channel.frequency().second().hasBoardAddress()) {
                        output.writeInt(0x41464E41);
                        writeBoardAddress(output, channel.frequency().first().boardAddress());
                        writeBoardAddress(output, channel.frequency().second().boardAddress());
                    }
                }
                output.writeInt(route.paths().size());
                for (final NavigationProfileDefinition.PathEntry path : route.paths()) {
                    // Passing selfSupported makes a SelfVariableReference throw under schema 7 and
                    // be encoded from schema 8 on.
                    writeOffsetCoordinate(output, path.waypoint().x(), path.xReference(), selfSupported);
                    writeOffsetCoordinate(output, path.waypoint().y(), path.yReference(), selfSupported);
                    writeOffsetCoordinate(output, path.waypoint().z(), path.zReference(), selfSupported);
                    writeAxis(output, path.pitch());
                    writeAxis(output, path.roll());
                    writeAxis(output, path.yaw());
                    output.writeByte(path.linearVelocityThrottle());
                    output.writeByte(path.angularVelocityThrottle());
                    // The flight preset is written for every version this method handles, starting
                    // at 7.
                    writeFlightPreset(output, path.flightPreset());
                    // The version-gated path fields are written in the order attitude control
                    // (10), self-offset frame (12), offset frame (9), which is not version order.
                    // This sequence is part of the layout, and changing it changes the hash of
                    // every schema 12 or later path.
                    if (schemaVersion >= 10) {
                        writeUtf8(output, path.attitudeControl().serializedName());
                    }
                    if (schemaVersion >= 12) {
                        output.writeBoolean(path.selfOffsetFrame());
                    }
                    // The offset frame is a presence flag, followed by the frame string only when
                    // present, so an absent frame costs one zero byte.
                    if (schemaVersion >= 9) {
                        output.writeBoolean(path.offsetFrame().isPresent());
                        if (path.offsetFrame().isPresent()) {
                            writeUtf8(output, path.offsetFrame().orElseThrow());
                        }
                    }
                }
                // From schema 15, terminalSlowdown sits between the paths and the end-behavior
                // byte.
                if (schemaVersion >= 15) {
                    output.writeBoolean(route.terminalSlowdown());
                }
                output.writeByte(switch (route.endBehavior()) {
                    case RELEASE_CONTROL -> 0;
                    case HOLD_LAST_TARGET -> 1;
                    case HOVER -> 2;
                    // APPROACH_LANDING gets end code 3 only from schema 13. Below that, it is
                    // rejected with the same message the older encoders use.
                    case APPROACH_LANDING -> {
                        if (schemaVersion < 13) {
                            throw new IllegalArgumentException("approach_landing_requires_schema_v13");
                        }
                        yield 3;
                    }
                });
                // As in the schema 4 to 6 layouts, only HOVER appends the attitude;
                // APPROACH_LANDING writes just its code.
                if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER) {
                    final NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
                    output.writeLong(Double.doubleToLongBits(hover.pitchDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.rollDegrees()));
                    output.writeLong(Double.doubleToLongBits(hover.yawDegrees()));
                }
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toLowerHex(digest.digest(bytes.toByteArray()));
        } catch (final IOException impossible) {
            throw new IllegalStateException("Failed to encode navigation profile", impossible);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Writes one tag byte per preset kind, then that kind's parameters: direct 0, orbit 1, follow
     * 2, smooth 3. The checks run in source order, which does not follow the tag numbers.
     */
    private static void writeFlightPreset(
        final DataOutputStream output,
        final NavigationProfileDefinition.FlightPreset preset
    ) throws IOException {
        // The direct preset is matched by identity against its shared INSTANCE and carries no
        // parameters.
        if (preset == NavigationProfileDefinition.DirectFlightPreset.INSTANCE) {
            output.writeByte(0);
            return;
        }
        // Smooth presets write a presence flag and, only when it is set, the cruise altitude. An
        // unset altitude therefore adds a single zero byte after the tag.
        if (preset instanceof NavigationProfileDefinition.SmoothDirectFlightPreset smooth) {
            output.writeByte(3);
            output.writeBoolean(smooth.cruiseAltitude().isPresent());
            if (smooth.cruiseAltitude().isPresent()) {
                // writeDouble emits the doubleToLongBits pattern, the same eight bytes that other
                // fields write explicitly.
                output.writeDouble(smooth.cruiseAltitude().get());
            }
            return;
        }
        // Follow writes only its distance. Orbit writes its radius, a direction byte and the three
        // components of its plane normal.
        if (preset instanceof NavigationProfileDefinition.FollowFlightPreset follow) {
            output.writeByte(2);
            output.writeDouble(follow.distance());
            return;
        }
        if (preset instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            output.writeByte(1);
            output.writeLong(Double.doubleToLongBits(orbit.radius()));
            // Direction codes CLOCKWISE 0 and COUNTERCLOCKWISE 1 are fixed here rather than taken
            // from ordinal().
            output.writeByte(switch (orbit.direction()) {
                case CLOCKWISE -> 0;
                case COUNTERCLOCKWISE -> 1;
            });
            output.writeLong(Double.doubleToLongBits(orbit.normalX()));
            output.writeLong(Double.doubleToLongBits(orbit.normalY()));
            output.writeLong(Double.doubleToLongBits(orbit.normalZ()));
            return;
        }
        // Any other FlightPreset implementation aborts the hash with unsupported_flight_preset.
        throw new IllegalArgumentException("unsupported_flight_preset");
    }

    /**
     * A selector hashes as its item id string followed by its dyed colour int. Two selectors with
     * the same item but different colours therefore hash differently.
     */
    private static void writeFrequencySelector(
        final DataOutputStream output,
        final AfnFrequencyAddress.FrequencySelector selector
    ) throws IOException {
        writeUtf8(output, selector.itemId().toString());
        output.writeInt(selector.dyedColor());
    }

    /**
     * Writes a presence flag. For a present address it then writes the frequency, cross-layer
     * flag, counted alias list, match mode and optional owner UUID.
     */
    private static void writeBoardAddress(
        final DataOutputStream output,
        final Optional<AfnFrequencyAddress.BoardAddress> address
    ) throws IOException {
        output.writeBoolean(address.isPresent());
        if (address.isEmpty()) {
            return;
        }
        final AfnFrequencyAddress.BoardAddress value = address.orElseThrow();
        writeUtf8(output, value.frequency());
        output.writeBoolean(value.crossLayer());
        output.writeInt(value.aliases().size());
        // Aliases keep their list order, and each carries its enabled flag, so disabling an alias
        // changes the hash.
        for (final AfnFrequencyAddress.Alias alias : value.aliases()) {
            writeUtf8(output, alias.value());
            output.writeBoolean(alias.enabled());
        }
        // Only AND is distinguished: it writes 1, and every other match mode writes 0, so non-AND
        // modes hash alike.
        output.writeByte(value.matchMode() == AfnFrequencyAddress.MatchMode.AND ? 1 : 0);
        // The owner follows the same pattern: a presence flag, then the value, with the UUID
        // written as two longs.
        output.writeBoolean(value.owner().isPresent());
        if (value.owner().isPresent()) {
            final UUID owner = value.owner().orElseThrow();
            output.writeLong(owner.getMostSignificantBits());
            output.writeLong(owner.getLeastSignificantBits());
        }
    }

    /**
     * Schema 5 coordinate encoding. With no reference, it writes tag 0 and the literal. Otherwise
     * it writes tag 1, the channel name and a component code, with no literal.
     */
    private static void writeCoordinate(
        final DataOutputStream output,
        final double literal,
        final Optional<NavigationProfileDefinition.CoordinateVariableReference> reference
    ) throws IOException {
        if (reference.isEmpty()) {
            output.writeByte(0);
            output.writeLong(Double.doubleToLongBits(literal));
            return;
        }
        // The cast accepts only AfnVariableReference; any other CoordinateVariableReference in
        // this layout fails with ClassCastException.
        final NavigationProfileDefinition.AfnVariableReference value =
            (NavigationProfileDefinition.AfnVariableReference) reference.orElseThrow();
        output.writeByte(1);
        writeUtf8(output, value.channelName());
        // Component codes VALUE 0, X 1, Y 2 and Z 3 are fixed here and reused by
        // writeOffsetCoordinate.
        output.writeByte(switch (value.component()) {
            case VALUE -> 0;
            case X -> 1;
            case Y -> 2;
            case Z -> 3;
        });
    }

    /**
     * Schema 6 entry point: delegates with selfSupported set to false.
     */
    private static void writeOffsetCoordinate(
        final DataOutputStream output,
        final double offset,
        final Optional<NavigationProfileDefinition.CoordinateVariableReference> reference
    ) throws IOException {
        writeOffsetCoordinate(output, offset, reference, false);
    }

    /**
     * Writes the offset first, then one tag byte naming the reference kind, then that kind's
     * fields: 0 none, 1 AFN channel, 2 self, 3 static self, 4 map source. The checks run in the
     * order map, static self, self, then AFN or none.
     */
    private static void writeOffsetCoordinate(
        final DataOutputStream output,
        final double offset,
        final Optional<NavigationProfileDefinition.CoordinateVariableReference> reference,
        final boolean selfSupported
    ) throws IOException {
        // The offset is hashed for every reference kind, including when a reference is present.
        output.writeLong(Double.doubleToLongBits(offset));
        // orElse(null) turns an empty Optional into null, which fails every instanceof test, so an
        // empty reference falls through to the final branch.
        if (reference.orElse(null) instanceof NavigationProfileDefinition.FcMapVariableReference map) {
            output.writeByte(4);
            // For a map reference, component X writes 1 and any other component writes 3.
            output.writeByte(map.component() == NavigationProfileDefinition.AfnVariableComponent.X ? 1 : 3);
            // The source is identified by dimension, packed block position, optional structure id
            // and source id. Only the structure id has a presence flag.
            writeUtf8(output, map.source().dimension().toString());
            output.writeLong(map.source().position().asLong());
            output.writeBoolean(map.source().structureId() != null);
            if (map.source().structureId() != null) {
                output.writeLong(map.source().structureId().getMostSignificantBits());
                output.writeLong(map.source().structureId().getLeastSignificantBits());
            }
            output.writeLong(map.source().sourceId().getMostSignificantBits());
            output.writeLong(map.source().sourceId().getLeastSignificantBits());
            return;
        }
        // Static self references take tag 3 plus an axis code: X 1, Y 2, Z 3. The switch treats
        // the reference as an enum with exactly those constants.
        if (reference.orElse(null) instanceof NavigationProfileDefinition.SelfStaticVariableReference staticSelf) {
            output.writeByte(3);
            output.writeByte(switch (staticSelf) {
                case X -> 1;
                case Y -> 2;
                case Z -> 3;
            });
            return;
        }
        // Plain self references take tag 2 with the same axis codes, but only when selfSupported
        // is true; otherwise the call throws self_reference_requires_schema_v8.
        if (reference.orElse(null) instanceof NavigationProfileDefinition.SelfVariableReference selfRef) {
            if (!selfSupported) {
                throw new IllegalArgumentException("self_reference_requires_schema_v8");
            }
            output.writeByte(2);
            output.writeByte(switch (selfRef) {
                case X -> 1;
                case Y -> 2;
                case Z -> 3;
            });
            return;
        }
        // writeBoolean writes 1 when a reference is present and 0 when absent. This flag therefore
        // doubles as tag 1 for an AFN reference and tag 0 for none, sharing the tag space with the
        // cases above.
        output.writeBoolean(reference.isPresent());
        if (reference.isEmpty()) {
            return;
        }
        // A present reference that reaches here must be an AfnVariableReference; any other kind
        // fails the cast.
        final NavigationProfileDefinition.AfnVariableReference value =
            (NavigationProfileDefinition.AfnVariableReference) reference.orElseThrow();
        writeUtf8(output, value.channelName());
        output.writeByte(switch (value.component()) {
            case VALUE -> 0;
            case X -> 1;
            case Y -> 2;
            case Z -> 3;
        });
    }

    /**
     * A string is written as a four-byte byte count followed by its UTF-8 bytes; for example, "ab"
     * becomes 00 00 00 02 61 62. A null value throws NullPointerException.
     */
    private static void writeUtf8(final DataOutputStream output, final String value) throws IOException {
        final byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(encoded.length);
        output.write(encoded);
    }

    /**
     * Each axis setting takes a tag byte: FixedAngle 0 plus degrees, VelocityDirection 1 with no
     * value, FixedAngularVelocity 2 plus radians per second. Any other setting throws
     * unsupported_axis_setting.
     */
    private static void writeAxis(
        final DataOutputStream output,
        final NavigationProfileDefinition.AxisSetting setting
    ) throws IOException {
        if (setting instanceof NavigationProfileDefinition.FixedAngle fixedAngle) {
            output.writeByte(0);
            output.writeLong(Double.doubleToLongBits(fixedAngle.degrees()));
            return;
        }
        // VelocityDirection is matched by identity against its INSTANCE.
        if (setting == NavigationProfileDefinition.VelocityDirection.INSTANCE) {
            output.writeByte(1);
            return;
        }
        if (setting instanceof NavigationProfileDefinition.FixedAngularVelocity fixedVelocity) {
            output.writeByte(2);
            output.writeLong(Double.doubleToLongBits(fixedVelocity.radiansPerSecond()));
            return;
        }
        throw new IllegalArgumentException("unsupported_axis_setting");
    }

    /**
     * Writes two hex digits per byte, high nibble first, so a 32-byte SHA-256 digest becomes 64
     * lowercase characters.
     */
    private static String toLowerHex(final byte[] bytes) {
        final char[] result = new char[bytes.length * 2];
        final char[] digits = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xff turns the signed byte into a value from 0 to 255, so byte -1 gives
            // 255 and both digits become f. Without the mask, the shift would produce a negative
            // index.
            final int value = bytes[index] & 0xff;
            // For 0x3a, the high nibble 3 and the low nibble 10 give the characters 3 and then a.
            result[index * 2] = digits[value >>> 4];
            result[index * 2 + 1] = digits[value & 0x0f];
        }
        return new String(result);
    }
}
