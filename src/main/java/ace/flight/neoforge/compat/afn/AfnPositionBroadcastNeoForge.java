/*
 * Bridges the flight-control mod to the AFN channel API on NeoForge. It lets navigation terminals
 * broadcast positions or poses on a SEND endpoint and sample typed values on RECEIVE endpoints.
 * The install step publishes session factories through PlatformHooks. Every live session sits in a
 * shared set, and endpoints whose release fails sit in a pending-close queue that is retried once
 * per second by server tick. Any unexpected runtime or linkage error from the API trips a one-way
 * fuse. The fuse clears the operational flag and detaches every session, after which all session
 * calls fail fast.
 */
package ace.flight.neoforge.compat.afn;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnPose;
import ace.flight.compat.afn.AfnPositionBroadcastSession;
import ace.flight.compat.afn.AfnPositionBroadcastStatus;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableBatchSample;
import ace.flight.compat.afn.AfnVariableChannelRequest;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.compat.afn.AfnVariableReceiverSession;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.compat.afn.AfnVariableSample;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;

import com.createafn.api.channel.AFNChannelApi;
import com.createafn.api.channel.ChannelCapability;
import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.ChannelFrequencyPair;
import com.createafn.api.channel.ChannelIdentity;
import com.createafn.api.channel.ChannelMode;
import com.createafn.api.channel.ChannelReception;
import com.createafn.api.channel.ChannelValue;
import com.createafn.api.channel.LongSignalStatus;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Static holder only; its private constructor stops instantiation, and all state lives in static
 * fields shared by every session on every server in the process.
 */
public final class AfnPositionBroadcastNeoForge {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * All-zero UUID passed as the owner field of every batch sample; nothing in this class ever
     * fills that field with a real owner.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Prefix hashed together with the device id to derive the channel id of a broadcast endpoint,
     * so one device always maps to the same SEND identity.
     */
    private static final String POSITION_CHANNEL = "create_flight_control:fcc_position";

    /**
     * Concurrent key sets, because RuntimeSession constructors, finish calls, the tick handler and
     * the fuse all add or remove entries, and those loops iterate over copies.
     */
    private static final Set<RuntimeSession> SESSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Holds each level/endpoint pair from the moment a release is attempted until it succeeds;
     * record equality means the same pair is queued only once.
     */
    private static final Set<PendingClose> PENDING_CLOSE = ConcurrentHashMap.newKeySet();
    private static boolean installed;
    /**
     * Volatile because the operational supplier handed to PlatformHooks may read it off the server
     * thread; once the fuse clears it, nothing in this class sets it back to true.
     */
    private static volatile boolean operational;
    /**
     * Looked up once during install; displacedRegistration treats null as "no registration can be
     * found" and skips recovery.
     */
    private static Afn163RegistrationAccess registrationAccess;

    private AfnPositionBroadcastNeoForge() {}

    /**
     * Installing twice is a no-op. A failed capability check throws before any hook or listener is
     * registered, so a rejected API leaves no partial state behind.
     */
    public static void install() {
        if (installed) {
            return;
        }
        // Both checks must pass: version 1.1 of the channel API and the typed-values capability
        // that ChannelValue.Real and location payloads rely on.
        if (!AFNChannelApi.supports(1, 1)
                || !AFNChannelApi.supports(ChannelCapability.TYPED_VALUES)) {
            throw new IllegalStateException(
                    "AFN Channel API 1.1 with typed values is required");
        }
        // Both stack predicates accept any stack; the real frequency-board checks happen later
        // inside broadcastPose and the receiver's isUsable test.
        PlatformHooks.setAfnPositionBroadcastHooks(
                () -> operational,
                stack -> true,
                Session::new,
                ReceiverSession::new,
                stack -> true);
        PlatformHooks.setAfnFrequencyAddressFactory(
                AfnPositionBroadcastNeoForge::captureFrequencyAddress);
        // Flipped to operational only after the listeners are registered, so no session can run
        // before the tick and stopping handlers exist.
        registrationAccess = Afn163RegistrationAccess.installed();
        NeoForge.EVENT_BUS.addListener(AfnPositionBroadcastNeoForge::onServerStopping);
        NeoForge.EVENT_BUS.addListener(AfnPositionBroadcastNeoForge::onServerTick);
        operational = true;
        installed = true;
    }

    /**
     * Address factory registered with PlatformHooks; each of the two stacks is captured
     * independently into a selector.
     */
    private static AfnFrequencyAddress captureFrequencyAddress(
            ServerLevel level,
            ItemStack first,
            ItemStack second) {
        return new AfnFrequencyAddress(capture(level, first), capture(level, second));
    }

    /**
     * An empty or null stack keeps the plain selector built by fromStack. A real stack also stores
     * a one-count copy serialized with the level's registries, plus whether the API sees it as an
     * authenticated board. For example, a stack of 16 boards is saved as a count of 1, which
     * restore later demands exactly.
     */
    private static AfnFrequencyAddress.FrequencySelector capture(
            ServerLevel level,
            ItemStack stack) {
        AfnFrequencyAddress.FrequencySelector selector =
                AfnFrequencyAddress.FrequencySelector.fromStack(stack);
        if (stack == null || stack.isEmpty()) {
            return selector;
        }
        return selector.withStackSnapshot(
                stack.copyWithCount(1).save(level.registryAccess()).toString(),
                AFNChannelApi.isAuthenticatedFrequencyBoard(stack));
    }

