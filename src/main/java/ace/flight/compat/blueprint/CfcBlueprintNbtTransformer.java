/*
 * Prepares block-entity NBT for blueprint copying by stripping runtime and identity keys and by
 * carrying block-to-block links across a move. captureReferences turns each stored link into a
 * world position and hands it to a caller-supplied ReferenceCapture, together with the tag it sits
 * in and a per-family prefix. resolveReferences later walks the same families with the same
 * prefixes and asks a ReferenceResolver where each target ended up. It then rewrites offsets
 * relative to the new owner, drops list entries whose targets are gone or duplicated, and clears
 * flags that depend on a link. Redstone proxy links, group members and face assignments are
 * cross-checked so assignments never point at a dropped or contested anchor. No state is held
 * between calls; everything is static and edits the given tag in place.
 */
package ace.flight.compat.blueprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * NBT transformation for CFC blueprint references: strips runtime state and
 * captures/resolves position references between blocks.
 */
public final class CfcBlueprintNbtTransformer {
    /**
     * Proxy identity and derived link keys that only stripBlueprintProxyIdentityAndDerivedState
     * removes, so a copied proxy does not carry over its identity.
     */
    private static final String PROXY_ID_TAG = "proxyId";
    private static final String PROXY_CONFIG_REVISION_TAG = "configRevision";
    private static final String PROXY_LINKS_TAG = "proxyLinks";
    private static final String PROXY_CLAIMED_TAG = "proxyClaimed";

    /* ======================================================================
     * AFN binding NBT keys.
     * ====================================================================== */
    private static final String AFN_BROADCAST_ENABLED_TAG = "afnBroadcastEnabled";
    /**
     * The keys from here to AFN_PROBE_REVISION_TAG are each removed unconditionally by
     * stripBlueprintProxyIdentityAndDerivedState and are read nowhere else in this class.
     */
    private static final String AFN_BROADCAST_INFINITE_RANGE_TAG = "afnBroadcastInfiniteRange";
    private static final String AFN_BROADCAST_CONFIG_REVISION_TAG = "afnBroadcastConfigRevision";
    private static final String AFN_BROADCAST_DEVICE_ID_TAG = "afnBroadcastDeviceId";
    private static final String AFN_REMOTE_OWNER_GENERATION_TAG = "afnRemoteOwnerGeneration";
    private static final String NAVIGATION_AFN_REMOTE_DEVICE_ID_TAG = "navigationAfnRemoteDeviceId";
    private static final String NAVIGATION_AFN_REMOTE_OWNER_GENERATION_TAG = "navigationAfnRemoteOwnerGeneration";
    private static final String NAVIGATION_AFN_INFINITE_CHANNELS_TAG = "navigationAfnInfiniteChannels";
    private static final String NAVIGATION_AFN_AUTO_INFINITE_RANGE_TAG = "navigationAfnAutoInfiniteRange";
    private static final String NAVIGATION_TERMINAL_DEFAULT_ENABLED_TAG = "navigationTerminalDefaultEnabled";
    private static final String NAVIGATION_TERMINAL_MASTER_SWITCH_HIGH_TAG = "navigationTerminalMasterSwitchHigh";
    private static final String NAVIGATION_TERMINAL_CONFIG_REVISION_TAG = "navigationTerminalConfigRevision";
    private static final String AFN_FREQUENCY_ITEMS_TAG = "afnFrequencyItems";
    private static final String AFN_PROBE_ITEMS_TAG = "afnProbeItems";
    private static final String AFN_PROBE_REVISION_TAG = "afnProbeRevision";
    /**
     * Kinetic network values that are recalculated at runtime; stripCreateKineticRuntime removes
     * each of these keys from the top level of a tag and leaves nested compounds alone.
     */
    private static final Set<String> CREATE_KINETIC_RUNTIME_TAGS = Set.of(
        "Speed",
        "NeedsSpeedUpdate",
        "Source",
        "Stress",
        "Capacity",
        "Size",
        "AddedStress",
        "AddedCapacity",
        "Network"
    );

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CfcBlueprintNbtTransformer() {
    }

    /**
     * RELATIVE is passed when the raw target was computed as owner position plus a stored offset,
     * and ABSOLUTE when the stored coordinates were used directly as the target.
     */
    public enum ReferenceKind {
        RELATIVE,
        ABSOLUTE
    }

    @FunctionalInterface
    public interface ReferenceCapture {
        /**
         * Receives the compound that holds the reference (a list entry for list families,
         * otherwise the top-level tag), so any state it writes lands next to that reference.
         * Returning true marks that something was saved, and captureReferences ORs these results
         * together.
         */
        boolean capture(CompoundTag tag, String refPrefix, BlockPos rawTarget);
    }

    @FunctionalInterface
    public interface ReferenceResolver {
        /**
         * Returns how a single reference maps after the move. The callers in this class rewrite,
         * keep or delete coordinates based on the result and never inspect the tag themselves.
         */
        ReferenceResolution resolve(CompoundTag tag, String refPrefix, ReferenceKind kind, BlockPos rawTarget);
    }

