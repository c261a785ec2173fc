/*
 * Holds back repair of toolgun blueprint placements until every sub-level and block entity of a
 * placement group is present. It then either restores the saved block-entity data in a fixed order
 * or strips blueprint links from what was placed. Callers feed one shared tracker through
 * preparePlacement, recordExpectedPosition and recordLoadedTag, then recordSubLevel for each
 * sub-level; once the tracker returns a snapshot, a task keyed by dimension and group is queued
 * per server. Each server pre-tick retries due tasks against the tracker's current snapshot, and
 * the group is finished in the tracker when a task repairs, fails closed or reaches its last
 * attempt. The tick and stop listeners run only after register has been called.
 */
package ace.flight.neoforge.compat.toolgun;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.compat.blueprint.CfcBlueprintPostLoadRepair;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public final class ToolgunBlueprintRepairQueue {

    /**
     * A task queued on tick t is first tried at t+1 and, while it keeps waiting, once per tick
     * after that, so its 48th and last try falls on t+48; on that try any waiting outcome becomes
     * a fail-closed cleanup.
     */
    private static final int MAX_ATTEMPTS = 48;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every server and dimension; ticks look groups up by group id alone.
     */
    private static final ToolgunPlacementGroupTracker GROUPS = new ToolgunPlacementGroupTracker(64, 256);
    /**
     * Keyed by server identity so each server instance gets its own task map; an entry is dropped
     * once its map empties or when that server stops.
     */
    private static final Map<MinecraftServer, Map<TaskKey, PendingTask>> PENDING = new IdentityHashMap<>();

    private static boolean registered;

    private ToolgunBlueprintRepairQueue() {
    }

    public static void register() {
        // Later calls return here, so each listener is added only once.
        if (registered) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(ToolgunBlueprintRepairQueue::onServerTick);
        NeoForge.EVENT_BUS.addListener(ToolgunBlueprintRepairQueue::onServerStopped);
        registered = true;
    }

    static void preparePlacement(Set<UUID> subLevelIds) {
        GROUPS.prepare(subLevelIds);
    }

    static void recordExpectedPosition(
            Set<UUID> subLevelIds,
            BlockPos position,
            UUID targetSubLevelId
    ) {
        GROUPS.recordExpectedPosition(subLevelIds, position, targetSubLevelId);
    }

    static void recordLoadedTag(
            Set<UUID> subLevelIds,
            BlockPos position,
            UUID ownerSubLevelId,
            CompoundTag tag
    ) {
        GROUPS.recordLoadedTag(subLevelIds, position, ownerSubLevelId, tag);
    }

    static void recordSubLevel(
            ServerLevel level,
            UUID subLevelId,
            Set<BlockPos> blockEntityPositions
    ) {
        Optional<ToolgunPlacementGroupTracker.Snapshot> recorded =
                GROUPS.recordSubLevel(subLevelId, blockEntityPositions);
        // An empty result means the tracker produced no snapshot for this sub-level yet, so
        // nothing is queued.
        if (recorded.isEmpty()) {
            return;
        }

        ToolgunPlacementGroupTracker.Snapshot snapshot = recorded.orElseThrow();
        // Proxies at proven positions are flagged as deferred right away, so their linked-target
        // restore waits for the group repair or for fail-closed cleanup.
        Set<FlightControlRedstoneProxyBlockEntity> newlyDeferred =
                deferProxyRestore(level, provenPositions(snapshot));

        MinecraftServer server = level.getServer();
        TaskKey key = new TaskKey(level.dimension(), snapshot.groupId());
        Map<TaskKey, PendingTask> serverTasks =
                PENDING.computeIfAbsent(server, ignored -> new HashMap<>());
        // A repeated call for the same group replaces the task and resets its due tick and
        // attempts, but it keeps the union of earlier and new deferred proxies so that release or
        // cleanup still reaches all of them.
        Set<FlightControlRedstoneProxyBlockEntity> deferred = identitySet();
        PendingTask previous = serverTasks.get(key);
        if (previous != null) {
            deferred.addAll(previous.deferredProxies());
        }
        deferred.addAll(newlyDeferred);
        serverTasks.put(
                key,
                new PendingTask(server.getTickCount() + 1, MAX_ATTEMPTS, snapshot, deferred)
        );
    }

    private static void onServerTick(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        Map<TaskKey, PendingTask> serverTasks = PENDING.get(server);
        if (serverTasks == null || serverTasks.isEmpty()) {
            return;
        }

        int now = server.getTickCount();
        Iterator<Map.Entry<TaskKey, PendingTask>> iterator =
                serverTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TaskKey, PendingTask> entry = iterator.next();
            PendingTask task = entry.getValue();
            // Tasks whose due tick has not come yet are left as they are.
            if (now < task.dueTick()) {
                continue;
            }

            Optional<ToolgunPlacementGroupTracker.Snapshot> currentSnapshot =
                    GROUPS.currentSnapshot(entry.getKey().groupId());
            // A retired group remains closed. Losing live tracker ownership must
            // never promote the captured snapshot to authoritative input.
            ToolgunPlacementGroupTracker.Snapshot snapshot = currentSnapshot.isPresent()
                    ? currentSnapshot.orElseThrow()
                    : invalidated(task.snapshot());
            // Later attempts and cleanup use the newer snapshot; the due tick and the remaining
            // attempts carry over unchanged.
            if (!snapshot.equals(task.snapshot())) {
                task = new PendingTask(
                        task.dueTick(),
                        task.attemptsRemaining(),
                        snapshot,
                        task.deferredProxies()
                );
            }
            // A count of 1 marks the last try; on it, any outcome that would otherwise wait
            // becomes FAILED_CLOSED.
            boolean finalAttempt = task.attemptsRemaining() <= 1;
            ServerLevel level = server.getLevel(entry.getKey().dimension());

            boolean finished = false;
            boolean releaseDeferred = false;
            try {
                // An incomplete snapshot is not acted on until the final attempt, and then it
                // fails closed; a complete snapshot flagged invalid also fails closed without a
                // repair attempt.
                if (level != null && (snapshot.complete() || finalAttempt)) {
                    RepairOutcome outcome;
                    if (!snapshot.complete()) {
                        outcome = RepairOutcome.FAILED_CLOSED;
                    } else if (snapshot.valid()) {
                        outcome = repairIfReady(level, snapshot, finalAttempt);
                    } else {
                        outcome = RepairOutcome.FAILED_CLOSED;
                    }
                    if (outcome == RepairOutcome.FAILED_CLOSED) {
                        failClosedPlacement(level, snapshot, task.deferredProxies());
                    }
                    // Only REPAIRED releases deferred proxies; FAILED_CLOSED ends the task after
                    // their links have been discarded, and WAITING keeps the task for the next
                    // tick.
                    finished = outcome != RepairOutcome.WAITING;
                    releaseDeferred = outcome == RepairOutcome.REPAIRED;
                } else if (finalAttempt) {
                    // Without a level nothing can be cleaned up; give up on the final attempt.
                    finished = true;
                }
            } catch (RuntimeException exception) {
                // On an earlier attempt the exception is only logged and the task is retried next
                // tick; on the final attempt, cleanup runs next.
                LOGGER.warn(
                        "[Create Flight Control] Toolgun blueprint link repair attempt failed.",
                        exception
                );
                if (finalAttempt && level != null) {
                    try {
                        failClosedPlacement(level, snapshot, task.deferredProxies());
                    } catch (RuntimeException failClosedException) {
                        // The cleanup error is attached to the first exception and also logged on
                        // its own; neither exception is rethrown, so the loop goes on with other
                        // tasks.
                        exception.addSuppressed(failClosedException);
                        LOGGER.warn(
                                "[Create Flight Control] Toolgun blueprint fail-closed cleanup also failed.",
                                failClosedException
                        );
                    }
                    finished = true;
                }
            }

            // A final attempt always reaches removal below, even when finished is still false,
            // such as a missing level whose cleanup threw.
            if (!finished && !finalAttempt) {
                entry.setValue(
                        new PendingTask(
                                now + 1,
                                task.attemptsRemaining() - 1,
                                snapshot,
                                task.deferredProxies()
                        )
                );
                continue;
            }
            if (level != null && releaseDeferred) {
                releaseDeferredProxies(level, task.deferredProxies());
            }
            // Releases the group in the tracker for every ending: repaired, failed closed, or
            // given up.
            GROUPS.finish(snapshot.groupId());
            iterator.remove();
        }
        if (serverTasks.isEmpty()) {
            PENDING.remove(server);
        }
    }

    private static RepairOutcome repairIfReady(
            ServerLevel level,
            ToolgunPlacementGroupTracker.Snapshot snapshot,
            boolean finalAttempt
    ) {
        // Returns at the first received sub-level that is absent or removed: WAITING, or
        // FAILED_CLOSED on the last attempt.
        for (UUID subLevelId : snapshot.receivedSubLevels()) {
            if (SubLevelContainer.getContainer(level).getSubLevel(subLevelId)
                    instanceof ServerSubLevel subLevel && !subLevel.isRemoved()) {
                continue;
            }
            if (!finalAttempt) {
                return RepairOutcome.WAITING;
            }
            return RepairOutcome.FAILED_CLOSED;
        }

        List<BlockEntity> loaded = new ArrayList<>();
        Map<BlockEntity, CompoundTag> loadedTags = new IdentityHashMap<>();
        boolean allBlockEntitiesReady = true;
        // Each position with a loaded tag must hold a live block entity; tags are copied so that
        // the readiness checks, sanitizing and restore work on copies rather than on the
        // snapshot's tags.
        for (Map.Entry<BlockPos, CompoundTag> entry : snapshot.loadedTags().entrySet()) {
            BlockPos pos = entry.getKey();
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null || blockEntity.isRemoved()) {
                allBlockEntitiesReady = false;
                continue;
            }
            loaded.add(blockEntity);
            loadedTags.put(blockEntity, entry.getValue().copy());
        }

        if (!allBlockEntitiesReady) {
            if (!finalAttempt) {
                return RepairOutcome.WAITING;
            }
            return RepairOutcome.FAILED_CLOSED;
        }

        // Sorting by BlockPos gives a fixed processing order that does not depend on the map's
        // iteration order.
        loaded.sort(Comparator.comparing(BlockEntity::getBlockPos));
        CfcBlueprintPostLoadRepair.PlacementScope scope =
                new CfcBlueprintPostLoadRepair.PlacementScope(
                        snapshot.scopePositions(),
                        snapshot.loadedTags()
                );
        // Every entity is checked before any is changed, so a single entity that is not ready
        // leaves the whole group untouched on this attempt.
        for (BlockEntity blockEntity : loaded) {
            if (!CfcBlueprintPostLoadRepair.isReady(
                    blockEntity,
                    loadedTags.get(blockEntity),
                    scope
            )) {
                if (!finalAttempt) {
                    return RepairOutcome.WAITING;
                }
                return RepairOutcome.FAILED_CLOSED;
            }
        }
        // The first pass sanitizes every entity, proxies included, against the scope of recorded
        // owners and tags.
        for (BlockEntity blockEntity : loaded) {
            CfcBlueprintPostLoadRepair.sanitizePlaced(
                    blockEntity,
                    loadedTags.get(blockEntity),
                    scope
            );
        }
        // Restore all non-proxy block entities before any deferred proxy is restored.
        for (BlockEntity blockEntity : loaded) {
            if (!(blockEntity instanceof FlightControlRedstoneProxyBlockEntity)) {
                CfcBlueprintPostLoadRepair.restore(
                        blockEntity,
                        loadedTags.get(blockEntity)
                );
            }
        }
        // Non-proxy entities are sanitized a second time after their restore, so the restored data
        // also passes through the scope.
        for (BlockEntity blockEntity : loaded) {
            if (!(blockEntity instanceof FlightControlRedstoneProxyBlockEntity)) {
                CfcBlueprintPostLoadRepair.sanitizePlaced(
                        blockEntity,
                        loadedTags.get(blockEntity),
                        scope
                );
            }
        }
        // Only proxies still flagged as deferred are restored, and this happens last, after every
        // other entity is restored and sanitized.
        for (BlockEntity blockEntity : loaded) {
            if (blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy
                    && proxy.isBlueprintLinkedTargetRestoreDeferred()) {
                CfcBlueprintPostLoadRepair.restore(
                        blockEntity,
                        loadedTags.get(blockEntity)
                );
            }
        }
        return RepairOutcome.REPAIRED;
    }

    /**
     * Touches only proven positions plus the tracked deferred proxies, and collects errors so that
     * one failing entity does not stop cleanup of the rest; the first error is thrown at the end
     * with the later ones suppressed.
     */
    private static void failClosedPlacement(
            ServerLevel level,
            ToolgunPlacementGroupTracker.Snapshot snapshot,
            Set<FlightControlRedstoneProxyBlockEntity> deferredProxies
    ) {
        List<BlockEntity> proven = new ArrayList<>();
        Map<BlockEntity, CompoundTag> provenTags = new IdentityHashMap<>();
        for (BlockPos position : provenPositions(snapshot)) {
            CompoundTag loadedTag = snapshot.loadedTags().get(position);
            BlockEntity blockEntity = level.getBlockEntity(position);
            if (blockEntity == null || blockEntity.isRemoved()) {
                continue;
            }
            proven.add(blockEntity);
            // Cannot be null here, because provenPositions keeps only positions that have a loaded
            // tag.
            provenTags.put(blockEntity, loadedTag.copy());
        }
        proven.sort(Comparator.comparing(BlockEntity::getBlockPos));

        // Unlike the repair path, sanitizing here uses a scope built from an empty map instead of
        // the recorded positions and tags.
        CfcBlueprintPostLoadRepair.PlacementScope emptyScope =
                new CfcBlueprintPostLoadRepair.PlacementScope(Map.of());
        RuntimeException failure = null;
        for (BlockEntity blockEntity : proven) {
            if (blockEntity instanceof FlightControlRedstoneProxyBlockEntity) {
                continue;
            }
            try {
                CfcBlueprintPostLoadRepair.sanitizePlaced(
                        blockEntity,
                        provenTags.get(blockEntity),
                        emptyScope
                );
            } catch (RuntimeException exception) {
                failure = appendFailure(failure, exception);
            }
        }
        Set<FlightControlRedstoneProxyBlockEntity> cleanedProxies = identitySet();
        for (BlockEntity blockEntity : proven) {
            if (blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                cleanedProxies.add(proxy);
                try {
                    proxy.discardBlueprintLinkedTargetsFailClosed();
                } catch (RuntimeException exception) {
                    failure = appendFailure(failure, exception);
                }
            }
        }
        // Deferred proxies outside the proven set are cleaned too, unless they were already
        // cleaned, have been removed, or now belong to another level.
        for (FlightControlRedstoneProxyBlockEntity proxy : deferredProxies) {
            if (cleanedProxies.contains(proxy)
                    || proxy.isRemoved()
                    || proxy.getLevel() != level) {
                continue;
            }
            try {
                proxy.discardBlueprintLinkedTargetsFailClosed();
            } catch (RuntimeException exception) {
                failure = appendFailure(failure, exception);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * A position counts as proven only when the tracker saw a block entity there, the actual
     * owning sub-level equals the recorded one, and a loaded tag exists; for example, a position
     * recorded for sub-level A but found in B is left out, so neither deferral nor cleanup touches
     * it.
     */
    private static Set<BlockPos> provenPositions(
            ToolgunPlacementGroupTracker.Snapshot snapshot
    ) {
        Set<BlockPos> proven = new HashSet<>();
        for (BlockPos position : snapshot.actualBlockEntityPositions()) {
            UUID actualOwner = snapshot.actualSubLevelByPosition().get(position);
            UUID recordedOwner = snapshot.scopePositions().get(position);
            if (actualOwner != null
                    && actualOwner.equals(recordedOwner)
                    && snapshot.loadedTags().containsKey(position)) {
                proven.add(position);
            }
        }
        // Returns an unmodifiable copy.
        return Set.copyOf(proven);
    }

    private static RuntimeException appendFailure(
            RuntimeException current,
            RuntimeException next
    ) {
        // Keeps the first exception as the one to throw and hangs each later one on it as
        // suppressed.
        if (current == null) {
            return next;
        }
        current.addSuppressed(next);
        return current;
    }

    /**
     * Copies every field but sets the last flag to false; a complete snapshot then takes the
     * FAILED_CLOSED branch instead of being repaired.
     */
    private static ToolgunPlacementGroupTracker.Snapshot invalidated(
            ToolgunPlacementGroupTracker.Snapshot snapshot
    ) {
        return new ToolgunPlacementGroupTracker.Snapshot(
                snapshot.groupId(),
                snapshot.receivedSubLevels(),
                snapshot.actualBlockEntityPositions(),
                snapshot.actualSubLevelByPosition(),
                snapshot.scopePositions(),
                snapshot.loadedTags(),
                snapshot.complete(),
                false
        );
    }

    private static Set<FlightControlRedstoneProxyBlockEntity> deferProxyRestore(
            ServerLevel level,
            Set<BlockPos> positions
    ) {
        // Block entities that are not proxies are skipped; the set uses identity, so each proxy
        // instance is kept once.
        Set<FlightControlRedstoneProxyBlockEntity> deferred = identitySet();
        for (BlockPos position : positions) {
            if (level.getBlockEntity(position) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                proxy.deferBlueprintLinkedTargetRestore();
                deferred.add(proxy);
            }
        }
        return deferred;
    }

    private static void releaseDeferredProxies(
            ServerLevel level,
            Set<FlightControlRedstoneProxyBlockEntity> proxies
    ) {
        for (FlightControlRedstoneProxyBlockEntity proxy : proxies) {
            // Proxies that were removed or now sit in another level are skipped.
            if (!proxy.isRemoved() && proxy.getLevel() == level) {
                proxy.resumeBlueprintLinkedTargetRestore();
            }
        }
    }

    /**
     * Membership is by reference, not equals, so distinct block-entity instances are never merged.
     */
    private static Set<FlightControlRedstoneProxyBlockEntity> identitySet() {
        return Collections.newSetFromMap(
                new IdentityHashMap<>()
        );
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Finishes each queued group in the tracker; no repair or proxy cleanup runs on shutdown.
        Map<TaskKey, PendingTask> removed = PENDING.remove(event.getServer());
        if (removed != null) {
            for (TaskKey key : removed.keySet()) {
                GROUPS.finish(key.groupId());
            }
        }
    }

    /**
     * The same group id in two dimensions yields two tasks, though both read the tracker by group
     * id alone.
     */
    private record TaskKey(
            ResourceKey<Level> dimension,
            ToolgunPlacementGroupTracker.GroupId groupId
    ) {
    }

    private record PendingTask(
            int dueTick,
            int attemptsRemaining,
            ToolgunPlacementGroupTracker.Snapshot snapshot,
            Set<FlightControlRedstoneProxyBlockEntity> deferredProxies
    ) {

        /**
         * Stores an unmodifiable identity copy, so later changes to the caller's set do not alter
         * the task.
         */
        private PendingTask {
            Set<FlightControlRedstoneProxyBlockEntity> copy = identitySet();
            copy.addAll(deferredProxies);
            deferredProxies = Collections.unmodifiableSet(copy);
        }
    }

    /**
     * Result of one repair attempt, which decides whether the task waits, releases its proxies, or
     * ends.
     */
    private enum RepairOutcome {
        WAITING,
        REPAIRED,
        FAILED_CLOSED
    }
}