    private static ItemStack restore(
            ServerLevel level,
            AfnFrequencyAddress.FrequencySelector selector) {
        // Selectors without a snapshot come from the older address format. They are accepted only
        // when they carry no board address and do not resolve to a frequency board; otherwise the
        // caller must recapture the address.
        if (!selector.hasStackSnapshot()) {
            ItemStack legacy = selector.toStack();
            if (selector.hasBoardAddress() || AFNChannelApi.isFrequencyBoard(legacy)) {
                throw new IllegalArgumentException("afn_legacy_channel_requires_recapture");
            }
            return legacy;
        }
        // Parsing the stored SNBT can fail in two ways: with CommandSyntaxException, which is
        // rewrapped below, or with an empty Optional. Both surface as IllegalArgumentException,
        // which callers report as an invalid frequency.
        try {
            ItemStack stack = ItemStack.parse(
                    level.registryAccess(),
                    TagParser.parseTag(selector.stackSnapshot()))
                    .orElseThrow(() ->
                            new IllegalArgumentException("invalid_afn_stack_snapshot"));
            // The parsed stack must match the capture on three points: the same registry item id,
            // a count of exactly 1, and the same authenticated-board flag. Otherwise the snapshot
            // is rejected.
            if (!BuiltInRegistries.ITEM.getKey(stack.getItem())
                    .equals(selector.itemId())
                    || stack.getCount() != 1
                    || AFNChannelApi.isAuthenticatedFrequencyBoard(stack)
                            != selector.authenticated()) {
                throw new IllegalArgumentException("afn_stack_snapshot_mismatch");
            }
            return stack;
        } catch (CommandSyntaxException exception) {
            throw new IllegalArgumentException("invalid_afn_stack_snapshot", exception);
        }
    }

    /**
     * Rebuilds the live frequency pair from a stored address, so any snapshot error from restore
     * propagates as IllegalArgumentException.
     */
    private static ChannelFrequencyPair frequencies(
            ServerLevel level,
            AfnFrequencyAddress address) {
        return ChannelFrequencyPair.of(
                restore(level, address.first()),
                restore(level, address.second()));
    }

    /**
     * Shared lifecycle for sender and receiver sessions. Construction registers the session for
     * the stopping handler and the fuse, and finish unregisters it and marks it ended.
     */
    private abstract static class RuntimeSession {
        /**
         * Diagnostic session id passed to every AfnEndpointDiagnostics.observe call made by this
         * session, grouping its endpoints for later failure dumps.
         */
        final long diagnosticSession = AfnEndpointDiagnostics.newSession();
        /**
         * Last level seen by requireThread; dispose uses it when releasing endpoints, and the
         * stopping handler uses it to match the session to a server.
         */
        ServerLevel level;
        boolean ended;

        RuntimeSession() {
            SESSIONS.add(this);
        }

        abstract void detach();

        /**
         * Precondition for every endpoint operation: the session is not ended, the adapter is
         * still operational, and the caller is on the owning server's thread. The
         * IllegalStateException it throws is a RuntimeException, so public entry points route it
         * into the fuse.
         */
        void requireThread(ServerLevel next) {
            if (ended || !operational || !next.getServer().isSameThread()) {
                throw new IllegalStateException("afn_session_unavailable");
            }
            level = next;
        }

        void finish() {
            ended = true;
            SESSIONS.remove(this);
        }

        /**
         * Finishes first, so a fuse tripped by a failing endpoint below cannot detach this session
         * a second time. With release set, each endpoint goes through closeEndpoint and may be
         * queued; otherwise it is only detached.
         */
        void dispose(Collection<ChannelEndpoint> endpoints, boolean release) {
            finish();
            for (ChannelEndpoint endpoint : endpoints) {
                try {
                    if (release) {
                        closeEndpoint(level, endpoint);
                    } else {
                        detachEndpoint(endpoint);
                    }
                } catch (RuntimeException | LinkageError error) {
                    tripOperationalFuse(error);
                }
            }
        }
    }

    /**
     * Record equality (level and endpoint) lets closeEndpoint remove exactly the entry it added.
     */
    private record PendingClose(ServerLevel level, ChannelEndpoint endpoint) {}

    /**
     * Already-closed endpoints are left alone; detaching keeps whatever registration the endpoint
     * holds.
     */
    private static void detachEndpoint(ChannelEndpoint endpoint) {
        if (!endpoint.closed()) {
            endpoint.detach();
        }
    }

    /**
     * Refuses to reuse an identity while an earlier endpoint with that identity still awaits
     * release on the same server. The IllegalArgumentException maps to INVALID_FREQUENCY or a
     * false result in the callers. Pending entries from other servers are ignored.
     */
    private static void requireNoPendingIdentity(
            ServerLevel level,
            ChannelIdentity identity) {
        for (PendingClose pending : PENDING_CLOSE) {
            if (pending.level().getServer() == level.getServer()
                    && pending.endpoint().identity().equals(identity)) {
                throw new IllegalArgumentException(
                        "afn_registration_release_pending");
            }
        }
    }

    // Endpoints whose release fails stay queued and are retried on server ticks.
    private static boolean closeEndpoint(ServerLevel level, ChannelEndpoint endpoint) {
        if (endpoint == null) {
            return true;
        }
        // Queued before the attempt, so an exception thrown by attempt leaves the entry in place
        // for the tick retry; a false return also leaves it queued and reports failure to the
        // caller.
        PendingClose pending = new PendingClose(level, endpoint);
        PENDING_CLOSE.add(pending);
        if (AfnEndpointRelease.attempt(endpoint)) {
            PENDING_CLOSE.remove(pending);
            return true;
        }
        return false;
    }

