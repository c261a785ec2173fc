/*
 * Tracks groups of sub-level UUIDs that are expected to arrive together, collecting for each group
 * the block positions, owning sub-levels and loaded tags reported for it, and marking the group
 * invalid when two reports disagree. A caller prepares a group (directly or through a record
 * call), feeds position, tag and sub-level reports into it, and reads immutable snapshots whose
 * complete flag turns true once every member sub-level has been received. It then calls finish.
 * Finishing moves the member IDs into a bounded completed set, and recordSubLevel ignores those
 * IDs until a later prepare lists them again. Every non-private method synchronizes on the
 * tracker. The group table and the completed set both evict their oldest entries first when over
 * capacity.
 */
package ace.flight.neoforge.compat.toolgun;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

final class ToolgunPlacementGroupTracker {
    private final int maxGroups;
    private final int maxCompletedIds;
    /**
     * Insertion order makes the first key the oldest group, which trimGroups evicts first.
     */
    private final LinkedHashMap<GroupId, MutableGroup> groups = new LinkedHashMap<>();
    /**
     * Each sub-level points to the most recently prepared group that lists it.
     */
    private final Map<UUID, GroupId> groupBySubLevel = new HashMap<>();
    /**
     * Sub-levels whose group has finished; insertion order lets trimCompleted drop the oldest
     * beyond maxCompletedIds.
     */
    private final LinkedHashSet<UUID> completedSubLevels = new LinkedHashSet<>();

    ToolgunPlacementGroupTracker(int maxGroups, int maxCompletedIds) {
        if (maxGroups < 1 || maxCompletedIds < 1) {
            throw new IllegalArgumentException("Tracker capacities must be positive");
        }
        this.maxGroups = maxGroups;
        this.maxCompletedIds = maxCompletedIds;
    }

    /**
     * Any set with the same members gives an equal GroupId, and an existing group is returned
     * untouched with its data and validity. Example: with group A={u1,u2} held, prepare({u2,u3})
     * finds u2 mapped to A, so it invalidates A, creates B already invalid, and remaps u2 and u3
     * to B, so later reports for u2 reach only B.
     */
    synchronized GroupId prepare(Set<UUID> subLevelIds) {
        GroupId id = new GroupId(subLevelIds);
        MutableGroup existing = groups.get(id);
        if (existing != null) {
            return id;
        }

        boolean conflict = false;
        for (UUID subLevelId : id.subLevelIds()) {
            GroupId previous = groupBySubLevel.get(subLevelId);
            if (previous == null || previous.equals(id)) {
                continue;
            }
            // An overlap with another group invalidates both that group and the new one.
            conflict = true;
            invalidate(previous);
        }

        MutableGroup group = new MutableGroup(id);
        group.valid = !conflict;
        groups.put(id, group);
        for (UUID subLevelId : id.subLevelIds()) {
            groupBySubLevel.put(subLevelId, id);
            // Re-preparing a finished sub-level makes it reportable again through recordSubLevel.
            completedSubLevels.remove(subLevelId);
        }
        // The new group is the last entry, so with maxGroups at least 1 it always survives
        // trimming.
        trimGroups();
        return id;
    }

    /**
     * A target outside the group, or a position already claimed by a different sub-level, marks
     * the group invalid instead of recording the claim.
     */
    synchronized void recordExpectedPosition(Set<UUID> subLevelIds, BlockPos position, UUID targetSubLevelId) {
        GroupId id = prepare(subLevelIds);
        MutableGroup group = groups.get(id);
        if (group == null || !id.subLevelIds().contains(targetSubLevelId)) {
            if (group != null) {
                group.valid = false;
            }
            return;
        }
        putScopePosition(group, position, targetSubLevelId);
    }

    synchronized void recordLoadedTag(
        Set<UUID> subLevelIds,
        BlockPos position,
        UUID ownerSubLevelId,
        CompoundTag tag
    ) {
        GroupId id = prepare(subLevelIds);
        MutableGroup group = groups.get(id);
        if (group == null || !id.subLevelIds().contains(ownerSubLevelId)) {
            if (group != null) {
                group.valid = false;
            }
            return;
        }

        BlockPos immutable = position.immutable();
        putScopePosition(group, immutable, ownerSubLevelId);
        // Only the first tag per position is kept, as a copy; a later, different tag invalidates
        // the group but does not replace the stored one.
        CompoundTag previous = group.loadedTags.putIfAbsent(immutable, tag.copy());
        if (previous != null && !previous.equals(tag)) {
            group.valid = false;
        }
    }

