/*
 * Lets a flight computer drive a vector bearing block entity from the server by queuing an
 * assembly request and a per-tick thrust direction command, which the target's own hooks consume.
 * The assembly request is carried out at the head of the next tick only if it is at most one game
 * tick old. At the end of calculateTarget, the direction command is turned into target angles
 * through AeroEngineVectorBearingMath.solve, replacing the angles the target computed. A command
 * older than one tick is discarded, so callers must resend it every tick. Releasing clears both
 * the command and any pending assembly.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.AeroEngineVectorBearingBridge;
import ace.flight.neoforge.compat.AeroEngineVectorBearingMath;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cxw.aeroengineering.content.blockentity.VectorBearingBlockEntity", remap = false)
public abstract class AeroEngineVectorBearingFCCMixin implements AeroEngineVectorBearingBridge {
    /**
     * Maximum age for both kinds of request: one stamped at game time 50 is honoured at 50 or 51
     * and discarded at 52.
     */
    @Unique
    private static final long CFC$MAX_COMMAND_AGE_TICKS = 1L;

    @Shadow public abstract void requestAssembly();
    @Shadow public abstract boolean isRunning();
    @Shadow public abstract boolean isAttachedNozzleComplete();
    @Shadow public abstract int getMaxAngle();

    /**
     * These target angles are overwritten by cfc$applyDirectionLease whenever a fresh command
     * solves.
     */
    @Shadow private float targetXAngle;
    @Shadow private float targetYAngle;
    @Shadow private float targetZAngle;

    @Unique
    private volatile boolean cfc$assemblyRequested;
    @Unique
    private volatile long cfc$assemblyRequestGameTime = Long.MIN_VALUE;
    /**
     * Held as an immutable record behind a volatile reference, so a reader always sees one
     * complete command.
     */
    @Unique
    private volatile DirectionCommand cfc$directionCommand;

    @Override
    public void cfc$requestAssembly() {
        final BlockEntity self = (BlockEntity) (Object) this;
        final Level level = self.getLevel();
        // Requests from the client side or for a removed entity clear any pending request instead
        // of queuing one.
        if (level == null || level.isClientSide || self.isRemoved()) {
            cfc$assemblyRequested = false;
            cfc$assemblyRequestGameTime = Long.MIN_VALUE;
            return;
        }
        // The time is written before the flag, so a tick that sees the flag set reads this
        // request's time.
        cfc$assemblyRequestGameTime = level.getGameTime();
        cfc$assemblyRequested = true;
    }

    @Override
    public boolean cfc$isRunning() {
        return isRunning();
    }

    @Override
    public boolean cfc$isAttachedNozzleComplete() {
        return isAttachedNozzleComplete();
    }

    @Override
    public int cfc$getMaxAngleDeg() {
        return getMaxAngle();
    }

    @Override
    public boolean cfc$setTargetDirection(Vec3 neutralThrustDirection,
                                          Vec3 desiredThrustDirection,
                                          long commandGameTick) {
        final DirectionCommand command = DirectionCommand.create(
            neutralThrustDirection,
            desiredThrustDirection,
            commandGameTick);
        // create rejects null, non-finite or near-zero vectors; the previous command is then kept
        // and the caller gets false.
        if (command == null) return false;
        cfc$directionCommand = command;
        return true;
    }

    @Override
    public void cfc$releaseTargetDirection() {
        cfc$directionCommand = null;
        cfc$assemblyRequested = false;
        cfc$assemblyRequestGameTime = Long.MIN_VALUE;
    }

    @Inject(method = "tick()V", at = @At("HEAD"), remap = false, require = 1)
    private void cfc$consumeAssemblyRequest(CallbackInfo ci) {
        if (!cfc$assemblyRequested) return;
        // The flag and time are cleared before the age check, so each request is consumed at most
        // once, even when it is too old to act on.
        cfc$assemblyRequested = false;
        final long requestedAt = cfc$assemblyRequestGameTime;
        cfc$assemblyRequestGameTime = Long.MIN_VALUE;
        final Level level = ((BlockEntity) (Object) this).getLevel();
        if (level == null || level.isClientSide) return;
        final long age = level.getGameTime() - requestedAt;
        // A negative age means the stored time lies ahead of the level's clock; that case and
        // Long.MIN_VALUE are treated as stale.
        if (requestedAt == Long.MIN_VALUE || age < 0L
            || age > CFC$MAX_COMMAND_AGE_TICKS) return;
        requestAssembly();
    }

    @Inject(method = "calculateTarget()V", at = @At("TAIL"), remap = false, require = 1)
    private void cfc$applyDirectionLease(CallbackInfo ci) {
        final DirectionCommand command = cfc$directionCommand;
        if (command == null) return;
        final Level level = ((BlockEntity) (Object) this).getLevel();
        if (level == null || level.isClientSide) return;
        final long age = level.getGameTime() - command.gameTick();
        if (age < 0L || age > CFC$MAX_COMMAND_AGE_TICKS) {
            // The identity check keeps a newer command stored meanwhile from being wiped.
            if (cfc$directionCommand == command) cfc$directionCommand = null;
            return;
        }
        final AeroEngineVectorBearingMath.Angles angles =
            AeroEngineVectorBearingMath.solve(
                command.neutralX(), command.neutralY(), command.neutralZ(),
                command.desiredX(), command.desiredY(), command.desiredZ(),
                getMaxAngle());
        // If solve returns null, the target's own angles stand; if the command was released or
        // replaced during solving, its angles are not applied.
        if (angles == null || cfc$directionCommand != command) return;
        targetXAngle = angles.x();
        targetYAngle = angles.y();
        targetZAngle = angles.z();
    }

    private record DirectionCommand(double neutralX, double neutralY, double neutralZ,
                                    double desiredX, double desiredY, double desiredZ,
                                    long gameTick) {
        /**
         * A squared length below 1.0e-12 means a vector shorter than 1.0e-6, which has no usable
         * direction.
         */
        private static DirectionCommand create(Vec3 neutral, Vec3 desired, long gameTick) {
            if (neutral == null
                || desired == null
                || !finite(neutral.x) || !finite(neutral.y) || !finite(neutral.z)
                || !finite(desired.x) || !finite(desired.y) || !finite(desired.z)
                || neutral.lengthSqr() < 1.0e-12
                || desired.lengthSqr() < 1.0e-12) return null;
            return new DirectionCommand(
                neutral.x, neutral.y, neutral.z,
                desired.x, desired.y, desired.z,
                gameTick);
        }

        private static boolean finite(double value) {
            return Double.isFinite(value);
        }
    }
}