    /**
     * Runs on every post-tick but does work only when the tick count is a multiple of 20. At the
     * standard 20 ticks per second that is about once a second, for example on ticks 0, 20 and 40.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        // Iterates a snapshot so successful releases can be removed while looping; entries
        // belonging to another server in the same process are skipped.
        for (PendingClose pending : Set.copyOf(PENDING_CLOSE)) {
            if (pending.level().getServer() != event.getServer()) {
                continue;
            }
            try {
                if (AfnEndpointRelease.attempt(pending.endpoint())) {
                    PENDING_CLOSE.remove(pending);
                }
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
            }
        }
    }

    /**
     * Detaches rather than releases sessions of the stopping server, including sessions whose
     * level was never set. Their pending releases are then dropped without a retry, and the
     * diagnostics for that server are cleared.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        for (RuntimeSession session : Set.copyOf(SESSIONS)) {
            if (session.level != null && session.level.getServer() != event.getServer()) {
                continue;
            }
            session.detach();
        }
        PENDING_CLOSE.removeIf(pending -> pending.level().getServer()
                == event.getServer());
        AfnEndpointDiagnostics.forgetServer(event.getServer());
    }

    /**
     * Sender session: owns at most one SEND endpoint for one device. It also caches the last
     * transmitted pose, the sampling deadline and the long-signal mode, so that repeated broadcast
     * calls transmit only meaningful changes.
     */
    private static final class Session extends RuntimeSession
            implements AfnPositionBroadcastSession {
        /**
         * Null until the first ensure and again after close, detach, or a disable that left a
         * registration behind.
         */
        private ChannelEndpoint endpoint;
        /**
         * Pose most recently sent; null forces the next sampling window to transmit regardless of
         * movement.
         */
        private AfnPose lastPose;
        private boolean lastOrientation;
        /**
         * Game time before which a new sample is not considered; reset to 0 whenever a new
         * endpoint is created.
         */
        private long nextSample;
        /**
         * Long-signal mode last applied to the endpoint; null means unknown, which makes the next
         * broadcastPose push the mode once.
         */
        private Boolean remoteEnabled;
        /**
         * One-count copies of the stacks last applied as frequencies, compared by item and
         * components to detect board changes.
         */
        private ItemStack lastFirst = ItemStack.EMPTY;
        private ItemStack lastSecond = ItemStack.EMPTY;
        /**
         * Anchor last applied to the endpoint; moveTo is called only when the level instance or
         * block position differs.
         */
        private ServerLevel anchorLevel;
        private BlockPos anchorPos;

        /**
         * Brings the single endpoint in line with the requested device, anchor and frequency
         * boards. A different device closes the old endpoint and creates a new SEND endpoint with
         * fresh caches; the same device only moves or retunes the existing one. Attachment is
         * requested only if not already requested.
         */
        private void ensure(
                ServerLevel level,
                BlockPos pos,
                UUID deviceId,
                ItemStack first,
                ItemStack second) {
            requireThread(level);
            // The channel id is a name-based UUID over the prefix plus the device id, so the same
            // device always yields the same identity across sessions and restarts.
            ChannelIdentity identity = new ChannelIdentity(
                    deviceId,
                    UUID.nameUUIDFromBytes((POSITION_CHANNEL + deviceId)
                            .getBytes(StandardCharsets.UTF_8)));
            // Checked before any reuse or creation, so a still-pending release of this identity
            // blocks the call with IllegalArgumentException instead of creating a duplicate
            // endpoint.
            requireNoPendingIdentity(level, identity);
            if (endpoint != null && !identity.equals(endpoint.identity())) {
                closeEndpoint(level, endpoint);
                endpoint = null;
            }

            if (endpoint == null) {
                endpoint = AfnEndpointDiagnostics.observe(
                        AFNChannelApi.createEndpoint(
                        level,
                        pos,
                        ChannelFrequencyPair.of(first, second),
                        ChannelMode.SEND,
                        identity),
                        diagnosticSession,
                        level,
                        pos);
                // Fresh endpoint: the stacks are cached, and the pose, the sampling deadline and
                // the long-signal mode are reset so the next broadcastPose resends both.
                lastFirst = first.copyWithCount(1);
                lastSecond = second.copyWithCount(1);
                lastPose = null;
                nextSample = 0L;
                remoteEnabled = null;
            } else {
                if (anchorLevel != level || !pos.equals(anchorPos)) {
                    endpoint.moveTo(level, pos);
                }
                // ItemStack.isSameItemSameComponents ignores count, so changing only the stack
                // size does not retune the endpoint.
                if (!ItemStack.isSameItemSameComponents(first, lastFirst)
                        || !ItemStack.isSameItemSameComponents(second, lastSecond)) {
                    endpoint.setFrequencies(ChannelFrequencyPair.of(first, second));
                    lastFirst = first.copyWithCount(1);
                    lastSecond = second.copyWithCount(1);
                }
            }
            anchorLevel = level;
            anchorPos = pos.immutable();
            // After the anchor fields are updated, attach is requested only when it has not been
            // requested before; a detached session's endpoint is therefore re-attached on the next
            // call.
            if (!endpoint.attachmentRequested()) {
                endpoint.attach();
            }
        }

        /**
         * Enabling needs a player on the same server as the level and the LONG_SIGNAL capability;
         * otherwise it returns false without touching the endpoint mode. The result is true only
         * when the reported registration matches the request.
         */
        @Override
        public boolean configureLongSignal(
        ServerPlayer player,
        ServerLevel level,
        BlockPos pos,
        UUID deviceId,
        ItemStack first,
        ItemStack second,
        boolean enabled) {
        try {
            ensure(level, pos, deviceId, first, second);
            LongSignalStatus status;
            if (enabled) {
                if (player == null
                        || player.serverLevel().getServer() != level.getServer()
                        || !AFNChannelApi.supports(
                        ChannelCapability.LONG_SIGNAL)) {
                    return false;
                }
                status = endpoint.requestLongSignal(player);
            } else {
                status = endpoint.disableLongSignal();
            }
            // Stores the actual registration state, so a later broadcastPose whose infinite flag
            // differs from it pushes the mode again.
            remoteEnabled = status.registered();
            // If disabling still reports a registration, the endpoint is released and dropped; the
            // method then returns false, and the next ensure builds a new endpoint.
            if (!enabled && status.registered()) {
                closeEndpoint(level, endpoint);
                endpoint = null;
            }
            return status.registered() == enabled;
        } catch (IllegalArgumentException invalid) {
            return false;
        } catch (RuntimeException | LinkageError error) {
            tripOperationalFuse(error);
            return false;
        }
    }

        /**
         * Position-only convenience form. It wraps the vector in a seven-component pose with
         * rotation values 0, 0, 0 and 1.0 and orientation off, so only the location is
         * transmitted.
         */
        @Override
        public AfnPositionBroadcastStatus broadcast(
                ServerLevel level,
                BlockPos pos,
                UUID deviceId,
                UUID structureId,
                ItemStack first,
                ItemStack second,
                boolean infinite,
                UUID generation,
                Vec3 position) {
            return broadcastPose(
                    level,
                    pos,
                    deviceId,
                    structureId,
                    first,
                    second,
                    infinite,
                    generation,
                    new AfnPose(
                            position.x,
                            position.y,
                            position.z,
                            0.0,
                            0.0,
                            0.0,
                            1.0),
                    false);
        }

        /**
         * Validates the boards and coordinates before touching the endpoint. It then aligns the
         * long-signal mode and transmits at most once per 10-tick window, and only when the pose
         * moved or the mode changed. Finally it reports broadcast or long-signal status.
         * IllegalArgumentException from any step means an invalid frequency; other runtime and
         * linkage errors trip the fuse.
         */
        @Override
        public AfnPositionBroadcastStatus broadcastPose(
                ServerLevel level, BlockPos pos, UUID deviceId, UUID structureId,
                ItemStack first, ItemStack second, boolean infinite, UUID generation,
                AfnPose pose, boolean orientation) {
            try {
                // At least one of the two stacks must be a frequency board; the other may be
                // anything, including empty.
                if (!AFNChannelApi.isFrequencyBoard(first)
                        && !AFNChannelApi.isFrequencyBoard(second)) {
                    return AfnPositionBroadcastStatus.MISSING_FREQUENCY_BOARD;
                }
                // Each axis is checked separately against 30,000,000 in absolute value. For
                // example, x = -30,000,001 returns POSITION_OUT_OF_RANGE, and no endpoint is
                // created or moved.
                if (Math.abs(pose.x()) > 30_000_000.0D
                        || Math.abs(pose.y()) > 30_000_000.0D
                        || Math.abs(pose.z()) > 30_000_000.0D) {
                    return AfnPositionBroadcastStatus.POSITION_OUT_OF_RANGE;
                }
                ensure(level, pos, deviceId, first, second);
                if (!endpoint.configured()) {
                    return AfnPositionBroadcastStatus.INVALID_FREQUENCY;
                }
                // The mode is pushed only when it is unknown or differs from the requested
                // infinite flag, so steady calls do not repeat restore or disable requests.
                if (remoteEnabled == null || remoteEnabled != infinite) {
                    if (infinite) {
                        endpoint.restoreLongSignal();
                    } else {
                        endpoint.disableLongSignal();
                    }
                    remoteEnabled = infinite;
                }

                // The deadline uses game time, so the window is counted in level ticks: a call at
                // tick 100 sets nextSample to 110, and calls at ticks 101 to 109 skip sampling.
                long now = level.getGameTime();
                if (lastPose == null
                        || orientation != lastOrientation
                        || now >= nextSample) {
                    // The deadline advances whenever the window opens, even if nothing is sent. A
                    // pose that keeps changing by tiny amounts is therefore looked at only every
                    // 10 ticks.
                    nextSample = now + 10L;
                    // Sends on the first pose or a mode change. It also sends when the squared
                    // distance exceeds 0.0625 (0.25 blocks): moving from (0,0,0) to (0.2,0,0)
                    // gives 0.04 and is skipped, while (0.3,0,0) gives 0.09 and is sent. In
                    // orientation mode, any rotation difference reported by rotationDiffers also
                    // triggers a send.
                    if (lastPose == null
                            || orientation != lastOrientation
                            || new Vec3(pose.x(), pose.y(), pose.z())
                            .distanceToSqr(new Vec3(
                                    lastPose.x(), lastPose.y(), lastPose.z())) > 0.25D * 0.25D
                            || (orientation && pose.rotationDiffers(lastPose))) {
                        // Orientation mode sends the full pose components as a Real value;
                        // otherwise a location value built from the three coordinates is sent.
                        endpoint.setTransmission(
                                15,
                                orientation
                                        ? new ChannelValue.Real(pose.components())
                                        : ChannelValue.location(
                                        pose.x(),
                                        pose.y(),
                                        pose.z()));
                        lastPose = pose;
                        lastOrientation = orientation;
                    }
                                        // The range refresh runs once per opened window, whether
                                        // or not the pose was transmitted.
                                        AfnCreateRangeRefresh.refresh(
                            level, pos, first, second);
                }
                if (!infinite) {
                    return AfnPositionBroadcastStatus.BROADCASTING;
                }
                // In infinite mode the status reflects whether the long signal is actually
                // effective; the reason decides which status is shown, and unlisted reasons fall
                // back to REMOTE_REGISTRATION_FAILED.
                LongSignalStatus status = endpoint.longSignalStatus();
                if (status.effective()) {
                    return AfnPositionBroadcastStatus.BROADCASTING_INFINITE;
                }
                return switch (status.reason()) {
                    case REGISTRATION_MISSING ->
                            AfnPositionBroadcastStatus.REMOTE_CONFIGURATION_CLEARED;
                    case FEATURE_DISABLED ->
                            AfnPositionBroadcastStatus.REMOTE_DISABLED;
                    case AUTHENTICATION_REQUIRED ->
                            AfnPositionBroadcastStatus.AUTH_BOARD_REQUIRED;
                    case AUTHENTICATION_UNBOUND ->
                            AfnPositionBroadcastStatus.AUTH_BOARD_INVALID;
                    case PHYSICAL_UNAVAILABLE ->
                            AfnPositionBroadcastStatus.REMOTE_STRUCTURE_UNAVAILABLE;
                    default -> AfnPositionBroadcastStatus.REMOTE_REGISTRATION_FAILED;
                };
            } catch (IllegalArgumentException invalid) {
                // Covers snapshot errors, pending-release conflicts and any other
                // IllegalArgumentException thrown during validation or endpoint setup.
                return AfnPositionBroadcastStatus.INVALID_FREQUENCY;
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
                return AfnPositionBroadcastStatus.ERROR;
            }
        }

        /**
         * Ends the session but only detaches the endpoint; it is called by the stopping handler
         * and the fuse, and repeated calls do nothing once ended.
         */
        @Override
        public void detach() {
            if (ended) {
                return;
            }
            ChannelEndpoint current = endpoint;
            endpoint = null;
            dispose(current == null ? List.of() : List.of(current), false);
        }

        /**
         * Ends the session and releases the endpoint through closeEndpoint, queuing it for the
         * tick retry if the first release attempt fails.
         */
        @Override
        public void close() {
            if (ended) {
                return;
            }
            ChannelEndpoint current = endpoint;
            endpoint = null;
            dispose(current == null ? List.of() : List.of(current), true);
        }
    }