    /**
     * Three outcomes: not encoded means the resolver knows nothing of this reference and the
     * stored coordinates are kept as they are. Encoded with a target means the coordinates are
     * rewritten to that target. Encoded with no target means the target is missing and the
     * coordinates are deleted.
     */
    public record ReferenceResolution(boolean encoded, Optional<BlockPos> mappedTarget) {
        public ReferenceResolution {
            mappedTarget = Objects.requireNonNull(mappedTarget, "mappedTarget");
            // Keeps the "not encoded" case unambiguous, because callers check encoded() first and
            // would otherwise ignore the target.
            if (!encoded && mappedTarget.isPresent()) {
                throw new IllegalArgumentException("An unencoded reference cannot have a mapped target");
            }
        }

        public static ReferenceResolution absent() {
            return new ReferenceResolution(false, Optional.empty());
        }

        public static ReferenceResolution missing() {
            return new ReferenceResolution(true, Optional.empty());
        }

        public static ReferenceResolution mapped(BlockPos target) {
            // Stores an immutable copy so a mutable position passed in cannot change the result
            // after construction.
            return new ReferenceResolution(true, Optional.of(target.immutable()));
        }
    }

    public static void stripCreateKineticRuntime(CompoundTag tag) {
        for (String key : CREATE_KINETIC_RUNTIME_TAGS) {
            tag.remove(key);
        }
    }

    /**
     * Removes proxy identity, AFN broadcast, remote and navigation state, and flight-computer
     * session keys, so a placed copy starts unlinked. Every removal tolerates keys that are
     * absent.
     */
    public static void stripBlueprintProxyIdentityAndDerivedState(CompoundTag tag) {
        tag.remove(PROXY_ID_TAG);
        tag.remove(PROXY_CONFIG_REVISION_TAG);
        tag.remove(PROXY_LINKS_TAG);
        tag.remove(PROXY_CLAIMED_TAG);
        /* Strip AFN broadcast, remote and navigation terminal state,
         * including pose and registered profile. */
        tag.remove(AFN_BROADCAST_ENABLED_TAG);
        tag.remove(AFN_BROADCAST_INFINITE_RANGE_TAG);
        tag.remove("afnBroadcastPose");
        tag.remove(AFN_BROADCAST_CONFIG_REVISION_TAG);
        tag.remove(AFN_BROADCAST_DEVICE_ID_TAG);
        tag.remove(AFN_REMOTE_OWNER_GENERATION_TAG);
        tag.remove(NAVIGATION_AFN_REMOTE_DEVICE_ID_TAG);
        tag.remove(NAVIGATION_AFN_REMOTE_OWNER_GENERATION_TAG);
        tag.remove(NAVIGATION_AFN_INFINITE_CHANNELS_TAG);
        tag.remove(NAVIGATION_AFN_AUTO_INFINITE_RANGE_TAG);
        tag.remove("navigationAfnAutoAuthorizer");
        tag.remove("afnRegisteredProfile");
        tag.remove(NAVIGATION_TERMINAL_DEFAULT_ENABLED_TAG);
        tag.remove(NAVIGATION_TERMINAL_MASTER_SWITCH_HIGH_TAG);
        tag.remove(NAVIGATION_TERMINAL_CONFIG_REVISION_TAG);
        tag.remove("navigationCompletion");
        tag.remove(AFN_FREQUENCY_ITEMS_TAG);
        tag.remove(AFN_PROBE_ITEMS_TAG);
        tag.remove(AFN_PROBE_REVISION_TAG);
        /* Strip Flight Computer runtime/session state. */
        tag.remove("fcMapSource");
        tag.remove("creativeWeldedFlaps");
        tag.remove("creativeWeldedMounts");
        // The mount offsets are dropped together with the owner key only when the owner key is
        // present. Without it, any cfc_mount_ox/oy/oz triple survives and is later captured under
        // the cfc_mount_ prefix.
        if (tag.contains("cfc_welded_mount_owner")) {
            tag.remove("cfc_welded_mount_owner");
            tag.remove("cfc_mount_linked");
            tag.remove("cfc_mount_ox");
            tag.remove("cfc_mount_oy");
            tag.remove("cfc_mount_oz");
        }
        tag.remove("weldedMouseSeat");
        tag.remove("weldedMouseSeatActive");
        // The seat keys can also sit inside a nested flightTerminal compound. The type check makes
        // sure only a real compound is read before its copies are removed.
        if (tag.contains("flightTerminal", Tag.TAG_COMPOUND)) {
            CompoundTag terminal = tag.getCompound("flightTerminal");
            terminal.remove("weldedMouseSeat");
            terminal.remove("weldedMouseSeatActive");
        }
        tag.remove("hasLP1");
        tag.remove("lp1Idx");
        tag.remove("lp1x");
        tag.remove("lp1y");
        tag.remove("lp1z");
        tag.remove("hasLP2");
        tag.remove("lp2Idx");
        tag.remove("lp2x");
        tag.remove("lp2y");
        tag.remove("lp2z");
        tag.remove("hasLinkedProxy");
        tag.remove("proxyLinkIndex");
        tag.remove("lpx");
        tag.remove("lpy");
        tag.remove("lpz");
        // Old proxy reference state uses three prefixes. Each one loses its sl, x, y, z and
        // missing suffixed keys.
        removeBlueprintRefState(tag, "legacy_proxy1_");
        removeBlueprintRefState(tag, "legacy_proxy2_");
        removeBlueprintRefState(tag, "legacy_proxy_");
    }

