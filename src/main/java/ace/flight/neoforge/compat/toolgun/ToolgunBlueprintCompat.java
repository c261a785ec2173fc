/*
 * Rewrites the block entity NBT inside a Toolgun blueprint plot tag so that links between Create
 * Flight Control blocks, and the two listed simulated swivel ids, survive a save and a later
 * placement. On save, remapForSave strips runtime state and stores each reference through
 * Toolgun's own remapping under per-prefix keys, then stamps a schema version. On load,
 * remapForLoad turns each stored reference into a placed world position, or falls back to a legacy
 * path for unversioned data. It also reports expected positions and rewritten tags to
 * ToolgunBlueprintRepairQueue, which must first be prepared with the placement's sub-level ids.
 * refreshAfterLoad then records the block entity positions actually found for a sub-level.
 */
package ace.flight.neoforge.compat.toolgun;

import ace.flight.compat.blueprint.CfcBlueprintNbtTransformer;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;

public final class ToolgunBlueprintCompat {
    /**
     * Load compares this key against SCHEMA_VERSION. With the marker set, a reference with no
     * position key counts as a dropped link rather than legacy data.
     */
    static final String SCHEMA_TAG = "cfc_toolgun_blueprint_schema";
    private static final String LEGACY_APPLIED_TAG = "cfc_toolgun_blueprint_applied";
    static final int SCHEMA_VERSION = 1;

    /**
     * Each reference prefix p owns three keys built from these suffixes: p plus the position
     * suffix, p plus the sub-level suffix, and p plus the missing suffix.
     */
    private static final String POSITION_SUFFIX = "cfc_toolgun_pos";
    private static final String SUBLEVEL_SUFFIX = "cfc_toolgun_sublevel";
    private static final String MISSING_SUFFIX = "cfc_toolgun_missing";
    private static final String CFC_NAMESPACE_PREFIX = "create_flight_control:";
    private static final String SIMULATED_SWIVEL_BEARING = "simulated:swivel_bearing";
    private static final String SIMULATED_SWIVEL_PLATE = "simulated:swivel_bearing_link_block";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static and never reset, so each kind of failure is logged at most once while the class stays
     * loaded.
     */
    private static boolean captureFailureWarningLogged;
    private static boolean loadFailureWarningLogged;

    private ToolgunBlueprintCompat() {
    }

    /**
     * Only tags accepted by supports are changed. plan and current are passed unchanged to
     * captureReference for every reference found.
     */
    public static void remapForSave(CompoundTag plotTag, Object plan, Object current) {
        Toolgun036Reflection.forEachBlockEntity(plotTag, blockEntityTag -> {
            if (!supports(blockEntityTag)) {
                return;
            }
            // Runtime and derived state is stripped only from tags whose id this code owns. Tags
            // that merely carry adapter keys keep their other data.
            if (ownsCfcSerialization(blockEntityTag)) {
                CfcBlueprintNbtTransformer.stripCreateKineticRuntime(blockEntityTag);
                CfcBlueprintNbtTransformer.stripBlueprintProxyIdentityAndDerivedState(blockEntityTag);
            }
            // The legacy marker is dropped on both save and load.
            blockEntityTag.remove(LEGACY_APPLIED_TAG);

            BlockPos ownerPos = blockEntityPos(blockEntityTag);
            if (ownerPos == null) {
                // Without the owner position no schema marker is written.
                blockEntityTag.remove(SCHEMA_TAG);
                return;
            }
            // The schema marker depends on captureReferences reporting true. captureReference
            // itself always returns true, even when it marks a link missing.
            boolean captured = CfcBlueprintNbtTransformer.captureReferences(blockEntityTag, ownerPos,
                    (holder, prefix, sourceTarget) -> captureReference(holder, prefix, sourceTarget, plan, current));
            if (captured) {
                blockEntityTag.putInt(SCHEMA_TAG, SCHEMA_VERSION);
            } else {
                // No references were captured, so no schema marker is written.
                blockEntityTag.remove(SCHEMA_TAG);
            }
        });
    }