    /**
     * Receiver session: keeps one RECEIVE endpoint per requested channel for the current device.
     * It can take over registrations left at another anchor, and it flags identity conflicts that
     * the caller must resolve with a new device identity.
     */
    private static final class ReceiverSession extends RuntimeSession
            implements AfnVariableReceiverSession {
        /**
         * Random device id used only by single-address probes. Because ensure releases all
         * receivers whenever the device changes, alternating probes and batch requests in one
         * session rebuilds endpoints each time.
         */
        private final UUID probeDeviceId = UUID.randomUUID();
        /**
         * Keyed by the endpoint channel id from each request; a plain HashMap, since every access
         * happens after requireThread on the server thread.
         */
        private final Map<UUID, Receiver> receivers =
                new java.util.HashMap<>();
        /**
         * Device that owns the receivers currently in the map; null until the first ensure.
         */
        private UUID deviceId;
        /**
         * Set by recoverRegistration when another live holder owns the identity, and cleared only
         * at the start of configureLongSignal.
         */
        private boolean identityConflict;

        @Override
        public boolean requiresNewDeviceIdentity() {
            return identityConflict;
        }

        // Returns the existing registration when it is anchored somewhere other than this block.
        private Afn163RegistrationAccess.Registration displacedRegistration(
                ServerLevel level, BlockPos pos, ChannelIdentity identity) {
            // The registration counts as displaced when it lives in a different level instance, at
            // a different position, or on a different physical structure. The structure is
            // compared only if one can be found.
            if (registrationAccess == null) {
                return null;
            }
            Afn163RegistrationAccess.Registration registration =
                    registrationAccess.find(level, identity);
            if (registration == null) {
                return null;
            }
            // The structure id is looked up reflectively through a getUniqueId method on the
            // containing sub-level. Any failure, including a null sub-level or a missing method,
            // leaves it null, and then only level and position are compared.
            UUID structure = null;
            try {
                Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                        level, pos, level.getBlockEntity(pos));
                structure = (UUID) subLevel.getClass()
                        .getMethod("getUniqueId").invoke(subLevel);
            } catch (Exception ignored) {}
            if (registration.level() == level
                    && registration.position().equals(pos)
                    && (structure == null
                    || Objects.equals(structure,
                    registration.physicalStructure()))) {
                return null;
            }
            return registration;
        }

