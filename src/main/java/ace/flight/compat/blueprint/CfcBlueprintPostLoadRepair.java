/*
 * Repairs the links between flight-control blocks after a blueprint is pasted or loaded, working
 * only on the server. sanitizePlaced runs first for each placed block entity and drops any link
 * whose partner lies outside the placement, sits in a different sub-level, has the wrong type,
 * does not link back, or is claimed by more than one owner among the loaded tags. restore then
 * writes the owner's position back into each target that the owner still lists, and it never takes
 * a target away from a different owner. PlacementScope is the state these calls share: a map from
 * each placed position to a sub-level id, plus copies of the loaded NBT tags that the claim
 * counters scan. isReady tells a caller whether a swivel mount's mounted actors can be resolved
 * yet.
 */
package ace.flight.compat.blueprint;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.WrenchContributor;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.ForwardIndicatorBlockEntity;
import ace.flight.block.ForwardIndicatorLinkTarget;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.FlapBearingLinks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CfcBlueprintPostLoadRepair {
    private CfcBlueprintPostLoadRepair() {}

    /**
     * Immutable snapshot of one placement. Two positions count as one body when they map to the
     * same sub-level id. The loaded tags are the per-position NBT that the claim counters scan to
     * find duplicate owners.
     */
    public static final class PlacementScope {
        private final Map<BlockPos, UUID> subLevelByPosition;
        private final Map<BlockPos, CompoundTag> loadedTags;

        /**
         * With no loaded tags, every claim counter returns 1, so an unowned target is treated as
         * claimed only by the link being checked.
         */
        public PlacementScope(Map<BlockPos, UUID> subLevelByPosition) {
            this(subLevelByPosition, Map.of());
        }

        public PlacementScope(Map<BlockPos, UUID> subLevelByPosition, Map<BlockPos, CompoundTag> loadedTags) {
            Objects.requireNonNull(subLevelByPosition, "subLevelByPosition");
            Objects.requireNonNull(loadedTags, "loadedTags");
            // Each key is made immutable so that a mutable BlockPos handed in by the caller cannot
            // change a map key later.
            Map<BlockPos, UUID> copiedPositions = new LinkedHashMap<>();
            subLevelByPosition.forEach((position, subLevelId) -> copiedPositions.put(
                    position.immutable(),
                    Objects.requireNonNull(subLevelId, "subLevelId")));
            // Map.copyOf gives an unmodifiable map and throws on null keys, so positions() can
            // hand this map out directly.
            this.subLevelByPosition = Map.copyOf(copiedPositions);
            Map<BlockPos, CompoundTag> copiedTags = new LinkedHashMap<>();
            loadedTags.forEach((position, tag) -> copiedTags.put(
                    position.immutable(),
                    Objects.requireNonNull(tag, "tag").copy()));
            this.loadedTags = Map.copyOf(copiedTags);
        }

        public boolean contains(BlockPos position) {
            return this.subLevelByPosition.containsKey(position);
        }

        /**
         * False when the first position is not in the scope. A missing second position yields
         * null, so equals is false. Example: both map to the same id, so true; either one is
         * absent, so false.
         */
        public boolean sameSubLevel(BlockPos first, BlockPos second) {
            UUID firstId = this.subLevelByPosition.get(first);
            return firstId != null && firstId.equals(this.subLevelByPosition.get(second));
        }

        public Map<BlockPos, UUID> positions() {
            return this.subLevelByPosition;
        }

        public Map<BlockPos, CompoundTag> loadedTags() {
            return this.loadedTags;
        }
    }

    /** Whether every in-scope mounted actor referenced by the loaded tag can already be resolved. */
    public static boolean isReady(BlockEntity blockEntity, CompoundTag loadedTag, PlacementScope scope) {
        // Only swivel mounts can be not ready. Every other block entity falls through to true.
        if (blockEntity instanceof IFCCSwivelMount mount) {
            BlockPos mountPos = blockEntity.getBlockPos();
            // Positions outside the scope are skipped, since sanitizeMount removes them later
            // anyway. Being in the same sub-level decides whether the lookup may fall back to a
            // plain world read. The method returns false at the first in-scope actor that still
            // resolves to null.
            for (BlockPos position : absolutePositions(loadedTag, "cfc_mounted_thrusters")) {
                if (scope.contains(position) && resolveMountedThruster(
                        blockEntity, mount, position,
                        scope.sameSubLevel(mountPos, position)) == null)
                    return false;
            }
            for (BlockPos position : absolutePositions(loadedTag, "cfc_mounted_flaps")) {
                if (scope.contains(position) && resolveMountedFlap(
                        blockEntity, mount, position,
                        scope.sameSubLevel(mountPos, position)) == null)
                    return false;
            }
            for (BlockPos position : absolutePositions(loadedTag, "cfc_mounted_sensors")) {
                if (scope.contains(position) && resolveMountedSensor(
                        blockEntity, mount, position,
                        scope.sameSubLevel(mountPos, position)) == null)
                    return false;
            }
        }
        return true;
    }

    /** Removes ownership from a pasted body whose relative counterpart was not copied. */
    public static void sanitizePlaced(BlockEntity blockEntity, Set<BlockPos> copiedPositions) {
        // Every copied position gets the same id, so sameSubLevel holds for any two copied
        // positions and fails as soon as either one was not copied.
        UUID syntheticSubLevel = new UUID(0L, 0L);
        Map<BlockPos, UUID> scope = new LinkedHashMap<>();
        for (BlockPos position : copiedPositions) {
            scope.put(position.immutable(), syntheticSubLevel);
        }
        // With an empty tag, no mount list from the tag is checked. With no loaded tags, the claim
        // counters return 1, so only scope membership and reciprocity decide.
        sanitizePlaced(blockEntity, new CompoundTag(), new PlacementScope(scope));
    }

    public static void sanitizePlaced(BlockEntity blockEntity, CompoundTag loadedTag, PlacementScope scope) {
        Level level = blockEntity.getLevel();
        // On the client, or before a level is attached, nothing is touched.
        if (level == null || level.isClientSide)
            return;
        // These checks are not exclusive. A block entity that implements several of the types is
        // run through each matching sanitizer in this order.
        if (blockEntity instanceof FlightControlComputerBlockEntity computer)
            sanitizeComputer(computer, loadedTag, scope);
        if (blockEntity instanceof CreativeFlightControlComputerBlockEntity creativeComputer) {
            sanitizeCreativeFlaps(creativeComputer, scope);
            for (BlockPos terminalPos : creativeComputer.getNavigationTerminalPositions()) {
                BlockEntity target = level.getBlockEntity(terminalPos);
                // A navigation terminal stays linked only if it is in this computer's sub-level,
                // really is a terminal, and names this computer as its own link.
                if (!scope.sameSubLevel(creativeComputer.getBlockPos(), terminalPos)
                        || !(target instanceof NavigationTerminalBlockEntity terminal)
                        || !terminal.isLinkedTo(creativeComputer.getBlockPos())) {
                    creativeComputer.removeControllerAt(terminalPos);
                }
            }
        }
        if (blockEntity instanceof IFCCSwivelMount mount)
            sanitizeMount(blockEntity, mount, loadedTag, scope);
        // A smart vector thruster is handled only by its own sanitizer, even if it also implements
        // IFCCThruster.
        if (blockEntity instanceof SmartVectorThrusterBlockEntity thruster)
            sanitizeSmartThruster(thruster, scope);
        else if (blockEntity instanceof IFCCThruster externalThruster)
            sanitizeExternalThruster(blockEntity, externalThruster, scope);
        if (blockEntity instanceof IFCCFlapBearing bearing)
            sanitizeFlapBearing(blockEntity, bearing, scope);
        if (blockEntity instanceof WrenchContributor contributor)
            sanitizeContributor(blockEntity, contributor, scope);
        if (blockEntity instanceof ForwardIndicatorLinkTarget target)
            sanitizeForwardTarget(blockEntity, target, scope);
        if (blockEntity instanceof ForwardIndicatorBlockEntity indicator)
            sanitizeForwardIndicator(indicator, scope);
        if (blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy)
            sanitizeRedstoneProxy(proxy, scope);
    }

    private static void sanitizeRedstoneProxy(FlightControlRedstoneProxyBlockEntity proxy, PlacementScope scope) {
        BlockPos proxyPos = proxy.getBlockPos();
        // Copies are taken because discarding an entry may change the proxy's live lists. Group
        // member lists line up with the entries by index. A missing group is treated as having no
        // members.
        List<BlockPos> entryOffsets = List.copyOf(proxy.getLinkedOffsets());
        List<List<BlockPos>> groupMemberOffsets = List.copyOf(proxy.getLinkedGroupMemberOffsets());
        for (int index = 0; index < entryOffsets.size(); index++) {
            BlockPos entryOffset = entryOffsets.get(index);
            List<BlockPos> members = index < groupMemberOffsets.size() ? groupMemberOffsets.get(index) : List.of();
            if (!CfcBlueprintPlacementScopeRules.isProxyEntryInSameSubLevel(
                    proxyPos, entryOffset, members, scope.positions())) {
                // Entries hold offsets from the proxy. Example: a proxy at (10,64,10) with offset
                // (2,0,-1) discards the entry at (12,64,9).
                proxy.discardBlueprintLinkedEntry(proxyPos.offset(entryOffset));
            }
        }
    }

    /**
     * Re-establishes the back-pointer on each target from its owner's side. Only targets that are
     * unowned, or already owned by this owner, are written, so a target held by another position
     * stays as it is.
     */
    public static void restore(BlockEntity blockEntity, CompoundTag loadedTag) {
        Level level = blockEntity.getLevel();
        if (level == null || level.isClientSide)
            return;
        if (blockEntity instanceof FlightControlComputerBlockEntity computer)
            restoreComputerLinks(computer, loadedTag);
        if (blockEntity instanceof CreativeFlightControlComputerBlockEntity creativeComputer) {
            for (BlockPos pos : creativeComputer.getDecorativeFlaps().bearingPositions()) {
                // A decorative flap bearing is linked to this creative computer only if it is
                // unowned or already points here.
                if (level.getBlockEntity(pos) instanceof IFCCFlapBearing flap
                        && (flap.getFCCFlapBearingLinkedComputerPos() == null
                                || creativeComputer.getBlockPos().equals(flap.getFCCFlapBearingLinkedComputerPos())))
                    flap.setFCCFlapBearingLinked(pos, creativeComputer.getBlockPos());
            }
            for (BlockPos pos : creativeComputer.getDecorativeFlaps().mountPositions()) {
                if (level.getBlockEntity(pos) instanceof IFCCSwivelMount mount
                        && (mount.getFCCMountLinkedComputerPos() == null
                                || creativeComputer.getBlockPos().equals(mount.getFCCMountLinkedComputerPos())))
                    mount.setFCCMountLinked(pos, creativeComputer.getBlockPos());
            }
        }
        if (blockEntity instanceof IFCCSwivelMount mount)
            restoreSwivelMountLinks(blockEntity, mount, loadedTag);
        // The forward-indicator target checks its own link. The proxy restores its own linked
        // targets.
        if (blockEntity instanceof ForwardIndicatorLinkTarget target)
            target.validateForwardIndicatorLink();
        if (blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy)
            proxy.restoreBlueprintLinkedTargetsAfterLoad();
    }

    /**
     * Each link kind is kept only when three things hold: the target is in the computer's
     * sub-level, it has the right type, and either the target names this computer or the target is
     * unowned and exactly one loaded tag claims it. Example: two pasted computers both list an
     * unowned thruster, so the count is 2 and both drop it.
     */
    private static void sanitizeComputer(
            FlightControlComputerBlockEntity computer, CompoundTag loadedTag, PlacementScope scope) {
        Level level = computer.getLevel();
        if (level == null)
            return;
        BlockPos computerPos = computer.getBlockPos();
        // The list is iterated over a copy because removeThrusterAt changes linkedThrusters.
        // Thrusters come from the live entity, while the other kinds are read from the loaded tag.
        for (FlightControlComputerBlockEntity.ThrusterEntry entry : List.copyOf(computer.linkedThrusters)) {
            BlockPos targetPos = computerPos.offset(entry.relativePos());
            BlockEntity target = level.getBlockEntity(targetPos);
            // For a smart thruster, the owner is its mount position if it has one, otherwise its
            // computer position.
            BlockPos currentOwner = thrusterOwner(target);
            boolean valid = scope.sameSubLevel(computerPos, targetPos)
                    && isThruster(target)
                    && (currentOwner == null
                            ? countThrusterClaims(level, scope, targetPos) == 1
                            : currentOwner.equals(computerPos));
            if (!valid)
                computer.removeThrusterAt(targetPos);
        }

        // Mount entries in the tag store offsets rx, ry and rz relative to the computer. These are
        // converted to world positions here.
        for (BlockPos mountPos : relativePositions(loadedTag, "linkedMounts", "rx", "ry", "rz", computerPos)) {
            BlockEntity target = level.getBlockEntity(mountPos);
            BlockPos currentOwner = target instanceof IFCCSwivelMount mount
                    ? mount.getFCCMountLinkedComputerPos() : null;
            boolean valid = scope.sameSubLevel(computerPos, mountPos)
                    && target instanceof IFCCSwivelMount
                    && (currentOwner == null
                            ? countComputerClaims(scope, "linkedMounts", "rx", "ry", "rz", mountPos) == 1
                            : currentOwner.equals(computerPos));
            if (!valid)
                computer.removeMountAt(mountPos);
        }

        for (BlockPos bearingPos : relativePositions(loadedTag, "linkedFlapBearings", "rx", "ry", "rz", computerPos)) {
            BlockEntity target = level.getBlockEntity(bearingPos);
            BlockPos currentOwner = target instanceof IFCCFlapBearing bearing
                    ? bearing.getFCCFlapBearingLinkedComputerPos() : null;
            // A flap bearing must also report that it is supported. An unsupported one is dropped
            // whoever owns it.
            boolean valid = scope.sameSubLevel(computerPos, bearingPos)
                    && target instanceof IFCCFlapBearing flapBearing
                    && flapBearing.isFCCFlapBearingSupported()
                    && (currentOwner == null
                            ? countComputerClaims(scope, "linkedFlapBearings", "rx", "ry", "rz", bearingPos) == 1
                            : currentOwner.equals(computerPos));
            if (!valid)
                computer.removeFlapBearingAt(bearingPos);
        }

        // Controller entries use the keys cx, cy and cz instead of rx, ry and rz.
        for (BlockPos controllerPos : relativePositions(loadedTag, "linkedControllers", "cx", "cy", "cz", computerPos)) {
            BlockEntity target = level.getBlockEntity(controllerPos);
            BlockPos currentOwner = target instanceof WrenchContributor contributor
                    ? contributor.getLinkedComputerPos() : null;
            boolean valid = scope.sameSubLevel(computerPos, controllerPos)
                    && target instanceof WrenchContributor
                    && (currentOwner == null
                            ? countComputerClaims(scope, "linkedControllers", "cx", "cy", "cz", controllerPos) == 1
                            : currentOwner.equals(computerPos));
            if (!valid)
                computer.removeControllerAt(controllerPos);
        }
    }

    private static void sanitizeMount(
            BlockEntity mountBlockEntity, IFCCSwivelMount mount, CompoundTag loadedTag, PlacementScope scope) {
        Level level = mountBlockEntity.getLevel();
        if (level == null)
            return;
        BlockPos mountPos = mountBlockEntity.getBlockPos();
        // The mount's own link to a computer survives only if that host, in the same sub-level,
        // lists this mount back.
        BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
        if (computerPos != null) {
            boolean valid = scope.sameSubLevel(mountPos, computerPos)
                    && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost computer
                    && computer.hasLinkedMountAt(mountPos);
            if (!valid)
                mount.clearFCCMountLinked();
        }

        List<BlockPos> thrusterPositions = absolutePositions(loadedTag, "cfc_mounted_thrusters");
        // Pass one resolves each stored position to an actor and counts, by object identity, how
        // many stored positions land on the same block entity. Pass two can then drop every entry
        // that shares an actor.
        Map<BlockPos, BlockEntity> thrusterActors = new LinkedHashMap<>();
        Map<BlockEntity, Integer> thrusterActorClaims = new IdentityHashMap<>();
        for (BlockPos thrusterPos : thrusterPositions) {
            BlockEntity actor = resolveMountedThruster(
                    mountBlockEntity, mount, thrusterPos, scope.sameSubLevel(mountPos, thrusterPos));
            thrusterActors.put(thrusterPos, actor);
            if (actor != null) thrusterActorClaims.merge(actor, 1, Integer::sum);
        }
        for (BlockPos thrusterPos : thrusterPositions) {
            BlockEntity actor = thrusterActors.get(thrusterPos);
            boolean hasOwner = hasThrusterOwner(actor);
            // Validity uses plain scope membership. Sub-level sameness only decided whether
            // resolution could fall back to the world. A null actor fails isThruster. Example: two
            // stored positions resolve to one thruster, so the claim count is 2 and both
            // references go.
            boolean valid = scope.contains(mountPos)
                    && scope.contains(thrusterPos)
                    && isThruster(actor)
                    && thrusterActorClaims.getOrDefault(actor, 0) == 1
                    && (!hasOwner
                            ? countThrusterClaims(level, scope, thrusterPos) == 1
                            : mountedOwnerMatches(actor, mountPos, thrusterPos));
            if (!valid)
                mount.removeFCCMountedThrusterReferenceOnly(thrusterPos);
        }

        List<BlockPos> flapPositions = absolutePositions(loadedTag, "cfc_mounted_flaps");
        Map<BlockPos, BlockEntity> flapActors = new LinkedHashMap<>();
        Map<BlockEntity, Integer> flapClaims = new IdentityHashMap<>();
        for (BlockPos pos : flapPositions) {
            BlockEntity actor = resolveMountedFlap(
                    mountBlockEntity, mount, pos, scope.sameSubLevel(mountPos, pos));
            flapActors.put(pos, actor);
            if (actor != null) flapClaims.merge(actor, 1, Integer::sum);
        }
        for (BlockPos pos : flapPositions) {
            BlockEntity actor = flapActors.get(pos);
            // A flap that names a computer position must be owned by this mount as
            // FlapBearingLinks.ownedBy decides. An unowned flap must be counted once across every
            // mount and computer flap list.
            boolean valid = scope.contains(mountPos)
                    && scope.contains(pos)
                    && actor instanceof IFCCFlapBearing bearing
                    && bearing.isFCCFlapBearingSupported()
                    && flapClaims.getOrDefault(actor, 0) == 1
                    && (bearing.getFCCFlapBearingLinkedComputerPos() == null
                            ? countFlapClaims(scope, pos) == 1
                            : FlapBearingLinks.ownedBy(bearing, actor.getBlockPos(), pos, mountPos));
            if (!valid)
                mount.removeFCCMountedFlapBearingReferenceOnly(pos);
        }

        List<BlockPos> sensorPositions = absolutePositions(loadedTag, "cfc_mounted_sensors");
        Map<BlockPos, BlockEntity> sensorActors = new LinkedHashMap<>();
        Map<BlockEntity, Integer> sensorActorClaims = new IdentityHashMap<>();
        for (BlockPos sensorPos : sensorPositions) {
            BlockEntity actor = resolveMountedSensor(
                    mountBlockEntity, mount, sensorPos, scope.sameSubLevel(mountPos, sensorPos));
            sensorActors.put(sensorPos, actor);
            if (actor != null) sensorActorClaims.merge(actor, 1, Integer::sum);
        }
        for (BlockPos sensorPos : sensorPositions) {
            BlockEntity actor = sensorActors.get(sensorPos);
            // Sensors have no ownership check. Scope membership, type, and a single claim on the
            // sensor are enough to keep them.
            if (!(scope.contains(mountPos)
                    && scope.contains(sensorPos)
                    && actor instanceof IFCCOpticalSensor
                    && sensorActorClaims.getOrDefault(actor, 0) == 1))
                mount.removeFCCMountedSensor(sensorPos);
        }
    }

    private static void sanitizeCreativeFlaps(CreativeFlightControlComputerBlockEntity computer, PlacementScope scope) {
        // The level is non-null here, because sanitizePlaced returns before calling this when it
        // is null.
        Level level = computer.getLevel();
        BlockPos owner = computer.getBlockPos();
        for (BlockPos pos : computer.getDecorativeFlaps().bearingPositions()) {
            BlockEntity target = level.getBlockEntity(pos);
            // Same rule as the computer's flap and mount checks, applied to the creative
            // computer's decorative lists.
            boolean valid = scope.sameSubLevel(owner, pos)
                    && target instanceof IFCCFlapBearing flap
                    && flap.isFCCFlapBearingSupported()
                    && (flap.getFCCFlapBearingLinkedComputerPos() == null
                            ? countComputerClaims(scope, "linkedFlapBearings", "rx", "ry", "rz", pos) == 1
                            : owner.equals(flap.getFCCFlapBearingLinkedComputerPos()));
            if (!valid)
                computer.removeFlapBearingAt(pos);
        }
        for (BlockPos pos : computer.getDecorativeFlaps().mountPositions()) {
            BlockEntity target = level.getBlockEntity(pos);
            boolean valid = scope.sameSubLevel(owner, pos)
                    && target instanceof IFCCSwivelMount mount
                    && (mount.getFCCMountLinkedComputerPos() == null
                            ? countComputerClaims(scope, "linkedMounts", "rx", "ry", "rz", pos) == 1
                            : owner.equals(mount.getFCCMountLinkedComputerPos()));
            if (!valid)
                computer.removeMountAt(pos);
        }
    }

    private static void sanitizeSmartThruster(SmartVectorThrusterBlockEntity thruster, PlacementScope scope) {
        Level level = thruster.getLevel();
        if (level == null)
            return;
        BlockPos thrusterPos = thruster.getBlockPos();
        // The computer link stays only if that computer, in the same sub-level, lists this
        // thruster.
        BlockPos computerPos = thruster.getLinkedComputerPos();
        if (computerPos != null) {
            boolean valid = scope.sameSubLevel(thrusterPos, computerPos)
                    && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer
                    && computer.hasLinkedThrusterAt(thrusterPos);
            if (!valid)
                thruster.clearLinkedComputer();
        }
        if (thruster.getLinkedSwivelMountOffset() != null) {
            // A mount link needs exactly one consistent mount claim among the loaded tags, and
            // that claim must match the offset stored on the thruster.
            MountedClaim claim = findMountedClaim(level, scope, thruster);
            boolean valid = claim != null
                    && scope.contains(thrusterPos)
                    && mountedOwnerMatches(thruster, claim.ownerPos(), claim.storedTargetPos());
            if (!valid)
                thruster.clearLinkedSwivelMount();
        }
    }

    private static void sanitizeExternalThruster(
            BlockEntity thrusterBlockEntity, IFCCThruster thruster, PlacementScope scope) {
        Level level = thrusterBlockEntity.getLevel();
        if (level == null)
            return;
        BlockPos thrusterPos = thrusterBlockEntity.getBlockPos();
        // An external thruster has one owner field, which holds a computer position or a mount
        // position. An unowned thruster needs no work.
        BlockPos ownerPos = thruster.getFCCLinkedComputerPos();
        if (ownerPos == null)
            return;
        // A mount claim takes priority. When one exists, only the offset match decides, and the
        // computer check is skipped.
        MountedClaim mountedClaim = findMountedClaim(level, scope, thrusterBlockEntity);
        if (mountedClaim != null) {
            boolean valid = mountedOwnerMatches(
                    thrusterBlockEntity, mountedClaim.ownerPos(), mountedClaim.storedTargetPos());
            if (!valid)
                thruster.clearFCCLinked();
            return;
        }
        BlockEntity owner = level.getBlockEntity(ownerPos);
        boolean validComputer = scope.sameSubLevel(thrusterPos, ownerPos)
                && owner instanceof FlightControlComputerBlockEntity computer
                && computer.hasLinkedThrusterAt(thrusterPos);
        if (!validComputer)
            thruster.clearFCCLinked();
    }

    private static void sanitizeFlapBearing(
            BlockEntity bearingBlockEntity, IFCCFlapBearing bearing, PlacementScope scope) {
        BlockPos computerPos = bearing.getFCCFlapBearingLinkedComputerPos();
        Level level = bearingBlockEntity.getLevel();
        if (computerPos == null || level == null)
            return;
        BlockPos bearingPos = bearingBlockEntity.getBlockPos();
        // A bearing survives either because its computer host lists it back, or because exactly
        // one mount claim in scope owns it.
        boolean valid = bearing.isFCCFlapBearingSupported()
                && scope.sameSubLevel(bearingPos, computerPos)
                && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost computer
                && computer.hasLinkedFlapBearingAt(bearingPos);
        valid |= bearing.isFCCFlapBearingSupported()
                && findMountedFlapClaim(level, scope, bearingBlockEntity, bearing) != null;
        if (!valid) {
            // Flap control is switched off before the link is cleared, so an unlinked bearing is
            // not left active.
            bearing.setFCCFlapControlActive(false);
            bearing.clearFCCFlapBearingLinked();
        }
    }

    private static void sanitizeContributor(
            BlockEntity contributorBlockEntity, WrenchContributor contributor, PlacementScope scope) {
        BlockPos computerPos = contributor.getLinkedComputerPos();
        Level level = contributorBlockEntity.getLevel();
        if (computerPos == null || level == null)
            return;
        BlockPos contributorPos = contributorBlockEntity.getBlockPos();
        BlockEntity owner = level.getBlockEntity(computerPos);
        // A controller is valid if its computer lists it. A navigation terminal is also valid if
        // its creative computer reports a reciprocal controller entry.
        boolean valid = scope.sameSubLevel(contributorPos, computerPos)
                && ((owner instanceof FlightControlComputerBlockEntity computer
                        && computer.hasLinkedControllerAt(contributorPos))
                        || (contributorBlockEntity instanceof NavigationTerminalBlockEntity
                                && owner instanceof CreativeFlightControlComputerBlockEntity creative
                                && creative.hasReciprocalControllerAt(contributorPos)));
        if (!valid)
            contributor.clearLinkedComputer();
    }

    private static void sanitizeForwardTarget(
            BlockEntity targetBlockEntity, ForwardIndicatorLinkTarget target, PlacementScope scope) {
        BlockPos indicatorPos = target.getLinkedForwardIndicatorPos();
        if (indicatorPos == null)
            return;
        Level level = targetBlockEntity.getLevel();
        BlockPos targetPos = targetBlockEntity.getBlockPos();
        // The target keeps its indicator only when the indicator is in the same sub-level and
        // really is a forward indicator. The indicator's own list is checked in
        // sanitizeForwardIndicator.
        if (level == null
                || !scope.sameSubLevel(targetPos, indicatorPos)
                || !(level.getBlockEntity(indicatorPos) instanceof ForwardIndicatorBlockEntity))
            target.clearForwardIndicatorLinkFromSource(indicatorPos);
    }

    private static void sanitizeForwardIndicator(ForwardIndicatorBlockEntity indicator, PlacementScope scope) {
        Level level = indicator.getLevel();
        if (level == null)
            return;
        BlockPos indicatorPos = indicator.getBlockPos();
        // Iterates over a copy because removeLinkedTarget changes the indicator's list. Each
        // target must link back to this indicator.
        for (BlockPos targetPos : List.copyOf(indicator.getLinkedTargetWorldPositions())) {
            boolean valid = scope.sameSubLevel(indicatorPos, targetPos)
                    && level.getBlockEntity(targetPos) instanceof ForwardIndicatorLinkTarget target
                    && target.isLinkedToForwardIndicator(indicatorPos);
            if (!valid)
                indicator.removeLinkedTarget(targetPos);
        }
    }

    private static void restoreComputerLinks(FlightControlComputerBlockEntity computer, CompoundTag loadedTag) {
        Level level = computer.getLevel();
        if (level == null)
            return;
        BlockPos computerPos = computer.getBlockPos();

        // Existing target ownership is the only duplicate arbiter; a target already owned by
        // another position is left untouched.
        for (FlightControlComputerBlockEntity.ThrusterEntry entry : List.copyOf(computer.linkedThrusters)) {
            BlockPos thrusterPos = computerPos.offset(entry.relativePos());
            BlockEntity target = level.getBlockEntity(thrusterPos);
            BlockPos currentOwner = thrusterOwner(target);
            if (currentOwner != null && !currentOwner.equals(computerPos))
                continue;
            if (target instanceof SmartVectorThrusterBlockEntity thruster)
                thruster.setLinkedComputer(thrusterPos, computerPos);
            else if (target instanceof IFCCThruster externalThruster)
                externalThruster.setFCCLinked(thrusterPos, computerPos);
        }

        for (BlockPos mountPos : relativePositions(loadedTag, "linkedMounts", "rx", "ry", "rz", computerPos)) {
            // Only entries that the computer still lists are written back. An entry removed by
            // sanitizePlaced is therefore not relinked.
            if (!computer.hasLinkedMountAt(mountPos)
                    || !(level.getBlockEntity(mountPos) instanceof IFCCSwivelMount mount))
                continue;
            BlockPos currentOwner = mount.getFCCMountLinkedComputerPos();
            if (currentOwner == null || currentOwner.equals(computerPos))
                mount.setFCCMountLinked(mountPos, computerPos);
        }

        for (BlockPos bearingPos : relativePositions(loadedTag, "linkedFlapBearings", "rx", "ry", "rz", computerPos)) {
            if (!computer.hasLinkedFlapBearingAt(bearingPos)
                    || !(level.getBlockEntity(bearingPos) instanceof IFCCFlapBearing bearing)
                    || !bearing.isFCCFlapBearingSupported())
                continue;
            BlockPos currentOwner = bearing.getFCCFlapBearingLinkedComputerPos();
            if (currentOwner == null || currentOwner.equals(computerPos))
                bearing.setFCCFlapBearingLinked(bearingPos, computerPos);
        }

        for (BlockPos controllerPos : relativePositions(loadedTag, "linkedControllers", "cx", "cy", "cz", computerPos)) {
            if (!computer.hasLinkedControllerAt(controllerPos)
                    || !(level.getBlockEntity(controllerPos) instanceof WrenchContributor contributor))
                continue;
            BlockPos currentOwner = contributor.getLinkedComputerPos();
            if (currentOwner == null || currentOwner.equals(computerPos))
                contributor.setLinkedComputer(controllerPos, computerPos);
        }
    }

    private static void restoreSwivelMountLinks(
            BlockEntity mountBlockEntity, IFCCSwivelMount mount, CompoundTag loadedTag) {
        BlockPos mountPos = mountBlockEntity.getBlockPos();
        // Flap bearings are linked with the mount's position standing in as their controlling
        // position.
        for (BlockPos pos : absolutePositions(loadedTag, "cfc_mounted_flaps")) {
            if (!mount.hasFCCMountedFlapBearing(pos))
                continue;
            BlockEntity actor = mount.getFCCMountedFlapBearingBlockEntity(pos);
            if (actor instanceof IFCCFlapBearing bearing
                    && bearing.isFCCFlapBearingSupported()
                    && (bearing.getFCCFlapBearingLinkedComputerPos() == null
                            || FlapBearingLinks.ownedBy(
                                    bearing, actor.getBlockPos(), pos, mountPos)))
                bearing.setFCCFlapBearingLinked(pos, mountPos);
        }
        for (BlockPos storedPos : absolutePositions(loadedTag, "cfc_mounted_thrusters")) {
            if (!mount.hasFCCMountedThruster(storedPos))
                continue;
            // The two-argument overload always allows the fallback to the world block at the
            // stored position.
            BlockEntity actor = resolveMountedThruster(mountBlockEntity, mount, storedPos);
            // An owned thruster is rewritten only when its current owner matches this mount's
            // offset. Otherwise it is left alone.
            if (hasThrusterOwner(actor) && !mountedOwnerMatches(actor, mountPos, storedPos))
                continue;
            if (actor instanceof SmartVectorThrusterBlockEntity thruster)
                thruster.setLinkedSwivelMount(storedPos, mountPos);
            else if (actor instanceof IFCCThruster externalThruster)
                externalThruster.setFCCLinked(storedPos, mountPos);
        }
    }

    private static boolean isThruster(BlockEntity blockEntity) {
        return blockEntity instanceof SmartVectorThrusterBlockEntity || blockEntity instanceof IFCCThruster;
    }

    /**
     * Returns null for anything that is not a thruster, and for a thruster that has no owner.
     */
    private static BlockPos thrusterOwner(BlockEntity blockEntity) {
        if (blockEntity instanceof SmartVectorThrusterBlockEntity thruster) {
            BlockPos mountPos = thruster.getLinkedSwivelMountPos();
            return mountPos != null ? mountPos : thruster.getLinkedComputerPos();
        }
        return blockEntity instanceof IFCCThruster externalThruster
                ? externalThruster.getFCCLinkedComputerPos() : null;
    }

    private static boolean hasThrusterOwner(BlockEntity blockEntity) {
        // A smart thruster counts as owned through its mount offset, not its mount position, so an
        // offset link counts even when getLinkedSwivelMountPos yields nothing.
        if (blockEntity instanceof SmartVectorThrusterBlockEntity thruster)
            return thruster.getLinkedComputerPos() != null || thruster.getLinkedSwivelMountOffset() != null;
        return blockEntity instanceof IFCCThruster externalThruster && externalThruster.isFCCLinked();
    }

    private static boolean mountedOwnerMatches(
            BlockEntity blockEntity, BlockPos mountPosition, BlockPos storedTargetPosition) {
        // Ownership is compared as an offset, so the actor may sit at a different absolute
        // position than the stored one. Example: mount (5,70,5) and stored target (5,72,5) give
        // the expected offset (0,-2,0). An external thruster at (100,50,100) linked to
        // (100,48,100) matches.
        BlockPos expectedOffset = mountPosition.subtract(storedTargetPosition);
        if (blockEntity instanceof SmartVectorThrusterBlockEntity thruster)
            return thruster.isLinkedToSwivelMountOffset(expectedOffset);
        if (blockEntity instanceof IFCCThruster externalThruster) {
            BlockPos linkedPosition = externalThruster.getFCCLinkedComputerPos();
            return linkedPosition != null && expectedOffset.equals(linkedPosition.subtract(blockEntity.getBlockPos()));
        }
        return false;
    }

    /**
     * Owner is the claiming mount's position. The stored target position is the one listed in that
     * mount's tag. Record equality compares both.
     */
    private record MountedClaim(BlockPos ownerPos, BlockPos storedTargetPos) {}

    /**
     * Scans each loaded tag whose position now holds a swivel mount. It keeps stored entries that
     * resolve to this exact actor and match its offset. It returns null when nothing matches or
     * when two different claims match. Repeats of the same claim are accepted.
     */
    private static MountedClaim findMountedClaim(Level level, PlacementScope scope, BlockEntity actor) {
        MountedClaim matching = null;
        for (Map.Entry<BlockPos, CompoundTag> entry : scope.loadedTags().entrySet()) {
            BlockEntity owner = level.getBlockEntity(entry.getKey());
            if (!(owner instanceof IFCCSwivelMount mount))
                continue;
            for (BlockPos storedPos : absolutePositions(entry.getValue(), "cfc_mounted_thrusters")) {
                if (resolveMountedThruster(owner, mount, storedPos,
                        scope.sameSubLevel(entry.getKey(), storedPos)) != actor)
                    continue;
                MountedClaim claim = new MountedClaim(entry.getKey(), storedPos);
                if (!mountedOwnerMatches(actor, claim.ownerPos(), claim.storedTargetPos()))
                    continue;
                if (matching != null && !matching.equals(claim))
                    return null;
                matching = claim;
            }
        }
        return matching;
    }

    private static BlockEntity resolveMountedThruster(
            BlockEntity mountBlockEntity, IFCCSwivelMount mount, BlockPos storedPosition) {
        return resolveMountedThruster(mountBlockEntity, mount, storedPosition, true);
    }

    private static BlockEntity resolveMountedThruster(
            BlockEntity mountBlockEntity, IFCCSwivelMount mount, BlockPos storedPosition, boolean allowRootFallback) {
        // The mount's own lookup comes first. The world block at the stored position is used only
        // when that lookup yields null, the mount reports no mounted sub-level, and the fallback
        // is allowed.
        BlockEntity resolved = mount.getFCCMountedThrusterBlockEntity(storedPosition);
        if (resolved == null && mount.getFCCMountedSubLevel() == null && allowRootFallback) {
            Level level = mountBlockEntity.getLevel();
            return level == null ? null : level.getBlockEntity(storedPosition);
        }
        return resolved;
    }

    private static BlockEntity resolveMountedSensor(
            BlockEntity mountBlockEntity, IFCCSwivelMount mount, BlockPos storedPosition) {
        return resolveMountedSensor(mountBlockEntity, mount, storedPosition, true);
    }

    private static BlockEntity resolveMountedSensor(
            BlockEntity mountBlockEntity, IFCCSwivelMount mount, BlockPos storedPosition, boolean allowRootFallback) {
        BlockEntity resolved = mount.getFCCMountedSensorBlockEntity(storedPosition);
        if (resolved == null && mount.getFCCMountedSubLevel() == null && allowRootFallback) {
            Level level = mountBlockEntity.getLevel();
            return level == null ? null : level.getBlockEntity(storedPosition);
        }
        return resolved;
    }

    private static BlockEntity resolveMountedFlap(
            BlockEntity owner, IFCCSwivelMount mount, BlockPos pos, boolean allowRootFallback) {
        // Unlike thrusters and sensors, flaps are never read from the world. Without a mounted
        // sub-level and without the fallback, the result is null.
        if (mount.getFCCMountedSubLevel() == null && !allowRootFallback) return null;
        return mount.getFCCMountedFlapBearingBlockEntity(pos);
    }

    private static MountedClaim findMountedFlapClaim(
            Level level, PlacementScope scope, BlockEntity actor, IFCCFlapBearing bearing) {
        MountedClaim matching = null;
        for (Map.Entry<BlockPos, CompoundTag> entry : scope.loadedTags().entrySet()) {
            BlockPos ownerPos = entry.getKey();
            BlockEntity owner = level.getBlockEntity(ownerPos);
            if (!(owner instanceof IFCCSwivelMount mount)) continue;
            for (BlockPos pos : absolutePositions(entry.getValue(), "cfc_mounted_flaps")) {
                // Both the mount and the flap must be in scope, the mount must still hold the
                // flap, and FlapBearingLinks.ownedBy must accept this mount. As with thrusters,
                // two differing claims give null.
                if (scope.contains(ownerPos)
                        && scope.contains(pos)
                        && mount.hasFCCMountedFlapBearing(pos)
                        && resolveMountedFlap(owner, mount, pos, scope.sameSubLevel(ownerPos, pos)) == actor
                        && FlapBearingLinks.ownedBy(bearing, actor.getBlockPos(), pos, ownerPos)) {
                    MountedClaim claim = new MountedClaim(ownerPos, pos);
                    if (matching != null && !matching.equals(claim)) return null;
                    matching = claim;
                }
            }
        }
        return matching;
    }

    private static int countFlapClaims(PlacementScope scope, BlockPos pos) {
        // With no loaded tags, every target counts as claimed once.
        if (scope.loadedTags().isEmpty()) return 1;
        int count = 0;
        for (Map.Entry<BlockPos, CompoundTag> entry : scope.loadedTags().entrySet()) {
            // Any tag is checked against both mount flap lists and computer flap lists, whatever
            // block stands at its key. Example: a mount listing (1,2,3) and a computer at (0,2,0)
            // listing rx=1, ry=0, rz=3 give a count of 2.
            if (absolutePositions(entry.getValue(), "cfc_mounted_flaps").contains(pos)) count++;
            if (relativePositions(entry.getValue(), "linkedFlapBearings", "rx", "ry", "rz", entry.getKey())
                    .contains(pos)) count++;
        }
        return count;
    }

    private static int countThrusterClaims(Level level, PlacementScope scope, BlockPos thrusterPosition) {
        if (scope.loadedTags().isEmpty()) return 1;
        int count = 0;
        for (Map.Entry<BlockPos, CompoundTag> entry : scope.loadedTags().entrySet()) {
            BlockPos ownerPos = entry.getKey();
            BlockEntity owner = level.getBlockEntity(ownerPos);
            CompoundTag tag = entry.getValue();
            // Unlike flaps, a thruster claim counts only when a computer or swivel mount now
            // stands at the tag's position. A position listed twice in one list counts once.
            if (owner instanceof FlightControlComputerBlockEntity
                    && relativePositions(tag, "linkedThrusters", "rx", "ry", "rz", ownerPos)
                    .contains(thrusterPosition))
                count++;
            if (owner instanceof IFCCSwivelMount
                    && absolutePositions(tag, "cfc_mounted_thrusters").contains(thrusterPosition))
                count++;
        }
        return count;
    }

    private static int countComputerClaims(
            PlacementScope scope, String listKey, String xKey, String yKey, String zKey, BlockPos targetPosition) {
        // Counts the tags whose named list holds the target, without checking what block owns each
        // tag.
        if (scope.loadedTags().isEmpty()) return 1;
        int count = 0;
        for (Map.Entry<BlockPos, CompoundTag> entry : scope.loadedTags().entrySet()) {
            if (relativePositions(entry.getValue(), listKey, xKey, yKey, zKey, entry.getKey())
                    .contains(targetPosition)) count++;
        }
        return count;
    }

    private static List<BlockPos> relativePositions(
            CompoundTag tag, String listKey, String xKey, String yKey, String zKey, BlockPos ownerPosition) {
        List<BlockPos> positions = new ArrayList<>();
        // A missing list, or one of another type, gives an empty result. Entries that lack any of
        // the three coordinates are skipped.
        if (!tag.contains(listKey, Tag.TAG_LIST)) return positions;
        ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (hasNumericPosition(entry, xKey, yKey, zKey))
                positions.add(ownerPosition.offset(entry.getInt(xKey), entry.getInt(yKey), entry.getInt(zKey)));
        }
        return positions;
    }

    private static List<BlockPos> absolutePositions(CompoundTag tag, String listKey) {
        List<BlockPos> positions = new ArrayList<>();
        if (!tag.contains(listKey, Tag.TAG_LIST)) return positions;
        ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Mount lists store world coordinates under x, y and z, with no owner offset.
            if (hasNumericPosition(entry, "x", "y", "z"))
                positions.add(new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")));
        }
        return positions;
    }

    private static boolean hasNumericPosition(CompoundTag tag, String xKey, String yKey, String zKey) {
        // Any numeric tag type passes this check, and the callers read the value with getInt.
        return tag.contains(xKey, Tag.TAG_ANY_NUMERIC)
                && tag.contains(yKey, Tag.TAG_ANY_NUMERIC)
                && tag.contains(zKey, Tag.TAG_ANY_NUMERIC);
    }
}
