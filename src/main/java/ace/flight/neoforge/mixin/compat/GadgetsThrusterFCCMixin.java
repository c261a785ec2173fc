/*
 * Lets a thruster block entity from another mod join a flight control computer's network by mixing
 * the IFCCThruster contract into it. Link state is an offset from this thruster to its owning
 * computer. Setters take active, throttle and allocated-force commands, and while linked the
 * thruster's own applied-throttle query is answered from that command instead. Physics ticks
 * record real thrust for debugging. NBT save and client sync carry the link, and client packets
 * also carry the current active flag and throttle so the client can show the same output.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.neoforge.compat.GadgetsThrusterAccess;
import ace.flight.neoforge.compat.GadgetsThrusterCommand;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 让 Gadgets 推进器可链接到飞控计算机；推进器自身的朝向和物理保持不变，入链后只由 FCC 指令覆盖其油门。
 */
@Pseudo
@Mixin(targets = "com/rieno/gadgetsandgizmos/content/ThrusterBlockEntity", remap = false)
public abstract class GadgetsThrusterFCCMixin extends SmartBlockEntity implements IFCCThruster {

    /**
     * Offset from this thruster to the linked computer, null when unlinked; the absolute position
     * is rebuilt by adding worldPosition.
     */
    @Unique private volatile BlockPos cfc$gadgetsOwner;
    @Unique private final GadgetsThrusterCommand cfc$gadgetsCommand = new GadgetsThrusterCommand();
    @Unique private volatile double[] cfc$gadgetsForce = new double[3];
    @Unique private volatile double cfc$gadgetsApplied;
    /**
     * Game tick at which the last client sync packet was read; Long.MIN_VALUE means none yet.
     */
    @Unique private long cfc$gadgetsClientAt = Long.MIN_VALUE;

    protected GadgetsThrusterFCCMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow public abstract Direction getBlockDirection();
    @Shadow public abstract double getRealThrust();

    @Unique
    private long cfc$gadgetsTick() {
        // Without a level, the command clock reads as tick 0.
        return level == null ? 0L : level.getGameTime();
    }

    @Unique
    private long cfc$gadgetsOutputTick() {
        long now = cfc$gadgetsTick();
        // On the client, output is evaluated at the packet's receipt tick for up to 10 ticks after
        // it arrives. Received at 100, tick 105 evaluates at 100 and tick 111 evaluates at 111. A
        // clock that went backwards also falls back to now.
        return level != null && level.isClientSide && cfc$gadgetsClientAt != Long.MIN_VALUE
            && now >= cfc$gadgetsClientAt && now - cfc$gadgetsClientAt <= 10L
            ? cfc$gadgetsClientAt : now;
    }