        // Releases a registration left at an old anchor so this block can take it over.
        private boolean recoverRegistration(
                ServerPlayer player, ServerLevel level, BlockPos pos,
                UUID device, AfnVariableChannelRequest channel) {
            // Recovery is skipped (success) when the registration is missing or already anchored
            // at this block.
            ChannelIdentity identity =
                    new ChannelIdentity(device, channel.endpointChannelId());
            Afn163RegistrationAccess.Registration registration =
                    displacedRegistration(level, pos, identity);
            if (registration == null) {
                return true;
            }
            // Taking over an infinite-range registration requires a living, non-spectator player
            // on the same server with write access to the channel's restored frequencies. A
            // snapshot error here throws IllegalArgumentException to the caller.
            if (channel.infiniteRange()
                    && (player == null
                    || player.serverLevel().getServer() != level.getServer()
                    || player.isSpectator()
                    || !player.isAlive()
                    || !AFNChannelApi.accessFor(frequencies(level,
                    channel.frequency()), player.getUUID()).canWrite())) {
                return false;
            }
            ServerLevel oldLevel = registration.level();
            BlockPos oldPos = registration.position();
            // If the old anchor is loaded and still holds a different navigation terminal claiming
            // this device, the identity is in use, so the caller is told to pick a new device
            // identity.
            if (oldLevel.hasChunkAt(oldPos)
                    && oldLevel.getBlockEntity(oldPos)
                    instanceof NavigationTerminalBlockEntity original
                    && original != level.getBlockEntity(pos)
                    && original.ownsAfnDeviceIdentity(device)) {
                identityConflict = true;
                return false;
            }
            // The same conflict is raised when the registration itself reports that its original
            // holder may still exist, even if its chunk is not loaded.
            if (registration.originalMayExist()) {
                identityConflict = true;
                return false;
            }
            // A third conflict case: another receiver session already has an endpoint with this
            // identity that requested attachment.
            for (RuntimeSession session : SESSIONS) {
                if (session != this
                        && session instanceof ReceiverSession other) {
                    for (Receiver receiver : other.receivers.values()) {
                        if (identity.equals(
                                receiver.endpoint.identity())
                                && receiver.endpoint.attachmentRequested()) {
                            identityConflict = true;
                            return false;
                        }
                    }
                }
            }
            // This session's own receiver for the channel is detached and dropped, so the cleanup
            // endpoint below is the only one holding the identity while it is released.
            Receiver current = receivers.remove(
                    channel.endpointChannelId());
            if (current != null) {
                detachEndpoint(current.endpoint);
            }
            requireNoPendingIdentity(level, identity);
            // A short-lived RECEIVE endpoint is created at the old anchor with the old identity,
            // only so that closing it releases the stale registration there.
            ChannelEndpoint cleanup = AfnEndpointDiagnostics.observe(
                    AFNChannelApi.createEndpoint(
                    oldLevel, oldPos, frequencies(oldLevel,
                    channel.frequency()), ChannelMode.RECEIVE, identity),
                    diagnosticSession, oldLevel, oldPos);
            // A queued release counts as failure; until the tick retry succeeds,
            // requireNoPendingIdentity blocks new endpoints with this identity.
            if (!closeEndpoint(oldLevel, cleanup)) {
                return false;
            }
            LOGGER.info("Recovered displaced CFC AFN registration "
                            + "device={} channel={} oldAnchor={} newAnchor={}",
                    device, channel.endpointChannelId(), oldPos, pos);
            return true;
        }

