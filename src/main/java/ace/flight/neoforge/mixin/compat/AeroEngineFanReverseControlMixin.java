/*
 * Adds a short server-side reverse-thrust lease and a client-side visual reverse override to an
 * engine fan block entity, and answers its reverse-thrust question from them instead of from the
 * fan's own logic. Server callers keep a lease alive by calling cfc$renewFCCReverseControl. The
 * lease lapses once two game ticks pass without renewal, when the level differs or when the entity
 * is removed. A measurement override from AeroEngineReverseMeasurementOverride takes precedence
 * over both states. Whenever the reverse answer may change, the shadowed dirty flag is set so the
 * cached thrust direction is recomputed.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.AeroEngineFanReverseControlBridge;
import ace.flight.neoforge.compat.AeroEngineReverseMeasurementOverride;
import ace.flight.neoforge.compat.AeroEngineReverseVisualState;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCSupport;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.cxw.aeroengineering.content.blockentity.EngineFanBlockEntity", remap = false)
public abstract class AeroEngineFanReverseControlMixin implements AeroEngineFanReverseControlBridge {
    /**
     * Lease window: a renewal at game time 100 stays valid at 101 and 102 and lapses at 103, so
     * callers must renew at least every two ticks.
     */
    @Unique
    private static final long CFC$REVERSE_CONTROL_LEASE_TICKS = 2L;

    @Shadow
    private boolean thrustDirectionDirty;

    /**
     * True only between a successful renewal and the next release; most paths return early when it
     * is false, so an idle fan pays almost nothing.
     */
    @Unique
    private volatile boolean cfc$fccReverseWorkActive;
    @Unique
    private volatile boolean cfc$fccDesiredReverse;
    /**
     * Long.MIN_VALUE marks "never renewed" and always fails the validity check.
     */
    @Unique
    private volatile long cfc$fccReverseRenewalGameTime = Long.MIN_VALUE;
    /**
     * Level the lease was taken in; any other level makes the lease invalid.
     */
    @Unique
    private volatile Level cfc$fccReverseLeaseLevel;
    /**
     * Client-only snapshot; null means no visual override is in effect.
     */
    @Unique
    private AeroEngineReverseVisualState cfc$reverseVisualState;

    @Override
    public void cfc$readReverseVisualState(boolean active, boolean reverse) {
        final Level level = ((BlockEntity) (Object) this).getLevel();
        // Only the client keeps visual state; on the server or with no level the call does nothing
        // and does not dirty the cache.
        if (level == null || !level.isClientSide) return;
        cfc$reverseVisualState = active
            ? new AeroEngineReverseVisualState(reverse, level.getGameTime())
            : null;
        cfc$markThrustDirectionDirty();
    }

    @Override
    public void cfc$renewFCCReverseControl(boolean fccWorkActive, boolean desiredReverse) {
        final BlockEntity self = (BlockEntity) (Object) this;
        final Level level = self.getLevel();
        // An inactive request, a missing level, the client side or a removed entity drops any
        // existing lease instead of renewing it.
        if (!fccWorkActive || level == null || level.isClientSide || self.isRemoved()) {
            cfc$releaseFCCReverseControl();
            return;
        }
        // Validity is read before the fields are overwritten, because afterwards the lease would
        // always look valid; a fresh lease or a flipped direction dirties the cache, while steady
        // renewals do not.
        final boolean wasActive = cfc$hasValidFCCReverseLease(level);
        final boolean directionChanged = !wasActive || cfc$fccDesiredReverse != desiredReverse;
        cfc$fccDesiredReverse = desiredReverse;
        cfc$fccReverseLeaseLevel = level;
        cfc$fccReverseRenewalGameTime = level.getGameTime();
        cfc$fccReverseWorkActive = true;
        if (directionChanged) cfc$markThrustDirectionDirty();
    }

    @Override
    public void cfc$releaseFCCReverseControl() {
        // Only a lease that was active can have changed the cached direction, so releasing an idle
        // fan does not force a recompute.
        final boolean mayHaveCachedOverride = cfc$fccReverseWorkActive;
        cfc$fccReverseWorkActive = false;
        cfc$fccDesiredReverse = false;
        cfc$fccReverseRenewalGameTime = Long.MIN_VALUE;
        cfc$fccReverseLeaseLevel = null;
        if (mayHaveCachedOverride) cfc$markThrustDirectionDirty();
    }

    @Override
    public boolean cfc$isFCCReverseControlActive() {
        // Expiring first clears a stale lease's fields and dirties the cache before the answer is
        // given.
        cfc$expireFCCReverseLeaseIfNeeded();
        final Level level = ((BlockEntity) (Object) this).getLevel();
        return level != null && cfc$hasValidFCCReverseLease(level);
    }

    @Override
    public boolean cfc$isFCCReverseDesired() {
        return cfc$isFCCReverseControlActive() && cfc$fccDesiredReverse;
    }

    @Inject(method = "refreshThrustDirectionCache()Z",
            at = @At("HEAD"),
            remap = false,
            require = 1)
    private void cfc$expireReverseLeaseBeforeDirectionRefresh(CallbackInfoReturnable<Boolean> cir) {
        cfc$expireFCCReverseLeaseIfNeeded();
        final Level level = ((BlockEntity) (Object) this).getLevel();
        // The snapshot is dropped on the server, without a level, or once overrideAt returns null
        // for the current game time.
        if (cfc$reverseVisualState != null
            && (level == null || !level.isClientSide || cfc$reverseVisualState.overrideAt(level.getGameTime()) == null)) {
            cfc$reverseVisualState = null;
            cfc$markThrustDirectionDirty();
        }
    }

    @Inject(method = "isReverseThrustActive(Lcom/cxw/aeroengineering/content/engine/EngineStructure$Result;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1)
    private void cfc$overrideReverseThrustPredicate(@Coerce Object structure,
                                                    CallbackInfoReturnable<Boolean> cir) {
        // Priority is measurement override, then client visual snapshot, then server lease; a
        // measurement override returns early even when the structure does not match, leaving the
        // original predicate to run.
        final Boolean measurementOverride = AeroEngineReverseMeasurementOverride.currentFor(this);
        if (measurementOverride != null) {
            if (AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(structure)) {
                cir.setReturnValue(measurementOverride);
            }
            return;
        }
        final Level level = ((BlockEntity) (Object) this).getLevel();
        if (level != null && level.isClientSide) {
            final AeroEngineReverseVisualState snapshot = cfc$reverseVisualState;
            final Boolean reverse =
                snapshot == null ? null : snapshot.overrideAt(level.getGameTime());
            if (reverse != null && AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(structure)) {
                cir.setReturnValue(reverse);
            }
            return;
        }
        // Without a lease the fan's own predicate runs untouched.
        if (!cfc$fccReverseWorkActive) return;
        // A lease on a fan whose structure is not an exhaust-reverse one is released rather than
        // kept.
        if (!AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(structure)) {
            cfc$releaseFCCReverseControl();
            return;
        }
        // If the lease has lapsed, this call releases it and the original predicate decides.
        if (cfc$isFCCReverseControlActive()) cir.setReturnValue(cfc$fccDesiredReverse);
    }

    @Unique
    private boolean cfc$hasValidFCCReverseLease(Level level) {
        if (!cfc$fccReverseWorkActive
            || level.isClientSide
            || level != cfc$fccReverseLeaseLevel
            || ((BlockEntity) (Object) this).isRemoved()) return false;
        final long renewedAt = cfc$fccReverseRenewalGameTime;
        final long now = level.getGameTime();
        // now >= renewedAt rejects a renewal stamped after the current game time.
        return renewedAt != Long.MIN_VALUE
            && now >= renewedAt
            && now - renewedAt <= CFC$REVERSE_CONTROL_LEASE_TICKS;
    }

    @Unique
    private void cfc$expireFCCReverseLeaseIfNeeded() {
        // Cheap early exit; the level lookup and checks only run while a lease is held.
        if (!cfc$fccReverseWorkActive) return;
        final Level level = ((BlockEntity) (Object) this).getLevel();
        if (level == null || !cfc$hasValidFCCReverseLease(level)) {
            cfc$releaseFCCReverseControl();
        }
    }

    @Unique
    private void cfc$markThrustDirectionDirty() {
        thrustDirectionDirty = true;
    }
}
