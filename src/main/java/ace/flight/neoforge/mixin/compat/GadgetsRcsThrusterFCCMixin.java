/*
 * Grafts IFCCThruster onto the RCS thruster block entity so that a flight control computer or a
 * swivel mount can link it, command it, and read its geometry. The link is kept as an offset from
 * this block in cfc$rcsOwner and saved and loaded under "CfcGadgetsRcsOwner". Commands are stored
 * in a GadgetsRcsCommand. On the server, while linked, the thruster's effectiveThrottle is
 * replaced by a per-nozzle value that the command computes from each nozzle's force direction at
 * the current game time. Each server tick keeps the link up through ActuatorLinkOwner and raises
 * pendingComputerSync when any horizontal nozzle's throttle changes. Removing the block entity
 * unlinks it from its owner.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.neoforge.compat.GadgetsRcsCommand;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.rieno.gadgetsandgizmos.content.RcsThrusterBlockEntity", remap = false)
public abstract class GadgetsRcsThrusterFCCMixin extends KineticBlockEntity implements IFCCThruster {
    /**
     * Holds the owner's position relative to this block, or null when unlinked. For example, a
     * thruster at (10,64,10) linked to a computer at (12,64,7) stores (2,0,-3).
     */
    @Unique private volatile BlockPos cfc$rcsOwner;
    @Unique private final GadgetsRcsCommand cfc$rcsCommand = new GadgetsRcsCommand();
    /**
     * Holds the last throttle seen for each horizontal nozzle, in Direction.Plane.HORIZONTAL
     * order, and is used only to notice changes; every entry starts at 0.
     */
    @Unique private final float[] cfc$rcsClientThrottles = new float[4];
    @Shadow @Final private AtomicBoolean pendingComputerSync;
    @Shadow public abstract double getMaxNozzleThrust();
    @Shadow public abstract Vec3 getLocalForceDirection(Direction nozzle);

    protected GadgetsRcsThrusterFCCMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Returns null when the state has no FACING property, and every caller treats that as no
     * geometry: zero vectors or zero thrust.
     */
    @Unique private Direction cfc$rcsFacing() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING) : null;
    }

    /**
     * Uses 0 when no level is attached, so the command can still be queried before placement.
     */
    @Unique private long cfc$rcsTickNow() { return level == null ? 0L : level.getGameTime(); }

    @Unique private float cfc$rcsNozzleThrottle(Direction nozzle) {
        // Vertical nozzles and nozzles with no force direction always get zero; the others pass
        // their local force direction and the current tick to the command, which works out the
        // throttle.
        if (nozzle == null || nozzle.getAxis() == Direction.Axis.Y) return 0.0F;
        Vec3 direction = getLocalForceDirection(nozzle);
        if (direction == null) return 0.0F;
        return cfc$rcsCommand.nozzleThrottle(
                new double[]{direction.x, direction.y, direction.z}, cfc$rcsTickNow());
    }

    @Override public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        // Relinking to the same computer does nothing. Any other owner is cleared first so that it
        // drops this thruster before the new offset is stored.
        if (computerPos.equals(getFCCLinkedComputerPos())) return;
        clearFCCLinked();
        cfc$rcsOwner = computerPos.subtract(worldPosition);
        setChanged();
        // Only the server pushes the new link to clients with sendData.
        if (level != null && !level.isClientSide) sendData();
    }

    @Override public void clearFCCLinked() {
        BlockPos old = getFCCLinkedComputerPos();
        cfc$rcsOwner = null; cfc$rcsCommand.clear();
        // Raising this flag tells the sync logic that the link or command changed.
        pendingComputerSync.set(true);
        // The old owner, which may be a computer or a swivel mount, is told to drop this thruster
        // only on the server and only if its chunk is loaded.
        if (old != null && level != null && !level.isClientSide && level.hasChunkAt(old)) {
            BlockEntity owner = level.getBlockEntity(old);
            if (owner instanceof FlightControlComputerBlockEntity computer)
                computer.removeThrusterAt(worldPosition);
            else if (owner instanceof IFCCSwivelMount mount)
                mount.removeFCCMountedThruster(worldPosition);
        }
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    @Override public boolean isFCCLinked() { return cfc$rcsOwner != null; }
    @Override public BlockPos getFCCLinkedComputerPos() {
        // The volatile field is read once, so a clear on another thread cannot null it between the
        // check and the offset.
        BlockPos owner = cfc$rcsOwner;
        return owner == null ? null : worldPosition.offset(owner);
    }
    @Override public Direction getFCCNozzleDir() {
        // The NORTH nozzle's force serves as the reference, and the nozzle points opposite to it.
        // A force of (0,0,1) gives getNearest(0,0,-1), which is NORTH.
        Vec3 force = getLocalForceDirection(Direction.NORTH);
        return force == null ? Direction.NORTH
                : Direction.getNearest(-force.x, -force.y, -force.z);
    }
    @Override public double[] getFCCForceDirection() {
        Vec3 force = getLocalForceDirection(Direction.NORTH);
        return force == null ? new double[3] : new double[]{force.x, force.y, force.z};
    }
    @Override public double[] getFCCForcePlaneNormal() {
        Direction facing = cfc$rcsFacing();
        return facing == null ? new double[3] : new double[]{
                facing.getStepX(), facing.getStepY(), facing.getStepZ()};
    }
    @Override public float getFCCMaxThrust() {
        // There is no thrust when the block entity is removed, has no level, or has no facing.
        if (isRemoved() || level == null || cfc$rcsFacing() == null) return 0.0F;
        double maximum = getMaxNozzleThrust();
        // Non-finite or non-positive maxima give 0, and large values are clamped, so 1e40 becomes
        // Float.MAX_VALUE.
        return !Double.isFinite(maximum) || maximum <= 0.0D ? 0.0F
                : (float) Math.min(Float.MAX_VALUE, maximum);
    }
    @Override public float getFCCHalfAngleDeg() { return 180.0F; }
    @Override public float[] getFCCThrustCenterOffset() {
        Direction facing = cfc$rcsFacing();
        // The thrust centre sits 0.3 blocks along the facing; facing UP gives (0, 0.3, 0).
        return facing == null ? new float[3] : new float[]{
                0.3F * facing.getStepX(), 0.3F * facing.getStepY(), 0.3F * facing.getStepZ()};
    }
    @Override public boolean isFCCActive() { return getFCCMaxThrust() > 0.0F; }
    @Override public boolean hasFCCInstantThrottleResponse() { return true; }
    @Override public void setFCCControlActive(boolean active) {
        // Control can only be switched on while the thruster is linked.
        cfc$rcsCommand.setActive(active && isFCCLinked());
    }
    @Override public void setFCCThrottle(float throttle) {
        cfc$rcsCommand.setThrottle(throttle, cfc$rcsTickNow());
    }
    @Override public void setFCCAllocatedForce(double[] force) { cfc$rcsCommand.setForce(force); }
    @Override public double[] getFCCDebugAllocatedForce() { return cfc$rcsCommand.force(); }
    @Override public float getFCCDebugThrottle() { return cfc$rcsCommand.throttle(cfc$rcsTickNow()); }
    @Override public boolean isFCCDebugControlActive() { return cfc$rcsCommand.isActive(cfc$rcsTickNow()); }

    @Inject(method = "effectiveThrottle(Lnet/minecraft/core/Direction;)F", at = @At("HEAD"),
            cancellable = true, require = 1)
    private void cfc$rcsEffectiveThrottle(Direction nozzle, CallbackInfoReturnable<Float> cir) {
        // This hook applies only on the server and only while linked; otherwise the thruster's own
        // effectiveThrottle runs.
        if (level != null && !level.isClientSide && isFCCLinked())
            cir.setReturnValue(cfc$rcsNozzleThrottle(nozzle));
    }

    @Inject(method = "tick", at = @At("HEAD"), require = 1)
    private void cfc$rcsTick(CallbackInfo ci) {
        // Link upkeep and throttle-change tracking run only on the server.
        if (level == null || level.isClientSide) return;
        ActuatorLinkOwner.maintain(this);
        if (!isFCCLinked()) return;
        int index = 0;
        // Only the four horizontal nozzles are scanned, which matches the array size and the zero
        // that nozzleThrottle returns for the Y axis.
        for (Direction nozzle : Direction.Plane.HORIZONTAL) {
            float throttle = cfc$rcsNozzleThrottle(nozzle);
            // Bit patterns are compared instead of using ==, so repeated NaN counts as unchanged,
            // while a flip between 0.0 and -0.0 counts as a change.
            if (Float.floatToIntBits(throttle) != Float.floatToIntBits(cfc$rcsClientThrottles[index])) {
                cfc$rcsClientThrottles[index] = throttle;
                pendingComputerSync.set(true);
            }
            index++;
        }
    }

    @Inject(method = "write", at = @At("TAIL"), require = 1)
    private void cfc$rcsWrite(CompoundTag tag, HolderLookup.Provider registries,
                              boolean clientPacket, CallbackInfo ci) {
        // The key is removed when unlinked so that a reused tag cannot carry an old owner.
        if (cfc$rcsOwner == null) tag.remove("CfcGadgetsRcsOwner");
        else tag.putLong("CfcGadgetsRcsOwner", cfc$rcsOwner.asLong());
    }

    @Inject(method = "read", at = @At("TAIL"), require = 1)
    private void cfc$rcsRead(CompoundTag tag, HolderLookup.Provider registries,
                             boolean clientPacket, CallbackInfo ci) {
        // A missing key or a non-long value leaves the thruster unlinked. The command is cleared
        // afterwards so that no earlier command outlives a load or a client sync.
        cfc$rcsOwner = tag.contains("CfcGadgetsRcsOwner", Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("CfcGadgetsRcsOwner")) : null;
        cfc$rcsCommand.clear();
    }

    @Inject(method = "remove", at = @At("HEAD"), require = 1)
    private void cfc$rcsRemove(CallbackInfo ci) {
        // On the server, removal unlinks the thruster and notifies its owner through
        // clearFCCLinked.
        if (level != null && !level.isClientSide) clearFCCLinked();
    }

    @Inject(method = "invalidate", at = @At("HEAD"), require = 1)
    private void cfc$rcsInvalidate(CallbackInfo ci) { cfc$rcsCommand.clear(); }
}