        /**
         * Returns a receiver for the channel, attached at this anchor with the requested
         * frequencies. It reuses, moves or retunes the existing endpoint and creates a new one
         * only when none exists or the old one is closed.
         */
        private Receiver ensure(
                ServerLevel level,
                BlockPos pos,
                UUID device,
                AfnVariableChannelRequest channel) {
            requireThread(level);
            // Switching devices releases every existing receiver, because their identities were
            // built from the previous device id.
            if (deviceId != null && !deviceId.equals(device)) {
                for (Receiver receiver : receivers.values()) {
                    closeEndpoint(level, receiver.endpoint);
                }
                receivers.clear();
            }
            deviceId = device;
            requireNoPendingIdentity(
                    level,
                    new ChannelIdentity(device,
                            channel.endpointChannelId()));
            Receiver receiver = receivers.get(channel.endpointChannelId());
            // Frequencies are restored and validated only when the receiver is new or its stored
            // address differs, so a steady channel skips snapshot parsing.
            boolean changed = receiver == null
                    || !channel.frequency().equals(receiver.address);
            ChannelFrequencyPair pair =
                    changed ? frequencies(level, channel.frequency()) : null;
            // Frequencies that restore without error but that the API does not consider usable are
            // rejected with the same IllegalArgumentException as a bad snapshot.
            if (changed && !AFNChannelApi.isUsable(pair)) {
                throw new IllegalArgumentException("invalid_afn_frequency");
            }
            // A closed endpoint is replaced by a new Receiver, which also discards its cached
            // sample, change version and long-signal mode.
            if (receiver == null || receiver.endpoint.closed()) {
                if (pair == null) {
                    pair = frequencies(level, channel.frequency());
                }
                ChannelEndpoint endpoint = AfnEndpointDiagnostics.observe(AFNChannelApi.createEndpoint(
                        level,
                        pos,
                        pair,
                        ChannelMode.RECEIVE,
                        new ChannelIdentity(device, channel.endpointChannelId())),
                        diagnosticSession,
                        level,
                        pos);
                receiver = new Receiver(endpoint);
                receivers.put(channel.endpointChannelId(), receiver);
            } else {
                if (receiver.level != level || !pos.equals(receiver.pos)) {
                    receiver.endpoint.moveTo(level, pos);
                }
                if (changed) {
                    receiver.endpoint.setFrequencies(pair);
                }
            }
            // The address and anchor are recorded only after the endpoint accepted the changes, so
            // a failure above leaves the old values for the next comparison.
            receiver.address = channel.frequency();
            if (!receiver.endpoint.attachmentRequested()) {
                receiver.endpoint.attach();
            }
            receiver.level = level;
            receiver.pos = pos.immutable();
            return receiver;
        }

        /**
         * Probes a single address as a local-range channel named "probe" under the session's
         * random device id. Invalid addresses map to INVALID_FREQUENCY, and other failures trip
         * the fuse and return ERROR.
         */
        @Override
        public AfnVariableSample sample(
                ServerLevel level,
                BlockPos pos,
                AfnFrequencyAddress address) {
            AfnVariableChannelRequest request =
                    new AfnVariableChannelRequest(
                            "probe", probeDeviceId, address, false);
            try {
                return ensure(
                        level,
                        pos,
                        probeDeviceId,
                        request).sample();
            } catch (IllegalArgumentException invalid) {
                return AfnVariableSample.status(
                        AfnVariableReceiveStatus.INVALID_FREQUENCY);
            } catch (RuntimeException | LinkageError error) {
                tripOperationalFuse(error);
                return AfnVariableSample.status(AfnVariableReceiveStatus.ERROR);
            }
        }

        /**
         * Prepares a receiver for every requested channel, recovering displaced registrations
         * first. It then hands the desired long-signal state per endpoint to
         * AfnLongSignalTransaction. Any channel that cannot be recovered aborts the whole batch
         * with false before the transaction runs.
         */
        @Override
        public boolean configureLongSignal(
        ServerPlayer player,
        ServerLevel level,
        BlockPos pos,
        AfnVariableBatchRequest request) {
    try {
            // Cleared at the start so the flag reflects only conflicts found during this call.
            identityConflict = false;
            requireThread(level);
            // Any infinite channel in the batch needs a player on the same server and the
            // LONG_SIGNAL capability; otherwise nothing is changed.
            if (request.requestsInfiniteRange()
                    && (player == null
                    || player.serverLevel().getServer() != level.getServer()
                    || !AFNChannelApi.supports(ChannelCapability.LONG_SIGNAL))) {
                return false;
            }
            List<AfnLongSignalTransaction.Change> changes =
                    new java.util.ArrayList<>();
            for (AfnVariableChannelRequest channel : request.channels()) {
                if (!recoverRegistration(player, level, pos,
                        request.deviceId(), channel)) {
                    return false;
                }
                Receiver receiver;
                // Local-range channels reuse an open receiver as it is or get a fresh unattached
                // endpoint; unlike ensure, this path does not move, retune or attach it.
                if (!channel.infiniteRange()) {
                    requireThread(level);
                    receiver = receivers.get(channel.endpointChannelId());
                    if (receiver == null || receiver.endpoint.closed()) {
                        requireNoPendingIdentity(level,
                                new ChannelIdentity(
                                        request.deviceId(),
                                        channel.endpointChannelId()));
                        ChannelEndpoint endpoint =
                                AfnEndpointDiagnostics.observe(AFNChannelApi
                                .createEndpoint(
                                level,
                                pos,
                                frequencies(level, channel.frequency()),
                                ChannelMode.RECEIVE,
                                new ChannelIdentity(request.deviceId(),
                                channel.endpointChannelId())),
                                        diagnosticSession, level, pos);
                        receiver = new Receiver(endpoint);
                        receivers.put(channel.endpointChannelId(), receiver);
                    }
                } else {
                    // Infinite channels go through ensure, so they are attached at this anchor
                    // with current frequencies before the transaction asks for the long signal.
                    receiver = ensure(
                            level, pos, request.deviceId(), channel);
                }
                changes.add(new AfnLongSignalTransaction.Change(
                        receiver.endpoint, channel.infiniteRange()));
            }
            // The transaction receives two callbacks: one requests the long signal for the player,
            // and one releases an endpoint through closeEndpoint.
            boolean applied;
            try {
                applied = AfnLongSignalTransaction.apply(
                        changes,
                        endpoint -> endpoint.requestLongSignal(player),
                        endpoint -> closeEndpoint(level, endpoint));
            } finally {
                // Runs even if the transaction throws, so receivers whose endpoints ended up
                // closed never stay in the map.
                receivers.values().removeIf(receiver -> receiver.endpoint.closed());
            }
            // Records the registration state reported by each remaining endpoint, so the next
            // sampleBatch pushes a mode change only where it differs from the request.
            for (Receiver receiver : receivers.values()) {
                receiver.remoteEnabled = receiver.endpoint
                        .longSignalStatus().registered();
            }
            return applied;
        } catch (IllegalArgumentException invalid) {
            return false;
        } catch (RuntimeException | LinkageError error) {
            tripOperationalFuse(error);
            return false;
        }
    }