    /**
     * Converts every known link in the tag into a world position and passes it to the capture
     * callback, with a distinct prefix per family. Returns true if any callback call returned
     * true. Null arguments throw immediately.
     */
    public static boolean captureReferences(CompoundTag tag, BlockPos sourceOwnerPos, ReferenceCapture capture) {
        Objects.requireNonNull(tag, "tag");
        Objects.requireNonNull(sourceOwnerPos, "sourceOwnerPos");
        Objects.requireNonNull(capture, "capture");
        boolean saved = false;

        // The non-short-circuit |= means every family is still visited after an earlier one has
        // returned true.
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "linkedThrusters", "rx", "ry", "rz", "computer_thruster_");
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "linkedMounts", "rx", "ry", "rz", "computer_mount_");
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "linkedFlapBearings", "rx", "ry", "rz", "computer_flap_");
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "creativeMountedFlapRoles", "rx", "ry", "rz", "cfc_mounted_flap_role_");
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "linkedControllers", "cx", "cy", "cz", "computer_controller_");
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "linkedSensors", "x", "y", "z", "distance_sensor_");
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "linkedSensorMounts", "x", "y", "z", "distance_sensor_mount_");
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "linkedTargets", "x", "y", "z", "forward_target_");
        // Single offset triples are only captured when all three keys are numeric; a partial
        // triple is skipped silently.
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "forwardIndicatorOffsetX", "forwardIndicatorOffsetY", "forwardIndicatorOffsetZ", "forward_indicator_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "mouseSeatOffsetX", "mouseSeatOffsetY", "mouseSeatOffsetZ", "mouse_seat_");
        // Mounted lists store world coordinates in x/y/z, so no owner offset is added.
        saved |= captureAbsoluteListRefs(tag, capture, "cfc_mounted_thrusters", "cfc_mounted_thruster_");
        saved |= captureAbsoluteListRefs(tag, capture, "cfc_mounted_sensors", "cfc_mounted_sensor_");
        saved |= captureAbsoluteListRefs(tag, capture, "cfc_mounted_flaps", "cfc_mounted_flap_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "cfc_mount_ox", "cfc_mount_oy", "cfc_mount_oz", "cfc_mount_");

        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "cfc_ox", "cfc_oy", "cfc_oz", "external_link_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "cfc_encased_fan_ox", "cfc_encased_fan_oy", "cfc_encased_fan_oz", "encased_fan_link_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "cfc_aero_propeller_ox", "cfc_aero_propeller_oy", "cfc_aero_propeller_oz", "aero_propeller_link_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "cfc_flap_ox", "cfc_flap_oy", "cfc_flap_oz", "flap_computer_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "ocx", "ocy", "ocz", "offset_computer_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "osmx", "osmy", "osmz", "offset_mount_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "oltx", "olty", "oltz", "offset_tank_");
        saved |= captureRelativePosRef(tag, sourceOwnerPos, capture, "clusterControllerOffsetX", "clusterControllerOffsetY", "clusterControllerOffsetZ", "cluster_controller_");

        // The sail computer link is one packed long offset decoded by BlockPos.of. For example,
        // owner (10,64,10) plus a decoded offset (2,0,-1) gives a target of (12,64,9).
        if (tag.contains("SailComputerOffset", Tag.TAG_LONG)) {
            saved |= capture.capture(
                tag,
                "sail_computer_",
                sourceOwnerPos.offset(BlockPos.of(tag.getLong("SailComputerOffset")))
            );
        }

        // Proxy anchors, group members and active assignments are captured from nested lists; see
        // captureRedstoneProxyRefs.
        saved |= captureRedstoneProxyRefs(tag, sourceOwnerPos, capture);
        saved |= captureRelativeListRefs(tag, sourceOwnerPos, capture, "ControllerHubs", "tx", "ty", "tz", "proxy_controller_hub_");
        return saved;
    }

    /**
     * Mirrors captureReferences, family by family and with the same prefixes. Each target is read
     * against sourceOwnerPos, mapped by the resolver, and written back relative to mappedOwnerPos
     * or as mapped world coordinates. Unresolved entries are removed and their link flags cleared.
     * Null arguments throw immediately.
     */
    public static void resolveReferences(
        CompoundTag tag,
        BlockPos sourceOwnerPos,
        BlockPos mappedOwnerPos,
        ReferenceResolver resolver
    ) {
        Objects.requireNonNull(tag, "tag");
        Objects.requireNonNull(sourceOwnerPos, "sourceOwnerPos");
        Objects.requireNonNull(mappedOwnerPos, "mappedOwnerPos");
        Objects.requireNonNull(resolver, "resolver");

        if (tag.contains("SailComputerOffset", Tag.TAG_LONG)) {
            BlockPos target = sourceOwnerPos.offset(BlockPos.of(tag.getLong("SailComputerOffset")));
            ReferenceResolution resolved = resolver.resolve(tag, "sail_computer_", ReferenceKind.RELATIVE, target);
            // A result that is not encoded leaves the packed offset unchanged.
            if (resolved.encoded()) {
                if (resolved.mappedTarget().isPresent()) {
                    // Repacks the offset against the new owner. For example, a mapped target
                    // (105,70,99) with mapped owner (100,70,100) is stored as the offset (5,0,-1).
                    tag.putLong(
                        "SailComputerOffset",
                        resolved.mappedTarget().orElseThrow().subtract(mappedOwnerPos).asLong()
                    );
                } else {
                    tag.remove("SailComputerOffset");
                }
            }
        } else {
            // Reached when the key is absent or not a long. Any value of another type under this
            // key is deleted along with this prefix's adapter state.
            tag.remove("SailComputerOffset");
            removeAdapterReferenceState(tag, "sail_computer_");
        }

        // Each list keeps only entries that resolved and whose resulting position is new, so two
        // links that collapse onto one target keep only the first.
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "linkedThrusters", "rx", "ry", "rz", "computer_thruster_");
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "linkedMounts", "rx", "ry", "rz", "computer_mount_");
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "linkedFlapBearings", "rx", "ry", "rz", "computer_flap_");
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "creativeMountedFlapRoles", "rx", "ry", "rz", "cfc_mounted_flap_role_");
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "linkedControllers", "cx", "cy", "cz", "computer_controller_");
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "linkedSensors", "x", "y", "z", "distance_sensor_");
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "linkedSensorMounts", "x", "y", "z", "distance_sensor_mount_");
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "linkedTargets", "x", "y", "z", "forward_target_");
        // A false result means the offset was absent, malformed or missing after the move, so the
        // flag that marks the link as present is removed too.
        if (!resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "forwardIndicatorOffsetX", "forwardIndicatorOffsetY", "forwardIndicatorOffsetZ", "forward_indicator_")) {
            tag.remove("hasForwardIndicatorLink");
        }
        // The result is ignored here because no separate flag accompanies the mouse seat offset.
        resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "mouseSeatOffsetX", "mouseSeatOffsetY", "mouseSeatOffsetZ", "mouse_seat_");

        resolveAbsoluteListRefs(tag, resolver, "cfc_mounted_thrusters", "cfc_mounted_thruster_");
        resolveAbsoluteListRefs(tag, resolver, "cfc_mounted_sensors", "cfc_mounted_sensor_");
        resolveAbsoluteListRefs(tag, resolver, "cfc_mounted_flaps", "cfc_mounted_flap_");
        // Clears the mount-linked flag when the mount offset no longer resolves.
        if (!resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "cfc_mount_ox", "cfc_mount_oy", "cfc_mount_oz", "cfc_mount_")) {
            tag.remove("cfc_mount_linked");
        }

        if (!resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "cfc_ox", "cfc_oy", "cfc_oz", "external_link_")) {
            tag.remove("cfc_linked");
        }
        if (!resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "cfc_encased_fan_ox", "cfc_encased_fan_oy", "cfc_encased_fan_oz", "encased_fan_link_")) {
            tag.remove("cfc_encased_fan_linked");
        }
        if (!resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "cfc_aero_propeller_ox", "cfc_aero_propeller_oy", "cfc_aero_propeller_oz", "aero_propeller_link_")) {
            tag.remove("cfc_aero_propeller_linked");
        }
        if (!resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "cfc_flap_ox", "cfc_flap_oy", "cfc_flap_oz", "flap_computer_")) {
            // A flap without its computer link also loses its control-active flag.
            tag.remove("cfc_flap_linked");
            tag.remove("cfc_flap_control_active");
        }
        resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "ocx", "ocy", "ocz", "offset_computer_");
        resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "osmx", "osmy", "osmz", "offset_mount_");
        resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "oltx", "olty", "oltz", "offset_tank_");
        if (!resolveRelativePosRef(tag, sourceOwnerPos, mappedOwnerPos, resolver, "clusterControllerOffsetX", "clusterControllerOffsetY", "clusterControllerOffsetZ", "cluster_controller_")) {
            // The cluster-local values are removed together with an unresolved cluster controller
            // link.
            tag.remove("clusterLocalX");
            tag.remove("clusterLocalY");
        }

        // Resolves proxy anchors and groups, clears assignments that no longer have a unique
        // target, and then prunes incomplete groups.
        resolveRedstoneProxyRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver);
        resolveRelativeListRefs(tag, sourceOwnerPos, mappedOwnerPos, resolver, "ControllerHubs", "tx", "ty", "tz", "proxy_controller_hub_");
    }

    /**
     * Keeps linkedBlocks entries that have no groupMembers list or have at least two members, and
     * records the anchor offsets of the kept entries. It then clears every active assignment whose
     * tx/ty/tz is missing or matches no kept anchor. For example, an assignment aimed at (2,0,0)
     * is cleared when the only group anchored there had a single member.
     */
    public static void removeIncompleteProxyGroupsAndDanglingAssignments(CompoundTag tag) {
        Set<BlockPos> linkedEntryOffsets = new HashSet<>();
        if (tag.contains("linkedBlocks", Tag.TAG_LIST)) {
            ListTag links = tag.getList("linkedBlocks", Tag.TAG_COMPOUND);
            ListTag retainedLinks = new ListTag();
            for (int i = 0; i < links.size(); i++) {
                CompoundTag entry = links.getCompound(i);
                // A group with fewer than two members is incomplete and dropped; an entry whose
                // groupMembers is not a list is kept as a plain link.
                if (!entry.contains("groupMembers", Tag.TAG_LIST)
                    || entry.getList("groupMembers", Tag.TAG_COMPOUND).size() >= 2) {
                    retainedLinks.add(entry);
                    // Kept entries without a valid anchor still remain in the list, but no
                    // assignment can match them.
                    if (hasIntPos(entry, "ox", "oy", "oz")) {
                        linkedEntryOffsets.add(new BlockPos(entry.getInt("ox"), entry.getInt("oy"), entry.getInt("oz")));
                    }
                }
            }
            // Replaces the list even when nothing was removed, so the stored list always contains
            // exactly the retained entries.
            tag.put("linkedBlocks", retainedLinks);
        }

        for (CompoundTag assignment : proxyAssignments(tag)) {
            if (!hasProxyAssignment(assignment)) {
                continue;
            }
            // An assignment with no valid target offset gets null here, and then falls through to
            // be cleared.
            BlockPos targetOffset = hasIntPos(assignment, "tx", "ty", "tz")
                ? new BlockPos(assignment.getInt("tx"), assignment.getInt("ty"), assignment.getInt("tz"))
                : null;
            if (targetOffset != null && linkedEntryOffsets.contains(targetOffset)) {
                continue;
            }
            clearProxyFaceAssignment(assignment);
        }
    }

    /**
     * Captures each linkedBlocks anchor (proxy_link_), each member of its group list
     * (proxy_group_member_), and the target of each active face, channel or controller assignment
     * (proxy_assignment_). Each is captured against the owner, and the entry compound is passed so
     * the state lands inside it.
     */
    private static boolean captureRedstoneProxyRefs(CompoundTag tag, BlockPos ownerPos, ReferenceCapture capture) {
        boolean saved = false;
        if (tag.contains("linkedBlocks", Tag.TAG_LIST)) {
            ListTag list = tag.getList("linkedBlocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                saved |= captureRelativePosRef(entry, ownerPos, capture, "ox", "oy", "oz", "proxy_link_");
                if (entry.contains("groupMembers", Tag.TAG_LIST)) {
                    saved |= captureRelativeListRefs(entry, ownerPos, capture, "groupMembers", "ox", "oy", "oz", "proxy_group_member_");
                }
            }
        }
        for (CompoundTag entry : proxyAssignments(tag)) {
            if (hasProxyAssignment(entry)) {
                saved |= captureRelativePosRef(entry, ownerPos, capture, "tx", "ty", "tz", "proxy_assignment_");
            }
        }
        return saved;
    }

    /**
     * Resolves each proxy link entry and builds a new list in which each member position is
     * claimed by at most one entry, the earliest in list order. Anchors of entries dropped after
     * their anchor resolved are collected as ambiguous, and assignments targeting them are
     * cleared.
     */
    private static void resolveRedstoneProxyRefs(
        CompoundTag tag,
        BlockPos sourceOwnerPos,
        BlockPos mappedOwnerPos,
        ReferenceResolver resolver
    ) {
        if (tag.contains("linkedBlocks", Tag.TAG_LIST)) {
            ListTag list = tag.getList("linkedBlocks", Tag.TAG_COMPOUND);
            ListTag mapped = new ListTag();
            Set<BlockPos> claimedMembers = new HashSet<>();
            Set<BlockPos> ambiguousAssignmentOffsets = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // An entry is only kept if its own anchor resolved; its group, if any, must
                // resolve as well.
                boolean anchorResolved = resolveRelativePosRef(entry, sourceOwnerPos, mappedOwnerPos, resolver, "ox", "oy", "oz", "proxy_link_");
                boolean keep = anchorResolved;
                boolean hasGroupMembers = entry.contains("groupMembers");
                // A groupMembers key of the wrong type makes the whole entry unusable.
                if (hasGroupMembers && !entry.contains("groupMembers", Tag.TAG_LIST)) {
                    keep = false;
                } else if (hasGroupMembers) {
                    // On success the group resolution also moves the anchor to the first surviving
                    // member.
                    keep = keep && resolveProxyGroupMembers(entry, sourceOwnerPos, mappedOwnerPos, resolver);
                }
                if (anchorResolved && !keep) {
                    // The anchor resolved but the entry is dropped, so any assignment aimed at
                    // this position would now hit nothing reliable.
                    ambiguousAssignmentOffsets.add(readPosition(entry, "ox", "oy", "oz"));
                }
                if (keep) {
                    // A group's signature is its set of valid member positions; a plain link's
                    // signature is its anchor alone.
                    Set<BlockPos> members = hasGroupMembers
                        ? proxyGroupSignature(entry)
                        : Set.of(readPosition(entry, "ox", "oy", "oz"));
                    // The first entry to claim a position wins. For example, with a group
                    // {(1,0,0),(2,0,0)} followed by a plain link at (2,0,0), the link is dropped
                    // and (2,0,0) marked ambiguous.
                    if (members.isEmpty() || !Collections.disjoint(claimedMembers, members)) {
                        ambiguousAssignmentOffsets.add(readPosition(entry, "ox", "oy", "oz"));
                    } else {
                        claimedMembers.addAll(members);
                        mapped.add(entry);
                    }
                }
            }
            tag.put("linkedBlocks", mapped);
            // Assignment targets and ambiguous offsets are both relative to the mapped owner at
            // this point, so they can be compared directly.
            for (CompoundTag assignment : proxyAssignments(tag)) {
                if (!hasProxyAssignment(assignment)) {
                    continue;
                }
                boolean resolved = resolveRelativePosRef(
                    assignment,
                    sourceOwnerPos,
                    mappedOwnerPos,
                    resolver,
                    "tx",
                    "ty",
                    "tz",
                    "proxy_assignment_"
                );
                if (!resolved || ambiguousAssignmentOffsets.contains(readPosition(assignment, "tx", "ty", "tz"))) {
                    clearProxyFaceAssignment(assignment);
                }
            }
        } else {
            // Without a linkedBlocks list there is nothing for an assignment to target, so every
            // assignment entry is cleared, active or not.
            proxyAssignments(tag).forEach(CfcBlueprintNbtTransformer::clearProxyFaceAssignment);
        }
        // A final pass that drops any remaining incomplete groups and clears assignments whose
        // target matches no surviving anchor.
        removeIncompleteProxyGroupsAndDanglingAssignments(tag);
    }

    /**
     * Gathers the compound entries of the three assignment lists into one list, in that order. A
     * missing or wrongly typed list contributes nothing, because getList yields an empty list in
     * that case.
     */
    private static List<CompoundTag> proxyAssignments(CompoundTag tag) {
        List<CompoundTag> result = new ArrayList<>();
        for (String key : List.of("faceAssignments", "ChannelInputs", "ControllerInputs")) {
            ListTag entries = tag.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) {
                result.add(entries.getCompound(i));
            }
        }
        return result;
    }

    private static boolean hasProxyAssignment(CompoundTag tag) {
        // An assignment counts as active if its flag is set or it names an action; a missing
        // actionId reads as empty.
        return tag.getBoolean("hasAssign") || !tag.getString("actionId").isEmpty();
    }

    /**
     * Resolves every group member and keeps those whose resulting position is distinct. With fewer
     * than two left it returns false and leaves the stored list unchanged. Otherwise it stores the
     * filtered list and copies the first member's coordinates into the entry's anchor, so anchor
     * and first member always agree afterwards.
     */
    private static boolean resolveProxyGroupMembers(
        CompoundTag entry,
        BlockPos sourceOwnerPos,
        BlockPos mappedOwnerPos,
        ReferenceResolver resolver
    ) {
        ListTag list = entry.getList("groupMembers", Tag.TAG_COMPOUND);
        ListTag mapped = new ListTag();
        Set<BlockPos> uniqueMembers = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag member = list.getCompound(i);
            if (resolveRelativePosRef(member, sourceOwnerPos, mappedOwnerPos, resolver, "ox", "oy", "oz", "proxy_group_member_")
                && uniqueMembers.add(readPosition(member, "ox", "oy", "oz"))) {
                mapped.add(member);
            }
        }
        if (mapped.size() < 2) {
            return false;
        }
        entry.put("groupMembers", mapped);
        CompoundTag first = mapped.getCompound(0);
        entry.putInt("ox", first.getInt("ox"));
        entry.putInt("oy", first.getInt("oy"));
        entry.putInt("oz", first.getInt("oz"));
        return true;
    }

    /**
     * Applies captureRelativePosRef to each compound of the named list. A missing or non-list key
     * yields false.
     */
    private static boolean captureRelativeListRefs(
        CompoundTag tag,
        BlockPos ownerPos,
        ReferenceCapture capture,
        String listKey,
        String xKey,
        String yKey,
        String zKey,
        String refPrefix
    ) {
        if (!tag.contains(listKey, Tag.TAG_LIST)) {
            return false;
        }
        boolean saved = false;
        ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            saved |= captureRelativePosRef(list.getCompound(i), ownerPos, capture, xKey, yKey, zKey, refPrefix);
        }
        return saved;
    }

    /**
     * Rebuilds the list from entries whose reference resolved and whose position after resolution
     * has not been seen yet. The list is always replaced, so it may end up empty. Entries the
     * resolver did not encode keep their original offsets and take part in the duplicate check as
     * they are.
     */
    private static void resolveRelativeListRefs(
        CompoundTag tag,
        BlockPos sourceOwnerPos,
        BlockPos mappedOwnerPos,
        ReferenceResolver resolver,
        String listKey,
        String xKey,
        String yKey,
        String zKey,
        String refPrefix
    ) {
        if (!tag.contains(listKey, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
        ListTag mapped = new ListTag();
        Set<BlockPos> uniqueTargets = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (resolveRelativePosRef(entry, sourceOwnerPos, mappedOwnerPos, resolver, xKey, yKey, zKey, refPrefix)
                && uniqueTargets.add(readPosition(entry, xKey, yKey, zKey))) {
                mapped.add(entry);
            }
        }
        tag.put(listKey, mapped);
    }

    /**
     * Like captureRelativeListRefs, but entries hold world coordinates in x/y/z, which go to the
     * callback unchanged.
     */
    private static boolean captureAbsoluteListRefs(
        CompoundTag tag,
        ReferenceCapture capture,
        String listKey,
        String refPrefix
    ) {
        if (!tag.contains(listKey, Tag.TAG_LIST)) {
            return false;
        }
        boolean saved = false;
        ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            saved |= captureAbsolutePosRef(list.getCompound(i), capture, "x", "y", "z", refPrefix);
        }
        return saved;
    }

    /**
     * Filters an absolute-coordinate list the same way resolveRelativeListRefs does, with mapped
     * targets stored as world coordinates.
     */
    private static void resolveAbsoluteListRefs(
        CompoundTag tag,
        ReferenceResolver resolver,
        String listKey,
        String refPrefix
    ) {
        if (!tag.contains(listKey, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
        ListTag mapped = new ListTag();
        Set<BlockPos> uniqueTargets = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (resolveAbsolutePosRef(entry, resolver, "x", "y", "z", refPrefix)
                && uniqueTargets.add(readPosition(entry, "x", "y", "z"))) {
                mapped.add(entry);
            }
        }
        tag.put(listKey, mapped);
    }

    /**
     * Only a complete numeric triple is captured; the target is the owner position plus the stored
     * offset, and the callback's result is returned.
     */
    private static boolean captureRelativePosRef(
        CompoundTag tag,
        BlockPos ownerPos,
        ReferenceCapture capture,
        String xKey,
        String yKey,
        String zKey,
        String refPrefix
    ) {
        if (!hasIntPos(tag, xKey, yKey, zKey)) {
            return false;
        }
        BlockPos target = ownerPos.offset(new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey)));
        return capture.capture(tag, refPrefix, target);
    }

    private static boolean captureAbsolutePosRef(
        CompoundTag tag,
        ReferenceCapture capture,
        String xKey,
        String yKey,
        String zKey,
        String refPrefix
    ) {
        if (!hasIntPos(tag, xKey, yKey, zKey)) {
            return false;
        }
        BlockPos target = new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey));
        return capture.capture(tag, refPrefix, target);
    }

    /**
     * Returns true when the reference should be kept. An absent triple clears this prefix's
     * adapter state and returns false. A partial or non-numeric triple is also removed with false.
     * An unencoded result keeps the offset and returns true, and a missing target deletes the
     * offset and returns false. For example, owner (0,64,0) with offset (3,0,0) gives raw
     * (3,64,0); mapped to (103,64,50) with new owner (100,64,50), the stored offset becomes
     * (3,0,0).
     */
    private static boolean resolveRelativePosRef(
        CompoundTag tag,
        BlockPos sourceOwnerPos,
        BlockPos mappedOwnerPos,
        ReferenceResolver resolver,
        String xKey,
        String yKey,
        String zKey,
        String refPrefix
    ) {
        PositionState positionState = positionState(tag, xKey, yKey, zKey);
        if (positionState == PositionState.NONE) {
            removeAdapterReferenceState(tag, refPrefix);
            return false;
        }
        if (positionState == PositionState.INVALID) {
            removePos(tag, xKey, yKey, zKey);
            removeAdapterReferenceState(tag, refPrefix);
            return false;
        }
        BlockPos rawTarget = sourceOwnerPos.offset(new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey)));
        ReferenceResolution resolution = resolver.resolve(tag, refPrefix, ReferenceKind.RELATIVE, rawTarget);
        if (!resolution.encoded()) {
            return true;
        }
        if (resolution.mappedTarget().isEmpty()) {
            // Adapter state is left in place here; only the coordinates go.
            removePos(tag, xKey, yKey, zKey);
            return false;
        }
        BlockPos relative = resolution.mappedTarget().orElseThrow().subtract(mappedOwnerPos);
        tag.putInt(xKey, relative.getX());
        tag.putInt(yKey, relative.getY());
        tag.putInt(zKey, relative.getZ());
        return true;
    }

    /**
     * Same outcomes as resolveRelativePosRef, except the raw target is the stored triple itself
     * and a mapped target is written back as world coordinates.
     */
    private static boolean resolveAbsolutePosRef(
        CompoundTag tag,
        ReferenceResolver resolver,
        String xKey,
        String yKey,
        String zKey,
        String refPrefix
    ) {
        PositionState positionState = positionState(tag, xKey, yKey, zKey);
        if (positionState == PositionState.NONE) {
            removeAdapterReferenceState(tag, refPrefix);
            return false;
        }
        if (positionState == PositionState.INVALID) {
            removePos(tag, xKey, yKey, zKey);
            removeAdapterReferenceState(tag, refPrefix);
            return false;
        }
        BlockPos rawTarget = new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey));
        ReferenceResolution resolution = resolver.resolve(tag, refPrefix, ReferenceKind.ABSOLUTE, rawTarget);
        if (!resolution.encoded()) {
            return true;
        }
        if (resolution.mappedTarget().isEmpty()) {
            removePos(tag, xKey, yKey, zKey);
            return false;
        }
        BlockPos mapped = resolution.mappedTarget().orElseThrow();
        tag.putInt(xKey, mapped.getX());
        tag.putInt(yKey, mapped.getY());
        tag.putInt(zKey, mapped.getZ());
        return true;
    }

    /**
     * Removes the five fixed suffix keys under a prefix; absent keys are ignored.
     */
    private static void removeBlueprintRefState(CompoundTag tag, String prefix) {
        tag.remove(prefix + "sl");
        tag.remove(prefix + "x");
        tag.remove(prefix + "y");
        tag.remove(prefix + "z");
        tag.remove(prefix + "missing");
    }

    /**
     * Besides the fixed suffixes, removes any key that starts with the prefix and ends in pos,
     * sublevel or missing. The key set is copied first so removal does not happen while iterating
     * the tag's own keys.
     */
    private static void removeAdapterReferenceState(CompoundTag tag, String prefix) {
        removeBlueprintRefState(tag, prefix);
        Set<String> keys = new HashSet<>(tag.getAllKeys());
        for (String key : keys) {
            if (key.startsWith(prefix)
                && (key.endsWith("pos") || key.endsWith("sublevel") || key.endsWith("missing"))) {
                tag.remove(key);
            }
        }
    }

    /**
     * True only when all three keys hold numeric tags; getInt then reads each of them as an int.
     */
    private static boolean hasIntPos(CompoundTag tag, String xKey, String yKey, String zKey) {
        return positionState(tag, xKey, yKey, zKey) == PositionState.VALID;
    }

    /**
     * Performs no checks of its own, so callers only use it on triples already known to be
     * present; a missing key would read as 0.
     */
    private static BlockPos readPosition(CompoundTag tag, String xKey, String yKey, String zKey) {
        return new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey));
    }

    /**
     * Members without a valid triple are skipped. An entry whose members all lack coordinates
     * yields an empty set, which the caller treats as ambiguous.
     */
    private static Set<BlockPos> proxyGroupSignature(CompoundTag entry) {
        Set<BlockPos> members = new HashSet<>();
        ListTag list = entry.getList("groupMembers", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag member = list.getCompound(i);
            if (hasIntPos(member, "ox", "oy", "oz")) {
                members.add(readPosition(member, "ox", "oy", "oz"));
            }
        }
        return Set.copyOf(members);
    }

    /**
     * NONE when none of the three keys exist. VALID when all three are numeric. INVALID otherwise,
     * for example when x and y are ints but z is missing or a string.
     */
    private static PositionState positionState(CompoundTag tag, String xKey, String yKey, String zKey) {
        boolean hasX = tag.contains(xKey);
        boolean hasY = tag.contains(yKey);
        boolean hasZ = tag.contains(zKey);
        if (!hasX && !hasY && !hasZ) {
            return PositionState.NONE;
        }
        return tag.contains(xKey, Tag.TAG_ANY_NUMERIC)
            && tag.contains(yKey, Tag.TAG_ANY_NUMERIC)
            && tag.contains(zKey, Tag.TAG_ANY_NUMERIC)
            ? PositionState.VALID
            : PositionState.INVALID;
    }

    private static void removePos(CompoundTag tag, String xKey, String yKey, String zKey) {
        tag.remove(xKey);
        tag.remove(yKey);
        tag.remove(zKey);
    }

    private static void clearProxyFaceAssignment(CompoundTag assignment) {
        // The flag is written as false rather than removed, and with actionId gone
        // hasProxyAssignment then reports the entry as inactive.
        assignment.putBoolean("hasAssign", false);
        assignment.remove("tx");
        assignment.remove("ty");
        assignment.remove("tz");
        assignment.remove("actionId");
    }

    /** Matches only known CFC link families. */
    public static boolean allowsCrossSubLevelReference(String prefix) {
        // Prefix test over nine link families; longer prefixes match through their family, for
        // example "cfc_mounted_flap_role_" starts with "cfc_mounted_flap_" and returns true. A
        // null prefix throws.
        return prefix.startsWith("cfc_mounted_flap_")
            || prefix.startsWith("flap_computer_")
            || prefix.startsWith("cfc_mounted_thruster_")
            || prefix.startsWith("cfc_mounted_sensor_")
            || prefix.startsWith("offset_mount_")
            || prefix.startsWith("external_link_")
            || prefix.startsWith("sail_computer_")
            || prefix.startsWith("encased_fan_link_")
            || prefix.startsWith("aero_propeller_link_");
    }

    /**
     * Result of checking a coordinate triple: entirely absent, complete and numeric, or partial or
     * wrongly typed.
     */
    private enum PositionState {
        NONE,
        VALID,
        INVALID
    }
}