    public static void remapForLoad(CompoundTag plotTag, Map<UUID, ?> loadedByBlueprintId, Object current) {
        // Collected from the saved, unmapped coordinates before any tag is changed. The legacy
        // path matches raw targets against exactly these positions.
        Set<BlockPos> savedBlockEntityPositions = collectBlockEntityPositions(plotTag);
        Set<UUID> deploymentSubLevelIds = new HashSet<>();
        // The placement's sub-levels are every loaded blueprint plus the current one. A reference
        // may resolve only into one of these.
        for (Object loaded : loadedByBlueprintId.values()) {
            deploymentSubLevelIds.add(Toolgun036Reflection.loadedServerSubLevel(loaded).getUniqueId());
        }
        deploymentSubLevelIds.add(Toolgun036Reflection.loadedServerSubLevel(current).getUniqueId());
        // The set is reassigned here, so it is not effectively final. placementIds below holds the
        // same immutable set for use inside the lambda.
        deploymentSubLevelIds = Set.copyOf(deploymentSubLevelIds);
        // Register the placement's sub-levels before any block entity tag is processed.
        ToolgunBlueprintRepairQueue.preparePlacement(deploymentSubLevelIds);
        Set<UUID> placementIds = deploymentSubLevelIds;
        Toolgun036Reflection.forEachBlockEntity(plotTag, blockEntityTag -> {
            if (!supports(blockEntityTag)) {
                return;
            }
            if (ownsCfcSerialization(blockEntityTag)) {
                CfcBlueprintNbtTransformer.stripCreateKineticRuntime(blockEntityTag);
                CfcBlueprintNbtTransformer.stripBlueprintProxyIdentityAndDerivedState(blockEntityTag);
            }
            blockEntityTag.remove(LEGACY_APPLIED_TAG);

            BlockPos savedOwnerPos = blockEntityPos(blockEntityTag);
            if (savedOwnerPos == null) {
                return;
            }
            // The owner's saved position is converted to a world position in the current
            // sub-level. Both the queue entries and resolveReferences use this mapped position.
            BlockPos mappedOwnerPos = Toolgun036Reflection.toGlobalBlockPos(current, savedOwnerPos);
            UUID ownerSubLevelId = Toolgun036Reflection.loadedServerSubLevel(current).getUniqueId();
            ToolgunBlueprintRepairQueue.recordExpectedPosition(placementIds, mappedOwnerPos, ownerSubLevelId);
            // getInt yields 0 when the key is absent, so untagged data never equals version 1 and
            // takes the legacy path.
            boolean hasSchema = blockEntityTag.getInt(SCHEMA_TAG) == SCHEMA_VERSION;
            CfcBlueprintNbtTransformer.resolveReferences(blockEntityTag, savedOwnerPos, mappedOwnerPos,
                    (holder, prefix, kind, rawTarget) -> resolveReference(holder, prefix, kind, rawTarget,
                            savedBlockEntityPositions, loadedByBlueprintId, current, hasSchema, placementIds));
            // Dropped once references are resolved, so the placed block entity does not keep the
            // marker.
            blockEntityTag.remove(SCHEMA_TAG);
            // Recorded after resolveReferences has rewritten the tag, so the queue sees the mapped
            // references.
            ToolgunBlueprintRepairQueue.recordLoadedTag(placementIds, mappedOwnerPos, ownerSubLevelId, blockEntityTag);
        });
    }

    public static void refreshAfterLoad(ServerLevel level, ServerSubLevel subLevel, Object transform) {
        Set<BlockPos> positions = new HashSet<>();
        // Positions come from the block entities that Toolgun finds for the transform in the live
        // level, not from saved NBT.
        for (BlockEntity blockEntity : Toolgun036Reflection.findBlockEntities(transform, level)) {
            positions.add(blockEntity.getBlockPos().immutable());
        }
        ToolgunBlueprintRepairQueue.recordSubLevel(level, subLevel.getUniqueId(), Set.copyOf(positions));
    }

    /**
     * Writes the reference target and lets Toolgun remap it for the blueprint. A reference
     * that cannot be remapped, or whose target is outside the captured Sub-Level while
     * cross-Sub-Level links are not allowed for its prefix, is marked missing.
     * Always returns true.
     */
    private static boolean captureReference(CompoundTag holder, String prefix,
                                            BlockPos sourceTarget, Object plan, Object current) {
        // Clearing first discards stale keys from an earlier capture, so only this attempt's
        // result stays in the holder.
        clearReferenceState(holder, prefix);
        String positionKey = positionKey(prefix);
        String subLevelKey = subLevelKey(prefix);
        // The raw target is written under the position key. Toolgun then rewrites it in place and
        // adds the sub-level UUID under subLevelKey.
        Toolgun036Reflection.writeBlockPos(holder, positionKey, sourceTarget);
        try {
            Toolgun036Reflection.remapReferenceForSave(holder, positionKey, subLevelKey, plan,
                    "Create Flight Control " + prefix);
        } catch (RuntimeException exception) {
            warnCaptureFailure(exception);
            markMissing(holder, prefix);
            return true;
        }
        // A missing position key or sub-level UUID after remapping means Toolgun could not place
        // the target in the blueprint.
        if (!holder.contains(positionKey)
                || !holder.hasUUID(subLevelKey)
                || (!CfcBlueprintNbtTransformer.allowsCrossSubLevelReference(prefix)
                && !Toolgun036Reflection.capturedBlueprintId(current).equals(holder.getUUID(subLevelKey)))) {
            // A link is kept only when its target belongs to the captured Sub-Level,
            // unless cross-Sub-Level links are allowed for this prefix.
            markMissing(holder, prefix);
        }
        return true;
    }