        /**
         * Releases receivers for channels no longer requested, aligns each requested channel's
         * endpoint and long-signal mode, then samples it. Per-channel frequency errors become
         * INVALID_FREQUENCY entries without stopping the batch. Any other runtime or linkage
         * failure trips the fuse and returns the samples gathered so far with ERROR.
         */
        @Override
        public AfnVariableBatchSample sampleBatch(
        ServerLevel level,
        BlockPos pos,
        AfnVariableBatchRequest request) {
    Map<String, AfnVariableSample> samples = new java.util.HashMap<>();
    // The default remote state follows the request. Each failing infinite channel later in the
    // loop overwrites both remote and detail, so the last failure reported wins.
    AfnVariableRemoteStatus remote =
            request.requestsInfiniteRange()
            ? AfnVariableRemoteStatus.ACTIVE
            : AfnVariableRemoteStatus.LOCAL_ONLY;
    boolean cleared = false;
    // Detail starts as the lowercase enum name, for example "local_only" when no channel wants
    // infinite range.
    String detail = remote.name().toLowerCase(java.util.Locale.ROOT);
    try {
        Set<UUID> desired = new java.util.HashSet<>();
        for (AfnVariableChannelRequest channel : request.channels()) {
            desired.add(channel.endpointChannelId());
        }
        // Iterates a copy of the keys because entries are removed inside the loop; the releases go
        // through closeEndpoint and may be queued.
        for (UUID id : Set.copyOf(receivers.keySet())) {
            if (!desired.contains(id)) {
                closeEndpoint(level, receivers.remove(id).endpoint);
            }
        }
        for (AfnVariableChannelRequest channel : request.channels()) {
            Receiver receiver;
            try {
                // Sampling never recovers a displaced registration: an infinite channel still
                // anchored elsewhere is reported as an anchor mismatch until configureLongSignal
                // takes it over.
                if (channel.infiniteRange()
                        && displacedRegistration(level, pos,
                        new ChannelIdentity(
                        request.deviceId(),
                        channel.endpointChannelId())) != null) {
                    throw new IllegalArgumentException(
                            "afn_registration_anchor_mismatch");
                }
                receiver = ensure(
                        level,
                        pos,
                        request.deviceId(),
                        channel);
            } catch (IllegalArgumentException invalid) {
                // The message of the caught exception becomes the batch detail, for example
                // "afn_registration_anchor_mismatch".
                samples.put(channel.name(),
                        AfnVariableSample.status(
                                AfnVariableReceiveStatus.INVALID_FREQUENCY));
                if (channel.infiniteRange()) {
                    remote =
                            AfnVariableRemoteStatus.REGISTRATION_FAILED;
                }
                detail = invalid.getMessage();
                continue;
            }
            // A receiver that had a long signal and now wants local range is released and rebuilt,
            // because closing drops its registration. Switching to infinite only asks the endpoint
            // to restore the signal.
            if (receiver.remoteEnabled == null
                    || receiver.remoteEnabled != channel.infiniteRange()) {
                if (channel.infiniteRange()) {
                    receiver.endpoint.restoreLongSignal();
                } else if (Boolean.TRUE.equals(receiver.remoteEnabled)) {
                    // If the release stays queued, the channel reports INVALID_FREQUENCY with a
                    // release-pending detail and its mode stays as it was, so a later call tries
                    // the switch again.
                    if (!closeEndpoint(level, receiver.endpoint)) {
                        samples.put(channel.name(),
                                AfnVariableSample.status(
                                        AfnVariableReceiveStatus.INVALID_FREQUENCY));
                        detail = "afn_registration_release_pending";
                        continue;
                    }
                    // ensure sees the closed endpoint and creates a new Receiver, and the mode is
                    // then recorded on that new object.
                    receiver = ensure(
                            level, pos, request.deviceId(), channel);
                }
                receiver.remoteEnabled = channel.infiniteRange();
            }
            // Receiver.sample returns the cached value unless the reception's change version
            // moved.
            samples.put(channel.name(), receiver.sample());
            if (channel.infiniteRange()) {
                LongSignalStatus status =
                        receiver.endpoint.longSignalStatus();
                // Only ineffective long signals change the batch status; cleared becomes true if
                // any such channel has lost its registration altogether.
                if (!status.effective()) {
                    remote = switch (status.reason()) {
                        case REGISTRATION_MISSING ->
                                AfnVariableRemoteStatus
                                        .OWNER_GENERATION_CHANGED;
                        case FEATURE_DISABLED ->
                                AfnVariableRemoteStatus
                                        .AFN_REMOTE_DISABLED;
                        case AUTHENTICATION_REQUIRED ->
                                AfnVariableRemoteStatus
                                        .AUTH_BOARD_REQUIRED;
                        case AUTHENTICATION_UNBOUND ->
                                AfnVariableRemoteStatus
                                        .AUTH_BOARD_INVALID;
                        case PHYSICAL_UNAVAILABLE ->
                                AfnVariableRemoteStatus
                                        .STRUCTURE_UNAVAILABLE;
                        default ->
                                AfnVariableRemoteStatus.REGISTRATION_FAILED;
                    };
                    cleared |= !status.registered();
                    detail = status.reason()
                            .name().toLowerCase(java.util.Locale.ROOT);
                }
            }
        }
        // No owner is known at this layer, so the nil UUID is returned in that field.
        return new AfnVariableBatchSample(
                samples,
                remote,
                NIL_UUID,
                cleared,
                detail);
    } catch (RuntimeException | LinkageError error) {
        // Partial samples already collected are kept, but the cleared flag is reported as false
        // and the detail is fixed to "afn_api_error".
        tripOperationalFuse(error);
        return new AfnVariableBatchSample(
                samples,
                AfnVariableRemoteStatus.ERROR,
                NIL_UUID,
                false,
                "afn_api_error");
    }
}

