/*
 * Serializes a navigation profile draft, its AFN frequency selectors and FC map sources to and
 * from a network buffer for payloads in this package. writeDraft and readDraft walk the same
 * sequence (profile name, paths, AFN channels, end behavior, hover attitude, slowdown flag) and
 * hand nested values to paired helpers for references, axes, flight presets, map sources and
 * selectors. The stream has no field markers, so each writer and its reader must keep field order
 * and tag numbers in step. The readers bound counts and enum ordinals and throw
 * IllegalArgumentException on bad input.
 */
package ace.flight.network;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.FcMapSource;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class NavigationProfileBuilderPayloadCodec {
    private NavigationProfileBuilderPayloadCodec() {
    }

    static void writeDraft(RegistryFriendlyByteBuf buffer, NavigationProfileDraft draft) {
        buffer.writeUtf(draft.profileName(), 256);
        // readDraft accepts only 1 to 64 paths, so this count must stay in that range for the
        // draft to decode.
        buffer.writeVarInt(draft.paths().size());
        for (NavigationProfileDraft.PathDraft path : draft.paths()) {
            buffer.writeDouble(path.x());
            buffer.writeDouble(path.y());
            buffer.writeDouble(path.z());
            // References go out before the axes even though the PathDraft constructor takes axes
            // first; readDraft reads them into locals to keep this order.
            writeReference(buffer, path.xReference());
            writeReference(buffer, path.yReference());
            writeReference(buffer, path.zReference());
            writeAxis(buffer, path.pitch());
            writeAxis(buffer, path.roll());
            writeAxis(buffer, path.yaw());
            buffer.writeVarInt(path.linearVelocityThrottle());
            buffer.writeVarInt(path.angularVelocityThrottle());
            writeFlightPreset(buffer, path.flightPreset());
            // An absent offset frame travels as the empty string, which readOffsetFrame maps back
            // to Optional.empty.
            buffer.writeUtf(path.offsetFrame().orElse(""), 128);
            // Attitude control is sent by serialized name of at most 32 characters, not by
            // ordinal, and fromSerializedName turns it back.
            buffer.writeUtf(path.attitudeControl().serializedName(), 32);
            buffer.writeBoolean(path.selfOffsetFrame());
        }
        buffer.writeVarInt(draft.afnChannels().size());
        for (NavigationProfileDefinition.AfnChannel channel : draft.afnChannels()) {
            buffer.writeUtf(channel.name(), 128);
            // Value kind is sent by ordinal, so the constant order of AfnValueKind defines the
            // wire value.
            buffer.writeVarInt(channel.valueKind().ordinal());
            writeSelector(buffer, channel.frequency().first());
            writeSelector(buffer, channel.frequency().second());
        }
        // End behavior is also an ordinal, checked on read by readEnum against the current
        // constants.
        buffer.writeVarInt(draft.endBehavior().ordinal());
        buffer.writeDouble(draft.hoverAttitude().pitchDegrees());
        buffer.writeDouble(draft.hoverAttitude().rollDegrees());
        buffer.writeDouble(draft.hoverAttitude().yawDegrees());
        buffer.writeBoolean(draft.terminalSlowdown());
    }

    static NavigationProfileDraft readDraft(RegistryFriendlyByteBuf buffer) {
        String profileName = buffer.readUtf(256);
        int pathCount = buffer.readVarInt();
        // At least one path is required and at most 64; the check also bounds the list capacity
        // allocated below.
        if (pathCount < 1 || pathCount > 64) {
            throw new IllegalArgumentException("invalid_builder_path_count:" + pathCount);
        }
        List<NavigationProfileDraft.PathDraft> paths = new ArrayList<>(pathCount);
        for (int index = 0; index < pathCount; index++) {
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            // The three references are read into locals first because they precede the axes on the
            // wire but come after them in the constructor's argument list.
            Optional<NavigationProfileDefinition.CoordinateVariableReference> xReference = readReference(buffer);
            Optional<NavigationProfileDefinition.CoordinateVariableReference> yReference = readReference(buffer);
            Optional<NavigationProfileDefinition.CoordinateVariableReference> zReference = readReference(buffer);
            // Java evaluates arguments left to right, so these reads follow the write order:
            // pitch, roll and yaw axes, linear then angular throttle, preset, offset frame,
            // attitude name and the self offset flag.
            paths.add(new NavigationProfileDraft.PathDraft(
                x,
                y,
                z,
                readAxis(buffer),
                readAxis(buffer),
                readAxis(buffer),
                buffer.readVarInt(),
                buffer.readVarInt(),
                xReference,
                yReference,
                zReference,
                readFlightPreset(buffer),
                readOffsetFrame(buffer),
                NavigationProfileDefinition.AttitudeControl.fromSerializedName(buffer.readUtf(32)),
                buffer.readBoolean()
            ));
        }
        int channelCount = buffer.readVarInt();
        // Zero to eight channels are allowed; unlike paths, an empty channel list is valid.
        if (channelCount < 0 || channelCount > 8) {
            throw new IllegalArgumentException("invalid_builder_afn_channel_count:" + channelCount);
        }
        List<NavigationProfileDefinition.AfnChannel> channels = new ArrayList<>(channelCount);
        for (int index = 0; index < channelCount; index++) {
            String name = buffer.readUtf(128);
            // The value kind is read into a local because on the wire it sits between the name and
            // the two selectors, while the constructor takes it last.
            NavigationProfileDefinition.AfnValueKind valueKind = readEnum(
                NavigationProfileDefinition.AfnValueKind.values(),
                buffer.readVarInt(),
                "builder_afn_value_kind"
            );
            channels.add(new NavigationProfileDefinition.AfnChannel(
                name,
                new AfnFrequencyAddress(readSelector(buffer), readSelector(buffer)),
                valueKind
            ));
        }
        // The remaining reads run in argument order: end behavior, hover pitch, roll and yaw, then
        // the slowdown flag, with the already decoded channels passed in between.
        return new NavigationProfileDraft(
            profileName,
            paths,
            readEnum(NavigationProfileDraft.EndBehavior.values(), buffer.readVarInt(), "builder_end_behavior"),
            new NavigationProfileDraft.HoverAttitudeDraft(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
            ),
            channels,
            buffer.readBoolean()
        );
    }

    private static Optional<String> readOffsetFrame(RegistryFriendlyByteBuf buffer) {
        String frame = buffer.readUtf(128);
        return frame.isEmpty() ? Optional.empty() : Optional.of(frame);
    }

    static void writeFcMapSource(RegistryFriendlyByteBuf buffer, FcMapSource source) {
        // The dimension goes as its string form of up to 255 characters and is rebuilt with
        // ResourceLocation.parse on read.
        buffer.writeUtf(source.dimension().toString(), 255);
        buffer.writeBlockPos(source.position());
        // A presence flag precedes the optional structure id; a null id writes false and no UUID
        // bytes.
        buffer.writeBoolean(source.structureId() != null);
        if (source.structureId() != null) {
            buffer.writeUUID(source.structureId());
        }
        buffer.writeUUID(source.sourceId());
    }

    static FcMapSource readFcMapSource(RegistryFriendlyByteBuf buffer) {
        ResourceLocation dimension = ResourceLocation.parse(buffer.readUtf(255));
        BlockPos position = buffer.readBlockPos();

        // A false flag restores the structure id as null, mirroring how writeFcMapSource treats
        // null.
        UUID structure = buffer.readBoolean() ? buffer.readUUID() : null;

        // The source id is always last, after the optional structure id.
        return new FcMapSource(dimension, position, structure, buffer.readUUID());
    }

    private static void writeReference(
        RegistryFriendlyByteBuf buffer,
        Optional<NavigationProfileDefinition.CoordinateVariableReference> reference
    ) {
        // An empty reference writes only this false flag and nothing else.
        buffer.writeBoolean(reference.isPresent());
        if (reference.isEmpty()) {
            return;
        }
        NavigationProfileDefinition.CoordinateVariableReference value = reference.orElseThrow();
        if (value instanceof NavigationProfileDefinition.AfnVariableReference afn) {
            // Source tags are 0 for an AFN channel with its name, 1 for any other reference type,
            // 2 for self static and 3 for an FC map with its source; readReference decodes tag 1
            // as SelfVariableReference.
            buffer.writeVarInt(0);
            buffer.writeUtf(afn.channelName(), 128);
        } else if (value instanceof NavigationProfileDefinition.FcMapVariableReference map) {
            buffer.writeVarInt(3);
            writeFcMapSource(buffer, map.source());
        } else {
            buffer.writeVarInt(value instanceof NavigationProfileDefinition.SelfStaticVariableReference ? 2 : 1);
        }
        // The component ordinal comes last for every tag, after any tag-specific data.
        buffer.writeVarInt(value.component().ordinal());
    }

    private static Optional<NavigationProfileDefinition.CoordinateVariableReference> readReference(
        RegistryFriendlyByteBuf buffer
    ) {
        if (!buffer.readBoolean()) {
            return Optional.empty();
        }
        int source = buffer.readVarInt();
        // Only tags 0 to 3 are accepted; anything else stops decoding before more bytes are
        // consumed.
        if (source != 0 && source != 1 && source != 2 && source != 3) {
            throw new IllegalArgumentException("invalid_builder_coordinate_source");
        }
        // Channel name and map source are read before the component to follow the write order; for
        // other tags they stay null and go unused.
        String channelName = source == 0 ? buffer.readUtf(128) : null;
        FcMapSource mapSource = source == 3 ? readFcMapSource(buffer) : null;
        NavigationProfileDefinition.AfnVariableComponent component = readEnum(
            NavigationProfileDefinition.AfnVariableComponent.values(),
            buffer.readVarInt(),
            "builder_afn_component"
        );
        // The tag picks the reference type, with tag 0 the fallthrough case building an AFN
        // reference from the channel name.
        if (source == 3) {
            return Optional.of(new NavigationProfileDefinition.FcMapVariableReference(mapSource, component));
        }
        if (source == 2) {
            return Optional.of(NavigationProfileDefinition.SelfStaticVariableReference.fromComponent(component));
        }
        if (source == 1) {
            return Optional.of(NavigationProfileDefinition.SelfVariableReference.fromComponent(component));
        }
        return Optional.of(new NavigationProfileDefinition.AfnVariableReference(channelName, component));
    }

    static void writeSelector(RegistryFriendlyByteBuf buffer, AfnFrequencyAddress.FrequencySelector selector) {
        // Selector layout: item id, dyed color as a fixed int, stack snapshot up to 8192
        // characters, authenticated flag, then an optional board address behind a presence flag.
        buffer.writeResourceLocation(selector.itemId());
        buffer.writeInt(selector.dyedColor());
        buffer.writeUtf(selector.stackSnapshot(), 8192);
        buffer.writeBoolean(selector.authenticated());
        buffer.writeBoolean(selector.boardAddress().isPresent());
        if (selector.boardAddress().isEmpty()) {
            return;
        }
        AfnFrequencyAddress.BoardAddress address = selector.boardAddress().orElseThrow();
        buffer.writeUtf(address.frequency(), 512);
        buffer.writeBoolean(address.crossLayer());
        // readSelector accepts zero to five aliases, each sent as its text and an enabled flag.
        buffer.writeVarInt(address.aliases().size());
        for (AfnFrequencyAddress.Alias alias : address.aliases()) {
            buffer.writeUtf(alias.value(), 512);
            buffer.writeBoolean(alias.enabled());
        }
        // Match mode goes by ordinal, then the owner as a presence flag followed by a UUID only
        // when present.
        buffer.writeVarInt(address.matchMode().ordinal());
        buffer.writeBoolean(address.owner().isPresent());
        address.owner().ifPresent(buffer::writeUUID);
    }

    static AfnFrequencyAddress.FrequencySelector readSelector(RegistryFriendlyByteBuf buffer) {
        ResourceLocation itemId = buffer.readResourceLocation();
        int dyedColor = buffer.readInt();
        String stackSnapshot = buffer.readUtf(8192);
        boolean authenticated = buffer.readBoolean();
        // Without a board address the selector is complete here and the remaining board fields are
        // never read.
        if (!buffer.readBoolean()) {
            return new AfnFrequencyAddress.FrequencySelector(
                itemId,
                dyedColor,
                Optional.empty(),
                stackSnapshot,
                authenticated
            );
        }
        String frequency = buffer.readUtf(512);
        boolean crossLayer = buffer.readBoolean();
        int aliasCount = buffer.readVarInt();
        // The alias count is checked before allocating or reading, bounding the list at five
        // entries.
        if (aliasCount < 0 || aliasCount > 5) {
            throw new IllegalArgumentException("invalid_builder_afn_frequency_alias_count:" + aliasCount);
        }
        List<AfnFrequencyAddress.Alias> aliases = new ArrayList<>(aliasCount);
        for (int index = 0; index < aliasCount; index++) {
            aliases.add(new AfnFrequencyAddress.Alias(buffer.readUtf(512), buffer.readBoolean()));
        }
        AfnFrequencyAddress.MatchMode matchMode = readEnum(
            AfnFrequencyAddress.MatchMode.values(),
            buffer.readVarInt(),
            "builder_afn_frequency_match_mode"
        );
        // A false flag gives an empty owner without consuming UUID bytes.
        Optional<UUID> owner = buffer.readBoolean() ? Optional.of(buffer.readUUID()) : Optional.empty();
        return new AfnFrequencyAddress.FrequencySelector(
            itemId,
            dyedColor,
            Optional.of(new AfnFrequencyAddress.BoardAddress(
                frequency,
                crossLayer,
                aliases,
                matchMode,
                owner
            )),
            stackSnapshot,
            authenticated
        );
    }

    private static void writeAxis(RegistryFriendlyByteBuf buffer, NavigationProfileDraft.AxisDraft axis) {
        buffer.writeVarInt(axis.mode().ordinal());
        // VELOCITY_DIRECTION carries no number, so the value is written only for the other modes;
        // readAxis reads a double only for those.
        if (axis.mode() != NavigationProfileDraft.Mode.VELOCITY_DIRECTION) {
            buffer.writeDouble(axis.value());
        }
    }

    private static NavigationProfileDraft.AxisDraft readAxis(RegistryFriendlyByteBuf buffer) {
        NavigationProfileDraft.Mode mode = readEnum(
            NavigationProfileDraft.Mode.values(),
            buffer.readVarInt(),
            "builder_axis_mode"
        );
        // readEnum has already rejected bad ordinals, so the switch sees only the three modes and
        // each branch consumes exactly what writeAxis wrote.
        return switch (mode) {
            case FIXED_ANGLE -> NavigationProfileDraft.AxisDraft.fixedAngle(buffer.readDouble());
            case FIXED_ANGULAR_VELOCITY ->
                NavigationProfileDraft.AxisDraft.fixedAngularVelocity(buffer.readDouble());
            case VELOCITY_DIRECTION -> NavigationProfileDraft.AxisDraft.velocityDirection();
        };
    }

    private static void writeFlightPreset(
        RegistryFriendlyByteBuf buffer,
        NavigationProfileDefinition.FlightPreset preset
    ) {
        // The direct preset is matched by identity with its shared INSTANCE and sends only tag 0.
        if (preset == NavigationProfileDefinition.DirectFlightPreset.INSTANCE) {
            buffer.writeVarInt(0);
            return;
        }
        // Preset tags are 0 direct, 1 orbit, 2 follow and 3 smooth direct; readFlightPreset must
        // use the same numbers.
        if (
            preset
                instanceof
                NavigationProfileDefinition
                .SmoothDirectFlightPreset smooth
        ) {
            buffer.writeVarInt(3);
            // Cruise altitude is optional: a presence flag, then the double only when present.
            buffer.writeBoolean(smooth.cruiseAltitude().isPresent());
            smooth.cruiseAltitude().ifPresent(buffer::writeDouble);
            return;
        }
        if (
            preset
                instanceof
                NavigationProfileDefinition
                .FollowFlightPreset follow
        ) {
            buffer.writeVarInt(2);
            buffer.writeDouble(follow.distance());
            return;
        }
        if (
            preset
                instanceof
                NavigationProfileDefinition
                .OrbitFlightPreset orbit
        ) {
            buffer.writeVarInt(1);
            buffer.writeDouble(orbit.radius());
            // Orbit sends radius, direction ordinal and the three normal components, the order
            // readFlightPreset reads them in.
            buffer.writeVarInt(orbit.direction().ordinal());
            buffer.writeDouble(orbit.normalX());
            buffer.writeDouble(orbit.normalY());
            buffer.writeDouble(orbit.normalZ());
            return;
        }
        // Any other preset type cannot be encoded and stops writeDraft with an exception.
        throw new IllegalArgumentException("unsupported_builder_flight_preset");
    }

    private static NavigationProfileDefinition.FlightPreset readFlightPreset(RegistryFriendlyByteBuf buffer) {
        int kind = buffer.readVarInt();
        if (kind == 0) {
            return NavigationProfileDefinition.DirectFlightPreset.INSTANCE;
        }
        if (kind == 3) {
            return new NavigationProfileDefinition.SmoothDirectFlightPreset(
                buffer.readBoolean() ? Optional.of(buffer.readDouble()) : Optional.empty()
            );
        }
        if (kind == 2) {
            return new NavigationProfileDefinition.FollowFlightPreset(buffer.readDouble());
        }
        if (kind == 1) {
            double radius = buffer.readDouble();
            NavigationProfileDefinition.OrbitDirection direction = readEnum(
                NavigationProfileDefinition.OrbitDirection.values(),
                buffer.readVarInt(),
                "builder_orbit_direction"
            );
            return new NavigationProfileDefinition.OrbitFlightPreset(
                radius,
                direction,
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
            );
        }
        // A tag outside 0 to 3 means the stream is not a draft this codec wrote, so decoding
        // stops.
        throw new IllegalArgumentException("invalid_builder_flight_preset:" + kind);
    }

    /**
     * Shared bounds check that turns a wire ordinal into a constant; with three constants, ordinal
     * 3 or -1 throws "invalid_<name>:3" or "invalid_<name>:-1" instead of an
     * ArrayIndexOutOfBoundsException.
     */
    static <T> T readEnum(T[] values, int ordinal, String name) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("invalid_" + name + ":" + ordinal);
        }
        return values[ordinal];
    }
}