    /**
     * An unknown sub-level gets its own one-member group, so a lone report yields a snapshot that
     * is already complete. The first sub-level to report a position becomes its owner, and a
     * different later owner invalidates the group.
     */
    synchronized Optional<Snapshot> recordSubLevel(
        UUID subLevelId,
        Set<BlockPos> actualBlockEntityPositions
    ) {
        if (completedSubLevels.contains(subLevelId)) {
            return Optional.empty();
        }

        GroupId id = groupBySubLevel.get(subLevelId);
        if (id == null) {
            id = prepare(Set.of(subLevelId));
        }
        MutableGroup group = groups.get(id);
        if (group == null) {
            return Optional.empty();
        }

        group.receivedSubLevels.add(subLevelId);
        for (BlockPos position : actualBlockEntityPositions) {
            BlockPos immutable = position.immutable();
            group.actualBlockEntityPositions.add(immutable);
            UUID previousOwner = group.actualSubLevelByPosition.putIfAbsent(
                immutable,
                subLevelId
            );
            if (previousOwner != null && !previousOwner.equals(subLevelId)) {
                group.valid = false;
            }
            putScopePosition(group, immutable, subLevelId);
        }
        // The snapshot is taken after this report, so complete shows whether this call delivered
        // the last missing member.
        return Optional.of(group.snapshot());
    }

    synchronized Optional<Snapshot> currentSnapshot(GroupId id) {
        MutableGroup group = groups.get(id);
        return group == null ? Optional.empty() : Optional.of(group.snapshot());
    }

    /**
     * Ids that are unknown or already finished are ignored. The two-argument remove leaves a
     * sub-level's mapping alone when a newer group has taken that sub-level over.
     */
    synchronized void finish(GroupId id) {
        MutableGroup removed = groups.remove(id);
        if (removed == null) {
            return;
        }
        for (UUID subLevelId : id.subLevelIds()) {
            groupBySubLevel.remove(subLevelId, id);
            completedSubLevels.add(subLevelId);
        }
        trimCompleted();
    }

    synchronized void clear() {
        groups.clear();
        groupBySubLevel.clear();
        completedSubLevels.clear();
    }

    /**
     * The first sub-level to claim a position keeps it; a different later claimant only sets valid
     * to false.
     */
    private void putScopePosition(MutableGroup group, BlockPos position, UUID subLevelId) {
        UUID previous = group.scopePositions.putIfAbsent(position.immutable(), subLevelId);
        if (previous != null && !previous.equals(subLevelId)) {
            group.valid = false;
        }
    }

    private void invalidate(GroupId id) {
        MutableGroup group = groups.get(id);
        if (group != null) {
            group.valid = false;
        }
    }

    /**
     * Eviction goes through finish, so members of evicted groups also count as completed.
     */
    private void trimGroups() {
        while (groups.size() > maxGroups) {
            GroupId oldest = groups.keySet().iterator().next();
            finish(oldest);
        }
    }

    private void trimCompleted() {
        while (completedSubLevels.size() > maxCompletedIds) {
            UUID oldest = completedSubLevels.iterator().next();
            completedSubLevels.remove(oldest);
        }
    }

    /**
     * Members are copied into an immutable set, so equality and hashing follow the set's contents
     * and later changes to the caller's set have no effect; an empty set is rejected.
     */
    record GroupId(Set<UUID> subLevelIds) {
        GroupId {
            subLevelIds = Set.copyOf(subLevelIds);
            if (subLevelIds.isEmpty()) {
                throw new IllegalArgumentException("A placement group cannot be empty");
            }
        }
    }

    record Snapshot(
        GroupId groupId,
        Set<UUID> receivedSubLevels,
        Set<BlockPos> actualBlockEntityPositions,
        Map<BlockPos, UUID> actualSubLevelByPosition,
        Map<BlockPos, UUID> scopePositions,
        Map<BlockPos, CompoundTag> loadedTags,
        boolean complete,
        boolean valid
    ) {
    }

    private static final class MutableGroup {
        private final GroupId groupId;
        private final Set<UUID> receivedSubLevels = new LinkedHashSet<>();
        private final Set<BlockPos> actualBlockEntityPositions = new LinkedHashSet<>();
        private final Map<BlockPos, UUID> actualSubLevelByPosition = new LinkedHashMap<>();
        private final Map<BlockPos, UUID> scopePositions = new LinkedHashMap<>();
        private final Map<BlockPos, CompoundTag> loadedTags = new LinkedHashMap<>();
        private boolean valid = true;

        private MutableGroup(GroupId groupId) {
            this.groupId = groupId;
        }

        /**
         * Every tag and collection is copied, so a snapshot stays fixed while the group keeps
         * changing. complete is true once every member ID has been received.
         */
        private Snapshot snapshot() {
            Map<BlockPos, CompoundTag> copiedTags = new LinkedHashMap<>();
            loadedTags.forEach((position, tag) -> copiedTags.put(position, tag.copy()));
            return new Snapshot(
                groupId,
                Set.copyOf(receivedSubLevels),
                Set.copyOf(actualBlockEntityPositions),
                Map.copyOf(actualSubLevelByPosition),
                Map.copyOf(scopePositions),
                Map.copyOf(copiedTags),
                receivedSubLevels.containsAll(groupId.subLevelIds()),
                valid
            );
        }
    }
}