        /**
         * Detaches every receiver endpoint without releasing registrations and ends the session;
         * later calls throw from requireThread.
         */
        @Override
        public void detach() {
            if (ended) {
                return;
            }
            List<ChannelEndpoint> endpoints = receivers.values().stream()
                    .map(receiver -> receiver.endpoint)
                    .toList();
            receivers.clear();
            dispose(endpoints, false);
        }

        /**
         * Releases every receiver endpoint through closeEndpoint and ends the session, so failed
         * releases are left to the tick retry.
         */
        @Override
        public void close() {
            if (ended) {
                return;
            }
            List<ChannelEndpoint> endpoints = receivers.values().stream()
                    .map(receiver -> receiver.endpoint)
                    .toList();
            receivers.clear();
            dispose(endpoints, true);
        }
    }

    /**
     * Per-channel state for one RECEIVE endpoint: its current address and anchor, the long-signal
     * mode last applied, and a sample cache keyed by the reception's change version.
     */
    private static final class Receiver {
        final ChannelEndpoint endpoint;
        /**
         * Address last applied; ensure compares it with the request to decide whether frequencies
         * must be restored and set again.
         */
        AfnFrequencyAddress address;
        ServerLevel level;
        BlockPos pos;
        /**
         * Game time of the next range refresh; starting at 0 means the first sample refreshes
         * immediately.
         */
        long nextRangeRefresh;
        /**
         * Null means the mode was never applied, so sampleBatch pushes it on first use.
         */
        Boolean remoteEnabled;
        /**
         * Starts at Long.MIN_VALUE so the first sample reads the reception, unless the reception
         * itself reports that value.
         */
        long version = Long.MIN_VALUE;
        AfnVariableSample cached =
                AfnVariableSample.status(
                        AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);

        Receiver(ChannelEndpoint endpoint) {
            this.endpoint = endpoint;
        }

        /**
         * Requires level and pos, which ensure sets before returning the receiver. A range refresh
         * runs at most every 10 game ticks; for example, a sample at tick 50 schedules the next
         * refresh at tick 60.
         */
        AfnVariableSample sample() {
            if (level.getGameTime() >= nextRangeRefresh) {
                nextRangeRefresh = level.getGameTime() + 10L;
                ChannelFrequencyPair pair = endpoint.frequencies();
                                AfnCreateRangeRefresh.refresh(
                                        level, pos, pair.first(), pair.second());
            }
                        // The decoded sample is rebuilt only when the change version differs from
                        // the cached one; otherwise the earlier object is returned as is.
                        ChannelReception reception = endpoint.reception();
                        if (version == reception.changeVersion()) {
                                return cached;
                        }
                        version = reception.changeVersion();
                        // With no value present, the cache becomes WAITING_FOR_PAYLOAD under the
                        // new version, so an empty reception is not re-read until its version
                        // changes.
                        cached = reception.value()
                                        .map(value -> sampleValue(value.value(), version))
                                        .orElseGet(() -> AfnVariableSample.status(
                                                        AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD));
                        return cached;
        }
    }

    /**
     * Maps a received value to a sample by component count: 1 is SCALAR, 3 is XYZ and 7 is POSE.
     * Any other count, or a value that is not Real, is UNSUPPORTED_PAYLOAD.
     */
    static AfnVariableSample sampleValue(ChannelValue value, long version) {
        if (value instanceof ChannelValue.Real real) {
            AfnVariableReceiveStatus status = switch (real.components().size()) {
                case 1 -> AfnVariableReceiveStatus.SCALAR;
                case 3 -> AfnVariableReceiveStatus.XYZ;
                case 7 -> AfnVariableReceiveStatus.POSE;
                default -> AfnVariableReceiveStatus.UNSUPPORTED_PAYLOAD;
            };
            // If the AfnVariableSample constructor rejects the components with
            // IllegalArgumentException, the value is reported as unsupported instead of failing
            // the caller.
            if (status != AfnVariableReceiveStatus.UNSUPPORTED_PAYLOAD) {
                try {
                    return new AfnVariableSample(status, real.components(), version);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return AfnVariableSample.status(
                AfnVariableReceiveStatus.UNSUPPORTED_PAYLOAD);
    }

    // Disables the adapter after an API failure and detaches every live session.
    private static void tripOperationalFuse(Throwable error) {
        // Only the first trip logs and dumps diagnostics; later trips, which happen whenever a
        // call reaches a detached session, stay silent.
        boolean wasOperational = operational;
        operational = false;
        if (wasOperational) {
            LOGGER.error(
                    "Disabling CFC's optional AFN Channel API adapter", error);
            AfnEndpointDiagnostics.dumpFailure();
        }
        // Iterates a copy, because detach calls dispose, which removes each session from SESSIONS.
        for (RuntimeSession session : Set.copyOf(SESSIONS)) {
            try {
                session.detach();
            } catch (RuntimeException | LinkageError ignored) {
                // If detaching throws, the session is still marked ended and removed, so the fuse
                // never leaves a half-live session in the set.
                session.finish();
            }
        }
    }
}
