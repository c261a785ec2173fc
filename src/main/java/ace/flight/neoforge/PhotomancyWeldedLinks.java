/*
 * Carries a flight control computer's welded engine and flap links through a blueprint copy and
 * paste, using a paste context reached only by reflection. save runs on copy: it keeps entries
 * that still match the live world and tags each with a blueprint block reference. load runs on
 * paste: it maps those references to new positions and sub-levels, rebuilds the entries relative
 * to the new bodies and sets a mapped flag. restore runs on the placed computer: it checks the
 * session's placed blocks and counts endpoint claims once per session. It relinks only uncontested
 * actuators and hands the kept list to the computer. Reflection or runtime failures drop the
 * entry, or in restore every entry.
 */
package ace.flight.neoforge;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.compat.weld.WeldedEngineLinks;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Optional Photomancy session mapping of welded engine and flap links. */
final class PhotomancyWeldedLinks {
    /**
     * Tag written by save and read by load. It holds the blueprint sub-level id and local position
     * of the linked block.
     */
    private static final String REF = "cfc_weld_block";
    /**
     * Set by load; restore does nothing for a tag without it.
     */
    private static final String MAPPED = "cfc_weld_mapped";
    /**
     * Both lists go through the same steps. bodyKey picks which UUID field names the actuator's
     * body.
     */
    private static final List<String> LISTS = List.of("weldedEngines", "weldedFlaps");
    /**
     * The same body UUID and body-local position pair stored in each entry, used to count claims
     * across pasted computers.
     */
    private record Target(UUID body, BlockPos local) {}

    /** Keyed weakly by paste session. */
    private static final Map<Object, Map<Target, Integer>> SESSION_CLAIMS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private PhotomancyWeldedLinks() {}

