/*
 * Lets a flight control computer drive a compact swivel flap's angle and speed by implementing the
 * decorative flap mount interface on its block entity. The computer calls
 * setFCCDecorativeControlActive, setFCCDecorativeTargetAngle and setFCCDecorativeSpeedRpm, which
 * fill the command object and the speed cap. While isFCCDecorativeControlActive holds, the native
 * target-angle and speed calculations are overridden with those values. On the server, the end of
 * each tick pushes changes in the active flag or target to clients. Clients read them from packet
 * NBT and rely on their copy of the flag, since they cannot check the linked computer.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCDecorativeFlapMount;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.neoforge.compat.PhysicalFlapGeometry;
import ace.flight.neoforge.compat.SynaxisFlapCommand;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.qwxon.compactflap.content.blocks.compact_swivel_flap.CompactSwivelFlapBlockEntity", remap = false)
public abstract class CompactFlapSwivelBearingBEMixin implements IFCCDecorativeFlapMount {

    @Shadow(remap = false) public ScrollValueBehaviour angleInput;
    @Shadow(remap = false) protected int leftSignal;
    @Shadow(remap = false) protected int rightSignal;
    @Shadow(remap = false) protected abstract void setTargetAngleDegrees(double value);

    /**
     * Holds the commanded target, its allowed range and the activation state; activation is
     * queried with the current game tick, so it can depend on when it was set.
     */
    @Unique
    private final SynaxisFlapCommand cfc$decorativeAngle = new SynaxisFlapCommand();
    /**
     * Client-side copy of the active flag from the last update packet; server code never reads it.
     */
    @Unique
    private boolean cfc$clientDecorative;
    /**
     * Active flag last sent to clients; tick compares against it to decide whether a resend is
     * due.
     */
    @Unique
    private boolean cfc$publishedDecorative;
    /**
     * Angle last sent to clients; NaN makes the first active tick always send, because the
     * isFinite check fails.
     */
    @Unique
    private double cfc$publishedAngle = Double.NaN;
    /**
     * Speed cap in RPM; infinity leaves native speed untouched because min(|native|, infinity)
     * equals |native|.
     */
    @Unique
    private volatile double cfc$decorativeSpeedRpm = Double.POSITIVE_INFINITY;

    @Override
    public void setFCCDecorativeSpeedRpm(double maximumRpm) {
        cfc$decorativeSpeedRpm = maximumRpm;
    }

    @Unique
    private BlockEntity cfc$entity() { return (BlockEntity) (Object) this; }

    @Unique
    private long cfc$gameTick() {
        // Without a level, tick 0 is used so the command object still gets a number.
        return cfc$entity().getLevel() == null ? 0L : cfc$entity().getLevel().getGameTime();
    }

    @Override
    public IFCCFlapBearing.FlapGeometry sampleFCCDecorativeGeometry(double partial) {
        return PhysicalFlapGeometry.sample(cfc$entity(), this, partial);
    }

    @Override
    public boolean isFCCDecorativeRotationAvailable() {
        // Computer control is allowed only when neither redstone side has a signal, the mount is
        // assembled and the entity is not removed.
        return leftSignal == 0 && rightSignal == 0 && isFCCMountAssembled() && !cfc$entity().isRemoved();
    }

    @Override
    public double getFCCDecorativeMaximumAngle() {
        // Limit comes from the scroll value's magnitude clamped to 1..180 degrees, e.g. -200 gives
        // 180 and 0 gives 1; with no scroll behaviour it is 45.
        return angleInput == null ? 45.0 : Math.max(1, Math.min(180, Math.abs(angleInput.getValue())));
    }

    @Override
    public double getFCCDecorativeMinimumAngle() {
        return -getFCCDecorativeMaximumAngle();
    }

    @Override
    public void setFCCDecorativeTargetAngle(double targetDegrees) {
        // The range is refreshed before storing the target so the command reflects the scroll
        // value in effect at this call.
        cfc$decorativeAngle.range(getFCCDecorativeMinimumAngle(), getFCCDecorativeMaximumAngle());
        cfc$decorativeAngle.target(targetDegrees);
    }

    @Override
    public double getFCCDecorativeTargetAngle() {
        // Clamps again on read because the scroll value may have shrunk after the target was set,
        // e.g. a stored 60 with a current limit of 30 reads as 30.
        return Math.max(getFCCDecorativeMinimumAngle(), Math.min(getFCCDecorativeMaximumAngle(), cfc$decorativeAngle.target()));
    }

    @Override
    public void setFCCDecorativeControlActive(boolean active) {
        // Turning control off also drops any speed cap, so a later activation starts unlimited
        // until a new cap arrives.
        if (!active) cfc$decorativeSpeedRpm = Double.POSITIVE_INFINITY;
        // Requests to activate are downgraded to inactive while redstone or assembly blocks
        // rotation.
        cfc$decorativeAngle.activate(active && isFCCDecorativeRotationAvailable(), cfc$gameTick());
    }

    @Override
    public boolean isFCCDecorativeControlActive() {
        BlockEntity entity = cfc$entity();
        Level level = entity.getLevel();
        // Any missing level, removed entity or unassembled mount means no control on either side.
        if (level == null || entity.isRemoved() || !isFCCMountAssembled()) return false;
        // Clients cannot inspect the computer, so they use the flag from the last packet.
        if (level.isClientSide) return cfc$clientDecorative;
        // The server needs a loaded, enabled computer at the linked position that still lists this
        // mount as connected, plus an available rotation and an active command.
        BlockPos owner = getFCCMountLinkedComputerPos();
        return owner != null && level.hasChunkAt(owner)
                && level.getBlockEntity(owner) instanceof CreativeFlightControlComputerBlockEntity computer
                && computer.isComputerEnabled()
                && computer.getDecorativeFlaps().isMountConnected(entity.getBlockPos())
                && isFCCDecorativeRotationAvailable() && cfc$decorativeAngle.active(cfc$gameTick());
    }

    /**
     * Replaces the native target at method start while controlled, so the native signal-based
     * calculation is skipped.
     */
    @Inject(method = "computeTargetAngleDegrees()D", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void cfc$decorativeTarget(CallbackInfoReturnable<Double> cir) {
        if (isFCCDecorativeControlActive()) cir.setReturnValue(getFCCDecorativeTargetAngle());
    }

    /**
     * Caps the native speed while controlled, keeping its sign so direction is preserved, e.g.
     * native -64 RPM with a cap of 16 becomes -16.
     */
    @ModifyExpressionValue(method = "applyCompactTargetAngle()V", at = @At(value = "INVOKE",
            target = "Ldev/qwxon/compactflap/content/blocks/compact_swivel_flap/CompactSwivelFlapBlockEntity;getSpeed()F"), remap = false, require = 1)
    private float cfc$decorativeSpeed(float nativeRpm) {
        return isFCCDecorativeControlActive()
                ? (float) Math.copySign(Math.min(Math.abs(nativeRpm), cfc$decorativeSpeedRpm), nativeRpm)
                : nativeRpm;
    }

    /**
     * Loading resets the command and cap; only update packets carry the flag and target, so a
     * saved world reload starts uncontrolled.
     */
    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"), remap = false, require = 1)
    private void cfc$readDecorative(CompoundTag tag, HolderLookup.Provider registries, boolean packet, CallbackInfo ci) {
        cfc$decorativeAngle.clear();
        cfc$decorativeSpeedRpm = Double.POSITIVE_INFINITY;
        cfc$clientDecorative = packet && tag.getBoolean("cfc_decorative_mount_active");
        cfc$decorativeAngle.range(getFCCDecorativeMinimumAngle(), getFCCDecorativeMaximumAngle());
        if (packet) cfc$decorativeAngle.target(tag.getDouble("cfc_decorative_mount_target"));
    }

    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"), remap = false, require = 1)
    private void cfc$writeDecorative(CompoundTag tag, HolderLookup.Provider registries, boolean packet, CallbackInfo ci) {
        // Only client packets carry the decorative state; saved data leaves it out.
        if (!packet) return;
        tag.putBoolean("cfc_decorative_mount_active", isFCCDecorativeControlActive());
        tag.putDouble("cfc_decorative_mount_target", getFCCDecorativeTargetAngle());
    }

    @Inject(method = "tick()V", at = @At("TAIL"), remap = false, require = 1)
    private void cfc$publishDecorative(CallbackInfo ci) {
        Level level = cfc$entity().getLevel();
        if (level == null || level.isClientSide) return;
        boolean active = isFCCDecorativeControlActive();
        double target = getFCCDecorativeTargetAngle();
        // Resends when the flag flips, or while active when nothing was sent yet or the target
        // moved over 0.1 degrees, e.g. published 10.0 and target 10.05 sends nothing, 10.2 sends.
        if (active != cfc$publishedDecorative
                || active && (!Double.isFinite(cfc$publishedAngle) || Math.abs(target - cfc$publishedAngle) > .1)) {
            cfc$publishedDecorative = active;
            cfc$publishedAngle = target;
            ((SmartBlockEntity) (Object) this).sendData();
        }
    }

    @Inject(method = "updateRedstoneSignals()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$ignoreAnalogSignalsWhenLinked(CallbackInfo ci) {
    }

    @Inject(method = "onRedstoneChanged()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$ignoreAnalogRedstoneChangesWhenLinked(CallbackInfo ci) {
    }

    @Inject(method = "applyCompactTargetAngle()V", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$keepFlightComputerTargetAngle(CallbackInfo ci) {
        // A cap of zero freezes the flap: the target is set to the current angle and the native
        // apply step is skipped.
        if (isFCCDecorativeControlActive() && cfc$decorativeSpeedRpm == 0) {
            setTargetAngleDegrees(getFCCMountCurrentAngleDeg());
            ci.cancel();
        }
    }

    @Unique
    private boolean cfc$isLinkedAnalogSwivelBearing() {
        return false;
    }
}
