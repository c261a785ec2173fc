/*
 * Lets links between flight-control block entities survive being saved into a Sable schematic
 * blueprint and placed somewhere else. register loads the Sable API by reflection, wraps
 * FlightControlMapper in a dynamic proxy that implements the mapper interface, and registers that
 * proxy for each flight-control block entity type and two optional blocks. On save, the proxy
 * copies the block entity tag, strips runtime state and rewrites each stored position as a
 * sub-level id plus a local position taken from the context. Before load it turns those references
 * back into new positions through the context and drops links whose targets were not placed. After
 * load it rebuilds Create kinetics and runs link repair, deferred until every block entity is
 * placed when the context supports that.
 */
package ace.flight.neoforge;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.WrenchContributor;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.blueprint.CfcBlueprintNbtTransformer;
import ace.flight.compat.blueprint.CfcBlueprintPostLoadRepair;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated.
 */
final class SableSchematicKineticsCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SABLE_SCHEMATIC_API_MOD_ID = "sable_schematic_api";
    /**
     * Sable API classes are named as strings and resolved with Class.forName, so this class can
     * load even when that mod is absent.
     */
    private static final String BLUEPRINT_MAPPER_REGISTRY = "dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry";
    private static final String BLUEPRINT_BLOCK_MAPPER = "dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper";
    private static final String BLUEPRINT_BLOCK_REF = "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef";

    /**
     * Written into a saved tag when at least one reference was captured, and removed again when
     * the tag is mapped on load.
     */
    private static final String BLUEPRINT_REF_MARKER = "cfc_sable_blueprint_refs";
    private static final String PROXY_ID_TAG = "proxyId";
    private static final String PROXY_LINKS_TAG = "proxyLinks";
    private static final String PROXY_CLAIMED_TAG = "proxyClaimed";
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
     * Set only after every registration call succeeds. A failed attempt leaves it false, so a
     * later call to register runs the whole sequence again.
     */
    private static boolean registered;
    /**
     * Static, so it is shared by every mapper instance and the fallback warning is logged at most
     * once while this class is loaded.
     */
    private static boolean deferredRestoreFallbackWarningLogged;

    private SableSchematicKineticsCompat() {
    }

    static void register() {
        // Returns early if registration has already happened or the Sable schematic mod is not
        // loaded, so the reflective lookups below only run when the classes should exist.
        if (registered || !ModList.get().isLoaded(SABLE_SCHEMATIC_API_MOD_ID)) {
            return;
        }

        try {
            ClassLoader loader = SableSchematicKineticsCompat.class.getClassLoader();
            // Passing false for initialize loads the classes without running their static
            // initializers at this point.
            Class<?> registryClass = Class.forName(BLUEPRINT_MAPPER_REGISTRY, false, loader);
            Class<?> mapperClass = Class.forName(BLUEPRINT_BLOCK_MAPPER, false, loader);
            // The registry has two register overloads, one keyed by block entity type and one by
            // block. They are told apart by their first parameter type.
            Method register = registryClass.getMethod("register", BlockEntityType.class, mapperClass);
            Method registerBlock = registryClass.getMethod("register", Block.class, mapperClass);
            Class<?> blockRefClass = Class.forName(BLUEPRINT_BLOCK_REF, false, loader);
            // One proxy instance serves every registration. Calls on the Sable mapper interface
            // arrive in FlightControlMapper.invoke with the method and its raw argument array.
            Object mapper = Proxy.newProxyInstance(
                    loader,
                    new Class<?>[]{mapperClass},
                    new FlightControlMapper(blockRefClass)
            );
            // registerType skips null types, so a type that resolves to null is not registered and
            // does not stop the remaining registrations.
            registerType(register, mapper, PlatformHooks.CONTROL_COMPUTER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.CREATIVE_CONTROL_COMPUTER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.SMART_VECTOR_THRUSTER_SMALL_BE_TYPE);
            registerType(register, mapper, PlatformHooks.CREATIVE_SMART_VECTOR_THRUSTER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.CREATIVE_SMART_VECTOR_THRUSTER_SMALL_BE_TYPE);
            registerType(register, mapper, PlatformHooks.SMART_VECTOR_ION_THRUSTER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.SMART_VECTOR_ION_THRUSTER_SMALL_BE_TYPE);
            registerType(register, mapper, PlatformHooks.ATTITUDE_HOLD_BE_TYPE);
            registerType(register, mapper, PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.ALTITUDE_HOLD_BE_TYPE);
            registerType(register, mapper, PlatformHooks.ROTATION_CONTROLLER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.CREATIVE_ROTATION_CONTROLLER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.ANGULAR_VELOCITY_CONTROLLER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.VELOCITY_COUPLER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.DISTANCE_COUPLER_BE_TYPE);
            registerType(register, mapper, PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE);
            registerType(register, mapper, PlatformHooks.HUD_PROJECTOR_BE_TYPE);
            registerType(register, mapper, PlatformHooks.FLIGHT_CONTROL_REDSTONE_PROXY_BE_TYPE);
            registerType(register, mapper, PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BE_TYPE);
            // Optional modded blocks that may be present
            registerOptionalBlock(registerBlock, mapper, "simulated", "swivel_bearing");
            registerOptionalBlock(registerBlock, mapper, "simulated", "swivel_bearing_link_block");
            registered = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            LOGGER.warn("[Create Flight Control] Failed to register Sable schematic compatibility; blueprint references will not be remapped.", exception);
        }
    }

    private static void registerType(Method register, Object mapper, BlockEntityType<?> type) throws ReflectiveOperationException {
        if (type != null) {
            register.invoke(null, type, mapper);
        }
    }

    private static void registerOptionalBlock(Method register, Object mapper, String namespace, String path) throws ReflectiveOperationException {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        // The block registry returns its default entry for an unknown id, so comparing the
        // returned block's key with the requested id confirms that the block is really registered
        // before the mapper is attached.
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block != null && id.equals(BuiltInRegistries.BLOCK.getKey(block))) {
            register.invoke(null, block, mapper);
        }
    }

    private static void stripCreateKineticRuntime(CompoundTag tag) {
        CfcBlueprintNbtTransformer.stripCreateKineticRuntime(tag);
    }

    static void stripBlueprintProxyIdentityAndDerivedState(CompoundTag tag) {
        CfcBlueprintNbtTransformer.stripBlueprintProxyIdentityAndDerivedState(tag);
    }

    static void removeIncompleteProxyGroupsAndDanglingAssignments(CompoundTag tag) {
        CfcBlueprintNbtTransformer.removeIncompleteProxyGroupsAndDanglingAssignments(tag);
    }

    /**
     * Marks a proxy face assignment as empty. It clears hasAssign and actionId, so the entry no
     * longer passes the assigned check in saveRedstoneProxyRefs and mapRedstoneProxyRefs, and it
     * drops the stale target offset.
     */
    private static void clearProxyFaceAssignment(CompoundTag assignment) {
        assignment.putBoolean("hasAssign", false);
        assignment.remove("tx");
        assignment.remove("ty");
        assignment.remove("tz");
        assignment.remove("actionId");
    }

    /**
     * Only runs server-side. Loaded tags have Create's speed and stress fields stripped, so the
     * block entity has to rejoin a kinetic network to get fresh values.
     */
    private static void rebuildKinetics(KineticBlockEntity blockEntity) {
        if (blockEntity.getLevel() == null || blockEntity.getLevel().isClientSide) {
            return;
        }
        try {
            // Detaching first makes attachKinetics start from a clean network membership rather
            // than the one implied by the loaded tag. Any runtime failure is swallowed, so the
            // load still completes.
            blockEntity.detachKinetics();
            blockEntity.attachKinetics();
            blockEntity.setChanged();
        } catch (RuntimeException ignored) {
            // Rebuilding the kinetic network is best-effort.
        }
    }

    /**
     * Local mirror of Sable's block reference: a sub-level id and a position local to that
     * sub-level. Both are read from and written to NBT under a shared key prefix.
     */
    private record BlueprintRef(int subLevelId, BlockPos localPos) {
    }

    /**
     * Handles every call made on the Sable mapper proxy. Saving, pre-load rewriting and post-load
     * repair are dispatched by method name, because the interface is only known through
     * reflection.
     */
    private static final class FlightControlMapper implements InvocationHandler {
        private final Constructor<?> blueprintBlockRefConstructor;

        /**
         * Caches the (int, BlockPos) constructor of Sable's BlueprintBlockRef for mapBlock. A
         * NoSuchMethodException here propagates to register's catch, and registration is
         * abandoned.
         */
        private FlightControlMapper(Class<?> blueprintBlockRefClass) throws NoSuchMethodException {
            this.blueprintBlockRefConstructor = blueprintBlockRefClass.getConstructor(int.class, BlockPos.class);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // toString, hashCode and equals on the proxy reach this handler too, so they are
            // answered separately instead of being routed by name below.
            if (method.getDeclaringClass() == Object.class) {
                return handleObjectMethod(proxy, method, args);
            }
            // Arguments are assumed to be the mapper context first, then a tag or block entity,
            // then optionally the loaded tag. Each handler checks the length and types itself
            // before using them.
            return switch (method.getName()) {
                case "save" -> this.save(args);
                case "beforeLoadBlockEntity" -> {
                    this.beforeLoadBlockEntity(args);
                    yield null;
                }
                case "afterLoadBlockEntity" -> {
                    afterLoadBlockEntity(args);
                    yield null;
                }
                // Any other interface method gets a zero-like value matching its return type,
                // because a dynamic proxy cannot return null for a primitive return type.
                default -> defaultReturnValue(method.getReturnType());
            };
        }

        /**
         * Returns null when the second argument is not a CompoundTag. Otherwise it returns the
         * rewritten copy, which is what ends up stored in the blueprint.
         */
        private Object save(Object[] args) {
            if (args == null || args.length < 2 || !(args[1] instanceof CompoundTag tag)) {
                return null;
            }
            // Works on a copy so that stripping and reference rewriting never touch the tag the
            // live block entity produced.
            CompoundTag copy = tag.copy();
            SableSchematicKineticsCompat.stripCreateKineticRuntime(copy);
            SableSchematicKineticsCompat.stripBlueprintProxyIdentityAndDerivedState(copy);
            this.saveBlueprintReferences(args[0], copy);
            PhotomancyWeldedLinks.save(args[0], copy);
            return copy;
        }

        /**
         * Unlike save, this edits the tag in place, because that tag is the one about to be loaded
         * into the newly placed block entity.
         */
        private void beforeLoadBlockEntity(Object[] args) {
            if (args == null || args.length < 2 || !(args[1] instanceof CompoundTag tag)) {
                return;
            }
            SableSchematicKineticsCompat.stripCreateKineticRuntime(tag);
            SableSchematicKineticsCompat.stripBlueprintProxyIdentityAndDerivedState(tag);
            this.mapBlueprintReferences(args[0], tag);
            PhotomancyWeldedLinks.load(args[0], tag);
        }

        /**
         * Runs in two independent steps: kinetic rebuild when the second argument is a Create
         * kinetic block entity, then link restoration when a loaded tag is also passed as the
         * third argument.
         */
        private static void afterLoadBlockEntity(Object[] args) {
            if (args != null && args.length >= 2 && args[1] instanceof KineticBlockEntity blockEntity) {
                SableSchematicKineticsCompat.rebuildKinetics(blockEntity);
            }
            if (args != null
                    && args.length >= 3
                    && args[1] instanceof BlockEntity targetEntity
                    && args[2] instanceof CompoundTag loadedTag) {
                // The tag is snapshotted because the restore may run later, after other block
                // entities have loaded, and the caller's tag could have changed by then.
                CompoundTag restoreTag = loadedTag.copy();
                Runnable restore = () -> {
                    CfcBlueprintPostLoadRepair.restore(targetEntity, restoreTag);
                    PhotomancyWeldedLinks.restore(args[0], targetEntity, restoreTag);
                };
                // Link restoration looks up neighbouring block entities, so it is deferred until
                // the whole blueprint is placed when the context allows it. Otherwise it runs
                // right away.
                if (!deferAfterBlockEntities(args[0], restore)) {
                    restore.run();
                }
            }
        }

        /**
         * Returns true only when the context accepted the task through a public
         * deferAfterBlockEntities(Runnable) method. A null context or any reflective failure makes
         * the caller run the task immediately.
         */
        private static boolean deferAfterBlockEntities(Object context, Runnable task) {
            if (context == null) {
                warnDeferredRestoreFallback(null);
                return false;
            }
            try {
                context.getClass().getMethod("deferAfterBlockEntities", Runnable.class).invoke(context, task);
                return true;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                warnDeferredRestoreFallback(exception);
                return false;
            }
        }

        /**
         * A null exception means there was no context at all. A non-null exception means the
         * context lacked or rejected the deferral method. Either way only the first occurrence is
         * logged.
         */
        private static void warnDeferredRestoreFallback(Throwable exception) {
            if (deferredRestoreFallbackWarningLogged) {
                return;
            }
            deferredRestoreFallbackWarningLogged = true;
            if (exception == null) {
                LOGGER.warn("[Create Flight Control] Sable blueprint placement did not provide a mapper context; restoring links before all block entities are loaded.");
            } else {
                LOGGER.warn("[Create Flight Control] Sable blueprint placement does not support deferred block-entity restoration; restoring links immediately.", exception);
            }
        }

        /**
         * Records every stored position as a blueprint reference. It has two paths, chosen by
         * whether the context exposes a storage position.
         */
        private void saveBlueprintReferences(Object context, CompoundTag tag) {
            if (context == null) {
                return;
            }
            BlockPos storagePos = contextStoragePos(context);

            // Without a storage position, each known reference field is walked by hand, and the
            // marker is set when any helper reports that it saved something.
            if (storagePos == null) {
                boolean saved = false;
                // The non-short-circuiting |= makes every helper run even after one has already
                // returned true; with || the later fields would be left unconverted.
                saved |= saveComputerLinkedListRefs(context, tag);
                saved |= this.saveAbsoluteListRefs(context, tag, "cfc_mounted_thrusters", "cfc_mounted_thruster_");
                saved |= this.saveAbsoluteListRefs(context, tag, "cfc_mounted_sensors", "cfc_mounted_sensor_");
                saved |= this.saveAbsoluteListRefs(context, tag, "cfc_mounted_flaps", "cfc_mounted_flap_");
                saved |= this.saveRelativePosRef(context, tag, "cfc_mount_ox", "cfc_mount_oy", "cfc_mount_oz", "cfc_mount_");
                saved |= this.saveRelativePosRef(context, tag, "ocx", "ocy", "ocz", "offset_computer_");
                saved |= this.saveRelativePosRef(context, tag, "osmx", "osmy", "osmz", "offset_mount_");
                saved |= this.saveRelativePosRef(context, tag, "oltx", "olty", "oltz", "offset_tank_");
                saved |= this.saveRelativePosRef(context, tag, "clusterControllerOffsetX", "clusterControllerOffsetY", "clusterControllerOffsetZ", "cluster_controller_");
                saved |= saveRedstoneProxyRefs(context, tag);
                if (saved) {
                    tag.putBoolean(BLUEPRINT_REF_MARKER, true);
                }
                return;
            }

            // With a storage position, locating the reference fields is delegated to the
            // transformer, and each found target is passed through saveRef under its prefix.
            boolean saved = CfcBlueprintNbtTransformer.captureReferences(
                    tag,
                    storagePos,
                    (holder, prefix, target) -> this.saveRef(context, holder, target, prefix)
            );
            if (saved) {
                tag.putBoolean(BLUEPRINT_REF_MARKER, true);
            }
        }

        /**
         * Reverses saveBlueprintReferences on the tag about to be loaded. It replaces each saved
         * reference with the position the context maps it to, or removes the link when the
         * reference cannot be mapped.
         */
        private void mapBlueprintReferences(Object context, CompoundTag tag) {
            if (context == null) {
                return;
            }
            BlockPos storagePos = contextStoragePos(context);

            if (storagePos == null) {
                this.mapComputerLinkedListRefs(context, tag);
                this.mapAbsoluteListRefs(context, tag, "cfc_mounted_thrusters", "cfc_mounted_thruster_");
                this.mapAbsoluteListRefs(context, tag, "cfc_mounted_sensors", "cfc_mounted_sensor_");
                this.mapAbsoluteListRefs(context, tag, "cfc_mounted_flaps", "cfc_mounted_flap_");
                // When the mount reference is dropped, the cfc_mount_linked flag goes too, so the
                // block does not believe it is linked to nothing.
                if (!this.mapRelativePosRef(context, tag, "cfc_mount_ox", "cfc_mount_oy", "cfc_mount_oz", "cfc_mount_")) {
                    tag.remove("cfc_mount_linked");
                }
                this.mapRelativePosRef(context, tag, "ocx", "ocy", "ocz", "offset_computer_");
                this.mapRelativePosRef(context, tag, "osmx", "osmy", "osmz", "offset_mount_");
                this.mapRelativePosRef(context, tag, "oltx", "olty", "oltz", "offset_tank_");
                // The cluster-local coordinates only make sense relative to a controller, so they
                // are removed when the controller reference cannot be mapped.
                if (!this.mapRelativePosRef(context, tag, "clusterControllerOffsetX", "clusterControllerOffsetY", "clusterControllerOffsetZ", "cluster_controller_")) {
                    tag.remove("clusterLocalX");
                    tag.remove("clusterLocalY");
                }
                mapRedstoneProxyRefs(context, tag);
                // The marker is removed on both paths, so a loaded block entity never keeps it.
                tag.remove(BLUEPRINT_REF_MARKER);
                return;
            }

            // The callback returns absent for fields that never had a saved reference, which
            // leaves them as they were. Saved fields resolve to mapped or missing, and their ref
            // keys are removed either way.
            CfcBlueprintNbtTransformer.resolveReferences(
                    tag,
                    storagePos,
                    storagePos,
                    (holder, prefix, kind, rawTarget) -> {
                        if (!hasSavedRefState(holder, prefix)) {
                            return CfcBlueprintNbtTransformer.ReferenceResolution.absent();
                        }
                        Optional<BlockPos> mapped = this.mapSavedRef(context, holder, prefix);
                        removeRef(holder, prefix);
                        return mapped.map(CfcBlueprintNbtTransformer.ReferenceResolution::mapped)
                                .orElseGet(CfcBlueprintNbtTransformer.ReferenceResolution::missing);
                    }
            );
            tag.remove(BLUEPRINT_REF_MARKER);
        }

        /**
         * Covers the computer's three linked lists. The controller list stores its offsets under
         * cx/cy/cz instead of rx/ry/rz.
         */
        private boolean saveComputerLinkedListRefs(Object context, CompoundTag tag) {
            boolean saved = false;
            saved |= saveRelativeListRefs(context, tag, "linkedThrusters", "rx", "ry", "rz", "computer_thruster_");
            saved |= saveRelativeListRefs(context, tag, "linkedMounts", "rx", "ry", "rz", "computer_mount_");
            saved |= saveRelativeListRefs(context, tag, "linkedControllers", "cx", "cy", "cz", "computer_controller_");
            return saved;
        }

        private void mapComputerLinkedListRefs(Object context, CompoundTag tag) {
            mapRelativeListRefs(context, tag, "linkedThrusters", "rx", "ry", "rz", "computer_thruster_");
            mapRelativeListRefs(context, tag, "linkedMounts", "rx", "ry", "rz", "computer_mount_");
            mapRelativeListRefs(context, tag, "linkedControllers", "cx", "cy", "cz", "computer_controller_");
        }

        /**
         * Saves the redstone proxy's references: linked blocks and their group members, the target
         * of every assigned face or input entry, and controller hubs.
         */
        private boolean saveRedstoneProxyRefs(Object context, CompoundTag tag) {
            boolean saved = false;
            // Each linked-block entry carries its own offset. A grouped entry also lists its
            // members, and each member's offset gets a separate reference.
            if (tag.contains("linkedBlocks", net.minecraft.nbt.Tag.TAG_LIST)) {
                ListTag list = tag.getList("linkedBlocks", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    saved |= saveRelativePosRef(context, entry, "ox", "oy", "oz", "proxy_link_");
                    if (entry.contains("groupMembers", net.minecraft.nbt.Tag.TAG_LIST)) {
                        saved |= saveRelativeListRefs(
                                context,
                                entry,
                                "groupMembers",
                                "ox",
                                "oy",
                                "oz",
                                "proxy_group_member_"
                        );
                    }
                }
            }
            // getList returns an empty list when a key is missing or of another type, so proxies
            // that lack any of these lists simply skip them.
            for (String key : List.of("faceAssignments", "ChannelInputs", "ControllerInputs")) {
                ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    // Entries with neither hasAssign nor an actionId have no target, so their
                    // offsets are left alone.
                    if (entry.getBoolean("hasAssign") || !entry.getString("actionId").isEmpty()) {
                        saved |= saveRelativePosRef(context, entry, "tx", "ty", "tz", "proxy_assignment_");
                    }
                }
            }
            saved |= saveRelativeListRefs(
                    context,
                    tag,
                    "ControllerHubs",
                    "tx",
                    "ty",
                    "tz",
                    "proxy_controller_hub_"
            );
            return saved;
        }

        /**
         * Rebuilds each list keeping only entries whose references survive. Assignments are
         * cleared in place rather than removed, and the transformer then prunes groups and
         * assignments left incomplete.
         */
        private void mapRedstoneProxyRefs(Object context, CompoundTag tag) {
            if (tag.contains("linkedBlocks", net.minecraft.nbt.Tag.TAG_LIST)) {
                ListTag list = tag.getList("linkedBlocks", Tag.TAG_COMPOUND);
                ListTag mapped = new ListTag();
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    boolean keep = this.mapRelativePosRef(context, entry, "ox", "oy", "oz", "proxy_link_");
                    if (entry.contains("groupMembers", net.minecraft.nbt.Tag.TAG_LIST)) {
                        // For a grouped entry, the group result replaces the entry's own result,
                        // so the entry survives only if its group still has enough members.
                        keep = this.mapProxyGroupMembers(context, entry);
                    }
                    if (keep) {
                        mapped.add(entry);
                    }
                }
                tag.put("linkedBlocks", mapped);
            }
            for (String key : List.of("faceAssignments", "ChannelInputs", "ControllerInputs")) {
                ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    // An assigned entry whose target cannot be mapped is emptied rather than
                    // removed, so the list keeps its other entries and its length.
                    if ((entry.getBoolean("hasAssign") || !entry.getString("actionId").isEmpty())
                            && !this.mapRelativePosRef(context, entry, "tx", "ty", "tz", "proxy_assignment_")) {
                        clearProxyFaceAssignment(entry);
                    }
                }
            }
            mapRelativeListRefs(context, tag, "ControllerHubs", "tx", "ty", "tz", "proxy_controller_hub_");
            removeIncompleteProxyGroupsAndDanglingAssignments(tag);
        }

        /**
         * Keeps the members whose references map and requires at least two. For example, a group
         * of three with one target left outside the blueprint keeps two members, and the entry's
         * own offset is copied from the first survivor.
         */
        private boolean mapProxyGroupMembers(Object context, CompoundTag entry) {
            ListTag list = entry.getList(
                    "groupMembers",
                    Tag.TAG_COMPOUND
            );
            ListTag mapped = new ListTag();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag member = list.getCompound(i);
                if (this.mapRelativePosRef(context, member, "ox", "oy", "oz", "proxy_group_member_")) {
                    mapped.add(member);
                }
            }
            // A group left with fewer than two members is reported as not kept, and
            // mapRedstoneProxyRefs drops the whole linked-block entry.
            if (mapped.size() < 2) {
                return false;
            }
            entry.put(
                    "groupMembers",
                    mapped
            );
            CompoundTag first = mapped.getCompound(0);
            entry.putInt("ox", first.getInt("ox"));
            entry.putInt("oy", first.getInt("oy"));
            entry.putInt("oz", first.getInt("oz"));
            return true;
        }

        /**
         * Returns true if any entry had a complete x, y and z, because saveRef reports true even
         * when it only records a missing target.
         */
        private boolean saveRelativeListRefs(Object context, CompoundTag tag, String listKey, String xKey, String yKey, String zKey, String refPrefix) {
            if (!tag.contains(listKey, net.minecraft.nbt.Tag.TAG_LIST)) {
                return false;
            }
            boolean saved = false;
            ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                saved |= this.saveRelativePosRef(context, list.getCompound(i), xKey, yKey, zKey, refPrefix);
            }
            return saved;
        }

        /**
         * Replaces the list with the entries that mapped or never had a saved reference. Entries
         * whose saved target is gone are dropped.
         */
        private void mapRelativeListRefs(Object context, CompoundTag tag, String listKey, String xKey, String yKey, String zKey, String refPrefix) {
            if (!tag.contains(listKey, net.minecraft.nbt.Tag.TAG_LIST)) {
                return;
            }
            ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
            ListTag mapped = new ListTag();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (this.mapRelativePosRef(context, entry, xKey, yKey, zKey, refPrefix)) {
                    mapped.add(entry);
                }
            }
            tag.put(listKey, mapped);
        }

        /**
         * The absolute variant reads fixed x, y and z keys and treats them as the storage position
         * of the target, without adding the context's storage position.
         */
        private boolean saveAbsoluteListRefs(Object context, CompoundTag tag, String listKey, String refPrefix) {
            if (!tag.contains(listKey, net.minecraft.nbt.Tag.TAG_LIST)) {
                return false;
            }
            boolean saved = false;
            ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                saved |= this.saveAbsolutePosRef(context, list.getCompound(i), "x", "y", "z", refPrefix);
            }
            return saved;
        }

        private void mapAbsoluteListRefs(Object context, CompoundTag tag, String listKey, String refPrefix) {
            if (!tag.contains(listKey, net.minecraft.nbt.Tag.TAG_LIST)) {
                return;
            }
            ListTag list = tag.getList(listKey, Tag.TAG_COMPOUND);
            ListTag mapped = new ListTag();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                if (this.mapAbsolutePosRef(context, entry, "x", "y", "z", refPrefix)) {
                    mapped.add(entry);
                }
            }
            tag.put(listKey, mapped);
        }

        /**
         * Turns an offset into an absolute storage position before saving. For example, a storage
         * position of (10, 64, -3) and an offset of (2, 0, 1) give a target of (12, 64, -2).
         */
        private boolean saveRelativePosRef(Object context, CompoundTag tag, String xKey, String yKey, String zKey, String refPrefix) {
            if (!hasIntPos(tag, xKey, yKey, zKey)) {
                return false;
            }
            // Returns false without writing anything when the context has no storage position,
            // because the offset cannot be anchored.
            BlockPos storagePos = contextStoragePos(context);
            if (storagePos == null) {
                return false;
            }
            BlockPos target = storagePos.offset(new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey)));
            return saveRef(context, tag, target, refPrefix);
        }

        private boolean saveAbsolutePosRef(Object context, CompoundTag tag, String xKey, String yKey, String zKey, String refPrefix) {
            if (!hasIntPos(tag, xKey, yKey, zKey)) {
                return false;
            }
            BlockPos target = new BlockPos(tag.getInt(xKey), tag.getInt(yKey), tag.getInt(zKey));
            return saveRef(context, tag, target, refPrefix);
        }

        /**
         * Always returns true. A resolvable target is written as prefix+sl/x/y/z, and otherwise
         * prefix+missing is set. That flag lets load tell a link whose target was not captured
         * from a field that never had a reference.
         */
        private boolean saveRef(Object context, CompoundTag tag, BlockPos target, String refPrefix) {
            Optional<BlueprintRef> ref = this.blockRef(context, target);
            if (ref.isPresent()) {
                putRef(tag, refPrefix, ref.get());
            } else {
                tag.putBoolean(refPrefix + "missing", true);
            }
            return true;
        }

        /**
         * Three outcomes: no saved reference leaves the entry untouched and keeps it; an
         * unmappable saved reference removes the offset and ref keys and returns false; a mapped
         * reference is rewritten as a new offset from the current storage position.
         */
        private boolean mapRelativePosRef(Object context, CompoundTag tag, String xKey, String yKey, String zKey, String refPrefix) {
            Optional<BlockPos> mapped = this.mapSavedRef(context, tag, refPrefix);
            if (mapped.isEmpty()) {
                if (hasSavedRefState(tag, refPrefix)) {
                    removePos(tag, xKey, yKey, zKey);
                    removeRef(tag, refPrefix);
                    return false;
                }
                return true;
            }
            BlockPos storagePos = contextStoragePos(context);
            // Without a storage position the mapped block cannot be expressed as an offset, so
            // only the ref keys are removed and the old offset stays in place.
            if (storagePos == null) {
                removeRef(tag, refPrefix);
                return true;
            }
            // For example, a mapped target of (15, 70, 5) and a storage position of (13, 70, 4)
            // store the offset (2, 0, 1).
            BlockPos rel = mapped.get().subtract(storagePos);
            tag.putInt(xKey, rel.getX());
            tag.putInt(yKey, rel.getY());
            tag.putInt(zKey, rel.getZ());
            removeRef(tag, refPrefix);
            return true;
        }

        /**
         * Same three outcomes as mapRelativePosRef, except that the mapped position is written
         * directly instead of as an offset from the storage position.
         */
        private boolean mapAbsolutePosRef(Object context, CompoundTag tag, String xKey, String yKey, String zKey, String refPrefix) {
            Optional<BlockPos> mapped = this.mapSavedRef(context, tag, refPrefix);
            if (mapped.isEmpty()) {
                if (hasSavedRefState(tag, refPrefix)) {
                    removePos(tag, xKey, yKey, zKey);
                    removeRef(tag, refPrefix);
                    return false;
                }
                return true;
            }
            BlockPos pos = mapped.get();
            tag.putInt(xKey, pos.getX());
            tag.putInt(yKey, pos.getY());
            tag.putInt(zKey, pos.getZ());
            removeRef(tag, refPrefix);
            return true;
        }

        /**
         * A prefix that carries only the missing flag returns empty here, because getRef needs all
         * four coordinate keys.
         */
        private Optional<BlockPos> mapSavedRef(Object context, CompoundTag tag, String prefix) {
            Optional<BlueprintRef> ref = getRef(tag, prefix);
            if (ref.isEmpty()) {
                return Optional.empty();
            }
            BlockPos mapped = this.mapBlock(context, ref.get());
            return Optional.ofNullable(mapped);
        }

        /**
         * Asks the context to translate a storage position into Sable's block reference. The
         * context must return an Optional holding an object with subLevelId() and localPos()
         * accessors, and any other shape or failure yields empty.
         */
        private Optional<BlueprintRef> blockRef(Object context, BlockPos sourceStoragePos) {
            try {
                Method blockRef = context.getClass().getMethod("blockRef", BlockPos.class);
                Object result = blockRef.invoke(context, sourceStoragePos);
                if (result instanceof Optional<?> optional && optional.isPresent()) {
                    Object ref = optional.get();
                    // subLevelId is read through Number, so any numeric boxed type is accepted and
                    // narrowed to int.
                    int subLevelId = ((Number) ref.getClass().getMethod("subLevelId").invoke(ref)).intValue();
                    Object localPos = ref.getClass().getMethod("localPos").invoke(ref);
                    if (localPos instanceof BlockPos pos) {
                        return Optional.of(new BlueprintRef(subLevelId, pos));
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Treated as an unresolvable reference.
            }
            return Optional.empty();
        }

        /**
         * Returns the position the context assigns to a saved reference in the placed blueprint,
         * or null when the reference object cannot be built, the lookup fails or the result is not
         * a BlockPos.
         */
        private BlockPos mapBlock(Object context, BlueprintRef ref) {
            try {
                Object refObject = this.blueprintBlockRefConstructor.newInstance(ref.subLevelId(), ref.localPos());
                // The method is looked up with the exact BlueprintBlockRef class taken from the
                // cached constructor, so the context's mapBlock must declare that parameter type.
                Method mapBlock = context.getClass().getMethod("mapBlock", this.blueprintBlockRefConstructor.getDeclaringClass());
                Object result = mapBlock.invoke(context, refObject);
                return result instanceof BlockPos pos ? pos : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Returns null when the context has no public storagePos() method or when that method
         * returns something other than a BlockPos. Callers use null to select their fallback
         * paths.
         */
        private static BlockPos contextStoragePos(Object context) {
            try {
                Object result = context.getClass().getMethod("storagePos").invoke(context);
                return result instanceof BlockPos pos ? pos : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Checks only that the three keys exist, not their tag types.
         */
        private static boolean hasIntPos(CompoundTag tag, String xKey, String yKey, String zKey) {
            return tag.contains(xKey) && tag.contains(yKey) && tag.contains(zKey);
        }

        private static void removePos(CompoundTag tag, String xKey, String yKey, String zKey) {
            tag.remove(xKey);
            tag.remove(yKey);
            tag.remove(zKey);
        }

        /**
         * Key layout for one reference: prefix "cfc_mount_" gives cfc_mount_sl, cfc_mount_x,
         * cfc_mount_y and cfc_mount_z. The missing flag is cleared so the two states never
         * coexist.
         */
        private static void putRef(CompoundTag tag, String prefix, BlueprintRef ref) {
            tag.putInt(prefix + "sl", ref.subLevelId());
            tag.putInt(prefix + "x", ref.localPos().getX());
            tag.putInt(prefix + "y", ref.localPos().getY());
            tag.putInt(prefix + "z", ref.localPos().getZ());
            tag.remove(prefix + "missing");
        }

        /**
         * Needs all four keys. A partial set is treated as no reference.
         */
        private static Optional<BlueprintRef> getRef(CompoundTag tag, String prefix) {
            if (!tag.contains(prefix + "sl") || !tag.contains(prefix + "x") || !tag.contains(prefix + "y") || !tag.contains(prefix + "z")) {
                return Optional.empty();
            }
            return Optional.of(new BlueprintRef(
                    tag.getInt(prefix + "sl"),
                    new BlockPos(tag.getInt(prefix + "x"), tag.getInt(prefix + "y"), tag.getInt(prefix + "z"))
            ));
        }

        /**
         * True when save touched this prefix at all, whether it found the target or marked it
         * missing.
         */
        private static boolean hasSavedRefState(CompoundTag tag, String prefix) {
            return tag.contains(prefix + "missing") || getRef(tag, prefix).isPresent();
        }

        /**
         * Removes all five ref keys so none of the reference bookkeeping reaches the loaded block
         * entity.
         */
        private static void removeRef(CompoundTag tag, String prefix) {
            tag.remove(prefix + "sl");
            tag.remove(prefix + "x");
            tag.remove(prefix + "y");
            tag.remove(prefix + "z");
            tag.remove(prefix + "missing");
        }

        /**
         * Repairs links in both directions after placement, server-side only. Each interface check
         * is independent, so one block entity can take several repair paths; the one exception is
         * that the smart vector thruster path and the external thruster path exclude each other.
         */
        private static void restoreFlightControlLinks(BlockEntity blockEntity, CompoundTag loadedTag) {
            Level level = blockEntity.getLevel();
            if (level == null || level.isClientSide) {
                return;
            }
            if (blockEntity instanceof FlightControlComputerBlockEntity computer) {
                restoreComputerLinks(level, computer, loadedTag);
            }
            // The else keeps a smart vector thruster that also implements IFCCThruster from being
            // restored twice.
            if (blockEntity instanceof SmartVectorThrusterBlockEntity thruster) {
                restoreSmartVectorThrusterLinks(level, thruster);
            } else if (blockEntity instanceof IFCCThruster externalThruster) {
                restoreExternalThrusterLinks(level, blockEntity, externalThruster);
            }
            if (blockEntity instanceof IFCCSwivelMount mount) {
                restoreSwivelMountLinks(level, blockEntity, mount);
            }
            if (blockEntity instanceof WrenchContributor contributor) {
                restoreContributorLink(level, blockEntity, contributor);
            }
            if (blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                proxy.restoreLinkedTargetsAfterLoad();
            }
        }

        /**
         * Uses the computer's loaded lists to push links outward to each target. The targets are
         * found by adding the stored offsets to the computer's position.
         */
        private static void restoreComputerLinks(Level level, FlightControlComputerBlockEntity computer, CompoundTag loadedTag) {
            BlockPos computerPos = computer.getBlockPos();
            if (loadedTag.contains("linkedThrusters", net.minecraft.nbt.Tag.TAG_LIST)) {
                ListTag list = loadedTag.getList("linkedThrusters", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    // The offsets in loadedTag have already been rewritten relative to the new
                    // storage position by mapRelativeListRefs, so adding them to the computer's
                    // position lands on the placed thruster.
                    BlockPos thrusterPos = computerPos.offset(new BlockPos(entry.getInt("rx"), entry.getInt("ry"), entry.getInt("rz")));
                    BlockEntity target = level.getBlockEntity(thrusterPos);
                    if (target instanceof SmartVectorThrusterBlockEntity svt) {
                        // The thruster is only relinked when it points at a different computer,
                        // which avoids redundant updates. Geometry and max thrust are refreshed in
                        // both cases.
                        if (!computerPos.equals(svt.getLinkedComputerPos())) {
                            svt.setLinkedComputer(thrusterPos, computerPos);
                        }
                        computer.updateThrusterGeometry(thrusterPos, svt.getNozzleDirection(), svt.getBodyThrustCenterOffset());
                        computer.updateThrusterMaxThrust(thrusterPos, svt.getEffectiveMaxThrustForComputer());
                    } else if (target instanceof IFCCThruster ext && !computerPos.equals(ext.getFCCLinkedComputerPos())) {
                        ext.setFCCLinked(thrusterPos, computerPos);
                    }
                }
            }
            if (loadedTag.contains("linkedMounts", net.minecraft.nbt.Tag.TAG_LIST)) {
                ListTag list = loadedTag.getList("linkedMounts", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    BlockPos mountPos = computerPos.offset(new BlockPos(entry.getInt("rx"), entry.getInt("ry"), entry.getInt("rz")));
                    BlockEntity target = level.getBlockEntity(mountPos);
                    if (target instanceof IFCCSwivelMount mount && !computerPos.equals(mount.getFCCMountLinkedComputerPos())) {
                        mount.setFCCMountLinked(mountPos, computerPos);
                    }
                }
            }
            if (loadedTag.contains("linkedControllers", net.minecraft.nbt.Tag.TAG_LIST)) {
                ListTag list = loadedTag.getList("linkedControllers", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    BlockPos controllerPos = computerPos.offset(new BlockPos(entry.getInt("cx"), entry.getInt("cy"), entry.getInt("cz")));
                    BlockEntity target = level.getBlockEntity(controllerPos);
                    if (target instanceof WrenchContributor contributor && !contributor.isLinkedTo(computerPos)) {
                        contributor.setLinkedComputer(controllerPos, computerPos);
                    }
                }
            }
            // Marks the computer dirty so the refreshed thruster geometry and thrust values are
            // saved.
            computer.setChanged();
        }

        /**
         * Reverse direction: the thruster's own stored computer and swivel mount are told about
         * the thruster if they do not already list it, so running both directions does not add
         * duplicates.
         */
        private static void restoreSmartVectorThrusterLinks(Level level, SmartVectorThrusterBlockEntity thruster) {
            BlockPos thrusterPos = thruster.getBlockPos();
            BlockPos computerPos = thruster.getLinkedComputerPos();
            if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer
                    && !computer.hasLinkedThrusterAt(thrusterPos)) {
                computer.addThruster(thrusterPos, thruster.getNozzleDirection(), thruster.getEffectiveMaxThrustForComputer(),
                        thruster.halfAngleDeg, thruster.getBodyThrustCenterOffset());
            }
            // The mount link is checked separately from the computer link, so a thruster can
            // restore either one, both or neither.
            BlockPos mountPos = thruster.getLinkedSwivelMountPos();
            if (mountPos != null && level.getBlockEntity(mountPos) instanceof IFCCSwivelMount mount
                    && !mount.hasFCCMountedThruster(thrusterPos)) {
                mount.addFCCMountedThruster(thrusterPos);
            }
        }

        /**
         * An external thruster stores one linked position, which may hold either a computer or a
         * swivel mount. It is registered under its anchor position rather than its own block
         * position.
         */
        private static void restoreExternalThrusterLinks(Level level, BlockEntity blockEntity, IFCCThruster thruster) {
            BlockPos linkPos = thruster.getFCCLinkedComputerPos();
            if (linkPos == null) {
                return;
            }
            BlockPos anchorPos = thruster.getFCCLinkAnchorPos(blockEntity.getBlockPos());
            // The block entity is looked up once per branch; a computer takes priority, and the
            // mount branch is only reached when the position holds no computer.
            if (level.getBlockEntity(linkPos) instanceof FlightControlComputerBlockEntity computer
                    && !computer.hasLinkedThrusterAt(anchorPos)) {
                computer.addThruster(anchorPos, thruster.getFCCNozzleDir(), thruster.getFCCMaxThrust(),
                        thruster.getFCCHalfAngleDeg(), thruster.getFCCThrustCenterOffset());
            } else if (level.getBlockEntity(linkPos) instanceof IFCCSwivelMount mount
                    && !mount.hasFCCMountedThruster(anchorPos)) {
                mount.addFCCMountedThruster(anchorPos);
            }
        }

        /**
         * Relinks the mount to its computer if needed and then re-adds each thruster and sensor it
         * already lists.
         */
        private static void restoreSwivelMountLinks(Level level, BlockEntity blockEntity, IFCCSwivelMount mount) {
            BlockPos mountPos = blockEntity.getBlockPos();
            BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
            if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer
                    && !computer.hasLinkedMountAt(mountPos)) {
                computer.addMount(mountPos);
            }
            // Iterates over a copy, because addFCCMountedThruster may change the collection
            // returned by getFCCMountedThrusters.
            for (BlockPos thrusterPos : new ArrayList<>(mount.getFCCMountedThrusters())) {
                mount.addFCCMountedThruster(thrusterPos);
            }
            for (BlockPos sensorPos : new ArrayList<>(mount.getFCCMountedSensors())) {
                mount.addFCCMountedSensor(sensorPos);
            }
            blockEntity.setChanged();
        }

        /**
         * Registers a wrench contributor with its stored computer when the computer does not
         * already list it as a controller.
         */
        private static void restoreContributorLink(Level level, BlockEntity blockEntity, WrenchContributor contributor) {
            BlockPos computerPos = contributor.getLinkedComputerPos();
            if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer
                    && !computer.hasLinkedControllerAt(blockEntity.getBlockPos())) {
                computer.addController(blockEntity.getBlockPos());
            }
        }

        /**
         * Identity semantics keep the single proxy well behaved when Sable stores it in hashed
         * collections. Any other Object method returns null.
         */
        private static Object handleObjectMethod(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "toString" -> "Create Flight Control Sable schematic mapper";
                case "hashCode" -> System.identityHashCode(proxy);
                // Equal only to the very same proxy instance, and only when exactly one argument
                // is passed.
                case "equals" -> args != null && args.length == 1 && proxy == args[0];
                default -> null;
            };
        }

        /**
         * Non-primitive and void return types get null. Each primitive gets its zero value,
         * because unboxing a null proxy result for a primitive return type would throw.
         */
        private static Object defaultReturnValue(Class<?> returnType) {
            if (!returnType.isPrimitive()) {
                return null;
            }
            if (returnType == boolean.class) {
                return false;
            }
            if (returnType == void.class) {
                return null;
            }
            if (returnType == char.class) {
                return '\0';
            }
            if (returnType == byte.class) {
                return (byte) 0;
            }
            if (returnType == short.class) {
                return (short) 0;
            }
            if (returnType == int.class) {
                return 0;
            }
            if (returnType == long.class) {
                return 0L;
            }
            if (returnType == float.class) {
                return 0.0F;
            }
            if (returnType == double.class) {
                return 0.0D;
            }
            return null;
        }
    }
}