    /**
     * Tries three cases in order: an explicit missing flag, a position remapped by Toolgun, and
     * then the legacy raw target. Every path except the last returns with the prefix's three keys
     * cleared from the holder.
     */
    private static CfcBlueprintNbtTransformer.ReferenceResolution resolveReference(CompoundTag holder, String prefix,
                                                                                   CfcBlueprintNbtTransformer.ReferenceKind kind,
                                                                                   BlockPos rawTarget,
                                                                                   Set<BlockPos> savedBlockEntityPositions,
                                                                                   Map<UUID, ?> loadedByBlueprintId,
                                                                                   Object current,
                                                                                   boolean hasSchema,
                                                                                   Set<UUID> deploymentSubLevelIds) {
        String positionKey = positionKey(prefix);
        String subLevelKey = subLevelKey(prefix);
        String missingKey = missingKey(prefix);
        // A flag written by markMissing at save time wins over any other key present.
        if (holder.getBoolean(missingKey)) {
            clearReferenceState(holder, prefix);
            return CfcBlueprintNbtTransformer.ReferenceResolution.missing();
        }

        if (holder.contains(positionKey)) {
            try {
                Toolgun036Reflection.remapReferenceForLoad(holder, positionKey, subLevelKey, loadedByBlueprintId,
                        current, true, "Create Flight Control " + prefix);
                if (!holder.hasUUID(subLevelKey)) {
                    clearReferenceState(holder, prefix);
                    return CfcBlueprintNbtTransformer.ReferenceResolution.missing();
                }
                UUID targetSubLevelId = holder.getUUID(subLevelKey);
                // For example, a target resolved to a sub-level that did not come with this
                // placement is dropped. It is also dropped when it is in another placed sub-level
                // and the prefix forbids cross-Sub-Level links.
                if (!deploymentSubLevelIds.contains(targetSubLevelId)
                        || (!CfcBlueprintNbtTransformer.allowsCrossSubLevelReference(prefix)
                        && !Toolgun036Reflection.loadedServerSubLevel(current).getUniqueId().equals(targetSubLevelId))) {
                    // The target must be part of this placement and, unless cross-Sub-Level
                    // links are allowed, in the current Sub-Level.
                    clearReferenceState(holder, prefix);
                    return CfcBlueprintNbtTransformer.ReferenceResolution.missing();
                }
                BlockPos mapped = Toolgun036Reflection.readRequiredBlockPos(holder, positionKey,
                        "Create Flight Control " + prefix);
                // The target position is also reported to the repair queue, so the queue expects a
                // block entity at both ends of the link.
                ToolgunBlueprintRepairQueue.recordExpectedPosition(deploymentSubLevelIds, mapped, targetSubLevelId);
                // The mapped position is already read, so the temporary keys are removed and the
                // returned resolution carries the position onward.
                clearReferenceState(holder, prefix);
                return CfcBlueprintNbtTransformer.ReferenceResolution.mapped(mapped);
            } catch (RuntimeException exception) {
                warnLoadFailure(exception);
                clearReferenceState(holder, prefix);
                return CfcBlueprintNbtTransformer.ReferenceResolution.missing();
            }
        }

        // Remove an orphaned sub-level tag before taking the legacy path.
        holder.remove(subLevelKey);
        if (hasSchema) {
            // Schema-versioned data without a position tag is not legacy data.
            return CfcBlueprintNbtTransformer.ReferenceResolution.missing();
        }

        // Legacy data: only relative targets that point at a block entity saved in this
        // blueprint are mapped.
        if (kind == CfcBlueprintNbtTransformer.ReferenceKind.ABSOLUTE) {
            return CfcBlueprintNbtTransformer.ReferenceResolution.missing();
        }
        // Both sides use saved coordinates. For example, a target at (1,3,3) is mapped only if the
        // plot saved a block entity at (1,3,3).
        if (!savedBlockEntityPositions.contains(rawTarget)) {
            return CfcBlueprintNbtTransformer.ReferenceResolution.missing();
        }
        // The target goes through the same mapping as the owner, so it is placed in the current
        // sub-level.
        BlockPos mapped = Toolgun036Reflection.toGlobalBlockPos(current, rawTarget);
        ToolgunBlueprintRepairQueue.recordExpectedPosition(deploymentSubLevelIds, mapped,
                Toolgun036Reflection.loadedServerSubLevel(current).getUniqueId());
        return CfcBlueprintNbtTransformer.ReferenceResolution.mapped(mapped);
    }

