/*
 * Lets the flight computer drive a Synaxis compact flap: while control is active, the flap's
 * angle() reports the commanded target instead of its native value. Control enters through
 * setFCCFlapControlActive and setFCCFlapTargetAngleDeg. It is rechecked each server tick, where
 * inactive commands are cleared and clients are resent the state. It is released when the block
 * entity is invalidated, removed, destroyed or unlinked. cfc$beginNativeWrite and
 * cfc$endNativeWrite bracket a native write: angle() stays native in between, and the link, range
 * and rotation settings are appended afterwards. cfc$readNativeLink restores those settings from a
 * tag.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.compat.CreativeFlapController;
import ace.flight.neoforge.compat.SynaxisFlapAccess;
import ace.flight.neoforge.compat.SynaxisFlapBridge;
import ace.flight.neoforge.compat.SynaxisFlapCommand;
import ace.flight.neoforge.compat.SynaxisFlapDiagnosticLogger;
import ace.flight.neoforge.compat.SynaxisFlapSettings;
import ace.flight.physics.AssembledSailCommand;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.verr1.synaxis.content.blocks.flap.CompactFlapBlockEntity", remap = false)
public abstract class SynaxisCompactFlapBEMixin extends SmartBlockEntity implements
        IFCCFlapBearing, SynaxisFlapBridge {
    /**
     * The owner is stored as an offset (owner minus the given position), so the absolute position
     * is rebuilt from worldPosition; null means unlinked.
     */
    @Unique private volatile BlockPos cfc$flapOwner;
    @Unique private final SynaxisFlapCommand cfc$flapCommand = new SynaxisFlapCommand();
    /**
     * Holds the sail coefficients published per assembled block, and is cleared whenever control
     * ends or becomes unavailable.
     */
    @Unique private final AssembledSailCommand cfc$sailCommand = new AssembledSailCommand();
    /**
     * Per-thread count of open native writes; while it is above zero, angle() keeps its native
     * result.
     */
    @Unique private final ThreadLocal<Integer> cfc$nativeWriteDepth = ThreadLocal.withInitial(() -> 0);
    /**
     * True only when SynaxisFlapAccess.bind succeeded at construction.
     */
    @Unique private boolean cfc$bound;
    /**
     * Stored inverted, so the default false leaves rotation control enabled.
     */
    @Unique private volatile boolean cfc$rotationControlDisabled;
    /**
     * Last value angle() computed before any override, kept so the native target can still be read
     * while the override applies.
     */
    @Unique private volatile double cfc$nativeAngle;
    /**
     * Active flag taken from client packets; clients use it instead of evaluating the command.
     */
    @Unique private boolean cfc$clientActive;
    /**
     * Active state last sent to clients, compared each server tick to detect a change.
     */
    @Unique private boolean cfc$publishedActive;
    @Unique private final SynaxisFlapDiagnostics.Gate cfc$diagnosticGate =
            new SynaxisFlapDiagnostics.Gate();

    protected SynaxisCompactFlapBEMixin(
            final BlockEntityType<?> type,
            final BlockPos pos,
            final BlockState state) {
        super(type, pos, state);
    }

    @Shadow public abstract double angle();

    /**
     * When the creative controller marks this flap decorative, the flap config returned by the
     * native supplier lambda is swapped for a decorative variant.
     */
    @Inject(
            method = "lambda$new$0()Lcom/verr1/synaxis/foundation/physics/control/flap/FlapConfig;",
            at = @At("RETURN"),
            cancellable = true,
            require = 1
    )
    private void cfc$decorativeAerodynamics(
            final CallbackInfoReturnable<Object> cir) {
        if (CreativeFlapController.decorative(this)) {
            cir.setReturnValue(SynaxisFlapAccess.decorativeConfig(cir.getReturnValue()));
        }
    }

    @Inject(
            method = "defineBodyState(Lcom/verr1/synaxis/foundation/state/StateSchema$Builder;)V",
            at = @At("TAIL"),
            require = 1
    )
    private void cfc$defineRangeState(
            @Coerce final Object builder, final CallbackInfo ci) {
        SynaxisFlapSettings.defineState(this, builder);
    }

    @Inject(
            method = "defineBodyCommands(Lcom/verr1/synaxis/foundation/command/CommandRegistry;)V",
            at = @At("TAIL"),
            require = 1
    )
    private void cfc$defineRangeCommands(
            @Coerce final Object registry, final CallbackInfo ci) {
        SynaxisFlapSettings.defineCommands(this, registry);
    }

    @Inject(
            method = "defineUi(Lcom/verr1/synaxis/foundation/ui/UiSchema$Builder;)V",
            at = @At("TAIL"),
            require = 1
    )
    private void cfc$defineRangePage(
            @Coerce final Object builder, final CallbackInfo ci) {
        SynaxisFlapSettings.defineUi(builder);
    }

    /**
     * Binding runs at the end of the constructor; if it fails, the support, availability, assembly
     * and active checks report false and the surface count is zero.
     */
    @Inject(
            method = "<init>(Lnet/minecraft/world/level/block/entity/BlockEntityType;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("TAIL"),
            require = 1
    )
    private void cfc$bindNativeControl(final CallbackInfo ci) {
        this.cfc$bound = SynaxisFlapAccess.bind(this);
    }

    @Unique
    private long cfc$tick() {
        // Game time serves as the command clock; it is 0 while there is no level.
        return this.level == null ? 0L : this.level.getGameTime();
    }

    @Inject(method = "angle()D", at = @At("RETURN"), cancellable = true, require = 1)
    private void cfc$effectiveAngle(final CallbackInfoReturnable<Double> cir) {
        // The native angle is recorded on every call, even when the result is then replaced by the
        // command target.
        this.cfc$nativeAngle = cir.getReturnValueD();
        if (this.cfc$nativeWriteDepth.get() == 0
                && this.isFCCFlapControlActive()
                && this.cfc$isFlapRotationEnabled()) {
            cir.setReturnValue(this.cfc$flapCommand.target());
        }
    }

    @Inject(method = "serverTick()V", at = @At("TAIL"), require = 1)
    private void cfc$publishControl(final CallbackInfo ci) {
        ActuatorLinkOwner.maintain(this);
        boolean active = this.isFCCFlapControlActive();
        SynaxisFlapDiagnosticLogger.sample(
                this,
                this,
                this.cfc$flapCommand,
                this.cfc$diagnosticGate,
                "sample"
        );
        // An inactive server clears the command so no old target remains once control is lost.
        if (!active) {
            this.cfc$flapCommand.clear();
        }
        // Resyncs whenever the active state flips, and every 10 game ticks while active. For
        // example, a flap active from tick 23 sends at 23 and then at 30, 40 and 50, so clients
        // keep receiving the current target.
        if (active != this.cfc$publishedActive
                || (active && this.cfc$tick() % 10L == 0L)) {
            this.cfc$publishedActive = active;
            this.sendData();
        }
    }

    /**
     * Any of the three teardown paths releases both commands before the native method runs.
     */
    @Inject(
            method = {
                    "invalidate()V",
                    "remove()V",
                    "destroy()V"
            },
            at = @At("HEAD"),
            require = 1
    )
    private void cfc$stopNativeControl(final CallbackInfo ci) {
        this.cfc$releaseFlap();
    }

    @Override
    public boolean isFCCFlapBearingSupported() {
        return this.cfc$bound;
    }

    @Override
    public boolean supportsFCCFlapAngleControl() {
        return this.cfc$bound;
    }

    @Override
    public boolean isFCCFlapControlAvailable() {
        // Clients always count as available; on the server, a redstone input on the flap makes
        // computer control unavailable.
        return this.cfc$bound
                && this.level != null
                && (this.level.isClientSide
                || !SynaxisFlapAccess.hasRedstoneInput(this));
    }

    @Override
    public boolean isFCCFlapRotationControlAvailable() {
        return this.cfc$isFlapRotationEnabled()
                && this.isFCCFlapControlAvailable();
    }

    @Override
    public boolean predictsFCCFlapWhenUnavailable() {
        return true;
    }

    @Override
    public boolean cfc$isFlapRotationEnabled() {
        return !this.cfc$rotationControlDisabled;
    }

    @Override
    public void cfc$setFlapRotationEnabled(final boolean enabled) {
        // An unchanged value returns early; a real change drops both commands and the client flag,
        // then saves and syncs.
        if (enabled == this.cfc$isFlapRotationEnabled()) {
            return;
        }
        this.cfc$rotationControlDisabled = !enabled;
        this.cfc$flapCommand.clear();
        this.cfc$sailCommand.clear();
        this.cfc$clientActive = false;
        this.setChanged();
        this.sendData();
    }

    @Override
    public boolean hasFCCInstantFlapAngleResponse() {
        return true;
    }

    @Override
    public double getFCCFlapMinTargetAngleDeg() {
        return this.cfc$flapCommand.range().min();
    }

    @Override
    public double getFCCFlapMaxTargetAngleDeg() {
        return this.cfc$flapCommand.range().max();
    }

    @Override
    public void cfc$setFlapRange(final double min, final double max) {
        this.cfc$flapCommand.range(min, max);
        this.setChanged();
        this.sendData();
    }

    @Override
    public void setFCCFlapBearingLinked(
            final BlockPos pos,
            final BlockPos owner) {
        // Relinking to the same owner does nothing; otherwise the old link is cleared first, which
        // notifies the old owner, before the new offset is stored.
        if (owner.equals(this.getFCCFlapBearingLinkedComputerPos())) {
            return;
        }
        this.clearFCCFlapBearingLinked();
        this.cfc$flapOwner = owner.subtract(pos);
        this.setChanged();
        this.sendData();
    }

    @Override
    public void clearFCCFlapBearingLinked() {
        // The old position is read before the offset is nulled, because it is derived from that
        // offset.
        BlockPos old = this.getFCCFlapBearingLinkedComputerPos();
        this.cfc$flapOwner = null;
        this.cfc$releaseFlap();
        // The old owner is notified only on the server and only if its chunk is loaded. A link
        // host drops the flap fully, while a swivel mount drops only its reference.
        if (old != null && this.level != null
                && !this.level.isClientSide
                && this.level.hasChunkAt(old)) {
            BlockEntity owner = this.level.getBlockEntity(old);
            if (owner instanceof FlapBearingLinkHost computer) {
                computer.removeFlapBearingAt(this.worldPosition);
            } else if (owner instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedFlapBearingReferenceOnly(
                        this.worldPosition);
            }
        }
        this.setChanged();
        this.sendData();
    }

    @Override
    public boolean isFCCFlapBearingLinked() {
        return this.cfc$flapOwner != null;
    }

    @Override
    public BlockPos getFCCFlapBearingLinkedComputerPos() {
        return this.cfc$flapOwner == null
                ? null
                : this.worldPosition.offset(this.cfc$flapOwner);
    }

    @Override
    public boolean isFCCFlapBearingAssembled() {
        // Clients count as assembled once bound and not removed; the server also requires
        // SynaxisFlapAccess.ready.
        return this.cfc$bound
                && !this.isRemoved()
                && (this.level != null && this.level.isClientSide
                || SynaxisFlapAccess.ready(this));
    }

    @Override
    public IFCCFlapBearing.FlapGeometry sampleFCCFlapGeometry(
            final double partial) {
        IFCCFlapBearing.FlapGeometry sample =
                SynaxisFlapAccess.geometry(this, partial);
        // When native geometry is unavailable, the fallback sample uses the current angle, a +Z
        // axis, the block centre and no surfaces.
        return sample != null ? sample : new IFCCFlapBearing.FlapGeometry(
                this.getFCCFlapCurrentAngleDeg(),
                new Vec3(0.0, 0.0, 1.0),
                Vec3.atCenterOf(this.worldPosition),
                List.of()
        );
    }

    @Override
    public Vec3 getFCCFlapRotationAxis() {
        return this.sampleFCCFlapGeometry(1.0D).rotationAxis();
    }

    @Override
    public Vec3 getFCCFlapRotationAnchor() {
        return Vec3.atCenterOf(this.worldPosition);
    }

    @Override
    public List<IFCCFlapBearing.FlapSurface> getFCCFlapSurfaces() {
        return this.sampleFCCFlapGeometry(1.0D).surfaces();
    }

    @Override
    public int getFCCFlapSurfaceCount() {
        // Zero when binding failed, without calling into the native flap.
        return this.cfc$bound
                ? SynaxisFlapAccess.surfaceCount(this)
                : 0;
    }

    @Override
    public double getFCCFlapCurrentAngleDeg() {
        return this.angle();
    }

    @Override
    public double getFCCFlapNativeTargetAngleDeg() {
        // angle() is called only to refresh cfc$nativeAngle, since its own return may be the
        // commanded target.
        this.angle();
        return this.cfc$nativeAngle;
    }

    @Override
    public double getFCCFlapTargetAngleDeg() {
        return this.isFCCFlapControlActive()
                && this.cfc$isFlapRotationEnabled()
                ? this.cfc$flapCommand.target()
                : this.getFCCFlapNativeTargetAngleDeg();
    }

    @Override
    public void setFCCFlapTargetAngleDeg(final double target) {
        if (!this.isFCCFlapControlAvailable()) {
            this.cfc$flapCommand.clear();
            return;
        }
        if (!this.cfc$isFlapRotationEnabled()) {
            // Keep the configured native angle usable as a static setting
            // while explicitly blocking the external rotational authority.
            return;
        }
        // Syncs only when the stored target differs after the setter runs, so repeating the same
        // command sends nothing.
        final double previous = this.cfc$flapCommand.target();
        this.cfc$flapCommand.target(target);
        if (previous != this.cfc$flapCommand.target()) {
            this.sendData();
        }
    }

    @Override
    public void setFCCFlapControlActive(final boolean active) {
        // Deactivation also clears the sail coefficients. Activation succeeds only when the flap
        // is linked, available and assembled, and the current tick is handed to the command.
        if (!active) this.cfc$sailCommand.clear();
        final boolean before = this.isFCCFlapControlActive();
        this.cfc$flapCommand.activate(active
                && this.cfc$flapOwner != null
                && this.isFCCFlapControlAvailable()
                && this.isFCCFlapBearingAssembled(), this.cfc$tick());
        if (before != this.isFCCFlapControlActive()) this.sendData();
    }

    @Override
    public boolean isFCCFlapControlActive() {
        // Removed, unlinked or unbound flaps are never active.
        if (this.isRemoved()
                || this.cfc$flapOwner == null
                || !this.cfc$bound) {
            return false;
        }
        if (this.level != null && this.level.isClientSide) {
            return this.cfc$clientActive;
        }
        // On the server, losing availability clears both commands as a side effect of this query.
        if (!this.isFCCFlapControlAvailable()) {
            this.cfc$flapCommand.clear();
            this.cfc$sailCommand.clear();
            return false;
        }
        // Even with an active command, control reports inactive until the native flap is ready.
        return this.cfc$flapCommand.active(this.cfc$tick())
                && SynaxisFlapAccess.ready(this);
    }

    @Override
    public void cfc$releaseFlap() {
        this.cfc$sailCommand.clear();
        this.cfc$flapCommand.clear();
        this.cfc$clientActive = false;
        SynaxisFlapDiagnosticLogger.sample(
                this,
                this,
                this.cfc$flapCommand,
                this.cfc$diagnosticGate,
                "release"
        );
    }

    @Unique
    private Object cfc$sailStep() {
        // Uses the physics system that is currently stepping, but only when it belongs to this
        // block's level; otherwise null is passed on.
        var system = SubLevelPhysicsSystem.currentlySteppingSystem;
        return system != null && system.getLevel() == this.level
                ? AssembledSailCommand.step(system)
                : null;
    }

    @Override
    public boolean setFCCAssembledSailCoefficients(
            final Map<Long, Double> coefficients) {
        // When control is inactive, the coefficients are discarded and false is returned.
        if (!this.isFCCFlapControlActive()) {
            this.cfc$sailCommand.clear();
            return false;
        }
        return this.cfc$sailCommand.publish(
                SynaxisFlapAccess.assembly(this),
                this.cfc$sailStep(),
                coefficients
        );
    }

    @Override
    public double getFCCAssembledSailCoefficient(final long localPos) {
        return this.cfc$sailCommand.coefficient(
                SynaxisFlapAccess.assembly(this),
                this.cfc$sailStep(),
                localPos,
                this.isFCCFlapControlActive()
        );
    }

    @Override
    public void cfc$beginNativeWrite() {
        this.cfc$nativeWriteDepth.set(this.cfc$nativeWriteDepth.get() + 1);
    }

    @Override
    public void cfc$endNativeWrite(
            final CompoundTag tag, final boolean clientPacket) {
        // Decrements the write depth, clamped at zero so an unmatched end cannot go negative, then
        // appends the bridge state to the native tag.
        this.cfc$nativeWriteDepth.set(Math.max(
                0,
                this.cfc$nativeWriteDepth.get() - 1
        ));
        tag.putDouble("cfc_flap_min", this.getFCCFlapMinTargetAngleDeg());
        tag.putDouble("cfc_flap_max", this.getFCCFlapMaxTargetAngleDeg());
        tag.putBoolean(
                "cfc_flap_control_rotation",
                this.cfc$isFlapRotationEnabled()
        );
        // The owner offset is written only when linked; loading detects a link by the presence of
        // cfc_flap_ox.
        if (this.cfc$flapOwner != null) {
            tag.putBoolean("cfc_flap_linked", true);
            tag.putInt("cfc_flap_ox", this.cfc$flapOwner.getX());
            tag.putInt("cfc_flap_oy", this.cfc$flapOwner.getY());
            tag.putInt("cfc_flap_oz", this.cfc$flapOwner.getZ());
        }
        // The target and the active flag go only into client packets, not into saved data.
        if (clientPacket) {
            tag.putDouble("cfc_flap_target", this.cfc$flapCommand.target());
            tag.putBoolean(
                    "cfc_flap_control_active",
                    this.isFCCFlapControlActive()
            );
        }
    }

    @Override
    public void cfc$readNativeLink(
            final CompoundTag tag, final boolean clientPacket) {
        // Any running command is released before the settings are restored, so no command carries
        // over from before the read.
        this.cfc$releaseFlap();
        this.cfc$rotationControlDisabled =
                !SynaxisFlapSettings.readRotationEnabled(tag);
        SynaxisFlapCommand.Range range = SynaxisFlapSettings.readRange(tag);
        this.cfc$flapCommand.range(range.min(), range.max());
        this.cfc$flapOwner = tag.contains("cfc_flap_ox")
                ? new BlockPos(
                tag.getInt("cfc_flap_ox"),
                tag.getInt("cfc_flap_oy"),
                tag.getInt("cfc_flap_oz")
        ) : null;
        // Resets this thread's write depth to its initial zero.
        this.cfc$nativeWriteDepth.remove();
        if (clientPacket) {
            this.cfc$flapCommand.target(tag.getDouble("cfc_flap_target"));
            this.cfc$clientActive = tag.getBoolean("cfc_flap_control_active");
        }
    }
}
