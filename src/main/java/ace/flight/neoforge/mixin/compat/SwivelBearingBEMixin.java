/*
 * Extends a swivel bearing block entity so it can act as a mount that a flight control computer
 * links to, and that owns thrusters, flap bearings and optical sensors carried on its assembled
 * child sub-level. The computer is held either as a block offset or as a welded reference, and
 * part positions are stored in lists. At lookup time each position is resolved against the world
 * or, while assembled, against the child plot's block entity actors via reflection. The tail of
 * each tick checks the computer's status, refreshes flap ownership, prunes dead sensors and pushes
 * run state to thrusters. It also releases the physics constraint and kinematic lock once the
 * mount is unlinked or disassembled. NBT write/read persist the link and the three lists, the
 * goggle tooltip reports them, and removal, invalidation and disassembly tear links down in a
 * fixed order.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCDecorativeFlapMount;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.compat.FlapBearingLinks;
import ace.flight.compat.SableConstraintCompat;
import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin applied to the swivel bearing block entity by class name; the shadowed members expose its
 * assembly flag, target angle, plate position and child sub-level id, and the unique members below
 * hold all added state.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity", remap = false)
public abstract class SwivelBearingBEMixin extends BlockEntity implements IFCCSwivelMount, IHaveGoggleInformation {
    @Shadow
    public abstract boolean isAssembled();

    @Shadow
    public abstract double getTargetAngleDegrees();

    @Shadow
    public abstract BlockPos getPlatePos();

    @Shadow
    private double targetAngleDegrees;

    @Shadow
    private UUID subLevelID;

    /**
     * Spring and damper constants for the three linear axes of the strong constraint; each linear
     * axis is driven toward 0.0 with these values in cfc$configureStrongConstraint.
     */
    @Unique
    private static final double CFC$LINEAR_LOCK_STIFFNESS = 2_000_000.0;

    @Unique
    private static final double CFC$LINEAR_LOCK_DAMPING = 120_000.0;

    /**
     * Constants for the two angular axes that are perpendicular to the swivel axis, which keep the
     * child from tilting off the hinge.
     */
    @Unique
    private static final double CFC$ANGULAR_LOCK_STIFFNESS = 1_000_000.0;

    @Unique
    private static final double CFC$ANGULAR_LOCK_DAMPING = 80_000.0;

    /**
     * Damping for the angular axis that lines up with the swivel axis; together with zero
     * stiffness it leaves rotation about the hinge unresisted.
     */
    @Unique
    private static final double CFC$FREE_AXIS_DAMPING = 0.0;

    /**
     * Computer position minus the mount position passed to setFCCMountLinked;
     * getFCCMountLinkedComputerPos adds it back onto worldPosition.
     */
    @Unique
    private BlockPos cfc$offsetToComputer;

    /**
     * Welded link to the computer, created only when the target is a creative flight control
     * computer; when present it takes precedence over the offset in getFCCMountLinkedComputerPos.
     */
    @Unique
    private WeldedSeatLink.Reference cfc$weldedComputer;
    /**
     * Thruster positions owned by this mount; for IFCCThruster parts this is the anchor position
     * the part reports, not the clicked position.
     */
    @Unique
    private final List<BlockPos> cfc$mountedThrusters = new ArrayList<>();
    /**
     * Flap bearing positions owned by this mount, kept unique by the contains checks in add and
     * read.
     */
    @Unique
    private final List<BlockPos> cfc$mountedFlaps = new ArrayList<>();
    /**
     * Bearing instances currently under this mount's control, keyed by position, so control can be
     * switched off even when a position no longer resolves to the same block entity.
     */
    @Unique
    private final Map<BlockPos, IFCCFlapBearing> cfc$liveFlaps = new HashMap<>();
    /**
     * Optical sensor positions; entries that no longer resolve to a live sensor are dropped by
     * cfc$pruneMissingMountedSensors.
     */
    @Unique
    private final List<BlockPos> cfc$mountedSensors = new ArrayList<>();

    /**
     * Handle of the Sable constraint joining parent and child sub-levels; the four fields after it
     * record what it was built for so cfc$ensureStrongConstraint can tell whether it can be
     * reused.
     */
    @Unique
    private PhysicsConstraintHandle cfc$strongConstraint;

    @Unique
    private ServerSubLevel cfc$strongConstraintParent;

    @Unique
    private ServerSubLevel cfc$strongConstraintChild;

    @Unique
    private Direction cfc$strongConstraintFacing;

    @Unique
    private BlockPos cfc$strongConstraintPlatePos;

    /**
     * Kinematic lock snapshot: the parent and child sub-levels, both facings and the plate
     * position it was captured for, compared identity-wise in cfc$hasMatchingKinematicLock.
     */
    @Unique
    private ServerSubLevel cfc$kinematicParent;

    @Unique
    private ServerSubLevel cfc$kinematicChild;

    @Unique
    private Direction cfc$kinematicFacing;

    @Unique
    private Direction cfc$kinematicPlateFacing;

    @Unique
    private BlockPos cfc$kinematicPlatePos;

    /**
     * Anchor points in each sub-level's local block coordinates, taken at the centre of the block
     * in front of the bearing and in front of the plate.
     */
    @Unique
    private Vector3d cfc$kinematicParentAnchorLocal;

    @Unique
    private Vector3d cfc$kinematicChildAnchorLocal;

    /**
     * Child orientation relative to the parent with the target angle at capture time rotated out,
     * so it describes the child at hinge angle zero.
     */
    @Unique
    private Quaterniond cfc$kinematicChildRelativeOrientation;

    /**
     * Angle subtracted from the target angle before the hinge rotation is applied; capture sets it
     * to 0.0, so the full target angle is applied.
     */
    @Unique
    private double cfc$kinematicBaseAngleDeg;

    protected SwivelBearingBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Links this mount to the computer at computerPos. Flap control is switched off first so no
     * bearing keeps acting on old commands. On the server the mount is detached from a different
     * previous computer. Thrusters are then pushed into the "no computer" state until the next
     * tick confirms the new link.
     */
    @Override
    public void setFCCMountLinked(BlockPos mountPos, BlockPos computerPos) {
        if (this instanceof IFCCDecorativeFlapMount decorative) {
            decorative.setFCCDecorativeControlActive(false);
        }
        releaseFCCMountedFlapControl();
        BlockPos oldComputerPos = getFCCMountLinkedComputerPos();
        // Only a computer other than the new one is told to drop this mount; relinking to the same
        // computer keeps its entry intact.
        if (oldComputerPos != null
                && !oldComputerPos.equals(computerPos)
                && level != null
                && !level.isClientSide
                && level.getBlockEntity(oldComputerPos) instanceof FlapBearingLinkHost oldComputer) {
            oldComputer.removeMountAt(worldPosition);
        }
        this.cfc$offsetToComputer = computerPos.subtract(mountPos);
        // A welded reference is built only for the creative computer; any other target leaves it
        // null so the offset alone is used.
        this.cfc$weldedComputer = level != null
                && level.getBlockEntity(computerPos) instanceof CreativeFlightControlComputerBlockEntity
                ? WeldedSeatLink.create(level, mountPos, computerPos) : null;
        // computerAvailable is passed as false, so linked thrusters get zeroed forces until
        // cfc$tickStrongConstraint sees a VALID computer that lists this mount.
        cfc$refreshMountedThrusterControl(isFCCMountAssembled(), false);
        setChanged();
        cfc$syncClient();
    }

    /**
     * Drops the computer link in both forms. Flap control is released, thrusters fall back to
     * redstone control if assembled, and the constraint and kinematic lock are torn down. Mounted
     * part lists are kept.
     */
    @Override
    public void clearFCCMountLinked() {
        if (this instanceof IFCCDecorativeFlapMount decorative) {
            decorative.setFCCDecorativeControlActive(false);
        }
        releaseFCCMountedFlapControl();
        this.cfc$offsetToComputer = null;
        this.cfc$weldedComputer = null;
        cfc$refreshMountedThrusterControl(isFCCMountAssembled(), false);
        cfc$releaseStrongConstraint();
        cfc$clearKinematicLock();
        setChanged();
        cfc$syncClient();
    }

    @Override
    public boolean isFCCMountLinked() {
        return this.cfc$offsetToComputer != null || this.cfc$weldedComputer != null;
    }

    /**
     * Welded link first, then offset, else null; the welded path can resolve to a different
     * position as the welded pieces move.
     */
    @Override
    public BlockPos getFCCMountLinkedComputerPos() {
        return cfc$weldedComputer != null
                ? WeldedSeatLink.resolve(level, worldPosition, cfc$weldedComputer)
                : cfc$offsetToComputer == null ? null : worldPosition.offset(cfc$offsetToComputer);
    }

    /**
     * Requires both the bearing's own assembled flag and a child sub-level that still resolves
     * from subLevelID; either failing reports not assembled.
     */
    @Override
    public boolean isFCCMountAssembled() {
        return isAssembled() && getFCCMountedSubLevel() != null;
    }

    /**
     * Looks up the child sub-level in the level's container by the shadowed id. A missing level,
     * missing id, missing container or any thrown error yields null, and callers treat null as "no
     * child".
     */
    @Override
    public Object getFCCMountedSubLevel() {
        Level currentLevel = level;
        if (currentLevel == null || subLevelID == null) {
            return null;
        }

        try {
            SubLevelContainer container = SubLevelContainer.getContainer(currentLevel);
            return container == null ? null : container.getSubLevel(subLevelID);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public double getFCCMountTargetAngleDeg() {
        return getTargetAngleDegrees();
    }

    @Override
    public double getFCCMountCurrentAngleDeg() {
        return cfc$getCurrentAngleFromPose();
    }

    /**
     * Measures the hinge angle from actual poses rather than the commanded value, returning the
     * target angle when the level is missing, the bearing is not assembled, the child or plate is
     * missing, or the maths throws.
     */
    @Unique
    private double cfc$getCurrentAngleFromPose() {
        double fallback = getTargetAngleDegrees();
        if (level == null || !isAssembled()) {
            return fallback;
        }

        Object childObject = getFCCMountedSubLevel();
        if (!(childObject instanceof SubLevel child)) {
            return fallback;
        }

        // Facing defaults to UP and the plate facing to the opposite of the bearing facing when
        // the block states carry no FACING property.
        Direction facing = cfc$getFacing(getBlockState(), Direction.UP);
        BlockPos platePos = getPlatePos();
        if (platePos == null) {
            return fallback;
        }
        Direction plateFacing = cfc$getFacing(level.getBlockState(platePos), facing.getOpposite());
        try {
            Quaterniond parentOrientation = new Quaterniond();
            SubLevel parent = cfc$getContainingSubLevel();
            // With no containing sub-level the parent orientation stays identity, so the bearing
            // is treated as sitting in the world frame.
            if (parent != null) {
                parentOrientation.set(parent.logicalPose().orientation());
            }
            // Expresses the child orientation, composed with its plate's facing rotation, in the
            // frame of the parent composed with the bearing's facing rotation;
            // Direction.getRotation maps +Y onto the facing, so the hinge axis becomes local Y.
            Quaterniond relative = new Quaterniond(parentOrientation)
                    .mul(new Quaterniond(facing.getRotation()))
                    .conjugate()
                    .mul(new Quaterniond(child.logicalPose().orientation())
                            .mul(new Quaterniond(plateFacing.getRotation())))
                    .normalize();
            // Reads the twist about local Y as 2·atan2(y, w): a pure 90° turn about Y has y = w ≈
            // 0.7071, atan2 gives 45°, doubled to 90°, then wrapped into [-180, 180).
            double angle = cfc$wrapDegrees(Math.toDegrees(2.0 * Math.atan2(relative.y, relative.w)));
            // A non-finite result, which cfc$wrapDegrees returns as NaN, falls back to the target
            // angle.
            return Double.isFinite(angle) ? angle : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Finds the sub-level that contains this bearing, or null when it sits in the world or the
     * lookup throws.
     */
    @Unique
    private SubLevel cfc$getContainingSubLevel() {
        try {
            return Sable.HELPER.getContaining(this);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unit vector of the bearing's facing in the parent's block frame, e.g. (0, 1, 0) for UP.
     */
    @Override
    public Vector3d getFCCMountAxisParent() {
        Direction facing = cfc$getFacing(getBlockState(), Direction.UP);
        return new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
    }

    /**
     * Parent-side anchor: the block directly in front of the bearing face.
     */
    @Override
    public BlockPos getFCCMountParentAnchorPos() {
        return worldPosition.relative(cfc$getFacing(getBlockState(), Direction.UP));
    }

    /**
     * Child-side anchor: the block in front of the plate along the plate's facing; null when there
     * is no plate or level.
     */
    @Override
    public BlockPos getFCCMountChildAnchorPos() {
        BlockPos platePos = getPlatePos();
        if (platePos == null || level == null) {
            return null;
        }

        Direction facing = cfc$getFacing(getBlockState(), Direction.UP);
        Direction plateFacing = cfc$getFacing(level.getBlockState(platePos), facing.getOpposite());
        return platePos.relative(plateFacing);
    }

    /**
     * Takes ownership of a thruster and makes it point back at this mount. For a smart vector
     * thruster the given position is stored. For other IFCCThruster parts the anchor position is
     * stored and linked, after detaching it from a previous computer or mount. Any other block
     * entity, or a null level, adds nothing but still marks the block changed and syncs.
     */
    @Override
    public void addFCCMountedThruster(BlockPos thrusterPos) {
        BlockEntity be = level == null ? null : level.getBlockEntity(thrusterPos);
        if (be instanceof SmartVectorThrusterBlockEntity svt) {
            if (!this.cfc$mountedThrusters.contains(thrusterPos)) {
                this.cfc$mountedThrusters.add(thrusterPos);
            }
            svt.setLinkedSwivelMount(thrusterPos, this.worldPosition);
        } else if (be instanceof IFCCThruster ext) {
            // Multi-block thrusters report one anchor position; when the anchor is not itself an
            // IFCCThruster, the clicked part is used as the link target instead.
            BlockPos anchorPos = ext.getFCCLinkAnchorPos(thrusterPos);
            BlockEntity anchorBe = level.getBlockEntity(anchorPos);
            IFCCThruster anchorExt = anchorBe instanceof IFCCThruster linkedExt ? linkedExt : ext;
            BlockPos oldLinkPos = anchorExt.getFCCLinkedComputerPos();
            // The previous owner can be a computer or another swivel mount, because IFCCThruster
            // stores a mount position in the same computer slot; each kind is asked to drop the
            // anchor.
            if (oldLinkPos != null && !oldLinkPos.equals(this.worldPosition)) {
                BlockEntity oldLinkBe = level.getBlockEntity(oldLinkPos);
                if (oldLinkBe instanceof FlightControlComputerBlockEntity cc) {
                    cc.removeThrusterAt(anchorPos);
                } else if (oldLinkBe instanceof IFCCSwivelMount oldMount) {
                    oldMount.removeFCCMountedThruster(anchorPos);
                }
            }
            if (!this.cfc$mountedThrusters.contains(anchorPos)) {
                this.cfc$mountedThrusters.add(anchorPos);
            }
            // Links the thruster to this mount's position, which is what later reciprocal checks
            // compare as worldPosition minus thruster position.
            anchorExt.setFCCLinked(anchorPos, this.worldPosition);
        }
        setChanged();
        cfc$syncClient();
    }

    /**
     * Resolves the thruster first, then drops every entry that equals the position or resolves to
     * the same block entity, which catches the same thruster stored under a direct and a
     * plot-centred coordinate; the resolved part is then unlinked.
     */
    @Override
    public void removeFCCMountedThruster(BlockPos thrusterPos) {
        BlockEntity be = cfc$getMountedThrusterBlockEntity(thrusterPos);
        this.cfc$mountedThrusters.removeIf(pos -> pos.equals(thrusterPos)
                || be != null && cfc$getMountedThrusterBlockEntity(pos) == be);
        cfc$clearMountedThrusterLink(be);
        setChanged();
        cfc$syncClient();
    }

    /**
     * Removes only the list entry and leaves the thruster's own link untouched; marks and syncs
     * only when something was removed.
     */
    @Override
    public void removeFCCMountedThrusterReferenceOnly(BlockPos thrusterPos) {
        if (this.cfc$mountedThrusters.removeIf(thrusterPos::equals)) {
            setChanged();
            cfc$syncClient();
        }
    }

    @Override
    public boolean hasFCCMountedThruster(BlockPos thrusterPos) {
        return this.cfc$mountedThrusters.contains(thrusterPos);
    }

    @Override
    public List<BlockPos> getFCCMountedThrusters() {
        return List.copyOf(this.cfc$mountedThrusters);
    }

    /**
     * Unlinks each resolvable thruster on the server before emptying the list; iterating a copy
     * keeps the loop independent of the list. On the client only the list is cleared.
     */
    @Override
    public void clearFCCMountedThrusters() {
        if (level != null && !level.isClientSide) {
            for (BlockPos pos : List.copyOf(this.cfc$mountedThrusters)) {
                cfc$clearMountedThrusterLink(cfc$getMountedThrusterBlockEntity(pos));
            }
        }
        this.cfc$mountedThrusters.clear();
        setChanged();
        cfc$syncClient();
    }

    /**
     * Adopts a flap bearing only while assembled and only if the bearing reports support. The
     * bearing is detached from its former owner before being linked here, and the computer forgets
     * any command stored for that position so the bearing starts clean.
     */
    @Override
    public void addFCCMountedFlapBearing(BlockPos bearingPos) {
        if (level == null || !isFCCMountAssembled()) {
            return;
        }
        BlockEntity be = getFCCMountedFlapBearingBlockEntity(bearingPos);
        if (!(be instanceof IFCCFlapBearing bearing) || !bearing.isFCCFlapBearingSupported()) {
            return;
        }
        FlapBearingLinks.detach(level, bearingPos, bearing);
        if (!cfc$mountedFlaps.contains(bearingPos)) {
            cfc$mountedFlaps.add(bearingPos.immutable());
        }
        bearing.setFCCFlapBearingLinked(bearingPos, worldPosition);
        cfc$forgetFlapCommand(bearingPos);
        // Caches the live instance immediately so releaseFCCMountedFlapControl can reach it before
        // the next tick's refresh.
        cfc$liveFlaps.put(bearingPos.immutable(), bearing);
        setChanged();
        cfc$syncClient();
    }

    /**
     * Switches off and unlinks the bearing only if its link still names this mount, so a bearing
     * already taken by another owner is left alone; the reference is removed in both cases.
     */
    @Override
    public void removeFCCMountedFlapBearing(BlockPos bearingPos) {
        BlockEntity be = getFCCMountedFlapBearingBlockEntity(bearingPos);
        if (be instanceof IFCCFlapBearing bearing
                && FlapBearingLinks.ownedBy(bearing, be.getBlockPos(), bearingPos, worldPosition)) {
            bearing.setFCCFlapControlActive(false);
            bearing.clearFCCFlapBearingLinked();
        }
        removeFCCMountedFlapBearingReferenceOnly(bearingPos);
    }

    /**
     * Clears the computer's stored command and the cached instance, then the list entry; marks and
     * syncs only if the position was in the list.
     */
    @Override
    public void removeFCCMountedFlapBearingReferenceOnly(BlockPos bearingPos) {
        cfc$forgetFlapCommand(bearingPos);
        cfc$liveFlaps.remove(bearingPos);
        if (this.cfc$mountedFlaps.remove(bearingPos)) {
            setChanged();
            cfc$syncClient();
        }
    }

    @Override
    public List<BlockPos> getFCCMountedFlapBearings() {
        return List.copyOf(cfc$mountedFlaps);
    }

    /**
     * Resolves a flap bearing position. Without a child sub-level it is a plain world lookup in a
     * loaded chunk. With a child it first accepts a world block entity that already lives inside
     * that child. Otherwise it scans the child plot's actors for a position match, then for a
     * single bearing that names this mount as owner.
     */
    @Override
    public BlockEntity getFCCMountedFlapBearingBlockEntity(BlockPos bearingPos) {
        if (level == null) {
            return null;
        }
        Object child = getFCCMountedSubLevel();
        if (child == null) {
            if (!level.hasChunkAt(bearingPos)) {
                return null;
            }
            BlockEntity be = level.getBlockEntity(bearingPos);
            return be instanceof IFCCFlapBearing && !be.isRemoved() ? be : null;
        }

        if (level.hasChunkAt(bearingPos)) {
            BlockEntity stored = level.getBlockEntity(bearingPos);
            if (stored instanceof IFCCFlapBearing bearing
                    && bearing.isFCCFlapBearingSupported()
                    && !stored.isRemoved()) {
                try {
                    // Identity comparison: the stored bearing counts only if its containing
                    // sub-level is this exact child; a lookup failure just falls through to the
                    // actor scan.
                    if (AttitudeTargetUtil.getContainingSubLevel(level, bearingPos, stored) == child) {
                        return stored;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Plot-centred form of the position, e.g. centre (1024, 64, 1024) and stored (1026, 65,
        // 1024) give (2, 1, 0); actors may report either form.
        BlockPos center = cfc$getSubLevelCenterBlock(child);
        BlockPos centered = center == null ? null : bearingPos.subtract(center);
        try {
            // Reflection on getPlot and getBlockEntityActors; a missing method or failed call is
            // caught below and yields null.
            Object plot = child.getClass().getMethod("getPlot").invoke(child);
            Object actors = plot.getClass().getMethod("getBlockEntityActors").invoke(plot);
            if (actors instanceof Iterable<?> iterable) {
                BlockEntity reciprocal = null;
                boolean ambiguous = false;
                for (Object actor : iterable) {
                    if (actor instanceof BlockEntity be
                            && !be.isRemoved()
                            && be instanceof IFCCFlapBearing bearing
                            && bearing.isFCCFlapBearingSupported()) {
                        // A position match wins at once, even if an earlier actor was recorded as
                        // an ownership match.
                        if (cfc$blockEntityPosMatches(be, bearingPos, centered)) {
                            return be;
                        }
                        // Ownership fallback for bearings whose position form matches neither
                        // lookup; two distinct owned bearings mark the result ambiguous.
                        if (FlapBearingLinks.ownedBy(bearing, be.getBlockPos(), bearingPos, worldPosition)) {
                            if (reciprocal != null && reciprocal != be) {
                                ambiguous = true;
                            }
                            reciprocal = be;
                        }
                    }
                }
                // An ambiguous scan returns null rather than guessing; with no owned bearing found
                // the result is also null.
                return ambiguous ? null : reciprocal;
            }
            return null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Asks the linked computer, on the server, to drop its remembered command for one bearing
     * position; nothing happens when the computer is unresolved or not a FlapBearingLinkHost.
     */
    @Unique
    private void cfc$forgetFlapCommand(BlockPos pos) {
        BlockPos computerPos = getFCCMountLinkedComputerPos();
        if (level != null
                && !level.isClientSide
                && computerPos != null
                && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost computer) {
            computer.forgetFlapBearingCommand(pos);
        }
    }

    /**
     * Turns control off for bearings this mount still owns, in two passes: cached instances first,
     * so bearings that no longer resolve by position are still reached, then fresh lookups of
     * every listed position. Links and lists are kept and only the cache is emptied.
     */
    @Override
    public void releaseFCCMountedFlapControl() {
        for (var entry : cfc$liveFlaps.entrySet()) {
            IFCCFlapBearing bearing = entry.getValue();
            if (bearing instanceof BlockEntity be
                    && FlapBearingLinks.ownedBy(bearing, be.getBlockPos(), entry.getKey(), worldPosition)) {
                bearing.setFCCFlapControlActive(false);
            }
        }
        for (BlockPos pos : cfc$mountedFlaps) {
            cfc$forgetFlapCommand(pos);
            BlockEntity be = getFCCMountedFlapBearingBlockEntity(pos);
            if (be instanceof IFCCFlapBearing bearing
                    && FlapBearingLinks.ownedBy(bearing, be.getBlockPos(), pos, worldPosition)) {
                bearing.setFCCFlapControlActive(false);
            }
        }
        cfc$liveFlaps.clear();
    }

    /**
     * Server-side per-tick reconciliation of flap bearings. Control stays possible only while
     * assembled and while the loaded linked computer lists this mount; otherwise all control is
     * released.
     */
    @Unique
    private void cfc$refreshMountedFlaps() {
        if (level == null || level.isClientSide) {
            return;
        }
        BlockPos computerPos = getFCCMountLinkedComputerPos();
        boolean ready = isFCCMountAssembled()
                && computerPos != null
                && level.hasChunkAt(computerPos)
                && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost computer
                && computer.hasLinkedMountAt(worldPosition);
        if (!ready) {
            releaseFCCMountedFlapControl();
            return;
        }

        // Iterates a copy because removeFCCMountedFlapBearingReferenceOnly can shrink the list
        // mid-loop.
        for (BlockPos pos : List.copyOf(cfc$mountedFlaps)) {
            BlockEntity be = getFCCMountedFlapBearingBlockEntity(pos);
            IFCCFlapBearing previous = cfc$liveFlaps.get(pos);
            // When the resolved block entity changed, the old cached instance is switched off if
            // it still names this mount, so two instances never stay active for one position.
            if (previous != be
                    && previous instanceof BlockEntity previousBe
                    && FlapBearingLinks.ownedBy(previous, previousBe.getBlockPos(), pos, worldPosition)) {
                previous.setFCCFlapControlActive(false);
            }
            // Owned bearings are cached as live; anything else is dropped from the cache.
            if (be instanceof IFCCFlapBearing bearing
                    && FlapBearingLinks.ownedBy(bearing, be.getBlockPos(), pos, worldPosition)) {
                cfc$liveFlaps.put(pos, bearing);
            } else {
                cfc$liveFlaps.remove(pos);
                // A bearing that resolves but names another owner is forgotten; a position that
                // resolves to nothing, such as an unloaded one, stays listed for later.
                if (be != null) {
                    removeFCCMountedFlapBearingReferenceOnly(pos);
                }
            }
        }
    }

    /**
     * Lists the position only when it currently resolves to a live optical sensor and is not
     * already present; it marks and syncs either way.
     */
    @Override
    public void addFCCMountedSensor(BlockPos sensorPos) {
        BlockEntity be = getFCCMountedSensorBlockEntity(sensorPos);
        if (cfc$isLiveOpticalSensor(be) && !cfc$mountedSensors.contains(sensorPos)) {
            cfc$mountedSensors.add(sensorPos.immutable());
        }
        setChanged();
        cfc$syncClient();
    }

    /**
     * Same matching as thruster removal: drops the exact position and any entry resolving to the
     * same sensor block entity.
     */
    @Override
    public void removeFCCMountedSensor(BlockPos sensorPos) {
        BlockEntity be = getFCCMountedSensorBlockEntity(sensorPos);
        cfc$mountedSensors.removeIf(pos -> pos.equals(sensorPos)
                || be != null && getFCCMountedSensorBlockEntity(pos) == be);
        setChanged();
        cfc$syncClient();
    }

    /**
     * Prunes first so a sensor that has disappeared reports as not mounted.
     */
    @Override
    public boolean hasFCCMountedSensor(BlockPos sensorPos) {
        cfc$pruneMissingMountedSensors(true);
        return cfc$mountedSensors.contains(sensorPos);
    }

    @Override
    public List<BlockPos> getFCCMountedSensors() {
        cfc$pruneMissingMountedSensors(true);
        return List.copyOf(cfc$mountedSensors);
    }

    @Override
    public void clearFCCMountedSensors() {
        cfc$mountedSensors.clear();
        setChanged();
        cfc$syncClient();
    }

    /**
     * With a child sub-level only plot actors are searched, by direct or centred position, and the
     * world is not consulted. Without one the world is checked only if the chunk is loaded; x >> 4
     * converts a block coordinate to a chunk coordinate, e.g. 37 → 2.
     */
    @Override
    public BlockEntity getFCCMountedSensorBlockEntity(BlockPos sensorPos) {
        if (level == null) {
            return null;
        }

        Object childSubLevel = getFCCMountedSubLevel();
        if (childSubLevel != null) {
            BlockPos centeredSensorPos = null;
            BlockPos center = cfc$getSubLevelCenterBlock(childSubLevel);
            if (center != null) {
                centeredSensorPos = sensorPos.subtract(center);
            }
            BlockEntity actor = cfc$findMountedSensorActor(childSubLevel, sensorPos, centeredSensorPos);
            return cfc$isLiveOpticalSensor(actor) ? actor : null;
        }
        if (!level.hasChunk(sensorPos.getX() >> 4, sensorPos.getZ() >> 4)) {
            return null;
        }

        BlockEntity world = level.getBlockEntity(sensorPos);
        return cfc$isLiveOpticalSensor(world) ? world : null;
    }

    /**
     * Unlinks a thruster by its kind; null or any other block entity is ignored.
     */
    @Unique
    private void cfc$clearMountedThrusterLink(BlockEntity be) {
        if (be instanceof SmartVectorThrusterBlockEntity svt) {
            svt.clearLinkedSwivelMount();
        } else if (be instanceof IFCCThruster ext) {
            ext.clearFCCLinked();
        }
    }

    @Unique
    private static boolean cfc$isLiveOpticalSensor(BlockEntity be) {
        return be instanceof IFCCOpticalSensor && !be.isRemoved();
    }

    /**
     * Drops sensor entries that no longer resolve to a live optical sensor. While a child
     * sub-level exists, any unresolved entry is dropped. Without one, only entries whose chunk is
     * loaded and holds no live sensor are dropped, so unloaded positions survive.
     */
    @Unique
    private void cfc$pruneMissingMountedSensors(boolean sync) {
        if (level == null || cfc$mountedSensors.isEmpty()) {
            return;
        }

        Object childSubLevel = getFCCMountedSubLevel();
        boolean canCheckChild = childSubLevel != null;
        boolean changed = cfc$mountedSensors.removeIf(pos -> {
            BlockEntity sensorBe = getFCCMountedSensorBlockEntity(pos);
            if (cfc$isLiveOpticalSensor(sensorBe)) {
                return false;
            }
            if (canCheckChild) {
                return true;
            }
            return level.hasChunkAt(pos) && !cfc$isLiveOpticalSensor(level.getBlockEntity(pos));
        });
        if (changed) {
            setChanged();
            // Syncing is skipped when sync is false, as in cfc$write, so serialising does not
            // itself send a block update.
            if (sync && !level.isClientSide) {
                cfc$syncClient();
            }
        }
    }

    /**
     * Forces every mounted thruster into the not-assembled, no-computer state: redstone control
     * off, and smart vector thrusters also get zeroed force.
     */
    @Unique
    private void cfc$markMountedThrustersUnassembled() {
        cfc$refreshMountedThrusterControl(false, false);
    }

    /**
     * Pushes run state to each thruster that still points back at this mount. Redstone control is
     * allowed only when assembled and not linked to a computer. When no computer is driving the
     * thrusters, their state and force are reset here; when one is, nothing beyond the redstone
     * flag is written.
     */
    @Unique
    private void cfc$refreshMountedThrusterControl(boolean assembled, boolean computerAvailable) {
        if (level == null || level.isClientSide) {
            return;
        }

        // Mount index stays 0 unless the linked computer is loaded and is a FlapBearingLinkHost.
        int mountIndex = 0;
        BlockPos computerPos = getFCCMountLinkedComputerPos();
        if (computerPos != null
                && level.hasChunkAt(computerPos)
                && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost cc) {
            mountIndex = cc.getMountIndex(worldPosition);
        }

        boolean allowRedstone = assembled && !isFCCMountLinked();
        for (BlockPos pos : List.copyOf(cfc$mountedThrusters)) {
            BlockEntity be = getFCCMountedThrusterBlockEntity(pos);
            // Reciprocal check offset: a thruster at (10, 5, 3) owned by a mount at (10, 4, 3)
            // must store (0, -1, 0).
            BlockPos expectedOffset = worldPosition.subtract(pos);
            if (be instanceof SmartVectorThrusterBlockEntity svt) {
                // Smart vector thrusters linked to some other mount are skipped entirely.
                if (!svt.isLinkedToSwivelMountOffset(expectedOffset)) {
                    continue;
                }
                svt.setLinkedSwivelMountRedstoneControl(allowRedstone);
                // Without an available computer the thruster gets the mount index, assembly flag
                // and a null command; its force is zeroed unless redstone is in charge.
                if (!computerAvailable) {
                    svt.setLinkedSwivelMountRuntimeState(mountIndex, assembled, null);
                    if (!allowRedstone) {
                        svt.setAllocatedForce(new double[3]);
                    }
                }
            } else if (be instanceof IFCCThruster ext) {
                // Other thrusters are reset only when their linked position, relative to
                // themselves, equals the offset from them to this mount.
                if (!computerAvailable
                        && ext.getFCCLinkedComputerPos() != null
                        && expectedOffset.equals(ext.getFCCLinkedComputerPos().subtract(be.getBlockPos()))) {
                    ext.setFCCAllocatedForce(new double[3]);
                    ext.setFCCControlActive(false);
                    ext.setFCCThrottle(0.0F);
                }
            }
        }
    }

    /**
     * Resolves a thruster: plot actors first when a child exists, and then no world fallback.
     * Without a child it is a world lookup, if the chunk is loaded, that returns whatever block
     * entity is there, of any type.
     */
    @Unique
    private BlockEntity cfc$getMountedThrusterBlockEntity(BlockPos thrusterPos) {
        if (level == null) {
            return null;
        }

        Object childSubLevel = getFCCMountedSubLevel();
        BlockPos expectedMountOffset = worldPosition.subtract(thrusterPos);
        BlockPos centeredThrusterPos = null;
        if (childSubLevel != null) {
            BlockPos center = cfc$getSubLevelCenterBlock(childSubLevel);
            if (center != null) {
                centeredThrusterPos = thrusterPos.subtract(center);
            }
        }
        BlockEntity actor = cfc$findMountedThrusterActor(childSubLevel, expectedMountOffset, thrusterPos, centeredThrusterPos);
        if (actor != null) {
            return actor;
        }

        if (childSubLevel != null) {
            return null;
        }
        if (!level.hasChunk(thrusterPos.getX() >> 4, thrusterPos.getZ() >> 4)) {
            return null;
        }
        return level.getBlockEntity(thrusterPos);
    }

    @Override
    public BlockEntity getFCCMountedThrusterBlockEntity(BlockPos thrusterPos) {
        return cfc$getMountedThrusterBlockEntity(thrusterPos);
    }

    /**
     * Reads the plot's centre block via reflection; any failure or non-BlockPos result gives null,
     * which disables centred matching.
     */
    @Unique
    private static BlockPos cfc$getSubLevelCenterBlock(Object subLevel) {
        if (subLevel == null) {
            return null;
        }

        try {
            Object plot = subLevel.getClass().getMethod("getPlot").invoke(subLevel);
            if (plot == null) {
                return null;
            }

            Object center = plot.getClass().getMethod("getCenterBlock").invoke(plot);
            return center instanceof BlockPos blockPos ? blockPos : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans plot actors for a thruster. A direct or centred position match returns immediately.
     * Otherwise exactly one thruster whose stored link points at this mount is accepted, and two
     * different ones give null.
     */
    @Unique
    private static BlockEntity cfc$findMountedThrusterActor(Object subLevel,
                                                            BlockPos expectedMountOffset,
                                                            BlockPos directThrusterPos,
                                                            BlockPos centeredThrusterPos) {
        if (subLevel == null) {
            return null;
        }

        try {
            Object plot = subLevel.getClass().getMethod("getPlot").invoke(subLevel);
            if (plot == null) {
                return null;
            }

            Object actors = plot.getClass().getMethod("getBlockEntityActors").invoke(plot);
            if (!(actors instanceof Iterable<?> iterable)) {
                return null;
            }

            BlockEntity reciprocalCandidate = null;
            boolean reciprocalAmbiguous = false;
            for (Object actor : iterable) {
                if (!(actor instanceof BlockEntity be)) {
                    continue;
                }

                // Reciprocal status is computed per actor before the position test; non-thruster
                // actors are skipped.
                boolean reciprocalMatch;
                if (be instanceof SmartVectorThrusterBlockEntity svt) {
                    reciprocalMatch = svt.isLinkedToSwivelMountOffset(expectedMountOffset);
                } else if (be instanceof IFCCThruster ext) {
                    reciprocalMatch = expectedMountOffset.equals(ext.getFCCLinkedComputerPos() == null
                            ? null : ext.getFCCLinkedComputerPos().subtract(be.getBlockPos()));
                } else {
                    continue;
                }

                if (cfc$blockEntityPosMatches(be, directThrusterPos, centeredThrusterPos)) {
                    return be;
                }
                if (reciprocalMatch) {
                    if (reciprocalCandidate != null && reciprocalCandidate != be) {
                        reciprocalAmbiguous = true;
                    } else {
                        reciprocalCandidate = be;
                    }
                }
            }
            // Any reflective or runtime failure below also produces null, so callers treat it as
            // not found.
            return reciprocalAmbiguous ? null : reciprocalCandidate;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first live optical sensor actor at the direct or centred position; there is no
     * ownership fallback for sensors.
     */
    @Unique
    private static BlockEntity cfc$findMountedSensorActor(Object subLevel,
                                                          BlockPos directSensorPos,
                                                          BlockPos centeredSensorPos) {
        if (subLevel == null) {
            return null;
        }

        try {
            Object plot = subLevel.getClass().getMethod("getPlot").invoke(subLevel);
            if (plot == null) {
                return null;
            }

            Object actors = plot.getClass().getMethod("getBlockEntityActors").invoke(plot);
            if (!(actors instanceof Iterable<?> iterable)) {
                return null;
            }

            for (Object actor : iterable) {
                if (actor instanceof BlockEntity be
                        && cfc$isLiveOpticalSensor(be)
                        && cfc$blockEntityPosMatches(be, directSensorPos, centeredSensorPos)) {
                    return be;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True when the actor's position equals the direct position, or the centred one when that is
     * known.
     */
    @Unique
    private static boolean cfc$blockEntityPosMatches(BlockEntity blockEntity,
                                                     BlockPos directPos,
                                                     BlockPos centeredPos) {
        BlockPos actorPos = blockEntity.getBlockPos();
        return actorPos.equals(directPos)
                || (centeredPos != null && actorPos.equals(centeredPos));
    }

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void cfc$restoreCommandedAngleBeforeTick(CallbackInfo ci) {
    }

    @Inject(method = "getBestNeighborSignal", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cfc$disableNativeRedstoneSignal(CallbackInfoReturnable<Integer> cir) {
    }

    @ModifyArg(
            method = "tick",
            at = @At(value = "INVOKE", target = "Ldev/simulated_team/simulated/content/blocks/swivel_bearing/SwivelBearingBlockEntity;limitCogSpeed(F)F"),
            index = 0,
            remap = false
    )
    private float cfc$disableNativeDriveWhenLinked(float original) {
        return original;
    }

    /**
     * Runs at the end of every tick. On the server it validates the computer link: DESTROYED or a
     * computer that no longer lists this mount clears the link, and any other status keeps it
     * without marking the computer available. Flaps, sensors and thrusters are then reconciled,
     * and the constraint and lock are dropped when unlinked or unassembled.
     */
    @Inject(method = "tick", at = @At("TAIL"), remap = false)
    private void cfc$tickStrongConstraint(CallbackInfo ci) {
        boolean computerAvailable = false;
        if (this.level != null && !this.level.isClientSide) {
            BlockPos computerPos = getFCCMountLinkedComputerPos();
            if (computerPos != null) {
                ActuatorLinkOwner.Status status = ActuatorLinkOwner.status(level, computerPos);
                if (status == ActuatorLinkOwner.Status.DESTROYED) {
                    clearFCCMountLinked();
                } else if (status == ActuatorLinkOwner.Status.VALID) {
                    if (level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost computer
                            && computer.hasLinkedMountAt(worldPosition)) {
                        computerAvailable = true;
                    } else {
                        clearFCCMountLinked();
                    }
                }
            }
        }

        // Flap refresh returns early on the client; sensor pruning runs on both sides but syncs
        // only from the server.
        cfc$refreshMountedFlaps();
        cfc$pruneMissingMountedSensors(true);

        boolean linked = isFCCMountLinked();
        boolean assembled = isFCCMountAssembled();
        // Thrusters count the computer as available only when the mount is also assembled.
        cfc$refreshMountedThrusterControl(assembled, computerAvailable && assembled);

        if (!linked || !assembled) {
            cfc$releaseStrongConstraint();
            cfc$clearKinematicLock();
        }
    }

    /**
     * Appends the link and the three lists to the block entity tag. Sensors are pruned first
     * without syncing. The welded key is removed up front so a tag without a welded link carries
     * none.
     */
    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        cfc$pruneMissingMountedSensors(false);
        tag.remove("cfc_welded_mount_owner");
        if (this.cfc$weldedComputer != null) {
            CompoundTag owner = new CompoundTag();
            WeldedSeatLink.write(owner, cfc$weldedComputer);
            tag.put("cfc_welded_mount_owner", owner);
        }
        // The offset is written as three ints plus a flag; with no offset none of these keys are
        // written.
        if (this.cfc$offsetToComputer != null) {
            tag.putBoolean("cfc_mount_linked", true);
            tag.putInt("cfc_mount_ox", this.cfc$offsetToComputer.getX());
            tag.putInt("cfc_mount_oy", this.cfc$offsetToComputer.getY());
            tag.putInt("cfc_mount_oz", this.cfc$offsetToComputer.getZ());
        }
        // Each list is written as compound entries with x, y, z in list order.
        ListTag mounted = new ListTag();
        for (BlockPos pos : this.cfc$mountedThrusters) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", pos.getX());
            entry.putInt("y", pos.getY());
            entry.putInt("z", pos.getZ());
            mounted.add(entry);
        }
        tag.put("cfc_mounted_thrusters", mounted);
        ListTag mountedSensors = new ListTag();
        for (BlockPos pos : this.cfc$mountedSensors) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", pos.getX());
            entry.putInt("y", pos.getY());
            entry.putInt("z", pos.getZ());
            mountedSensors.add(entry);
        }
        tag.put("cfc_mounted_sensors", mountedSensors);
        ListTag flaps = new ListTag();
        for (BlockPos pos : cfc$mountedFlaps) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", pos.getX());
            entry.putInt("y", pos.getY());
            entry.putInt("z", pos.getZ());
            flaps.add(entry);
        }
        tag.put("cfc_mounted_flaps", flaps);
    }

    /**
     * Restores link and lists from the tag. The live flap cache is not rebuilt here; the next
     * server tick's refresh repopulates it.
     */
    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // getCompound gives an empty compound when the key is absent, which WeldedSeatLink.read is
        // handed as-is.
        this.cfc$weldedComputer = WeldedSeatLink.read(tag.getCompound("cfc_welded_mount_owner"));
        // Reduces to the presence of cfc_mount_ox: the offset is restored only when that key
        // exists, otherwise cleared.
        if ((tag.getBoolean("cfc_mount_linked") || tag.contains("cfc_mount_ox")) && tag.contains("cfc_mount_ox")) {
            this.cfc$offsetToComputer = new BlockPos(
                    tag.getInt("cfc_mount_ox"),
                    tag.getInt("cfc_mount_oy"),
                    tag.getInt("cfc_mount_oz")
            );
        } else {
            this.cfc$offsetToComputer = null;
        }
        // A welded key that could not be read also discards the offset, so the mount reads as
        // unlinked rather than falling back to the offset.
        if (tag.contains("cfc_welded_mount_owner") && cfc$weldedComputer == null) {
            this.cfc$offsetToComputer = null;
        }
        cfc$mountedFlaps.clear();
        // Type 10 is the NBT compound tag id; flap positions are de-duplicated while thrusters and
        // sensors are restored as written.
        ListTag flaps = tag.getList("cfc_mounted_flaps", 10);
        for (int i = 0; i < flaps.size(); i++) {
            CompoundTag entry = flaps.getCompound(i);
            BlockPos pos = new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
            if (!cfc$mountedFlaps.contains(pos)) {
                cfc$mountedFlaps.add(pos);
            }
        }
        this.cfc$mountedThrusters.clear();
        if (tag.contains("cfc_mounted_thrusters")) {
            ListTag mounted = tag.getList("cfc_mounted_thrusters", 10);
            for (int i = 0; i < mounted.size(); i++) {
                CompoundTag entry = mounted.getCompound(i);
                this.cfc$mountedThrusters.add(new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")));
            }
        }
        this.cfc$mountedSensors.clear();
        if (tag.contains("cfc_mounted_sensors")) {
            ListTag mountedSensors = tag.getList("cfc_mounted_sensors", 10);
            for (int i = 0; i < mountedSensors.size(); i++) {
                CompoundTag entry = mountedSensors.getCompound(i);
                this.cfc$mountedSensors.add(new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")));
            }
        }
    }

    /**
     * Adds goggle lines only when something is linked or mounted. It shows link, counts, assembly
     * state, axis and the measured hinge angle. Sneaking adds one line per thruster with its force
     * and one per sensor, and the returned value is forced to true.
     */
    @Inject(method = "addToTooltip", at = @At("RETURN"), cancellable = true, remap = false)
    private void cfc$addTooltip(List<Component> tooltip, boolean isPlayerSneaking, CallbackInfoReturnable<Boolean> cir) {
        cfc$pruneMissingMountedSensors(true);
        if (!isFCCMountLinked() && cfc$mountedThrusters.isEmpty() && cfc$mountedSensors.isEmpty()
                && cfc$mountedFlaps.isEmpty()) {
            return;
        }

        tooltip.add(Component.translatable("goggle.create_flight_control.swivel_mount.header").withStyle(ChatFormatting.AQUA));
        BlockPos computerPos = getFCCMountLinkedComputerPos();
        // The linked-computer line and its mount index appear only when the computer is resolvable
        // and loaded as a FlapBearingLinkHost.
        if (computerPos != null
                && level != null
                && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost cc) {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.swivel_mount.linked_computer",
                            cc.getMountIndex(worldPosition)
                    )
                    .withStyle(ChatFormatting.GREEN));
        }
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.swivel_mount.mounted_thrusters",
                        cfc$mountedThrusters.size()
                )
                .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.swivel_mount.mounted_flaps",
                        cfc$mountedFlaps.size()
                )
                .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.swivel_mount.mounted_sensors",
                        cfc$mountedSensors.size()
                )
                .withStyle(ChatFormatting.AQUA));
        // Assembly state and its colour come from two separate isFCCMountAssembled calls.
        tooltip.add(Component.translatable(isFCCMountAssembled()
                        ? "goggle.create_flight_control.swivel_mount.assembled"
                        : "goggle.create_flight_control.swivel_mount.not_assembled")
                .withStyle(isFCCMountAssembled() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        Vector3d axis = getFCCMountAxisParent();
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.swivel_mount.axis",
                        String.format(Locale.ROOT, "%.2f", axis.x),
                        String.format(Locale.ROOT, "%.2f", axis.y),
                        String.format(Locale.ROOT, "%.2f", axis.z)
                )
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.swivel_mount.angle",
                        String.format(Locale.ROOT, "%.1f", getFCCMountCurrentAngleDeg())
                )
                .withStyle(ChatFormatting.LIGHT_PURPLE));

        if (isPlayerSneaking && level != null) {
            for (int i = 0; i < cfc$mountedThrusters.size(); i++) {
                BlockPos thrusterPos = cfc$mountedThrusters.get(i);
                // Thrusters here are looked up directly in the world at the stored position, not
                // through the plot resolution, so thrusters living only as plot actors show as
                // "missing".
                BlockEntity be = level.getBlockEntity(thrusterPos);
                String name = be == null
                        ? "missing"
                        : Component.translatable(be.getBlockState().getBlock().getDescriptionId()).getString();
                tooltip.add(Component.translatable(
                                "goggle.create_flight_control.swivel_mount.engine",
                                i + 1,
                                name,
                                thrusterPos.getX(),
                                thrusterPos.getY(),
                                thrusterPos.getZ()
                        )
                        .withStyle(ChatFormatting.GRAY));
                // Smart vector thrusters count as active only when active with both nozzle and
                // propellant, and show throttle 0.0; other thrusters report their own debug
                // values.
                if (be instanceof SmartVectorThrusterBlockEntity svt) {
                    double[] force = svt.getAllocatedForceSnapshot();
                    cfc$addForceTooltip(tooltip, force, svt.active && svt.hasNozzleForThrust() && svt.hasPropellantForThrust(), 0.0F);
                } else if (be instanceof IFCCThruster ext) {
                    cfc$addForceTooltip(tooltip, ext.getFCCDebugAllocatedForce(), ext.isFCCDebugControlActive(), ext.getFCCDebugThrottle());
                }
            }
            for (int i = 0; i < cfc$mountedSensors.size(); i++) {
                BlockPos sensorPos = cfc$mountedSensors.get(i);
                // Sensors use the full resolution path; unresolved ones are named "missing" and
                // drawn dark grey.
                BlockEntity be = getFCCMountedSensorBlockEntity(sensorPos);
                String name = be == null
                        ? "missing"
                        : Component.translatable(be.getBlockState().getBlock().getDescriptionId()).getString();
                tooltip.add(Component.translatable(
                                "goggle.create_flight_control.swivel_mount.sensor",
                                i + 1,
                                name,
                                sensorPos.getX(),
                                sensorPos.getY(),
                                sensorPos.getZ()
                        )
                        .withStyle(be instanceof IFCCOpticalSensor ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
            }
        }
        // Setting true makes the goggle overlay treat these lines as added content.
        cir.setReturnValue(true);
    }

    /**
     * Formats one force line. Components default to 0 when the array is null or shorter than 3,
     * and magnitude is the Euclidean norm, e.g. (3, 4, 0) gives 5; the line is aqua when active,
     * dark grey otherwise.
     */
    @Unique
    private void cfc$addForceTooltip(List<Component> tooltip, double[] force, boolean active, float throttle) {
        double fx = force != null && force.length >= 3 ? force[0] : 0.0;
        double fy = force != null && force.length >= 3 ? force[1] : 0.0;
        double fz = force != null && force.length >= 3 ? force[2] : 0.0;
        double mag = Math.sqrt(fx * fx + fy * fy + fz * fz);
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.swivel_mount.engine_force",
                        String.format(Locale.ROOT, "%.0f", fx),
                        String.format(Locale.ROOT, "%.0f", fy),
                        String.format(Locale.ROOT, "%.0f", fz),
                        String.format(Locale.ROOT, "%.0f", mag),
                        String.format(Locale.ROOT, "%.2f", throttle)
                )
                .withStyle(active ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
    }

    /**
     * Full teardown, only when the block itself is being removed as judged by
     * BlockEntityRemovalUtil. The computer drops this mount, flap control is released and each
     * bearing unlinked, thrusters are unlinked and sensors cleared, and the offset, constraint and
     * lock are discarded.
     */
    @Inject(method = "setRemoved", at = @At("HEAD"), remap = false)
    private void cfc$setRemoved(CallbackInfo ci) {
        if (!BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            return;
        }

        BlockPos computerPos = getFCCMountLinkedComputerPos();
        if (computerPos != null
                && level != null
                && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost cc) {
            cc.removeMountAt(worldPosition);
        }
        releaseFCCMountedFlapControl();
        // A copy is iterated because removeFCCMountedFlapBearing removes each position from the
        // list.
        for (BlockPos pos : List.copyOf(cfc$mountedFlaps)) {
            removeFCCMountedFlapBearing(pos);
        }
        clearFCCMountedThrusters();
        clearFCCMountedSensors();
        this.cfc$offsetToComputer = null;
        cfc$releaseStrongConstraint();
        cfc$clearKinematicLock();
    }

    /**
     * Soft teardown on invalidation: control and physics state are dropped but links and lists
     * remain for when the block entity returns.
     */
    @Inject(method = "invalidate", at = @At("HEAD"), remap = false)
    private void cfc$invalidateStrongConstraint(CallbackInfo ci) {
        releaseFCCMountedFlapControl();
        cfc$markMountedThrustersUnassembled();
        cfc$releaseStrongConstraint();
        cfc$clearKinematicLock();
    }

    /**
     * Before the bearing disassembles, flap control is switched off and thrusters are told they
     * are unassembled, while the lists stay so parts reconnect after reassembly.
     */
    @Inject(method = "disassemble", at = @At("HEAD"), remap = false)
    private void cfc$disassembleStrongConstraint(CallbackInfo ci) {
        releaseFCCMountedFlapControl();
        cfc$markMountedThrustersUnassembled();
        cfc$releaseStrongConstraint();
        cfc$clearKinematicLock();
    }

    /**
     * Both parameters are ignored; the call releases the strong constraint and clears the
     * kinematic lock state.
     */
    @Override
    public void enforceFCCKinematicLock(Object parentSubLevel, double timeStep) {
        cfc$releaseStrongConstraint();
        cfc$clearKinematicLock();
    }

    /**
     * True only when a captured lock exists for the same parent and child instances, the same
     * facings and the same plate position.
     */
    @Unique
    private boolean cfc$hasMatchingKinematicLock(ServerSubLevel parent, ServerSubLevel child, Direction facing, Direction plateFacing, BlockPos platePos) {
        return cfc$kinematicParent == parent
                && cfc$kinematicChild == child
                && cfc$kinematicFacing == facing
                && cfc$kinematicPlateFacing == plateFacing
                && platePos.equals(cfc$kinematicPlatePos)
                && cfc$kinematicParentAnchorLocal != null
                && cfc$kinematicChildAnchorLocal != null
                && cfc$kinematicChildRelativeOrientation != null;
    }

    /**
     * Snapshots the hinge geometry from current poses. Both anchors are block centres in their own
     * sub-level's coordinates. The child's relative orientation has the current target angle
     * rotated back out about the hinge axis.
     */
    @Unique
    private void cfc$captureKinematicLock(ServerSubLevel parent, ServerSubLevel child, Direction facing, Direction plateFacing, BlockPos platePos) {
        Pose3dc parentPose = parent.logicalPose();
        Pose3dc childPose = child.logicalPose();
        Quaterniond parentInverse = new Quaterniond(parentPose.orientation()).conjugate();
        cfc$kinematicParent = parent;
        cfc$kinematicChild = child;
        cfc$kinematicFacing = facing;
        cfc$kinematicPlateFacing = plateFacing;
        cfc$kinematicPlatePos = platePos.immutable();
        cfc$kinematicParentAnchorLocal = cfc$toJoml(worldPosition.relative(facing).getCenter());
        cfc$kinematicChildAnchorLocal = cfc$toJoml(platePos.relative(plateFacing).getCenter());
        Quaterniond currentRelativeOrientation = parentInverse.mul(new Quaterniond(childPose.orientation())).normalize();
        Vector3d axisLocal = cfc$directionVector(facing);
        // A non-finite target angle is treated as 0 so the stored orientation stays finite.
        double currentAngleRad = Math.toRadians(Double.isFinite(getFCCMountTargetAngleDeg()) ? getFCCMountTargetAngleDeg() : 0.0);
        Quaterniond removeCurrentTarget = new Quaterniond().fromAxisAngleRad(axisLocal, -currentAngleRad);
        // Stored as R(−θ)·inverse(parent)·child: captured at a 30° target, the stored orientation
        // is the child turned back by 30°, so re-applying 30° reproduces the captured pose.
        cfc$kinematicChildRelativeOrientation = removeCurrentTarget.mul(currentRelativeOrientation).normalize();
        cfc$kinematicBaseAngleDeg = 0.0;
    }

    /**
     * Places the child where the hinge puts it and matches its velocity to the parent's motion.
     * The child is teleported to the captured relative orientation turned by the target angle,
     * with its anchor on the parent's anchor. It then gets the rigid-body velocity of the parent
     * at that point, and the parent's angular velocity is set back to its starting value.
     */
    @Unique
    private void cfc$applyKinematicLock(SubLevelPhysicsSystem physicsSystem, ServerSubLevel parent, ServerSubLevel child) {
        PhysicsPipeline pipeline = physicsSystem.getPipeline();
        Pose3dc parentPose = parent.logicalPose();
        Quaterniond parentOrientation = new Quaterniond(parentPose.orientation()).normalize();
        Vector3d axisLocal = cfc$directionVector(cfc$kinematicFacing);
        // With base angle 0.0 the full target angle becomes the hinge rotation.
        double deltaAngleRad = Math.toRadians(getFCCMountTargetAngleDeg() - cfc$kinematicBaseAngleDeg);
        Quaterniond hingeDelta = new Quaterniond().fromAxisAngleRad(axisLocal, deltaAngleRad);
        // World orientation = parent · hinge · stored relative orientation, the inverse of the
        // composition used at capture.
        Quaterniond targetChildOrientation = new Quaterniond(parentOrientation)
                .mul(hingeDelta)
                .mul(cfc$kinematicChildRelativeOrientation)
                .normalize();

        Pose3dc childPose = child.logicalPose();
        // Child position is chosen so its rotated anchor lands on the parent's world anchor:
        // position = parentAnchorWorld − rotated child anchor offset.
        Vector3d parentAnchorWorld = parentPose.transformPosition(cfc$kinematicParentAnchorLocal, new Vector3d());
        Vector3d rotatedChildAnchor = cfc$poseLocalOffset(
                cfc$kinematicChildAnchorLocal,
                targetChildOrientation,
                childPose.rotationPoint(),
                childPose.scale()
        );
        Vector3d targetChildPosition = new Vector3d(parentAnchorWorld).sub(rotatedChildAnchor);
        // A non-finite pose, or one with |y| ≥ 1,000,000, clears the lock instead of teleporting.
        if (!cfc$isSafePose(targetChildPosition, targetChildOrientation)) {
            cfc$clearKinematicLock();
            return;
        }

        // Parent velocities are read before the teleport and used as the reference for both the
        // child's target motion and the parent restore.
        Vector3d parentLinearVelocity = pipeline.getLinearVelocity(parent, new Vector3d());
        Vector3d parentAngularVelocity = pipeline.getAngularVelocity(parent, new Vector3d());
        pipeline.teleport(child, targetChildPosition, targetChildOrientation);
        Vector3d parentAngularAfterTeleport = pipeline.getAngularVelocity(parent, new Vector3d());

        // Velocity of the parent's anchor point: ω × (anchor − centre of mass) + v.
        Vector3d parentComWorld = cfc$massCenterWorld(parent, parentPose);
        Vector3d parentAnchorVelocity = new Vector3d(parentAngularVelocity)
                .cross(new Vector3d(parentAnchorWorld).sub(parentComWorld))
                .add(parentLinearVelocity);

        Vector3d childComWorld = cfc$massCenterWorld(child, targetChildPosition, targetChildOrientation, childPose);
        Vector3d desiredAngularVelocity = new Vector3d(parentAngularVelocity);
        // Child linear velocity for rigid co-motion: ω × (childCom − anchor) + anchor velocity;
        // with ω = (0, 1, 0) and a lever of (2, 0, 0) the spin term is (0, 0, −2).
        Vector3d desiredLinearVelocity = new Vector3d(desiredAngularVelocity)
                .cross(new Vector3d(childComWorld).sub(parentAnchorWorld))
                .add(parentAnchorVelocity);
        cfc$applyVelocityLock(pipeline, child, desiredLinearVelocity, desiredAngularVelocity);

        Vector3d parentAngularAfterVelocityLock = pipeline.getAngularVelocity(parent, new Vector3d());
        // Adds back whatever angular velocity the parent gained or lost during the teleport and
        // velocity change, so it ends at the value read at the start.
        cfc$restoreAngularVelocity(pipeline, parent, parentAngularVelocity);
        Vector3d parentAngularAfterRestore = pipeline.getAngularVelocity(parent, new Vector3d());
        Vector3d childAngularAfterRestore = pipeline.getAngularVelocity(child, new Vector3d());
        cfc$logKinematicLockDebug(
                parentAngularVelocity,
                parentAngularAfterTeleport,
                parentAngularAfterVelocityLock,
                parentAngularAfterRestore,
                childAngularAfterRestore
        );
        pipeline.wakeUp(child);
    }

    @Unique
    private void cfc$logKinematicLockDebug(Vector3d parentAngularBefore,
                                           Vector3d parentAngularAfterTeleport,
                                           Vector3d parentAngularAfterVelocityLock,
                                           Vector3d parentAngularAfterRestore,
                                           Vector3d childAngularAfterRestore) {
    }

    @Unique
    private static String cfc$fmt(Vector3d vector) {
        return "(" + cfc$fmt(vector.x) + ", " + cfc$fmt(vector.y) + ", " + cfc$fmt(vector.z) + ")";
    }

    @Unique
    private static String cfc$fmt(double value) {
        return String.format(Locale.ROOT, "%.5f", value);
    }

    /**
     * Adds the difference between desired and current velocities so the child ends at the desired
     * linear and angular velocity.
     */
    @Unique
    private static void cfc$applyVelocityLock(PhysicsPipeline pipeline,
                                              ServerSubLevel child,
                                              Vector3d desiredLinearVelocity,
                                              Vector3d desiredAngularVelocity) {
        Vector3d currentLinearVelocity = pipeline.getLinearVelocity(child, new Vector3d());
        Vector3d currentAngularVelocity = pipeline.getAngularVelocity(child, new Vector3d());
        pipeline.addLinearAndAngularVelocity(
                child,
                new Vector3d(desiredLinearVelocity).sub(currentLinearVelocity),
                new Vector3d(desiredAngularVelocity).sub(currentAngularVelocity)
        );
    }

    /**
     * Adds only an angular difference so the parent's angular velocity returns to the target; its
     * linear velocity change is zero.
     */
    @Unique
    private static void cfc$restoreAngularVelocity(PhysicsPipeline pipeline,
                                                   ServerSubLevel parent,
                                                   Vector3d targetAngularVelocity) {
        Vector3d currentAngularVelocity = pipeline.getAngularVelocity(parent, new Vector3d());
        pipeline.addLinearAndAngularVelocity(
                parent,
                new Vector3d(),
                new Vector3d(targetAngularVelocity).sub(currentAngularVelocity)
        );
    }

    /**
     * World-space centre of mass from the given pose; if the mass tracker throws, the pose
     * position is used.
     */
    @Unique
    private static Vector3d cfc$massCenterWorld(ServerSubLevel subLevel, Pose3dc pose) {
        try {
            return pose.transformPosition(subLevel.getMassTracker().getCenterOfMass(), new Vector3d());
        } catch (Throwable ignored) {
            return new Vector3d(pose.position());
        }
    }

    /**
     * Centre of mass for a pose not yet applied: the local centre, or the origin if unavailable,
     * is offset by the reference pose's rotation point and scale, rotated by the given orientation
     * and translated to the given position.
     */
    @Unique
    private static Vector3d cfc$massCenterWorld(ServerSubLevel subLevel,
                                                Vector3d position,
                                                Quaterniond orientation,
                                                Pose3dc referencePose) {
        Vector3d center = new Vector3d();
        try {
            center.set(subLevel.getMassTracker().getCenterOfMass());
        } catch (Throwable ignored) {
        }
        return cfc$poseLocalOffset(center, orientation, referencePose.rotationPoint(), referencePose.scale()).add(position);
    }

    /**
     * Local-to-world offset without translation: (point − rotationPoint) scaled per axis then
     * rotated. For example (5, 0, 0) with rotation point (4, 0, 0), scale 1 and 90° about +Y gives
     * (0, 0, −1).
     */
    @Unique
    private static Vector3d cfc$poseLocalOffset(Vector3dc localPoint,
                                                Quaterniond orientation,
                                                Vector3dc rotationPoint,
                                                Vector3dc scale) {
        Vector3d offset = new Vector3d(localPoint).sub(rotationPoint).mul(scale);
        orientation.transform(offset);
        return offset;
    }

    /**
     * Accepts a pose only when every position and quaternion component is finite and the height
     * stays within ±1,000,000.
     */
    @Unique
    private static boolean cfc$isSafePose(Vector3dc position, Quaterniond orientation) {
        return cfc$isFinite(position.x())
                && cfc$isFinite(position.y())
                && cfc$isFinite(position.z())
                && cfc$isFinite(orientation.x)
                && cfc$isFinite(orientation.y)
                && cfc$isFinite(orientation.z)
                && cfc$isFinite(orientation.w)
                && Math.abs(position.y()) < 1_000_000.0;
    }

    @Unique
    private static boolean cfc$isFinite(double value) {
        return Double.isFinite(value);
    }

    /**
     * Wraps into [-180, 180). Java's % keeps the sign, so −190 stays −190 and then becomes 170,
     * and 540 becomes 180 and then −180; non-finite input gives NaN.
     */
    @Unique
    private static double cfc$wrapDegrees(double degrees) {
        if (!Double.isFinite(degrees)) {
            return Double.NaN;
        }
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * Resets every snapshot field, so cfc$hasMatchingKinematicLock reports no match until a new
     * capture.
     */
    @Unique
    private void cfc$clearKinematicLock() {
        cfc$kinematicParent = null;
        cfc$kinematicChild = null;
        cfc$kinematicFacing = null;
        cfc$kinematicPlateFacing = null;
        cfc$kinematicPlatePos = null;
        cfc$kinematicParentAnchorLocal = null;
        cfc$kinematicChildAnchorLocal = null;
        cfc$kinematicChildRelativeOrientation = null;
        cfc$kinematicBaseAngleDeg = 0.0;
    }

    /**
     * Keeps one Sable constraint between the parent sub-level holding the bearing and the child
     * sub-level. Any missing precondition releases it: server side, linked, assembled, both
     * sub-levels server-side, and a plate present. An existing valid constraint built for the same
     * parent, child, facing and plate is only reconfigured; anything else is replaced.
     */
    @Unique
    private void cfc$ensureStrongConstraint() {
        if (level == null || level.isClientSide || !isFCCMountLinked() || !isFCCMountAssembled()) {
            cfc$releaseStrongConstraint();
            return;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            cfc$releaseStrongConstraint();
            return;
        }

        Object childObject = getFCCMountedSubLevel();
        if (!(childObject instanceof ServerSubLevel child)) {
            cfc$releaseStrongConstraint();
            return;
        }

        SubLevel containing = Sable.HELPER.getContaining(this);
        if (!(containing instanceof ServerSubLevel parent)) {
            cfc$releaseStrongConstraint();
            return;
        }

        Direction facing = cfc$getFacing(getBlockState(), Direction.UP);
        BlockPos platePos = getPlatePos();
        if (platePos == null) {
            cfc$releaseStrongConstraint();
            return;
        }
        BlockState plateState = level.getBlockState(platePos);
        Direction plateFacing = cfc$getFacing(plateState, facing.getOpposite());
        Vec3 parentAnchor = worldPosition.relative(facing).getCenter();
        Vec3 childAnchor = platePos.relative(plateFacing).getCenter();
        if (cfc$strongConstraint != null
                && cfc$strongConstraint.isValid()
                && cfc$strongConstraintParent == parent
                && cfc$strongConstraintChild == child
                && cfc$strongConstraintFacing == facing
                && platePos.equals(cfc$strongConstraintPlatePos)) {
            cfc$configureStrongConstraint(cfc$strongConstraint);
            return;
        }

        // A stale or mismatched constraint is removed before a new one is created, so at most one
        // handle is held.
        cfc$releaseStrongConstraint();

        ServerSubLevelContainer container = SubLevelContainer.getContainer(serverLevel);
        if (container == null) {
            return;
        }

        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        Vector3d axis = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        if (axis.lengthSquared() < 1.0e-9) {
            axis.set(1.0, 0.0, 0.0);
        }
        axis.normalize();
        // Rotates the joint's X axis onto the swivel axis, so ANGULAR_X is the hinge and the other
        // five axes resist relative motion.
        Quaterniond frame = new Quaterniond().rotationTo(new Vector3d(1.0, 0.0, 0.0), axis);
        PhysicsConstraintHandle constraint = SableConstraintCompat.addFreeConstraint(
                pipeline,
                parent,
                child,
                cfc$toJoml(parentAnchor),
                cfc$toJoml(childAnchor),
                frame
        );
        // Contacts between the two joined bodies are switched off.
        constraint.setContactsEnabled(false);
        cfc$configureStrongConstraint(constraint);
        cfc$strongConstraint = constraint;
        cfc$strongConstraintParent = parent;
        cfc$strongConstraintChild = child;
        cfc$strongConstraintFacing = facing;
        cfc$strongConstraintPlatePos = platePos;
    }

    /**
     * Drives all three linear axes and the two off-hinge angular axes toward 0.0 with the stiff
     * constants, leaving rotation about the hinge free.
     */
    @Unique
    private static void cfc$configureStrongConstraint(PhysicsConstraintHandle constraint) {
        cfc$setMotor(constraint, ConstraintJointAxis.LINEAR_X, CFC$LINEAR_LOCK_STIFFNESS, CFC$LINEAR_LOCK_DAMPING);
        cfc$setMotor(constraint, ConstraintJointAxis.LINEAR_Y, CFC$LINEAR_LOCK_STIFFNESS, CFC$LINEAR_LOCK_DAMPING);
        cfc$setMotor(constraint, ConstraintJointAxis.LINEAR_Z, CFC$LINEAR_LOCK_STIFFNESS, CFC$LINEAR_LOCK_DAMPING);
        // Zero stiffness and the zero free-axis damping leave the hinge axis unresisted.
        constraint.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, CFC$FREE_AXIS_DAMPING, false, 0.0);
        cfc$setMotor(constraint, ConstraintJointAxis.ANGULAR_Y, CFC$ANGULAR_LOCK_STIFFNESS, CFC$ANGULAR_LOCK_DAMPING);
        cfc$setMotor(constraint, ConstraintJointAxis.ANGULAR_Z, CFC$ANGULAR_LOCK_STIFFNESS, CFC$ANGULAR_LOCK_DAMPING);
    }

    @Unique
    private static void cfc$setMotor(PhysicsConstraintHandle constraint,
                                     ConstraintJointAxis axis,
                                     double stiffness,
                                     double damping) {
        constraint.setMotor(axis, 0.0, stiffness, damping, false, 0.0);
    }

    /**
     * Removes the constraint when it is still valid, swallowing runtime errors from the physics
     * side, and clears the handle and its recorded context either way.
     */
    @Unique
    private void cfc$releaseStrongConstraint() {
        if (cfc$strongConstraint != null) {
            try {
                if (cfc$strongConstraint.isValid()) {
                    cfc$strongConstraint.remove();
                }
            } catch (RuntimeException ignored) {
            }
        }
        cfc$strongConstraint = null;
        cfc$strongConstraintParent = null;
        cfc$strongConstraintChild = null;
        cfc$strongConstraintFacing = null;
        cfc$strongConstraintPlatePos = null;
    }

    /**
     * FACING from the block state when it has one, else the fallback; a null state also gives the
     * fallback.
     */
    @Unique
    private static Direction cfc$getFacing(BlockState state, Direction fallback) {
        return state != null && state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : fallback;
    }

    @Unique
    private static Vector3d cfc$toJoml(Vec3 vec) {
        return new Vector3d(vec.x, vec.y, vec.z);
    }

    /**
     * Unit step vector for a direction, falling back to +X if it were ever zero length.
     */
    @Unique
    private static Vector3d cfc$directionVector(Direction direction) {
        Vector3d vector = new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        if (vector.lengthSquared() < 1.0e-9) {
            vector.set(1.0, 0.0, 0.0);
        }
        return vector.normalize();
    }

    /**
     * On the server, resends the block to clients with flags 3 (neighbour update plus client sync)
     * so tooltip and link data follow changes.
     */
    @Unique
    private void cfc$syncClient() {
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