    private static Set<BlockPos> collectBlockEntityPositions(CompoundTag plotTag) {
        Set<BlockPos> positions = new HashSet<>();
        Toolgun036Reflection.forEachBlockEntity(plotTag, tag -> {
            BlockPos pos = blockEntityPos(tag);
            if (pos != null) {
                positions.add(pos.immutable());
            }
        });
        return positions;
    }

    /**
     * A tag counts when its id is owned here or when it carries any of the adapter keys listed in
     * hasCfcAdapterState.
     */
    private static boolean supports(CompoundTag tag) {
        return ownsCfcSerialization(tag) || hasCfcAdapterState(tag);
    }

    private static boolean ownsCfcSerialization(CompoundTag tag) {
        String id = tag.getString("id");
        // Any id in the create_flight_control namespace matches, as do the two exact simulated
        // ids.
        return id.startsWith(CFC_NAMESPACE_PREFIX)
                || SIMULATED_SWIVEL_BEARING.equals(id)
                || SIMULATED_SWIVEL_PLATE.equals(id);
    }

    private static boolean hasCfcAdapterState(CompoundTag tag) {
        // Each group checks an offset triple and a linked flag for one adapter. Any single key
        // from a group is enough.
        return hasAny(tag, "cfc_ox", "cfc_oy", "cfc_oz", "cfc_linked")
                || hasAny(tag, "cfc_mount_ox", "cfc_mount_oy", "cfc_mount_oz", "cfc_mount_linked")
                || hasAny(tag, "cfc_flap_ox", "cfc_flap_oy", "cfc_flap_oz", "cfc_flap_linked")
                || hasAny(tag, "cfc_encased_fan_ox", "cfc_encased_fan_oy", "cfc_encased_fan_oz", "cfc_encased_fan_linked")
                || hasAny(tag, "cfc_aero_propeller_ox", "cfc_aero_propeller_oy", "cfc_aero_propeller_oz", "cfc_aero_propeller_linked")
                || tag.contains("cfc_mounted_thrusters")
                || tag.contains("cfc_mounted_sensors");
    }

    private static boolean hasAny(CompoundTag tag, String... keys) {
        for (String key : keys) {
            if (tag.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos blockEntityPos(CompoundTag tag) {
        // TAG_ANY_NUMERIC accepts any numeric NBT type, and getInt then converts it. If any
        // coordinate is absent, the result is null and callers skip the tag.
        if (!tag.contains("x", Tag.TAG_ANY_NUMERIC)
                || !tag.contains("y", Tag.TAG_ANY_NUMERIC)
                || !tag.contains("z", Tag.TAG_ANY_NUMERIC)) {
            return null;
        }
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    /**
     * Unlike clearReferenceState, this leaves a true flag behind, so the link is recorded as
     * deliberately dropped when it is loaded.
     */
    private static void markMissing(CompoundTag holder, String prefix) {
        holder.remove(positionKey(prefix));
        holder.remove(subLevelKey(prefix));
        holder.putBoolean(missingKey(prefix), true);
    }

    private static void clearReferenceState(CompoundTag holder, String prefix) {
        holder.remove(positionKey(prefix));
        holder.remove(subLevelKey(prefix));
        holder.remove(missingKey(prefix));
    }

    private static String positionKey(String prefix) {
        return prefix + POSITION_SUFFIX;
    }

    private static String subLevelKey(String prefix) {
        return prefix + SUBLEVEL_SUFFIX;
    }

    private static String missingKey(String prefix) {
        return prefix + MISSING_SUFFIX;
    }

    private static void warnCaptureFailure(RuntimeException exception) {
        // Only the first capture failure is logged with its stack trace. Later failures still mark
        // their links missing, but without logging.
        if (captureFailureWarningLogged) {
            return;
        }
        captureFailureWarningLogged = true;
        LOGGER.warn("[Create Flight Control] Toolgun could not encode a CFC blueprint reference; "
                + "the affected link was disconnected instead.", exception);
    }

    private static void warnLoadFailure(RuntimeException exception) {
        if (loadFailureWarningLogged) {
            return;
        }
        loadFailureWarningLogged = true;
        LOGGER.warn("[Create Flight Control] Toolgun could not restore a CFC blueprint reference; "
                + "the affected link was disconnected instead.", exception);
    }
}
