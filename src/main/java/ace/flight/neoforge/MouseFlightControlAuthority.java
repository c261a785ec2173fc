/*
 * Keeps at most one mouse-steering lease per physical structure, keyed by dimension plus sub-level
 * UUID, naming the seated player and controller position that may steer it. acceptTarget claims or
 * refreshes a lease, releaseTarget drops one, and owner reports the current holder. Each of them
 * prunes stale leases first, and a pre-tick listener prunes every server tick as well. Every read
 * or write of the map happens under the class lock through synchronized static methods. The map is
 * emptied when the server stops.
 */
package ace.flight.neoforge;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.physics.AttitudeTargetUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Serializes every contributing target to one mouse-steered ship under one verified seat lease. */
final class MouseFlightControlAuthority {
    /**
     * 750,000,000 ns is 0.75 s, about 15 ticks at 20 ticks per second. A holder must call
     * acceptTarget again within that window or prune drops the lease.
     */
    private static final long LEASE_TIMEOUT_NANOS = 750_000_000L;
    /**
     * A plain HashMap, so it is only touched while holding the class lock.
     */
    private static final Map<StructureKey, Lease> LEASES = new HashMap<>();

    private MouseFlightControlAuthority() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(MouseFlightControlAuthority::onServerTick);
        NeoForge.EVENT_BUS.addListener(MouseFlightControlAuthority::onServerStopped);
    }

    private static void onServerTick(final ServerTickEvent.Pre event) { prune(event.getServer()); }
    private static synchronized void onServerStopped(final ServerStoppedEvent event) { LEASES.clear(); }

    /**
     * Rejects when the controller has no resolvable structure, is not contributing, has mouse
     * control off, or the player is not in its bound seat. It also rejects when the structure's
     * lease belongs to another player or to another controller on the same structure. For example,
     * if A holds the lease through controller P, then B at P and A at a second controller Q are
     * both REJECTED. Otherwise a fresh lease is stored with the current seat binding revision and
     * time.
     */
    static synchronized TargetLeaseResult acceptTarget(final ServerPlayer player,
            final MouseFlightControllerBlockEntity controller) {
        // Pruning first lets an expired lease by someone else stop blocking a new claim.
        prune(player.serverLevel().getServer());
        final long now = System.nanoTime();
        final ControllerContext context = context(controller);
        if (context == null || !controller.isContributing() || !controller.mouseControlEnabled
                || !MouseFlightSeatAccess.isSeatedPlayer(controller, player))
            return TargetLeaseResult.REJECTED;
        final Lease existing = LEASES.get(context.key());
        if (existing != null && (!existing.playerId().equals(player.getUUID())
                || !existing.controllerPos().equals(controller.getBlockPos())))
            return TargetLeaseResult.REJECTED;
        // immutable() stores a position that cannot change afterwards if the controller's BlockPos
        // is a mutable one.
        LEASES.put(context.key(), new Lease(player.getUUID(), controller.getBlockPos().immutable(),
                controller.getMouseSeatBindingRevision(), now));
        // CLAIMED only when no lease existed; an accepted call over an existing lease is a refresh
        // by the same player and controller.
        return existing == null ? TargetLeaseResult.CLAIMED : TargetLeaseResult.REFRESHED;
    }

    enum TargetLeaseResult { REJECTED, REFRESHED, CLAIMED }

    /**
     * Returns true only when the lease is held by this player through this exact controller and
     * was removed. Any other caller leaves the lease in place.
     */
    static synchronized boolean releaseTarget(final ServerPlayer player,
            final MouseFlightControllerBlockEntity controller) {
        prune(player.serverLevel().getServer());
        final ControllerContext context = context(controller);
        if (context == null) return false;
        final Lease existing = LEASES.get(context.key());
        if (existing == null || !existing.playerId().equals(player.getUUID())
                || !existing.controllerPos().equals(controller.getBlockPos()))
            return false;
        LEASES.remove(context.key());
        return true;
    }

    @Nullable
    static synchronized ServerPlayer owner(final MouseFlightControllerBlockEntity controller) {
        if (!(controller.getLevel() instanceof net.minecraft.server.level.ServerLevel current)) return null;
        prune(current.getServer());
        final ControllerContext context = context(controller);
        if (context == null) return null;
        final Lease lease = LEASES.get(context.key());
        if (lease == null || !lease.controllerPos().equals(controller.getBlockPos())) return null;
        if (!(controller.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return null;
        final ServerPlayer player = level.getServer().getPlayerList().getPlayer(lease.playerId());
        if (player != null && MouseFlightSeatAccess.isSeatedPlayer(controller, player)) return player;
        LEASES.remove(context.key());
        return null;
    }

    @Nullable
    private static ControllerContext context(final MouseFlightControllerBlockEntity controller) {
        if (!(controller.getLevel() instanceof net.minecraft.server.level.ServerLevel level)
                || controller.isRemoved()) return null;
        try {
            final Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                    level, controller.getBlockPos(), controller);
            final Object rawId = subLevel.getClass().getMethod("getUniqueId").invoke(subLevel);
            if (!(rawId instanceof UUID subLevelId)) return null;
            return new ControllerContext(new StructureKey(level.dimension(), subLevelId), subLevel);
        } catch (final Throwable ignored) {
            // Without an unambiguous sub-level boundary there is no safe structure lease to claim.
            return null;
        }
    }

    /**
     * For each lease, the controller is looked up again only if its chunk is loaded. An unloaded
     * chunk, a missing level or a missing controller makes structureMatches false, which removes
     * the lease.
     */
    private static synchronized void prune(final MinecraftServer server) {
        final long now = System.nanoTime();
        final Iterator<Map.Entry<StructureKey, Lease>> iterator = LEASES.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<StructureKey, Lease> entry = iterator.next();
            final Lease lease = entry.getValue();
            final ServerLevel level = server.getLevel(entry.getKey().dimension());
            final MouseFlightControllerBlockEntity controller =
                    level == null || !level.hasChunkAt(lease.controllerPos()) ? null
                            : MouseFlightControllerBlockEntity.resolve(level.getBlockEntity(lease.controllerPos()));
            final ControllerContext context = controller == null ? null : context(controller);
            // Because structureMatches is tested first, the later calls on controller only run
            // when it is non-null.
            final boolean structureMatches = context != null && context.key().equals(entry.getKey());
            final ServerPlayer player = server.getPlayerList().getPlayer(lease.playerId());
            // A lease expires on timeout, seat rebinding, controller or structure change, or when
            // the player is no longer seated.
            if (!structureMatches || now - lease.lastRefreshNanos() > LEASE_TIMEOUT_NANOS
                    || lease.bindingRevision() != controller.getMouseSeatBindingRevision()
                    || !controller.isContributing() || !controller.mouseControlEnabled
                    || !MouseFlightSeatAccess.isSeatedPlayer(controller, player)) {
                iterator.remove();
                // The target direction is cleared only when the stored controller still sits on
                // the leased structure; otherwise it may be null or belong to another ship.
                if (structureMatches) controller.clearTargetDirection();
            }
        }
    }

    private record StructureKey(ResourceKey<Level> dimension, UUID subLevelId) {}
    private record ControllerContext(StructureKey key, Object subLevel) {}
    /**
     * bindingRevision captures the controller's seat binding at claim time, so rebinding the seat
     * invalidates the lease on the next prune.
     */
    private record Lease(UUID playerId, BlockPos controllerPos,
            long bindingRevision, long lastRefreshNanos) {}
}
