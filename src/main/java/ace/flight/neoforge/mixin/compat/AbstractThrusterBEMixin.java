/*
 * Lets a flight control computer drive another mod's thruster block entity and its multiblock
 * clusters. Linking stores the offset to the computer and puts every block of the cluster into
 * peripheral control mode with zero digital input. Each later throttle command is clamped and
 * pushed to every block of the cluster. Injections into the physics tick, the throttle getters and
 * the thrust sync block native output unless control is active, the throttle is positive, a sync
 * has happened since the last reset, and the link setup is still valid. Members not shadowed are
 * reached by reflection, and a failed lookup just turns that feature off. The link is saved to NBT
 * on server writes only.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FCCThrustResponse;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.neoforge.compat.PropulsionThrustAccess;
import ace.flight.neoforge.compat.PropulsionVectorMath;
import ace.flight.util.BlockEntityRemovalUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
    targets = "dev/propulsionteam/propulsionsimulated/content/thruster/AbstractThrusterBlockEntity",
    remap = false
)
public abstract class AbstractThrusterBEMixin extends BlockEntity implements IFCCThruster {

    @Shadow protected abstract double getRawThrustCap();
    @Shadow public abstract void setDigitalInput(float digitalInput);
    @Shadow public abstract float getPower();
    @Shadow public abstract float getCurrentThrust();
    @Shadow public int width;

    @Shadow protected abstract double getNozzleOffsetFromCenter();

    /**
     * The offset from this thruster to its computer, not an absolute position; null means
     * unlinked, and every gate below tests this field to decide whether to interfere at all.
     */
    @Unique private volatile BlockPos cfc$offsetToComputer = null;
    /**
     * Kept only so the debug getter can report the last allocated force.
     */
    @Unique private volatile double[] cfc$allocatedForce = null;
    @Unique private volatile double[] cfc$steeringForce = null;       // overrides the allocated force for vector steering when set
    @Unique private volatile boolean cfc$controlActive = false;
    @Unique private volatile double cfc$appliedMagnitude = 0.0;
    /**
     * True only after setThrustAndSync runs while control is active and the throttle is positive;
     * many paths clear it, and the physics tick is cancelled until it is set again.
     */
    @Unique private volatile boolean cfc$cacheReady = false;
    /**
     * Looked up once on the first direction query; if the lookup throws, the checked flag is
     * already set, so the method stays null and later queries return null.
     */
    @Unique private Method cfc$currentDirectionMethod;
    @Unique private boolean cfc$currentDirectionChecked;
    @Unique private volatile float cfc$commandedThrottle = 0f;
    /**
     * The cluster width at link time, or 0 when unlinked; a change in width makes the link
     * invalid, and the cluster walks use it to reach blocks of the old footprint after the cluster
     * shrinks.
     */
    @Unique private volatile int cfc$linkedWidth = 0;
    /**
     * Counts throttle calls, not game ticks, during which peripheral mode is applied again to the
     * whole cluster after linking.
     */
    @Unique private int cfc$clusterModeResyncTicks = 0;

    @Unique private volatile Method cfc$setVecCoords = null;
    @Unique private volatile boolean cfc$vecCoordsChecked = false;
    @Unique private volatile Field cfc$controllerPosField = null;
    @Unique private volatile boolean cfc$controllerPosChecked = false;

    /**
     * Shared by all instances; cfc$initReflect fills these fields once for the whole class.
     */
    @Unique private static volatile boolean CFC$REFLECT_INIT = false;
    @Unique private static volatile Object CFC$PERIPHERAL = null;
    @Unique private static volatile Object CFC$NORMAL = null;
    @Unique private static volatile java.lang.reflect.Method CFC$SET_CONTROL_MODE = null;
    @Unique private static volatile java.lang.reflect.Method CFC$SET_DIGITAL_INPUT = null;

    protected AbstractThrusterBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Resolves the control-mode enum constants and the two methods. A failure leaves the fields
     * not yet set as null, and the init flag is still set, so the lookup is never tried again.
     */
    @Unique
    private static void cfc$initReflect() {
        if (CFC$REFLECT_INIT) return;
        try {
            Class<?> beClass = Class.forName(
                "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity");
            Class<?> modeClass = Class.forName(
                "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity$ControlMode");
            // The raw Class cast is needed because modeClass is only known as Class<?>.
            CFC$PERIPHERAL = Enum.valueOf((Class) modeClass, "PERIPHERAL");
            CFC$NORMAL = Enum.valueOf((Class) modeClass, "NORMAL");

            java.lang.reflect.Method m = beClass.getDeclaredMethod("setControlMode", modeClass);
            m.setAccessible(true);
            CFC$SET_CONTROL_MODE = m;

            java.lang.reflect.Method input = beClass.getDeclaredMethod("setDigitalInput", float.class);
            input.setAccessible(true);
            CFC$SET_DIGITAL_INPUT = input;
        } catch (Throwable ignored) {
        }
        CFC$REFLECT_INIT = true;
    }

    /**
     * Takes any block entity, not just this one, so neighbouring cluster blocks can be switched
     * too; it does nothing if setControlMode could not be resolved.
     */
    @Unique
    private static void cfc$applyControlModeTo(Object target, boolean peripheral) {
        cfc$initReflect();
        try {
            if (CFC$SET_CONTROL_MODE != null)
                CFC$SET_CONTROL_MODE.invoke(target, peripheral ? CFC$PERIPHERAL : CFC$NORMAL);
        } catch (Throwable ignored) {}
    }

    @Unique
    private void cfc$applyControlMode(boolean peripheral) {
        cfc$applyControlModeTo(this, peripheral);
    }

    /**
     * Uses the cached declared method if there is one, otherwise a public lookup on the target's
     * own class; any failure is ignored.
     */
    @Unique
    private static void cfc$setDigitalInputTo(Object target, float digitalInput) {
        cfc$initReflect();
        try {
            java.lang.reflect.Method m = CFC$SET_DIGITAL_INPUT;
            if (m == null) {
                m = target.getClass().getMethod("setDigitalInput", float.class);
                m.setAccessible(true);
            }
            m.invoke(target, digitalInput);
        } catch (Throwable ignored) {}
    }

    /**
     * Walks up the class hierarchy looking for setVectorCoordinates(float, float); having it marks
     * a vectoring thruster. The result is cached after the first call, including when the method
     * is absent.
     */
    @Unique
    private boolean cfc$hasVectorCoords() {
        if (this.cfc$vecCoordsChecked) return this.cfc$setVecCoords != null;
        this.cfc$vecCoordsChecked = true;
        Class<?> c = this.getClass();
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod("setVectorCoordinates", float.class, float.class);
                m.setAccessible(true);
                this.cfc$setVecCoords = m;
                break;
            } catch (NoSuchMethodException ignored) {
                // Only a missing method moves the search to the superclass; any other error ends
                // the search.
                c = c.getSuperclass();
            } catch (Throwable ignored) { break; }
        }
        return this.cfc$setVecCoords != null;
    }

    /**
     * Returns the cluster's controllerPos field, read by reflection, or this block's own position
     * when the width is 1, the field is missing, or its value is not a BlockPos.
     */
    @Unique
    private BlockPos cfc$getClusterControllerPos() {
        if (this.width <= 1) return this.worldPosition;
        if (!this.cfc$controllerPosChecked) {
            this.cfc$controllerPosChecked = true;
            Class<?> c = this.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField("controllerPos");
                    f.setAccessible(true);
                    this.cfc$controllerPosField = f;
                    break;
                } catch (NoSuchFieldException ignored) {
                    c = c.getSuperclass();
                } catch (Throwable ignored) { break; }
            }
        }
        if (this.cfc$controllerPosField != null) {
            try {
                Object val = this.cfc$controllerPosField.get(this);
                if (val instanceof BlockPos cp) return cp;
            } catch (Throwable ignored) {}
        }
        return this.worldPosition;
    }

    /**
     * Sets the mode on this block and then on each same-block thruster in a width-cubed volume
     * from the controller corner; width 3 checks 27 positions. When releasing, the larger of the
     * current and linked width is used so blocks of an old footprint are also freed.
     */
    @Unique
    private void cfc$applyControlModeToCluster(boolean peripheral) {
        cfc$applyControlMode(peripheral);
        if (this.level == null) return;
        int clusterWidth = peripheral
            ? Math.max(1, this.width)
            : Math.max(Math.max(1, this.width), Math.max(1, this.cfc$linkedWidth));
        if (clusterWidth <= 1) return;
        BlockPos origin = cfc$getClusterControllerPos();
        for (int x = 0; x < clusterWidth; x++) {
            for (int y = 0; y < clusterWidth; y++) {
                for (int z = 0; z < clusterWidth; z++) {
                    BlockEntity be = this.level.getBlockEntity(origin.offset(x, y, z));
                    if (be != null && be != this && be instanceof IFCCThruster ext
                            && be.getBlockState().getBlock() == this.getBlockState().getBlock()
                            && (peripheral || !ext.isFCCLinked())) {
                        cfc$applyControlModeTo(be, peripheral);
                    }
                }
            }
        }
    }

    @Unique
    private void cfc$setDigitalInputToCluster(float digitalInput) {
        // Clamps to [0,1]; for example, 1.4 becomes 1 and -0.2 becomes 0.
        float clamped = Math.max(0f, Math.min(1f, digitalInput));
        this.setDigitalInput(clamped);
        if (this.level == null) return;

        int clusterWidth = Math.max(Math.max(1, this.width), Math.max(1, this.cfc$linkedWidth));
        if (clusterWidth <= 1) return;
        BlockPos origin = cfc$getClusterControllerPos();
        for (int x = 0; x < clusterWidth; x++) {
            for (int y = 0; y < clusterWidth; y++) {
                for (int z = 0; z < clusterWidth; z++) {
                    BlockEntity be = this.level.getBlockEntity(origin.offset(x, y, z));
                    if (be != null && be != this && be instanceof IFCCThruster
                            && be.getBlockState().getBlock() == this.getBlockState().getBlock()) {
                        cfc$setDigitalInputTo(be, clamped);
                    }
                }
            }
        }
    }

    /**
     * Stores computerPos minus thrusterPos; for example, a thruster at (10,64,10) and a computer
     * at (12,64,8) give (2,0,-2). All control state is reset, clusters get 20 mode resyncs, and
     * the mode is switched before the input is zeroed.
     */
    @Override
    public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        this.cfc$cacheReady = false;
        this.cfc$offsetToComputer = computerPos.subtract(thrusterPos);
        this.cfc$linkedWidth = Math.max(1, this.width);
        this.cfc$clusterModeResyncTicks = this.cfc$linkedWidth > 1 ? 20 : 0;
        this.cfc$commandedThrottle = 0f;
        this.cfc$steeringForce = null;
        this.cfc$controlActive = false;
        this.cfc$appliedMagnitude = 0.0;
        cfc$applyControlModeToCluster(true);
        cfc$setDigitalInputToCluster(0f);
    }

    /**
     * Input is zeroed and the mode restored before linkedWidth is reset, because both cluster
     * walks read linkedWidth to cover the whole linked footprint.
     */
    @Override
    public void clearFCCLinked() {
        this.cfc$cacheReady = false;
        cfc$setDigitalInputToCluster(0f);
        cfc$applyControlModeToCluster(false);
        this.cfc$offsetToComputer = null;
        this.cfc$allocatedForce = null;
        this.cfc$linkedWidth = 0;
        this.cfc$commandedThrottle = 0f;
        this.cfc$clusterModeResyncTicks = 0;
        this.cfc$steeringForce = null;
        this.cfc$controlActive = false;
        this.cfc$appliedMagnitude = 0.0;
    }

    @Override
    public boolean isFCCLinked() {
        return this.cfc$offsetToComputer != null;
    }

    /**
     * A click on any block of a cluster resolves to the same controller anchor.
     */
    @Override
    public BlockPos getFCCLinkAnchorPos(BlockPos clickedPos) {
        return cfc$getClusterControllerPos();
    }

    /**
     * A cube from the controller corner spanning width blocks on each axis; width 2 at (0,0,0)
     * gives (0,0,0) to (2,2,2).
     */
    @Override
    public AABB getFCCSelectionBounds(BlockPos anchorPos) {
        int currentWidth = Math.max(1, this.width);
        BlockPos origin = cfc$getClusterControllerPos();
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
            origin.getX() + currentWidth,
            origin.getY() + currentWidth,
            origin.getZ() + currentWidth);
    }

    /**
     * Valid only when linked, the width has not changed since linking, and for clusters only on
     * the controller block; linked non-controller members therefore have their output blocked.
     */
    @Override
    public boolean isFCCLinkConfigurationValid() {
        if (this.cfc$offsetToComputer == null) return false;
        int currentWidth = Math.max(1, this.width);
        if (this.cfc$linkedWidth > 0 && currentWidth != this.cfc$linkedWidth) return false;
        return currentWidth <= 1 || this.worldPosition.equals(cfc$getClusterControllerPos());
    }

    @Override
    public Direction getFCCNozzleDir() {
        // The nozzle points opposite the block's FACING.
        return this.getBlockState().getValue(DirectionalBlock.FACING).getOpposite();
    }

    @Override
    public float getFCCMaxThrust() {
        return (float) this.getFCCThrustResponse().commandCapacity();
    }

    @Override
    public FCCThrustResponse getFCCThrustResponse() {
        // The final flag is the same set of firing conditions the physics-tick gate checks, apart
        // from the positive-force test.
        return PropulsionThrustAccess.sample(this, this.width,
            this.level == null ? 0L : this.level.getGameTime(),
            this.cfc$controlActive && this.cfc$commandedThrottle > 0f && this.cfc$cacheReady
                && this.isFCCLinkConfigurationValid());
    }

    @Override
    public float getFCCHalfAngleDeg() {
        // Vectoring thrusters report a 30-degree steering cone; fixed ones report none.
        return cfc$hasVectorCoords() ? 30f : 0f;
    }

    /**
     * Vectoring thrusters report no offset. Otherwise the nozzle offset along +Z is rotated by the
     * facing and shifted to the cluster centre; width 3 adds 1.0 on each axis.
     */
    @Override
    public float[] getFCCThrustCenterOffset() {
        if (cfc$hasVectorCoords()) return new float[]{0f, 0f, 0f};
        float offset = (float) this.getNozzleOffsetFromCenter();
        Direction facing = this.getBlockState().getValue(DirectionalBlock.FACING);
        float[] nozzleOffset = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(
            new float[]{0f, 0f, offset}, facing);
        if (this.width <= 1) return nozzleOffset;
        float centreShift = (this.width - 1) * 0.5f;
        return new float[]{centreShift + nozzleOffset[0], centreShift + nozzleOffset[1],
            centreShift + nozzleOffset[2]};
    }

    @Override
    public BlockPos getFCCLinkedComputerPos() {
        if (this.cfc$offsetToComputer == null) return null;
        return this.worldPosition.offset(this.cfc$offsetToComputer);
    }

    @Override
    public boolean isFCCActive() {
        // Counts as active while not removed and the sampled capacity is above 1e-9.
        return !this.isRemoved() && this.getFCCMaxThrust() > 1e-9;
    }

    @Override
    public boolean hasFCCDelayedSteeringResponse() {
        return cfc$hasVectorCoords();
    }

    @Override
    public double[] getFCCCurrentForceDirection() {
        try {
            if (!this.cfc$currentDirectionChecked) {
                this.cfc$currentDirectionChecked = true;
                this.cfc$currentDirectionMethod =
                    this.getClass().getMethod("getThrustDirectionLocal");
            }
            if (this.cfc$currentDirectionMethod == null) return null;
            // Copies the returned vector so that normalising it with div cannot change the
            // thruster's own vector.
            Vector3d direction = new Vector3d(
                (Vector3d) this.cfc$currentDirectionMethod.invoke(this)
            );
            double length = direction.length();
            // Returns null for a zero-length or non-finite direction, since it cannot be
            // normalised.
            if (!Double.isFinite(length) || length < 1e-9) return null;
            direction.div(length);
            return new double[]{direction.x, direction.y, direction.z};
        } catch (Throwable unavailable) {
            return null;
        }
    }

    @Override
    public void setFCCSteeringForce(double[] force) {
        // A copy, so later changes to the caller's array have no effect here.
        this.cfc$steeringForce = force == null ? null : Arrays.copyOf(force, force.length);
    }

    @Override
    public void setFCCControlActive(boolean active) {
        this.cfc$controlActive = active;
        // Turning control off also clears cacheReady, so a fresh sync is needed before native
        // output resumes.
        if (!active) {
            this.cfc$cacheReady = false;
            this.cfc$steeringForce = null;
            this.cfc$appliedMagnitude = 0.0;
        }
    }

    /**
     * Stores the first three components. For vectoring thrusters, the steering force if set, or
     * else this force, is turned relative to the facing into two coordinates that are passed to
     * setVectorCoordinates.
     */
    @Override
    public void setFCCAllocatedForce(double[] force) {
        this.cfc$allocatedForce = new double[]{force[0], force[1], force[2]};
        if (!cfc$hasVectorCoords()) return;

        Direction facing = this.getBlockState().getValue(DirectionalBlock.FACING);
        PropulsionVectorMath.Coordinates coordinates =
            PropulsionVectorMath.coordinates(new double[]{
                facing.getStepX(), facing.getStepY(), facing.getStepZ()
            },
            this.cfc$steeringForce == null ? force : this.cfc$steeringForce);
        try {
            this.cfc$setVecCoords.invoke(this, coordinates.x(), coordinates.y());
        } catch (Throwable ignored) {}
    }

    @Override
    public void setFCCThrottle(float throttle) {
        // Non-finite input becomes 0; a zero throttle clears cacheReady so the next burn waits for
        // a new sync.
        this.cfc$commandedThrottle = Float.isFinite(throttle)
            ? Math.max(0f, Math.min(1f, throttle)) : 0f;
        if (this.cfc$commandedThrottle <= 0f) this.cfc$cacheReady = false;

        // Each call during the resync window applies peripheral mode again to the cluster and uses
        // up one count.
        if (this.cfc$clusterModeResyncTicks > 0 && this.cfc$offsetToComputer != null) {
            cfc$applyControlModeToCluster(true);
            this.cfc$clusterModeResyncTicks--;
        }

        cfc$setDigitalInputToCluster(this.cfc$commandedThrottle);
    }

    @Override
    public double[] getFCCDebugAllocatedForce() {
        double[] f = this.cfc$allocatedForce;
        // Returns a copy so callers cannot change the stored force.
        return f == null ? null : new double[]{f[0], f[1], f[2]};
    }

    @Override
    public float getFCCDebugThrottle() {
        return this.cfc$commandedThrottle;
    }

    @Override
    public double getFCCDebugAppliedForceMagnitude() {
        return this.cfc$appliedMagnitude;
    }

    @Override
    public boolean isFCCDebugControlActive() {
        return this.cfc$controlActive;
    }

    /**
     * Runs at the head of each physics tick. It resets the recorded magnitude, leaves unlinked
     * thrusters alone, and cancels the whole tick for linked ones unless every firing condition
     * holds and the current force is positive. Cancelling also clears cacheReady.
     */
    @Inject(method = "sable$physicsTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$gateNativeOutput(CallbackInfo ci) {
        this.cfc$appliedMagnitude = 0.0;
        if (this.cfc$offsetToComputer == null) return;
        if (!this.cfc$controlActive
                || this.cfc$commandedThrottle <= 0f
                || !this.cfc$cacheReady
                || !this.isFCCLinkConfigurationValid()
                || PropulsionThrustAccess.currentForce(this, true) <= 0.0) {
            this.cfc$cacheReady = false;
            ci.cancel();
        }
    }

    /**
     * Reports zero from these getters whenever a linked thruster is not being commanded; unlike
     * the physics gate, it does not require cacheReady.
     */
    @Inject(method = {"getEffectiveThrottle", "getEffectiveThrustPercentage"},
            at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$stopNativeEnvelope(CallbackInfoReturnable<Float> cir) {
        if (this.cfc$offsetToComputer == null) return;
        if (!this.cfc$controlActive
                || this.cfc$commandedThrottle <= 0f
                || !this.isFCCLinkConfigurationValid()) {
            cir.setReturnValue(0.0f);
        }
    }

    @Inject(method = "setThrustAndSync", at = @At("TAIL"), remap = false)
    private void cfc$publishNativeCache(float thrust, CallbackInfo ci) {
        // Publishes readiness after each thrust sync, but only while control is active and the
        // throttle is positive.
        this.cfc$cacheReady = this.cfc$controlActive && this.cfc$commandedThrottle > 0f;
    }

    /**
     * Records the force right after the impulse is applied; because the head of the tick resets it
     * to 0, a tick that never reaches the impulse reports 0.
     */
    @Inject(method = "sable$physicsTick",
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                target = "Ldev/propulsionteam/propulsionsimulated/content/thruster/SimulatedThrustAdapter;applyImpulseAtPoint(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lorg/joml/Vector3d;Lorg/joml/Vector3d;)V"),
            remap = false)
    private void cfc$recordNativeOutput(CallbackInfo ci) {
        this.cfc$appliedMagnitude = PropulsionThrustAccess.currentForce(this, true);
    }

    /**
     * Replaces the application point (argument 1) with the block centre plus the thrust-centre
     * offset for valid linked clusters. For width 2 at (4,10,4) with zero nozzle offset, the point
     * is (5,11,5), the centre of the cluster.
     */
    @ModifyArg(method = "sable$physicsTick",
               at = @At(value = "INVOKE",
                   target = "Ldev/propulsionteam/propulsionsimulated/content/thruster/SimulatedThrustAdapter;applyImpulseAtPoint(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lorg/joml/Vector3d;Lorg/joml/Vector3d;)V"),
               index = 1,
               remap = false)
    private Vector3d cfc$useClusterThrustCentre(Vector3d originalPoint) {
        if (this.cfc$offsetToComputer == null || this.width <= 1 || !this.isFCCLinkConfigurationValid()) {
            return originalPoint;
        }
        float[] offset = this.getFCCThrustCenterOffset();
        Vector3d centrePoint = new Vector3d(
            this.worldPosition.getX() + 0.5 + offset[0],
            this.worldPosition.getY() + 0.5 + offset[1],
            this.worldPosition.getZ() + 0.5 + offset[2]
        );
        return centrePoint;
    }

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$saveNbt(CompoundTag tag, HolderLookup.Provider registries,
                              boolean clientPacket, CallbackInfo ci) {
        // Client sync packets carry no link data, and unlinked thrusters write no keys, so a
        // missing cfc_ox on read means unlinked.
        if (clientPacket) return;
        if (this.cfc$offsetToComputer != null) {
            tag.putInt("cfc_ox", this.cfc$offsetToComputer.getX());
            tag.putInt("cfc_oy", this.cfc$offsetToComputer.getY());
            tag.putInt("cfc_oz", this.cfc$offsetToComputer.getZ());
            tag.putInt("cfc_link_width", Math.max(1, this.cfc$linkedWidth));
        }
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$loadNbt(CompoundTag tag, HolderLookup.Provider registries,
                              boolean clientPacket, CallbackInfo ci) {
        // Runtime control state always starts cleared after a load. A saved link applies
        // peripheral mode and zero input again, and an older tag without cfc_link_width falls back
        // to the current width.
        if (clientPacket) return;
        this.cfc$cacheReady = false;
        this.cfc$steeringForce = null;
        this.cfc$controlActive = false;
        this.cfc$allocatedForce = null;
        this.cfc$appliedMagnitude = 0.0;
        if (tag.contains("cfc_ox")) {
            this.cfc$offsetToComputer = new BlockPos(
                tag.getInt("cfc_ox"),
                tag.getInt("cfc_oy"),
                tag.getInt("cfc_oz")
            );
            this.cfc$linkedWidth = tag.contains("cfc_link_width")
                ? Math.max(1, tag.getInt("cfc_link_width")) : Math.max(1, this.width);
            this.cfc$clusterModeResyncTicks = this.cfc$linkedWidth > 1 ? 20 : 0;
            cfc$applyControlModeToCluster(true);
            cfc$setDigitalInputToCluster(0f);
        } else {
            this.cfc$offsetToComputer = null;
            this.cfc$linkedWidth = 0;
            this.cfc$clusterModeResyncTicks = 0;
        }
    }

    /**
     * Acts only when linked and the block is really being removed. It releases the cluster and
     * then tells the computer or swivel mount at the link position to drop this thruster. The
     * offset and linkedWidth are cleared last because those steps read them.
     */
    @Inject(method = "setRemoved", at = @At("HEAD"), remap = false)
    private void cfc$onSetRemoved(CallbackInfo ci) {
        if (this.cfc$offsetToComputer == null
                || !BlockEntityRemovalUtil.isBlockBeingRemoved(this)) return;
        this.cfc$cacheReady = false;
        cfc$setDigitalInputToCluster(0f);
        cfc$applyControlModeToCluster(false);
        BlockPos linkPos = this.worldPosition.offset(this.cfc$offsetToComputer);
        BlockEntity be = this.level.getBlockEntity(linkPos);
        if (be instanceof FlightControlComputerBlockEntity fcc) {
            fcc.removeThrusterAt(this.worldPosition);
        } else if (be instanceof IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(this.worldPosition);
        }
        this.cfc$offsetToComputer = null;
        this.cfc$allocatedForce = null;
        this.cfc$steeringForce = null;
        this.cfc$controlActive = false;
        this.cfc$appliedMagnitude = 0.0;
        this.cfc$linkedWidth = 0;
    }
}
