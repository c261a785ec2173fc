/*
 * Turns Create's encased fan into a thruster that the flight control computer can drive. Direction
 * and maximum thrust are read from Sable's propeller interface on the fan at each query, and the
 * link is kept as an offset to a computer or swivel mount. In sable$physicsTick, an unlinked fan
 * applies its native force. A linked fan projects the computer's allocated force onto its axis,
 * caps it at the available thrust, and applies the result as an impulse at the block centre.
 * Snapshot figures go into client packets and are synced every tenth linked tick for the goggle
 * tooltip.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.neoforge.compat.EncasedFanFCCThruster;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;

import dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller;
import dev.ryanhcode.sable.api.block.propeller.BlockEntitySubLevelPropellerActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Installs the Flight Control thruster contract directly on Create fan blocks.
 *
 * <p>The native propeller provides the maximum force and direction. While linked,
 * the fan applies only the allocated force projected onto its axis, capped at the
 * native maximum; unlinked fans keep their native force application.</p>
 */
@Mixin(EncasedFanBlockEntity.class)
public abstract class EncasedFanBEMixin extends KineticBlockEntity
        implements EncasedFanFCCThruster, IHaveGoggleInformation {

    /**
     * Prefixes every NBT key this mixin writes, keeping them apart from other keys in the same
     * tag.
     */
    @Unique private static final String CFC$TAG_PREFIX = "cfc_encased_fan_";
    /**
     * Tolerance below which thrust, force and projection values count as zero.
     */
    @Unique private static final double CFC$EPSILON = 1.0e-9D;
    /**
     * Number of cfc$syncClientOccasionally calls between block updates sent to clients.
     */
    @Unique private static final int CFC$CLIENT_SYNC_INTERVAL = 10;

    /**
     * Null means unlinked; stored relative to worldPosition and turned back into a position with
     * offset() when needed.
     */
    @Unique private volatile BlockPos cfc$offsetToComputer;
    /**
     * Three-component copy of the last allocation; null when none has been set and after any link
     * change or disk load.
     */
    @Unique private volatile double[] cfc$allocatedForce;
    @Unique private volatile boolean cfc$controlActive;
    @Unique private volatile float cfc$commandedThrottle;
    /**
     * This and the following cfc$last fields are display snapshots; on the client they come from
     * the sync packet and are not computed locally.
     */
    @Unique private volatile double cfc$lastAllocatedMagnitude;
    @Unique private volatile double cfc$lastAppliedMagnitude;
    @Unique private volatile double cfc$lastAvailableThrust;
    @Unique private volatile double cfc$lastForceX;
    @Unique private volatile double cfc$lastForceY;
    @Unique private volatile double cfc$lastForceZ;
    @Unique private volatile boolean cfc$lastNativeActive;
    /**
     * Counts calls toward CFC$CLIENT_SYNC_INTERVAL.
     */
    @Unique private int cfc$clientSyncTicks;

    protected EncasedFanBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Returns this fan as Sable's propeller interface if its runtime class implements it,
     * otherwise null, so every caller must handle null.
     */
    @Unique
    private BlockEntityPropeller cfc$getNativePropeller() {
        return this instanceof BlockEntityPropeller propeller ? propeller : null;
    }

    @Unique
    private BlockEntitySubLevelPropellerActor cfc$getNativeActor() {
        return this instanceof BlockEntitySubLevelPropellerActor actor ? actor : null;
    }

    /**
     * Decides whether force runs along (+1) or against (-1) the block facing. A non-zero scaled
     * thrust gives its own sign. Otherwise a non-zero raw thrust gives its inverted sign, and if
     * both are zero or the propeller throws, the result is -1. Example: scaled 0 and raw 5 gives
     * -1; scaled 0 and raw -5 gives 1.
     */
    @Unique
    private int cfc$getNativeForceSign(BlockEntityPropeller propeller) {
        if (propeller == null) return -1;
        try {
            double scaled = propeller.getScaledThrust();
            if (scaled > CFC$EPSILON) return 1;
            if (scaled < -CFC$EPSILON) return -1;
            double raw = propeller.getThrust();
            if (raw > CFC$EPSILON) return -1;
            if (raw < -CFC$EPSILON) return 1;
        } catch (Throwable ignored) {
            // fall through to safe default
        }
        return -1;
    }

    /**
     * Facing's unit step vector times the sign: NORTH (0,0,-1) with sign -1 gives (0,0,1). Without
     * a propeller it is UP with sign -1, giving (0,-1,0).
     */
    @Unique
    private double[] cfc$getCurrentForceDirection() {
        BlockEntityPropeller propeller = cfc$getNativePropeller();
        Direction facing = propeller == null ? Direction.UP : propeller.getBlockDirection();
        int sign = cfc$getNativeForceSign(propeller);
        return new double[] {
            sign * facing.getStepX(),
            sign * facing.getStepY(),
            sign * facing.getStepZ()
        };
    }

    /**
     * Absolute scaled thrust while the propeller is active, otherwise 0; exceptions also give 0,
     * so the result is never negative.
     */
    @Unique
    private double cfc$getCurrentMaximumThrust() {
        BlockEntityPropeller propeller = cfc$getNativePropeller();
        if (propeller == null) return 0.0D;
        try {
            return propeller.isActive() ? Math.max(0.0D, Math.abs(propeller.getScaledThrust())) : 0.0D;
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    /**
     * Euclidean length, for example (3,4,0) gives 5; a null array or one with fewer than three
     * components counts as 0.
     */
    @Unique
    private static double cfc$magnitude(double[] force) {
        if (force == null || force.length < 3) return 0.0D;
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }

    /**
     * Clamps at zero so the debug readout and tooltip never show negative applied thrust.
     */
    @Unique
    private void cfc$setLastApplied(double magnitude) {
        cfc$lastAppliedMagnitude = Math.max(0.0D, magnitude);
    }

    /**
     * Refreshes the native active flag, available thrust and axis. It runs on link changes and on
     * every linked physics tick, so the synced figures match what that tick used.
     */
    @Unique
    private void cfc$updateNativeSnapshot() {
        BlockEntityPropeller propeller = cfc$getNativePropeller();
        try {
            cfc$lastNativeActive = propeller != null && propeller.isActive();
        } catch (Throwable ignored) {
            cfc$lastNativeActive = false;
        }
        cfc$lastAvailableThrust = cfc$getCurrentMaximumThrust();
        double[] direction = cfc$getCurrentForceDirection();
        cfc$lastForceX = direction[0];
        cfc$lastForceY = direction[1];
        cfc$lastForceZ = direction[2];
    }

    @Unique
    private void cfc$syncClientOccasionally() {
        // Sends a block update on every tenth call; setFCCLinked and disk loads reset the counter.
        if (++cfc$clientSyncTicks < CFC$CLIENT_SYNC_INTERVAL) return;
        cfc$clientSyncTicks = 0;
        cfc$syncClientNow();
    }

    @Unique
    private void cfc$syncClientNow() {
        // Client-side copies skip this; the same state is passed as old and new because only block
        // entity data changed.
        if (level instanceof ServerLevel server) {
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        // Keeps the offset, not the absolute position; getFCCLinkedComputerPos adds it back to
        // worldPosition. Linking also resets all control state, so nothing commanded before the
        // link is applied.
        cfc$offsetToComputer = computerPos.subtract(thrusterPos);
        cfc$allocatedForce = null;
        cfc$controlActive = false;
        cfc$commandedThrottle = 0.0F;
        cfc$lastAllocatedMagnitude = 0.0D;
        cfc$setLastApplied(0.0D);
        cfc$updateNativeSnapshot();
        cfc$clientSyncTicks = 0;
        // Marks the data for saving and syncs at once instead of waiting for the tick counter, so
        // the tooltip shows the new link right away.
        setChanged();
        cfc$syncClientNow();
    }

    @Override
    public void clearFCCLinked() {
        // Unlike setFCCLinked, this leaves the sync counter as it is.
        cfc$offsetToComputer = null;
        cfc$allocatedForce = null;
        cfc$controlActive = false;
        cfc$commandedThrottle = 0.0F;
        cfc$lastAllocatedMagnitude = 0.0D;
        cfc$setLastApplied(0.0D);
        cfc$updateNativeSnapshot();
        setChanged();
        cfc$syncClientNow();
    }

    @Override
    public boolean isFCCLinked() {
        return cfc$offsetToComputer != null;
    }

    @Override
    public boolean isFCCLinkConfigurationValid() {
        return cfc$offsetToComputer != null && !isRemoved();
    }

    @Override
    public Direction getFCCNozzleDir() {
        BlockEntityPropeller propeller = cfc$getNativePropeller();
        Direction facing = propeller == null ? Direction.UP : propeller.getBlockDirection();
        // The nozzle is on the side opposite the force: with sign +1 the force runs along facing,
        // so the nozzle is facing's opposite; otherwise it is facing itself.
        return cfc$getNativeForceSign(propeller) > 0 ? facing.getOpposite() : facing;
    }

    @Override
    public double[] getFCCForceDirection() {
        return cfc$getCurrentForceDirection();
    }

    @Override
    public float getFCCMaxThrust() {
        double maximum = cfc$getCurrentMaximumThrust();
        // Clamps before narrowing, because casting a double above Float.MAX_VALUE to float would
        // give infinity.
        return maximum >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) maximum;
    }

    @Override
    public float getFCCHalfAngleDeg() {
        return 0.0F;
    }

    @Override
    public float[] getFCCThrustCenterOffset() {
        return new float[] { 0.0F, 0.0F, 0.0F };
    }

    @Override
    public boolean isFCCActive() {
        // Needs more than 1e-4 available thrust, which in turn requires the native propeller to be
        // active.
        return !isRemoved() && cfc$getCurrentMaximumThrust() > 1.0e-4D;
    }

    @Override
    public BlockPos getFCCLinkedComputerPos() {
        return cfc$offsetToComputer == null ? null : worldPosition.offset(cfc$offsetToComputer);
    }

    @Override
    public void setFCCControlActive(boolean active) {
        cfc$controlActive = active;
        // Switching off zeroes the applied figure at once; the allocated force and throttle are
        // kept.
        if (!active) cfc$setLastApplied(0.0D);
    }

    @Override
    public void setFCCAllocatedForce(double[] force) {
        // Copies the first three components, so later changes to the caller's array have no
        // effect; a null or short array clears the allocation and sets its magnitude to 0.
        cfc$allocatedForce = force == null || force.length < 3
                ? null
                : new double[] { force[0], force[1], force[2] };
        cfc$lastAllocatedMagnitude = cfc$magnitude(cfc$allocatedForce);
    }

    @Override
    public void setFCCThrottle(float throttle) {
        cfc$commandedThrottle = Math.max(0.0F, Math.min(1.0F, throttle));
    }

    @Override
    public double[] getFCCDebugAllocatedForce() {
        double[] force = cfc$allocatedForce;
        // Returns a copy so callers cannot change the stored vector.
        return force == null ? null : Arrays.copyOf(force, force.length);
    }

    @Override
    public double getFCCDebugAllocatedForceMagnitude() {
        return cfc$lastAllocatedMagnitude;
    }

    @Override
    public double getFCCDebugAppliedForceMagnitude() {
        return cfc$lastAppliedMagnitude;
    }

    @Override
    public float getFCCDebugThrottle() {
        return cfc$commandedThrottle;
    }

    @Override
    public boolean isFCCDebugControlActive() {
        // A throttle at or below 1e-6 counts as off, the same threshold the physics tick uses.
        return cfc$controlActive && cfc$commandedThrottle > 1.0e-6F;
    }

    /**
     * Unlinked fans apply their native propeller force; linked fans apply the
     * allocated force projected onto the fan axis, capped at the native maximum.
     */
    public void sable$physicsTick(
            ServerSubLevel subLevel,
            RigidBodyHandle handle,
            double timeStep
    ) {
        BlockEntityPropeller propeller = cfc$getNativePropeller();
        BlockEntitySubLevelPropellerActor actor = cfc$getNativeActor();

        // Unlinked path: applies native force only when both Sable interfaces are present and the
        // propeller is active, passing the facing's unit normal.
        if (cfc$offsetToComputer == null) {
            if (propeller != null && actor != null && propeller.isActive()) {
                actor.applyForces(
                        subLevel,
                        Vec3.atLowerCornerOf(propeller.getBlockDirection().getNormal()),
                        timeStep
                );
            }
            return;
        }

        // Snapshot first, so the checks below and the values synced to clients both use this
        // tick's native state.
        cfc$updateNativeSnapshot();
        double[] allocated = cfc$allocatedForce;
        double allocatedMagnitude = cfc$magnitude(allocated);
        // If any condition for producing thrust fails, no force is applied and the applied figure
        // drops to 0, though the occasional sync still runs.
        if (!cfc$controlActive
                || cfc$commandedThrottle <= 1.0e-6F
                || !cfc$lastNativeActive
                || allocated == null
                || allocatedMagnitude <= CFC$EPSILON
                || cfc$lastAvailableThrust <= CFC$EPSILON
                || timeStep <= 0.0D) {
            cfc$setLastApplied(0.0D);
            cfc$syncClientOccasionally();
            return;
        }

        // Dot product of the allocation with the unit force axis, giving the only component the
        // fan can produce; allocated (3,4,0) on axis (0,1,0) gives 4.
        double along = allocated[0] * cfc$lastForceX
                + allocated[1] * cfc$lastForceY
                + allocated[2] * cfc$lastForceZ;
        // A zero or negative projection asks for force against the fan's axis, which this path
        // never produces, so nothing is applied.
        if (along <= CFC$EPSILON) {
            cfc$setLastApplied(0.0D);
            cfc$syncClientOccasionally();
            return;
        }

        // Caps at the available thrust: a projection of 4 with 2.5 available applies 2.5.
        double appliedMagnitude = Math.min(along, cfc$lastAvailableThrust);
        // Force times timeStep gives the impulse; 2.5 along (0,1,0) over a 0.05 step gives
        // (0,0.125,0).
        Vector3d impulse = new Vector3d(
                cfc$lastForceX * appliedMagnitude * timeStep,
                cfc$lastForceY * appliedMagnitude * timeStep,
                cfc$lastForceZ * appliedMagnitude * timeStep
        );
        // Point of application is the centre of the fan's block, in worldPosition coordinates.
        Vector3d point = new Vector3d(
                worldPosition.getX() + 0.5D,
                worldPosition.getY() + 0.5D,
                worldPosition.getZ() + 0.5D
        );
        // Recorded before applyPointForce, so the debug figure keeps this value even if that call
        // throws.
        cfc$setLastApplied(appliedMagnitude);
        cfc$syncClientOccasionally();

        try {
            FlightPhysicsController.applyPointForce(
                    subLevel,
                    handle,
                    point,
                    impulse,
                    "PROPULSION"
            );
        } catch (Throwable ignored) {
            // Failures while applying the force are ignored.
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Create's own goggle lines come first; the flight control lines are added after them.
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        tooltip.add(Component.translatable("goggle.create_flight_control.encased_fan.header")
                .withStyle(ChatFormatting.GRAY));

        if (cfc$offsetToComputer == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.encased_fan.not_linked")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        // An index of 0 means none was found, and then a line without an index is shown.
        int engineIndex = 0;
        int mountIndex = 0;
        boolean linkedToMount = false;
        if (level != null) {
            BlockPos linkedPos = worldPosition.offset(cfc$offsetToComputer);
            BlockEntity linked = level.getBlockEntity(linkedPos);
            // A fan linked straight to a computer takes its engine index from that computer. A fan
            // on a swivel mount shows the mount's index, looked up on the computer that the mount
            // is linked to.
            if (linked instanceof FlightControlComputerBlockEntity computer) {
                engineIndex = computer.getThrusterIndex(worldPosition);
            } else if (linked instanceof IFCCSwivelMount mount) {
                linkedToMount = true;
                BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
                if (computerPos != null
                        && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity mountedComputer) {
                    mountIndex = mountedComputer.getMountIndex(linkedPos);
                }
            }
        }

        if (engineIndex > 0) {
            tooltip.add(Component.translatable(
                    "goggle.create_flight_control.encased_fan.linked_indexed",
                    engineIndex
            ).withStyle(ChatFormatting.GREEN));
        } else if (linkedToMount) {
            tooltip.add(Component.translatable(
                    mountIndex > 0
                            ? "goggle.create_flight_control.swivel_mount.linked_mount_indexed"
                            : "goggle.create_flight_control.swivel_mount.linked_mount",
                    mountIndex
            ).withStyle(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.encased_fan.linked")
                    .withStyle(ChatFormatting.GREEN));
        }

        // Mode is unavailable when the native propeller was inactive at the last snapshot, active
        // when control is on and more than 1e-6 is being applied, and standby otherwise.
        boolean providing = cfc$controlActive && cfc$lastAppliedMagnitude > 1.0e-6D;
        String modeKey = !cfc$lastNativeActive
                ? "goggle.create_flight_control.encased_fan.unavailable"
                : providing
                ? "goggle.create_flight_control.encased_fan.active"
                : "goggle.create_flight_control.encased_fan.standby";
        tooltip.add(Component.translatable(modeKey)
                .withStyle(!cfc$lastNativeActive
                        ? ChatFormatting.RED
                        : providing ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        // Axis components are always -1, 0 or 1, so "%.0f" prints them without decimals.
        tooltip.add(Component.translatable(
                "goggle.create_flight_control.encased_fan.direction",
                String.format(Locale.ROOT, "%.0f", cfc$lastForceX),
                String.format(Locale.ROOT, "%.0f", cfc$lastForceY),
                String.format(Locale.ROOT, "%.0f", cfc$lastForceZ)
        ).withStyle(ChatFormatting.LIGHT_PURPLE));

        tooltip.add(Component.translatable(
                "goggle.create_flight_control.encased_fan.thrust",
                String.format(Locale.ROOT, "%.0f", cfc$lastAllocatedMagnitude),
                String.format(Locale.ROOT, "%.0f", cfc$lastAppliedMagnitude),
                String.format(Locale.ROOT, "%.0f", cfc$lastAvailableThrust)
        ).withStyle(ChatFormatting.BLUE));
        return true;
    }

    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"))
    private void cfc$saveFlightControlState(
            CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        // The link offset is written both to disk and to client packets.
        if (cfc$offsetToComputer != null) {
            tag.putBoolean(CFC$TAG_PREFIX + "linked", true);
            tag.putInt(CFC$TAG_PREFIX + "ox", cfc$offsetToComputer.getX());
            tag.putInt(CFC$TAG_PREFIX + "oy", cfc$offsetToComputer.getY());
            tag.putInt(CFC$TAG_PREFIX + "oz", cfc$offsetToComputer.getZ());
        }
        // Live control state and snapshot figures go only into client packets and are never saved
        // to disk.
        if (!clientPacket) return;

        tag.putBoolean(CFC$TAG_PREFIX + "control_active", cfc$controlActive);
        tag.putFloat(CFC$TAG_PREFIX + "throttle", cfc$commandedThrottle);
        tag.putBoolean(CFC$TAG_PREFIX + "native_active", cfc$lastNativeActive);
        tag.putDouble(CFC$TAG_PREFIX + "available", cfc$lastAvailableThrust);
        tag.putDouble(CFC$TAG_PREFIX + "allocated", cfc$lastAllocatedMagnitude);
        tag.putDouble(CFC$TAG_PREFIX + "applied", cfc$lastAppliedMagnitude);
        tag.putDouble(CFC$TAG_PREFIX + "force_x", cfc$lastForceX);
        tag.putDouble(CFC$TAG_PREFIX + "force_y", cfc$lastForceY);
        tag.putDouble(CFC$TAG_PREFIX + "force_z", cfc$lastForceZ);
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"))
    private void cfc$loadFlightControlState(
            CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        // The link is restored only when the linked flag and the x key are both present; otherwise
        // the fan loads unlinked.
        if (tag.getBoolean(CFC$TAG_PREFIX + "linked")
                && tag.contains(CFC$TAG_PREFIX + "ox")) {
            cfc$offsetToComputer = new BlockPos(
                    tag.getInt(CFC$TAG_PREFIX + "ox"),
                    tag.getInt(CFC$TAG_PREFIX + "oy"),
                    tag.getInt(CFC$TAG_PREFIX + "oz")
            );
        } else {
            cfc$offsetToComputer = null;
        }

        // A disk load discards control state, so the fan applies nothing until control, throttle
        // and allocation are set again.
        if (!clientPacket) {
            cfc$allocatedForce = null;
            cfc$controlActive = false;
            cfc$commandedThrottle = 0.0F;
            cfc$lastAllocatedMagnitude = 0.0D;
            cfc$lastAppliedMagnitude = 0.0D;
            cfc$clientSyncTicks = 0;
            return;
        }

        // A client packet replaces every displayed figure with the server's values.
        cfc$controlActive = tag.getBoolean(CFC$TAG_PREFIX + "control_active");
        cfc$commandedThrottle = tag.getFloat(CFC$TAG_PREFIX + "throttle");
        cfc$lastNativeActive = tag.getBoolean(CFC$TAG_PREFIX + "native_active");
        cfc$lastAvailableThrust = tag.getDouble(CFC$TAG_PREFIX + "available");
        cfc$lastAllocatedMagnitude = tag.getDouble(CFC$TAG_PREFIX + "allocated");
        cfc$lastAppliedMagnitude = tag.getDouble(CFC$TAG_PREFIX + "applied");
        cfc$lastForceX = tag.getDouble(CFC$TAG_PREFIX + "force_x");
        cfc$lastForceY = tag.getDouble(CFC$TAG_PREFIX + "force_y");
        cfc$lastForceZ = tag.getDouble(CFC$TAG_PREFIX + "force_z");
    }

    /**
     * Unlinks this fan from its computer or swivel mount when the block is being removed.
     */
    @Override
    public void cfc$onRemovedFromLevel() {
        // Acts only when the fan is linked, has a level, and BlockEntityRemovalUtil reports that
        // the block itself is being removed; otherwise the link stays.
        if (cfc$offsetToComputer == null || level == null
                || !BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            return;
        }
        BlockPos computerPos = worldPosition.offset(cfc$offsetToComputer);
        BlockEntity linked = level.getBlockEntity(computerPos);
        // Tells whichever block holds the link, a computer or a swivel mount, to forget this fan,
        // then clears the local link and control state.
        if (linked instanceof FlightControlComputerBlockEntity computer) {
            computer.removeThrusterAt(worldPosition);
        } else if (linked instanceof IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(worldPosition);
        }
        cfc$offsetToComputer = null;
        cfc$allocatedForce = null;
        cfc$controlActive = false;
        cfc$commandedThrottle = 0.0F;
    }
}