    /**
     * Each present list is replaced by the entries that pass every check. An entry needs a
     * computerBody equal to the source sub-level, a body UUID, a localPos and a dimension string
     * matching the level. Its actuator must be loaded, supported, anchored at that position, owned
     * by this computer's storage position, and inside the blueprint.
     */
    static void save(final Object context, final CompoundTag tag) {
        for (final String key : LISTS) {
            if (!tag.contains(key)) continue;
            final ListTag saved = new ListTag();
            for (final Tag item : tag.getList(key, Tag.TAG_COMPOUND)) {
                final CompoundTag entry = (CompoundTag) item;
                try {
                    // The context calls sit inside the per-entry try, so a failing context drops
                    // that entry and the loop goes on with the next.
                    final Level level = (Level) call(context, "level");
                    final BlockPos ownerPos = (BlockPos) call(context, "storagePos");
                    final UUID ownerId = (UUID) call(context, "sourceSubLevelUuid");
                    final String bodyKey = bodyKey(key);
                    // The tags must match the owner body and dimension.
                    if (!entry.hasUUID("computerBody") || !ownerId.equals(entry.getUUID("computerBody"))
                            || !entry.hasUUID(bodyKey) || !entry.contains("localPos", Tag.TAG_LONG)
                            || !level.dimension().location().toString().equals(entry.getString("dimension")))
                        continue;
                    final SubLevelContainer container = SubLevelContainer.getContainer(level);
                    final SubLevel body = container.getSubLevel(entry.getUUID(bodyKey));
                    if (body == null || body.isRemoved()) continue;
                    // World position is the body's plot centre plus the stored offset. For
                    // example, centre (1000, 64, 2000) with localPos (2, 1, -3) gives (1002, 65,
                    // 1997).
                    final BlockPos pos = body.getPlot().getCenterBlock()
                            .offset(BlockPos.of(entry.getLong("localPos")));
                    if (!level.hasChunkAt(pos)) continue;
                    final BlockEntity target = level.getBlockEntity(pos);
                    // Links owned by a different computer position, or pointing at a non-anchor
                    // block of a multi-block actuator, are left out of the copy.
                    if (!supported(key, target, pos)
                            || !ownerPos.equals(ActuatorLinkOwner.owner(target))) continue;
                    final Optional<?> optional = (Optional<?>) context.getClass()
                            .getMethod("blockRef", BlockPos.class).invoke(context, pos);
                    // An empty reference means the position is not part of the blueprint, so the
                    // link cannot be carried over.
                    if (optional.isEmpty()) continue;
                    final Object ref = optional.get();
                    final CompoundTag encoded = new CompoundTag();
                    encoded.putInt("subLevel", ((Number) call(ref, "subLevelId")).intValue());
                    encoded.putLong("position", ((BlockPos) call(ref, "localPos")).asLong());
                    // The original fields are kept on the copy beside the new reference, but load
                    // rebuilds every entry from scratch.
                    final CompoundTag copy = entry.copy();
                    copy.put(REF, encoded);
                    saved.add(copy);
                } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // Entries that cannot be resolved are omitted.
                }
            }
            // The list is replaced even when every entry was dropped, leaving an empty list.
            tag.put(key, saved);
        }
    }

    /**
     * Each entry's reference is mapped to a pasted position, and its bodies are mapped to new
     * sub-level ids. The computer's body must map to the paste root and the actuator's body to a
     * different sub-level. The mapped position must fall in that body's plot. Entries lacking a
     * reference or failing any step are dropped.
     */
    static void load(final Object context, final CompoundTag tag) {
        for (final String key : LISTS) {
            if (!tag.contains(key)) continue;
            final ListTag mapped = new ListTag();
            // Per list, a second entry mapping to an already seen position is dropped, so each
            // position appears at most once.
            final HashSet<BlockPos> seen = new HashSet<>();
            for (final Tag item : tag.getList(key, Tag.TAG_COMPOUND)) {
                final CompoundTag entry = (CompoundTag) item;
                try {
                    if (!entry.contains(REF, Tag.TAG_COMPOUND)) continue;
                    final CompoundTag encoded = entry.getCompound(REF);
                    if (!encoded.contains("subLevel", Tag.TAG_INT)
                            || !encoded.contains("position", Tag.TAG_LONG)) continue;
                    // The reference class is loaded through the context's class loader without
                    // initialising it.
                    final Class<?> refClass = Class.forName(
                            "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef",
                            false, context.getClass().getClassLoader());
                    final Object ref = refClass.getConstructor(int.class, BlockPos.class)
                            .newInstance(encoded.getInt("subLevel"),
                                    BlockPos.of(encoded.getLong("position")));
                    final BlockPos pos = (BlockPos) context.getClass().getMethod("mapBlock", refClass)
                            .invoke(context, ref);
                    final Level level = (Level) call(context, "level");
                    final UUID root = (UUID) call(context, "placedSubLevelUuid");
                    final String bodyKey = bodyKey(key);
                    if (!entry.hasUUID("computerBody") || !entry.hasUUID(bodyKey)) continue;
                    final Method mapId = context.getClass().getMethod("mapSubLevel", UUID.class);
                    // The computer's body must map to the paste root.
                    if (!root.equals(mapId.invoke(context, entry.getUUID("computerBody")))) continue;
                    final UUID targetId = (UUID) mapId.invoke(context, entry.getUUID(bodyKey));
                    // A target that maps onto the root body is rejected, so only links to a
                    // separate body survive.
                    if (pos == null || targetId == null || root.equals(targetId)) continue;
                    final SubLevelContainer container = SubLevelContainer.getContainer(level);
                    final SubLevel body = container.getSubLevel(targetId);
                    if (body == null || body.isRemoved()
                            || container.getPlot(new ChunkPos(pos)) != body.getPlot()
                            || !seen.add(pos)) continue;
                    final CompoundTag copy = new CompoundTag();
                    copy.putString("dimension", level.dimension().location().toString());
                    copy.putUUID("computerBody", root);
                    copy.putUUID(bodyKey, targetId);
                    // The inverse of the offset used in save and restore. For example, (1002, 65,
                    // 1997) minus centre (1000, 64, 2000) stores (2, 1, -3).
                    copy.putLong("localPos", pos.subtract(body.getPlot().getCenterBlock()).asLong());
                    mapped.add(copy);
                } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                    // Mapping reflection fails closed.
                }
            }
            tag.put(key, mapped);
            // Written once for each list key present, so a tag with neither list never gets the
            // flag and restore ignores it.
            tag.putBoolean(MAPPED, true);
        }
    }

    /**
     * Returns early for a non-computer, an unmapped tag, a removed computer or the client side. It
     * also returns when the computer is no longer the placed block entity at its position, and in
     * that case the computer's links are left untouched.
     */
    static void restore(final Object context, final BlockEntity entity, final CompoundTag loadedTag) {
        if (!(entity instanceof FlightControlComputerBlockEntity computer)
                || !loadedTag.getBoolean(MAPPED) || computer.isRemoved()
                || computer.getLevel() == null || computer.getLevel().isClientSide) return;
        final Level level = computer.getLevel();
        // Every ownership rule fails closed: an unverified link is omitted.
        CompoundTag retained = new CompoundTag();
        try {
            final Object session = call(context, "session");
            final Object view = call(session, "placedBlocks");
            @SuppressWarnings("unchecked") final List<Object> blocks =
                    (List<Object>) call(view, "blocks");
            // Maps storage position to the block entity created by this paste. Blocks without a
            // block entity are left out, so only pasted actuators can be relinked.
            final Map<BlockPos, BlockEntity> placed = new HashMap<>();
            for (final Object block : blocks) {
                final BlockEntity be = (BlockEntity) call(block, "blockEntity");
                if (be != null) placed.put((BlockPos) call(block, "storagePos"), be);
            }
            // The computer must still be the placed block entity at its position.
            if (placed.get(computer.getBlockPos()) != computer
                    || level.getBlockEntity(computer.getBlockPos()) != computer) return;
            // A copied edge is kept only if exactly one pasted computer claims its endpoint.
            final Map<Target, Integer> claims = SESSION_CLAIMS.computeIfAbsent(
                    session, ignored -> snapshotClaims(placed));
            // Each list is rebuilt from the loaded tag, keeping only entries whose actuator passes
            // every check below.
            for (final String key : LISTS) {
                final ListTag list = new ListTag();
                for (final Tag item : loadedTag.getList(key, Tag.TAG_COMPOUND)) {
                    final CompoundTag entry = (CompoundTag) item;
                    final SubLevelContainer container = SubLevelContainer.getContainer(level);
                    final SubLevel body = container.getSubLevel(entry.getUUID(bodyKey(key)));
                    if (body == null || body.isRemoved()) continue;
                    final BlockPos pos = body.getPlot().getCenterBlock()
                            .offset(BlockPos.of(entry.getLong("localPos")));
                    // The actuator must be a block entity placed by this paste, not one already in
                    // the world.
                    final BlockEntity target = placed.get(pos);
                    // The endpoint must be claimed by exactly one pasted computer, and no other
                    // pasted computer may already hold a link there. For example, if two pasted
                    // computers both list the same flap, its count is 2 and both drop it.
                    if (!level.hasChunkAt(pos) || target == null
                            || level.getBlockEntity(pos) != target
                            || !supported(key, target, pos)
                            || claims.getOrDefault(new Target(entry.getUUID(bodyKey(key)),
                            BlockPos.of(entry.getLong("localPos"))), 0) != 1
                            || conflictingClaim(placed, computer, pos)) continue;
                    // An existing owner outside the paste does not block relinking, but an owner
                    // that is another pasted computer does.
                    final BlockPos owner = ActuatorLinkOwner.owner(target);
                    if (owner != null && placed.containsKey(owner)
                            && !owner.equals(computer.getBlockPos())) continue;
                    // Flaps are linked with their control switched off. Engines are linked through
                    // the thruster-specific or generic interface and then stopped.
                    if (target instanceof IFCCFlapBearing flap) {
                        flap.setFCCFlapBearingLinked(pos, computer.getBlockPos());
                        flap.setFCCFlapControlActive(false);
                    } else {
                        // Copy ownership only; the engine is stopped.
                        if (target instanceof SmartVectorThrusterBlockEntity thruster) {
                            thruster.setLinkedComputer(pos, computer.getBlockPos());
                        } else {
                            ((IFCCThruster) target).setFCCLinked(pos, computer.getBlockPos());
                        }
                        WeldedEngineLinks.stop(target);
                    }
                    list.add(entry.copy());
                }
                retained.put(key, list);
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            retained = new CompoundTag();
        }
        // The retained lists, which may be empty, go to the computer's welded link store. Then the
        // cached sail estimate is invalidated and the block entity is marked changed and synced.
        computer.weldedEngines().read(retained, false);
        computer.invalidateIntegratedSailEstimate();
        computer.setChanged();
        computer.sendData();
    }

    /**
     * A per-computer set counts each endpoint once per computer even if it is listed twice, and
     * the sets are summed across computers. For example, three computers naming one bearing give a
     * count of 3. The result is an immutable copy cached for the session at the first restore.
     */
    private static Map<Target, Integer> snapshotClaims(final Map<BlockPos, BlockEntity> placed) {
        final Map<Target, Integer> counts = new HashMap<>();
        for (final BlockEntity entity : placed.values())
            if (entity instanceof FlightControlComputerBlockEntity computer) {
                final HashSet<Target> targets = new HashSet<>();
                computer.weldedEngines().references().forEach(reference ->
                        targets.add(new Target(reference.engineBody(), reference.localPos())));
                computer.weldedEngines().flaps().references().forEach(reference ->
                        targets.add(new Target(reference.bearingBody(), reference.localPos())));
                targets.forEach(target -> counts.merge(target, 1, Integer::sum));
            }
        return Map.copyOf(counts);
    }

    /**
     * Returns true as soon as any other pasted computer reports a thruster or flap bearing link at
     * this position.
     */
    private static boolean conflictingClaim(final Map<BlockPos, BlockEntity> placed,
                                            final FlightControlComputerBlockEntity owner,
                                            final BlockPos pos) {
        for (final BlockEntity candidate : placed.values())
            if (candidate instanceof FlightControlComputerBlockEntity other
                    && other != owner
                    && (other.hasLinkedThrusterAt(pos) || other.hasLinkedFlapBearingAt(pos)))
                return true;
        return false;
    }

    /**
     * A null or removed block entity is unsupported. Flap entries need a supported flap bearing
     * anchored at pos, and engine entries need a welded-engine-capable block anchored at pos.
     */
    private static boolean supported(final String key, final BlockEntity target, final BlockPos pos) {
        if (target == null || target.isRemoved()) return false;
        return key.equals("weldedFlaps")
                ? target instanceof IFCCFlapBearing flap
                        && flap.isFCCFlapBearingSupported()
                        && pos.equals(flap.getFCCFlapBearingLinkAnchorPos(pos))
                : WeldedEngineLinks.supported(target)
                        && pos.equals(WeldedEngineLinks.anchor(target, pos));
    }

    private static String bodyKey(final String key) { return key.equals("weldedFlaps") ? "bearingBody" : "engineBody"; }
    /**
     * Calls a public no-argument method by name. Reflection errors propagate so each caller's
     * catch drops the work in progress.
     */
    private static Object call(final Object target, final String name) throws ReflectiveOperationException {
        return target.getClass().getMethod(name).invoke(target);
    }
}
