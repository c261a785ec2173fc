/*
 * Resolves a waypoint route whose coordinates may refer to AFN variable channels into a route of
 * plain numbers, by sampling every referenced channel through one receiver session on the server
 * thread. resolve builds one request per referenced channel, sorts the requests by name and
 * samples them as a batch. It then checks each sample's acceptance and shape, rotates literal
 * offsets by a pose when a path names an offset frame, and adds the sampled components. The
 * session field is created lazily, reused across calls and configureLongSignal, and detached when
 * a route references no channels, when the adapter or receiver is unavailable, or on close.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnPose;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableBatchSample;
import ace.flight.compat.afn.AfnVariableChannelRequest;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.compat.afn.AfnVariableReceiverSession;
import ace.flight.compat.afn.AfnVariableRemoteState;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.compat.afn.AfnVariableSample;
import ace.flight.platform.PlatformHooks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

public final class NavigationAfnRouteResolver implements AutoCloseable {
    /**
     * Bound on a resolved coordinate's magnitude; any NaN, infinite or larger value fails
     * resolution with afn_coordinate_out_of_range.
     */
    private static final double MAX_ABSOLUTE_COORDINATE = 30_000_000.0;

    /**
     * Null until first needed; closeAll sets it back to null before detaching, so the next resolve
     * creates a fresh session.
     */
    private AfnVariableReceiverSession session;

    /**
     * Convenience overload for a terminal that has no stored identity, with no remote owner
     * generation and no infinite-range channels, so the remote-status check below is never
     * triggered.
     */
    public Result resolve(
            ServerLevel level,
            BlockPos receiverPosition,
            NavigationProfileDefinition.WaypointRoute route
    ) {
        // Name-based UUID of dimension and packed position, so the same terminal at the same spot
        // always gets the same device id.
        UUID localDeviceId = UUID.nameUUIDFromBytes((
                "create_flight_control:navigation_terminal_local:"
                        + level.dimension().location() + ":" + receiverPosition.asLong()
        ).getBytes(StandardCharsets.UTF_8));
        return resolve(
                level,
                receiverPosition,
                route,
                localDeviceId,
                AfnVariableBatchRequest.NIL_UUID,
                Set.of()
        );
    }

    public Result resolve(
            ServerLevel level,
            BlockPos receiverPosition,
            NavigationProfileDefinition.WaypointRoute route,
            UUID deviceId,
            UUID persistedRemoteOwnerGeneration,
            Set<UUID> infiniteRangeChannels
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(receiverPosition, "receiverPosition");
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(deviceId, "deviceId");
        Objects.requireNonNull(persistedRemoteOwnerGeneration, "persistedRemoteOwnerGeneration");
        Objects.requireNonNull(infiniteRangeChannels, "infiniteRangeChannels");
        // Calls off the server main thread fail at once, before the session is created, used or
        // detached.
        if (!level.getServer().isSameThread()) return Result.failed("afn_not_server_main_thread");
        Set<String> referencedNames = route.referencedAfnChannelNames();
        // A route with no channel references is ready unchanged, and a held session is detached
        // because there is nothing to sample.
        if (referencedNames.isEmpty()) {
            closeAll();
            return Result.ready(route);
        }
        if (!PlatformHooks.isAfnOperational()) {
            closeAll();
            return Result.failed("afn_adapter_unavailable");
        }
        // Keeps only referenced channels; if two channels share a name, the later one in the list
        // replaces the earlier.
        Map<String, NavigationProfileDefinition.AfnChannel> channels = new HashMap<>();
        for (NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
            if (referencedNames.contains(channel.name())) channels.put(channel.name(), channel);
        }
        if (session == null) {
            session = PlatformHooks.createAfnVariableReceiverSession();
            if (session == null) {
                closeAll();
                return Result.failed("afn_receiver_unavailable");
            }
        }
        // A referenced name with no channel definition fails here before any sampling, and the
        // session is kept.
        List<AfnVariableChannelRequest> requests = new ArrayList<>();
        for (String name : referencedNames) {
            NavigationProfileDefinition.AfnChannel channel = channels.get(name);
            if (channel == null) return Result.failed("afn_channel_missing:" + name);
            // A channel counts as infinite-range when its configuration id, not its name, is in
            // the given set.
            UUID channelId = channelConfigurationId(channel);
            requests.add(new AfnVariableChannelRequest(
                    name,
                    channelId,
                    channel.frequency(),
                    infiniteRangeChannels.contains(channelId)
            ));
        }
        // Sorting by name gives the batch a fixed order regardless of the referenced-name set's
        // iteration order.
        requests.sort(Comparator.comparing(AfnVariableChannelRequest::name));
        AfnVariableBatchSample batch = session.sampleBatch(
                level,
                receiverPosition,
                new AfnVariableBatchRequest(deviceId, persistedRemoteOwnerGeneration, requests)
        );
        // Every result from here on carries this remote state, including failures.
        AfnVariableRemoteState remoteState = AfnVariableRemoteState.from(batch);
        // If even one channel asks for infinite range, the whole resolution fails unless the
        // remote is ACTIVE, and the batch detail becomes part of the reason.
        if (requests.stream().anyMatch(AfnVariableChannelRequest::infiniteRange)
                && batch.remoteStatus() != AfnVariableRemoteStatus.ACTIVE) {
            return Result.failed("afn_remote:" + batch.detail(), remoteState);
        }
        Map<String, AfnVariableSample> samples = new HashMap<>();
        // Channels are checked one by one, and the first missing, unaccepted or mis-shaped sample
        // decides the result.
        for (String name : referencedNames) {
            NavigationProfileDefinition.AfnChannel channel = channels.get(name);
            AfnVariableSample sample = batch.samples().get(name);
            if (sample == null) return Result.failed("afn_channel_missing_sample:" + name, remoteState);
            // An unaccepted sample that is still waiting for its payload yields a WAITING result;
            // any other status yields FAILED.
            if (!sample.accepted()) return unavailableSample(name, sample.status(), remoteState);
            // SCALAR needs exactly one component and POSE needs POSE status; any other kind
            // accepts three components or a pose sample. Case order does not matter, because
            // default applies only when no named case matches.
            boolean shapeMatches = switch (channel.valueKind()) {
                case SCALAR -> sample.components().size() == 1;
                default -> sample.components().size() == 3 || sample.status() == AfnVariableReceiveStatus.POSE;
                case POSE -> sample.status() == AfnVariableReceiveStatus.POSE;
            };
            if (!shapeMatches) return Result.failed("afn_channel_type_changed:" + name, remoteState);
            samples.put(name, sample);
        }
        // Range and pose errors thrown while rebuilding the route become FAILED results whose
        // reason is the exception message, or a generic reason if the message is null.
        try {
            return Result.ready(resolveAcceptedSamples(route, samples), remoteState);
        } catch (RuntimeException invalid) {
            String message = invalid.getMessage();
            return Result.failed(
                    message == null ? "afn_coordinate_resolution_failed" : message,
                    remoteState
            );
        }
    }

    /**
     * Derives a stable id from name, value kind and both frequency selectors, so changing any of
     * them gives a different id and drops the channel from an infinite-range set keyed by the old
     * id.
     */
    public static UUID channelConfigurationId(NavigationProfileDefinition.AfnChannel channel) {
        Objects.requireNonNull(channel, "channel");
        String canonical = channel.name() + '|' + channel.valueKind() + '|'
                + selectorKey(channel.frequency().first()) + '|'
                + selectorKey(channel.frequency().second());
        return UUID.nameUUIDFromBytes(canonical.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds itemId@dyedColor, then, if there is a board address,
     * {frequency;crossLayer;matchMode;owner or -} with ;enabled:value for each alias in list
     * order. A stack snapshot adds [sdk:snapshot:authenticated], so reordering aliases alone
     * changes the key.
     */
    private static String selectorKey(AfnFrequencyAddress.FrequencySelector selector) {
        StringBuilder result = new StringBuilder()
                .append(selector.itemId()).append('@').append(selector.dyedColor());
        selector.boardAddress().ifPresent(board -> {
            result.append('{').append(board.frequency()).append(';')
                    .append(board.crossLayer()).append(';')
                    .append(board.matchMode()).append(';')
                    .append(board.owner().map(UUID::toString).orElse("-"));
            for (AfnFrequencyAddress.Alias alias : board.aliases()) {
                result.append(';').append(alias.enabled()).append(':').append(alias.value());
            }
            result.append('}');
        });
        if (selector.hasStackSnapshot()) {
            result.append("[sdk:").append(selector.stackSnapshot())
                    .append(':').append(selector.authenticated()).append(']');
        }
        return result.toString();
    }

    /**
     * Works only on samples already checked by resolve and uses no session, so it can run in
     * isolation. Each path keeps its pitch, roll, yaw, throttles and preset, while its three
     * coordinates become plain numbers and AFN references are removed from its axis references.
     */
    static NavigationProfileDefinition.WaypointRoute resolveAcceptedSamples(
            NavigationProfileDefinition.WaypointRoute route,
            Map<String, AfnVariableSample> samples
    ) {
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(samples, "samples");
        List<NavigationProfileDefinition.PathEntry> resolvedPaths = new ArrayList<>(route.paths().size());
        for (NavigationProfileDefinition.PathEntry path : route.paths()) {
            Vector3d offset = new Vector3d(
                    path.waypoint().x(),
                    path.waypoint().y(),
                    path.waypoint().z()
            );
            // The pose rotates only the literal offset; values sampled later are added after
            // rotation and are never rotated.
            if (path.offsetFrame().isPresent()) {
                AfnVariableSample frame = Objects.requireNonNull(
                        samples.get(path.offsetFrame().get()),
                        "missing_pose_sample"
                );
                // A three-component vector sample is not enough for a frame; only a sample with
                // POSE status can rotate an offset.
                if (frame.status() != AfnVariableReceiveStatus.POSE) {
                    throw new IllegalArgumentException("offset_frame_requires_pose_sample");
                }
                offset = AfnPose.fromComponents(frame.components())
                        .rotateOffset(offset.x, offset.y, offset.z);
            }
            double x = resolveCoordinate(offset.x, path.xReference(), samples);
            double y = resolveCoordinate(offset.y, path.yReference(), samples);
            double z = resolveCoordinate(offset.z, path.zReference(), samples);
            // With a frame, every axis is range-checked, because rotation can push even an
            // unreferenced literal out of range; without one, only sampled axes are checked,
            // inside resolveCoordinate.
            if (path.offsetFrame().isPresent()) {
                requireCoordinateRange(x);
                requireCoordinateRange(y);
                requireCoordinateRange(z);
            }
            resolvedPaths.add(new NavigationProfileDefinition.PathEntry(
                    new NavigationProfileDefinition.Waypoint(
                            x, y, z),
                    path.pitch(), path.roll(), path.yaw(),
                    path.linearVelocityThrottle(),
                    path.angularVelocityThrottle(),
                    path.xReference().filter(value -> !(value instanceof
                            NavigationProfileDefinition.AfnVariableReference)),
                    path.yReference().filter(value -> !(value instanceof
                            NavigationProfileDefinition.AfnVariableReference)),
                    path.zReference().filter(value -> !(value instanceof
                            NavigationProfileDefinition.AfnVariableReference)),
                    path.flightPreset(),
                    Optional.empty(),
                    path.attitudeControl(),
                    path.selfOffsetFrame()
            ));
        }
        return new NavigationProfileDefinition.WaypointRoute(
                route.profileName(),
                route.dimension(),
                resolvedPaths,
                route.endBehavior(),
                route.hoverAttitude(),
                List.of(),
                route.terminalSlowdown()
        );
    }

    /**
     * Returns the literal as is when the axis has no reference or a non-AFN one; otherwise it adds
     * the chosen component, e.g. literal 10 plus sampled X 120.5 gives 130.5.
     */
    private static double resolveCoordinate(
            double literal,
            Optional<NavigationProfileDefinition.CoordinateVariableReference> reference,
            Map<String, AfnVariableSample> samples
    ) {
        if (!(reference.orElse(null) instanceof
                NavigationProfileDefinition.AfnVariableReference value)) return literal;
        // A NullPointerException here carries its message into the FAILED reason through the catch
        // in resolve.
        AfnVariableSample sample = Objects.requireNonNull(
                samples.get(value.channelName()), "missing AFN sample"
        );
        // VALUE and X both read component 0, so a scalar channel's single value feeds any axis
        // that names VALUE.
        double sampled = switch (value.component()) {
            case VALUE, X -> sample.components().getFirst();
            case Y -> sample.components().get(1);
            case Z -> sample.components().get(2);
        };
        double resolved = literal + sampled;
        requireCoordinateRange(resolved);
        return resolved;
    }

    /**
     * Exactly ±30,000,000 passes; any larger magnitude, NaN or infinity throws.
     */
    private static void requireCoordinateRange(double value) {
        if (!Double.isFinite(value) || Math.abs(value) > MAX_ABSOLUTE_COORDINATE) {
            throw new IllegalArgumentException("afn_coordinate_out_of_range");
        }
    }

    static Result unavailableSample(String channelName, AfnVariableReceiveStatus status) {
        return unavailableSample(channelName, status, AfnVariableRemoteState.LOCAL_ONLY);
    }

    /**
     * Reason is afn_channel_ plus the name and the lower-case status, e.g. channel alt waiting
     * gives afn_channel_alt:waiting_for_payload as a WAITING result.
     */
    static Result unavailableSample(
            String channelName,
            AfnVariableReceiveStatus status,
            AfnVariableRemoteState remoteState
    ) {
        Objects.requireNonNull(channelName, "channelName");
        Objects.requireNonNull(status, "status");
        String reason = "afn_channel_" + channelName + ':'
                + status.name().toLowerCase(Locale.ROOT);
        return status == AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD
                ? Result.waiting(reason, remoteState)
                : Result.failed(reason, remoteState);
    }

    /**
     * Returns false when the adapter is down or no session can be made; a session created here is
     * the one resolve reuses later. Unlike resolve, it does not check the calling thread.
     */
    public boolean configureLongSignal(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            AfnVariableBatchRequest request
    ) {
        if (!PlatformHooks.isAfnOperational()) return false;
        if (session == null) session = PlatformHooks.createAfnVariableReceiverSession();
        return session != null
                && session.configureLongSignal(player, level, pos, request);
    }

    /**
     * False whenever no session exists yet.
     */
    public boolean requiresNewDeviceIdentity() {
        return session != null && session.requiresNewDeviceIdentity();
    }

    /**
     * The field is cleared before detach, so it stays null even if detach throws.
     */
    private void closeAll() {
        AfnVariableReceiverSession current = session;
        session = null;
        if (current != null) current.detach();
    }

    @Override
    public void close() {
        closeAll();
    }

    /**
     * Outcome of one resolve: route is non-null exactly when status is READY, and reason and
     * remoteState are never null; ready results use the reason ready.
     */
    public record Result(
            Result.Status status,
            NavigationProfileDefinition.WaypointRoute route,
            String reason,
            AfnVariableRemoteState remoteState
    ) {
        public enum Status { READY, WAITING_FOR_PAYLOAD, FAILED }

        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(remoteState, "remoteState");
            if ((status == Status.READY) != (route != null)) {
                throw new IllegalArgumentException("afn_route_result_state_mismatch");
            }
        }

        public boolean ready() {
            return status == Status.READY;
        }

        public boolean waitingForPayload() {
            return status == Status.WAITING_FOR_PAYLOAD;
        }

        public static Result ready(NavigationProfileDefinition.WaypointRoute route) {
            return ready(route, AfnVariableRemoteState.LOCAL_ONLY);
        }

        public static Result ready(
                NavigationProfileDefinition.WaypointRoute route,
                AfnVariableRemoteState remoteState
        ) {
            return new Result(
                    Status.READY,
                    Objects.requireNonNull(route, "route"),
                    "ready",
                    remoteState
            );
        }

        public static Result waiting(String reason) {
            return waiting(reason, AfnVariableRemoteState.LOCAL_ONLY);
        }

        public static Result waiting(String reason, AfnVariableRemoteState remoteState) {
            return new Result(
                    Status.WAITING_FOR_PAYLOAD,
                    null,
                    Objects.requireNonNull(reason, "reason"),
                    remoteState
            );
        }

        public static Result failed(String reason) {
            return failed(reason, AfnVariableRemoteState.LOCAL_ONLY);
        }

        public static Result failed(String reason, AfnVariableRemoteState remoteState) {
            return new Result(
                    Status.FAILED,
                    null,
                    Objects.requireNonNull(reason, "reason"),
                    remoteState
            );
        }
    }
}