    @Override
    public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        // Relinking to the same computer does nothing; any other target first detaches from the
        // old owner.
        if (computerPos.equals(getFCCLinkedComputerPos())) return;
        clearFCCLinked();
        // Example: a computer at (10,64,5) and a thruster at (8,64,5) store (2,0,0).
        cfc$gadgetsOwner = computerPos.subtract(worldPosition);
        setChanged();
        sendData();
    }

    @Override
    public void clearFCCLinked() {
        // The old position must be captured before the offset is cleared, since it is derived from
        // that offset.
        BlockPos old = getFCCLinkedComputerPos();
        cfc$gadgetsOwner = null;
        cfc$gadgetsCommand.clear();
        cfc$gadgetsForce = new double[3];
        cfc$gadgetsApplied = 0.0;
        // Only the server, and only with the owner's chunk loaded, tells the old computer or
        // swivel mount to drop this thruster.
        if (old != null && level != null && !level.isClientSide && level.hasChunkAt(old)) {
            BlockEntity owner = level.getBlockEntity(old);
            if (owner instanceof FlightControlComputerBlockEntity computer) computer.removeThrusterAt(worldPosition);
            else if (owner instanceof IFCCSwivelMount mount) mount.removeFCCMountedThruster(worldPosition);
        }
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    @Override public boolean isFCCLinked() { return cfc$gadgetsOwner != null; }
    @Override public BlockPos getFCCLinkedComputerPos() { return cfc$gadgetsOwner == null ? null : worldPosition.offset(cfc$gadgetsOwner); }
    @Override public Direction getFCCNozzleDir() { return getBlockDirection(); }
    @Override public double[] getFCCForceDirection() { return GadgetsThrusterAccess.direction(this); }
    @Override public float getFCCMaxThrust() { return GadgetsThrusterAccess.capacity(this); }
    @Override public float getFCCHalfAngleDeg() { return 0.0f; }
    @Override public float[] getFCCThrustCenterOffset() { return new float[3]; }
    @Override public boolean isFCCActive() { return getFCCMaxThrust() > 0.0f; }
    /**
     * Activation is refused while unlinked; switching off also zeroes the debug applied force.
     */
    @Override public void setFCCControlActive(boolean active) { cfc$gadgetsCommand.setActive(active && isFCCLinked()); if (!active) cfc$gadgetsApplied = 0.0; }
    /**
     * A negative, zero or NaN throttle zeroes the debug applied force.
     */
    @Override public void setFCCThrottle(float throttle) { cfc$gadgetsCommand.setThrottle(throttle, cfc$gadgetsTick()); if (!(throttle > 0.0f)) cfc$gadgetsApplied = 0.0; }

    @Override
    public void setFCCAllocatedForce(double[] force) {
        // A null, short or non-finite vector becomes zero; otherwise the first three components
        // are copied, so the caller's array is not kept.
        cfc$gadgetsForce = force != null && force.length >= 3 && Double.isFinite(force[0])
            && Double.isFinite(force[1]) && Double.isFinite(force[2])
            ? new double[] { force[0], force[1], force[2] } : new double[3];
    }

    @Override public double[] getFCCDebugAllocatedForce() { double[] force = cfc$gadgetsForce; return Arrays.copyOf(force, force.length); }
    @Override public double getFCCDebugAppliedForceMagnitude() { return cfc$gadgetsApplied; }
    /**
     * Passes a maximum of 1 rather than the thruster's own maximum used in getAppliedThrottle.
     */
    @Override public float getFCCDebugThrottle() { return cfc$gadgetsCommand.output(cfc$gadgetsOutputTick(), 1.0f); }
    @Override public boolean isFCCDebugControlActive() { return cfc$gadgetsCommand.isActive(cfc$gadgetsOutputTick()); }

    /**
     * 入链后在 getAppliedThrottle 入口用 FCC 指令覆盖油门，上限为推进器自身的最大油门；读取失败时上限为 0。
     */
    @Inject(method = "getAppliedThrottle()F", at = @At("HEAD"), cancellable = true, require = 1)
    private void cfc$gadgetsEffectiveThrottle(CallbackInfoReturnable<Float> cir) {
        // Unlinked thrusters fall through to the original method.
        if (!isFCCLinked()) return;
        float maximum = 0.0f;
        try { maximum = GadgetsThrusterAccess.maximumThrottle(this); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        cir.setReturnValue(cfc$gadgetsCommand.output(cfc$gadgetsOutputTick(), maximum));
    }

    /** 物理刻前清零，刻后在入链且有油门时记录 getRealThrust，仅作调试量。 */
    @Inject(method = "sable$physicsTick", at = @At("HEAD"), require = 1)
    private void cfc$gadgetsBeforePhysics(CallbackInfo ci) { cfc$gadgetsApplied = 0.0; }

    @Inject(method = "sable$physicsTick", at = @At("RETURN"), require = 1)
    private void cfc$gadgetsAfterPhysics(CallbackInfo ci) {
        // Gating on the debug throttle means a zero command leaves the recorded thrust at the zero
        // set before the tick.
        if (isFCCLinked() && getFCCDebugThrottle() > 0.0f) cfc$gadgetsApplied = getRealThrust();
    }

    @Inject(method = "write", at = @At("TAIL"), require = 1)
    private void cfc$gadgetsWrite(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (cfc$gadgetsOwner != null) tag.putLong("CfcGadgetsOwner", cfc$gadgetsOwner.asLong());
        else tag.remove("CfcGadgetsOwner");
        // Only client-bound packets carry the working flag and throttle; saved data does not.
        if (clientPacket) { tag.putBoolean("CfcGadgetsWorking", isFCCDebugControlActive()); tag.putFloat("CfcGadgetsThrottle", getFCCDebugThrottle()); }
    }

    @Inject(method = "read", at = @At("TAIL"), require = 1)
    private void cfc$gadgetsRead(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        cfc$gadgetsOwner = tag.contains("CfcGadgetsOwner", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CfcGadgetsOwner")) : null;
        // Every read, saved or synced, drops the command, force and applied state, so a reloaded
        // thruster stays idle until it is commanded again.
        cfc$gadgetsCommand.clear();
        cfc$gadgetsForce = new double[3];
        cfc$gadgetsApplied = 0.0;
        // Client packets for a linked thruster re-seed the command and stamp the receipt tick used
        // by the output clock.
        if (clientPacket && level != null && level.isClientSide && isFCCLinked()) {
            cfc$gadgetsClientAt = cfc$gadgetsTick();
            cfc$gadgetsCommand.setActive(tag.getBoolean("CfcGadgetsWorking"));
            cfc$gadgetsCommand.setThrottle(tag.getFloat("CfcGadgetsThrottle"), cfc$gadgetsTick());
        }
    }
}
