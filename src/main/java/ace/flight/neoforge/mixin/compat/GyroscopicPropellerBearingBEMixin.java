/*
 * Turns the Aeronautics gyroscopic propeller bearing block entity into a reversible thruster that
 * a flight control computer can drive. The computer reads the bearing's direction and thrust
 * limits through the IFCCThruster getters, then pushes a world-space force and a throttle through
 * setFCCAllocatedForce and setFCCThrottle. On each Sable physics tick the injected handler cancels
 * the native behaviour, solves a rotation speed for the requested force, smooths it, and applies
 * the scaled impulse at the block centre. The bearing's internals are reached through reflection
 * handles cached in static fields, and a failed reflective call yields zero or does nothing. The
 * link offset, tau and reverse setting are saved to NBT, while per-tick diagnostics travel only in
 * client packets, for the goggles and the model.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.GyroscopicPropellerMenu;
import ace.flight.neoforge.compat.GyroscopicPropellerRotation;
import ace.flight.neoforge.compat.PropellerVisualAxis;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target is named by its internal class path with remapping off, so every method name used by
 * the injections below must match the bearing's own member names.
 */
@Mixin(
        targets = "dev/eriksonn/aeronautics/content/blocks/propeller/bearing/gyroscopic_propeller_bearing/GyroscopicPropellerBearingBlockEntity",
        remap = false
)
public abstract class GyroscopicPropellerBearingBEMixin
        extends BlockEntity
        implements IFCCThruster, IHaveGoggleInformation, MenuProvider {
    /**
     * Cone half-angle reported to the allocator for both forward and reverse thrust; it is a fixed
     * value and is not derived from the propeller.
     */
    @Unique
    private static final float CFC$HALF_ANGLE_DEG = 12.0F;
    /**
     * Number of physics ticks between forced block updates, so the client's tooltip and visual
     * fields refresh on every tenth tick.
     */
    @Unique
    private static final int CFC$CLIENT_SYNC_INTERVAL_TICKS = 10;
    /**
     * Default time constant of the speed low-pass. For a 0.05 s step, alpha = 1 - e^(-0.05/0.35) ≈
     * 0.133, so about 13% of the gap to the target closes per step.
     */
    @Unique
    private static final double CFC$DEFAULT_ROTATION_RESPONSE_TAU_SECONDS = 0.35D;
    /**
     * Set only after every required lookup succeeds. While it is false, each caller retries the
     * whole resolution. It is static, so it is shared by all bearings.
     */
    @Unique
    private static volatile boolean CFC$REFLECTION_READY = false;
    /**
     * The handles below are filled by cfc$initReflection. If that fails partway, earlier handles
     * stay set and later ones stay null, which is why each user checks for null before invoking.
     */
    @Unique
    private static volatile Method CFC$GET_SPEED;
    @Unique
    private static volatile Method CFC$GET_ROTATION_SPEED;
    @Unique
    private static volatile Method CFC$SET_ROTATION_SPEED;
    @Unique
    private static volatile Method CFC$GET_SCALED_THRUST;
    @Unique
    private static volatile Method CFC$GET_AIRFLOW;
    @Unique
    private static volatile Method CFC$GET_THRUST_DIRECTION_OPTION;
    @Unique
    private static volatile Method CFC$GET_MOVED_CONTRAPTION;
    @Unique
    private static volatile Method CFC$APPLY_TILT;
    /**
     * Optional. It stays null when the bearing has no convertToAngular(float), and the fixed RPM
     * conversion is used instead.
     */
    @Unique
    private static volatile Method CFC$CONVERT_TO_ANGULAR;
    @Unique
    private static volatile Field CFC$TILT_VECTOR;
    @Unique
    private static volatile Field CFC$THRUST_DIRECTION;
    /**
     * Filled lazily by cfc$getThrustDirectionOptionValue, not by cfc$initReflection, because it
     * belongs to the option object's class rather than to the bearing.
     */
    @Unique
    private static volatile Field CFC$SCROLL_OPTION_VALUE;

    // Link state is shared between server and client so the visuals and goggles stay in sync.
    @Unique
    private volatile BlockPos cfc$offsetToComputer;

    // Live allocator output in world coordinates.
    @Unique
    private volatile double[] cfc$allocatedForce;
    /**
     * True only while the last throttle exceeded 1e-6. The physics tick applies no force while it
     * is false.
     */
    @Unique
    private volatile boolean cfc$outputEnabled;

    // Throttle copied from the allocator; only reported back for debugging.
    @Unique
    private volatile float cfc$commandedThrottle;

    // These settings are persistent.
    @Unique
    private volatile double cfc$rotationResponseTauSeconds = CFC$DEFAULT_ROTATION_RESPONSE_TAU_SECONDS;
    /**
     * Defaults to true, and loading also treats a missing key as true. When it is false, reverse
     * thrust and the reverse half-angle are reported as zero.
     */
    @Unique
    private volatile boolean cfc$allowReverse = true;

    // The propeller spin is intentionally smoothed before converting it back into thrust forces.
    @Unique
    private volatile float cfc$targetRotationSpeed;
    /**
     * State that cfc$smoothRotationSpeed integrates from tick to tick, in rotation-speed units
     * rather than RPM.
     */
    @Unique
    private volatile float cfc$smoothedRotationSpeed;
    /**
     * Input RPM captured on the last physics tick; it is only displayed in the goggle tooltip.
     */
    @Unique
    private volatile float cfc$inputSpeedSnapshot;
    /**
     * This field and the two magnitudes below are snapshots from the last physics tick, sent to
     * the client for the tooltip's thrust line.
     */
    @Unique
    private volatile double cfc$lastAvailableThrust;
    @Unique
    private volatile double cfc$lastAllocatedMagnitude;
    @Unique
    private volatile double cfc$lastAppliedMagnitude;

    // Normal and tilt are only used for rendering and diagnostics.
    @Unique
    private volatile double cfc$normalX;
    @Unique
    private volatile double cfc$normalY;
    @Unique
    private volatile double cfc$normalZ;
    @Unique
    private volatile double cfc$tiltAngleDeg;

    // Speed sign chosen for the last allocated force.
    @Unique
    private volatile int cfc$lastSpeedSign = 1;
    /**
     * Whether a propeller was assembled on the last tick. Together with cfc$outputEnabled it
     * selects the active or inactive tooltip line.
     */
    @Unique
    private volatile boolean cfc$lastAssembled;

    /**
     * Axis the model is rendered along while linked. It is written back into the bearing's tilt
     * fields before each applyTilt, and is null while unlinked or not yet set.
     */
    @Unique
    private volatile PropellerVisualAxis cfc$visualAxis;

    /**
     * Counter for cfc$syncToClientOccasionally; it is not saved. Linking sets it to the interval
     * so that the first tick after linking syncs at once.
     */
    @Unique
    private int cfc$clientSyncTicks;

    /**
     * Exists only to satisfy BlockEntity's constructor signature; the mixin class is never
     * constructed on its own.
     */
    protected GyroscopicPropellerBearingBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Searches the given class and then each superclass for a declared method with these parameter
     * types, and makes it accessible. Unlike getMethod, this also finds private and protected
     * members.
     */
    @Unique
    private static Method cfc$findDeclaredMethod(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Walks up the class hierarchy so inherited private members are found too.
    @Unique
    private static Field cfc$findDeclaredField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    // Resolves the bearing's members once and caches them, so reflection lookups don't run every physics tick.
    @Unique
    private static void cfc$initReflection(Object instance) {
        // Fast path once everything has resolved. After a failed attempt the flag stays false, so
        // every later call repeats the full lookup.
        if (CFC$REFLECTION_READY) return;
        try {
            Class<?> type = instance.getClass();
            CFC$GET_SPEED = cfc$findDeclaredMethod(type, "getSpeed");
            CFC$GET_ROTATION_SPEED = cfc$findDeclaredMethod(type, "getRotationSpeed");
            CFC$SET_ROTATION_SPEED = cfc$findDeclaredMethod(type, "setRotationSpeed", float.class);
            // These two are found with getMethod, so they must be public, although they may be
            // inherited.
            CFC$GET_SCALED_THRUST = type.getMethod("getScaledThrust");
            CFC$GET_AIRFLOW = type.getMethod("getAirflow");
            CFC$GET_THRUST_DIRECTION_OPTION = cfc$findDeclaredMethod(type, "getThrustDirectionOption");
            CFC$GET_MOVED_CONTRAPTION = cfc$findDeclaredMethod(type, "getMovedContraption");
            CFC$APPLY_TILT = cfc$findDeclaredMethod(type, "applyTilt");
            // A missing convertToAngular is tolerated on its own and does not keep the ready flag
            // from being set.
            try {
                CFC$CONVERT_TO_ANGULAR = cfc$findDeclaredMethod(type, "convertToAngular", float.class);
            } catch (NoSuchMethodException ignored) {
                CFC$CONVERT_TO_ANGULAR = null;
            }
            // Both fields are later read as Vector3d and changed in place, so the bearing's own
            // vector objects are updated.
            CFC$TILT_VECTOR = cfc$findDeclaredField(type, "tiltVector");
            CFC$THRUST_DIRECTION = cfc$findDeclaredField(type, "thrustDirection");
            CFC$REFLECTION_READY = true;
        } catch (Throwable ignored) {
            // If Sable/Create/Aeronautics mappings change, do not crash the server, so just skip the visual/per-propeller tuning path.
        }
    }

    @Unique
    private float cfc$getInputSpeed() {
        cfc$initReflection(this);
        try {
            // The bearing's input speed in RPM; the result is zero when the handle is missing or
            // the call throws.
            return CFC$GET_SPEED == null ? 0.0F : ((Number) CFC$GET_SPEED.invoke(this)).floatValue();
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    // Converts the input RPM to rotation speed; falls back to RPM * 3 / 10 when convertToAngular is unavailable.
    @Unique
    private float cfc$getFullRotationSpeed() {
        float inputSpeed = cfc$getInputSpeed();
        try {
            if (CFC$CONVERT_TO_ANGULAR != null) {
                // The call uses a null receiver when the method is static, and this bearing
                // otherwise.
                Object target = Modifier.isStatic(CFC$CONVERT_TO_ANGULAR.getModifiers()) ? null : this;
                return ((Number) CFC$CONVERT_TO_ANGULAR.invoke(target, inputSpeed)).floatValue();
            }
        } catch (Throwable ignored) {
            // Reflection path only. Fall through to the fixed conversion.
        }
        // For example, 100 RPM gives a rotation speed of 30. cfc$rotationSpeedToRpm reverses it:
        // 30 * 10 / 3 = 100.
        return inputSpeed * 3.0F / 10.0F;
    }

    @Unique
    private float cfc$getFullRotationSpeedMagnitude() {
        return Math.abs(cfc$getFullRotationSpeed());
    }

    @Unique
    private static float cfc$rotationSpeedToRpm(float rotationSpeed) {
        // Used only for display, so that the tooltip shows the target and smoothed speeds in the
        // same RPM units as the input.
        return rotationSpeed * 10.0F / 3.0F;
    }

    // Feeds the output speed back into the propeller model.
    @Unique
    private void cfc$setRotationSpeed(float speed) {
        cfc$initReflection(this);
        try {
            if (CFC$SET_ROTATION_SPEED != null) CFC$SET_ROTATION_SPEED.invoke(this, speed);
        } catch (Throwable ignored) {
            // Reflection path only. Missing members simply suppress visual spin but keep the server alive.
        }
    }

    @Unique
    private float cfc$getCurrentRotationSpeed() {
        cfc$initReflection(this);
        try {
            // Falls back to the locally smoothed speed when the getter is missing or throws.
            return CFC$GET_ROTATION_SPEED == null ? cfc$smoothedRotationSpeed : ((Number) CFC$GET_ROTATION_SPEED.invoke(this)).floatValue();
        } catch (Throwable ignored) {
            return cfc$smoothedRotationSpeed;
        }
    }

    // Low-pass the commanded rotation speed so the propeller and thrust ramp up and down instead of jumping instantly.
    @Unique
    private float cfc$smoothRotationSpeed(float targetSpeed, double timeStep) {
        // The target is stored first, so the tooltip shows it even when the shortcut below skips
        // the filter.
        cfc$targetRotationSpeed = targetSpeed;
        double tau = Math.max(0.0D, cfc$rotationResponseTauSeconds);
        // A tau at or below 1e-6 (negative values are clamped to zero) or a non-positive step
        // turns the filter off, and the output jumps straight to the target.
        if (tau <= 1.0E-6D || timeStep <= 0.0D) {
            cfc$smoothedRotationSpeed = targetSpeed;
            return targetSpeed;
        }
        // Discrete exponential low-pass: for positive dt and tau, alpha lies in (0,1). Example:
        // tau 0.35, dt 0.05, smoothed 0, target 30 gives alpha ≈ 0.133 and a new smoothed speed of
        // about 4.0.
        double alpha = 1.0D - Math.exp(-timeStep / tau);
        cfc$smoothedRotationSpeed += (float) ((targetSpeed - cfc$smoothedRotationSpeed) * alpha);
        return cfc$smoothedRotationSpeed;
    }

    // Query thrust without permanently changing rotationSpeed.
    @Unique
    private double cfc$getThrustForRotationSpeed(float rotationSpeed) {
        cfc$initReflection(this);
        // All three handles are needed, because the probe writes the speed, reads the thrust, then
        // writes the old speed back.
        if (CFC$GET_ROTATION_SPEED == null || CFC$SET_ROTATION_SPEED == null || CFC$GET_SCALED_THRUST == null) return 0.0D;
        // Zero is the value the finally block writes back if reading the current speed throws.
        float originalSpeed = 0.0F;
        try {
            originalSpeed = ((Number) CFC$GET_ROTATION_SPEED.invoke(this)).floatValue();
            CFC$SET_ROTATION_SPEED.invoke(this, rotationSpeed);
            // The absolute value makes forward and reverse spin both report a positive magnitude.
            return Math.abs(((Number) CFC$GET_SCALED_THRUST.invoke(this)).doubleValue());
        } catch (Throwable ignored) {
            return 0.0D;
        } finally {
            try {
                CFC$SET_ROTATION_SPEED.invoke(this, originalSpeed);
            } catch (Throwable ignored) {
                // The original value is captured above whenever possible; this finally block only prevents the probe from leaking state.
            }
        }
    }

    @Unique
    private double cfc$getAvailableThrust(int speedSign) {
        float fullSpeed = cfc$getFullRotationSpeedMagnitude();
        // An input below 1e-4 counts as stopped, and no thrust is probed.
        if (fullSpeed < 1.0E-4F) return 0.0D;
        // copySign turns the magnitude into the requested spin direction; for example, a magnitude
        // of 30 with sign -1 is probed at -30.
        return cfc$getThrustForRotationSpeed(Math.copySign(fullSpeed, speedSign));
    }

    @Unique
    private int cfc$getThrustDirectionOptionValue() {
        cfc$initReflection(this);
        try {
            if (CFC$GET_THRUST_DIRECTION_OPTION == null) return 0;
            Object option = CFC$GET_THRUST_DIRECTION_OPTION.invoke(this);
            if (option == null) return 0;
            Field valueField = CFC$SCROLL_OPTION_VALUE;
            // The cached field is reused only when the option is an instance of the class that
            // declared it. Otherwise the option's own class hierarchy is searched and the cache is
            // replaced.
            if (valueField == null || !valueField.getDeclaringClass().isAssignableFrom(option.getClass())) {
                valueField = cfc$findDeclaredField(option.getClass(), "value");
                CFC$SCROLL_OPTION_VALUE = valueField;
            }
            return ((Number) valueField.get(option)).intValue();
        } catch (Throwable ignored) {
            // Any failure, including a missing option, reads as option value 0.
            return 0;
        }
    }

    @Unique
    private int cfc$getPositiveSpeedForceSign() {
        // The helper maps facing plus the thrust-direction option to the sign of force that
        // positive speed produces. That sign decides the nozzle face and both force directions
        // below.
        return GyroscopicPropellerRotation.positiveSpeedForceSign(
                getBlockState().getValue(BlockStateProperties.FACING),
                cfc$getThrustDirectionOptionValue()
        );
    }

    @Unique
    private double[] cfc$getAxisForceDirection(int sign) {
        // Unit axis along facing, scaled by the sign; for example, facing UP with sign -1 gives
        // (0, -1, 0).
        Direction facing = getBlockState().getValue(BlockStateProperties.FACING);
        return new double[]{
                sign * facing.getStepX(),
                sign * facing.getStepY(),
                sign * facing.getStepZ()
        };
    }

    // Convert requested thrust into the rotation speed that should be simulated. This is a small bisection because the BE exposes thrust as a function of speed, not the other way around.
    @Unique
    private float cfc$solveRotationSpeed(double requestedThrust, double availableThrust, int speedSign) {
        // The bisection below works on a fraction of this signed full speed, so the result always
        // keeps the requested spin direction.
        float fullRotationSpeed = Math.copySign(cfc$getFullRotationSpeedMagnitude(), speedSign);
        // A negligible request, or nothing available, gives speed zero.
        if (requestedThrust <= 1.0E-9D || availableThrust <= 1.0E-9D) return 0.0F;
        // A request at or above the available thrust saturates at full speed without probing.
        if (requestedThrust >= availableThrust) return fullRotationSpeed;
        if (CFC$GET_ROTATION_SPEED == null || CFC$SET_ROTATION_SPEED == null || CFC$GET_SCALED_THRUST == null) {
            // Without the probe handles, thrust is taken as linear in speed. For example, a
            // request of 40 out of 100 available gives 0.4 of full speed.
            return fullRotationSpeed * (float) (requestedThrust / availableThrust);
        }

        float originalSpeed = 0.0F;
        try {
            originalSpeed = ((Number) CFC$GET_ROTATION_SPEED.invoke(this)).floatValue();
            // Bisects the speed fraction in [0,1]. This relies on the probed thrust rising as the
            // fraction rises.
            double low = 0.0D;
            double high = 1.0D;
            // Ten halvings shrink the bracket to 1/1024, so the returned midpoint is within 1/2048
            // of the bracketed fraction.
            for (int iteration = 0; iteration < 10; iteration++) {
                double mid = (low + high) * 0.5D;
                CFC$SET_ROTATION_SPEED.invoke(this, fullRotationSpeed * (float) mid);
                double produced = Math.abs(((Number) CFC$GET_SCALED_THRUST.invoke(this)).doubleValue());
                // Too little thrust at mid means the answer lies above mid, so the lower bound
                // moves up.
                if (produced < requestedThrust) low = mid;
                else high = mid;
            }
            // Example: a full speed of 30 and a final bracket of [0.5, 0.501] give 30 * 0.5005 ≈
            // 15.0.
            return fullRotationSpeed * (float) ((low + high) * 0.5D);
        } catch (Throwable ignored) {
            // If a probe throws, the answer falls back to the linear estimate.
            return fullRotationSpeed * (float) (requestedThrust / availableThrust);
        } finally {
            try {
                // The speed is written back even on the normal return path, so the solver leaves
                // the bearing's rotation speed as it found it.
                CFC$SET_ROTATION_SPEED.invoke(this, originalSpeed);
            } catch (Throwable ignored) {
                // Keep thrust solving side-effect free even if the original speed restore fails once.
            }
        }
    }

    @Unique
    private int cfc$getSpeedSignForForce(double[] force) {
        // Chooses the spin sign that pushes along the allocated force. cfc$allowReverse is passed
        // so the helper can take the reverse setting into account.
        return GyroscopicPropellerRotation.speedSignForForce(
                getBlockState().getValue(BlockStateProperties.FACING),
                cfc$getThrustDirectionOptionValue(),
                force,
                cfc$allowReverse
        );
    }

    // Without an assembled propeller there is nothing to spin or push with.
    @Unique
    private boolean cfc$hasAssembledPropeller() {
        cfc$initReflection(this);
        try {
            // A non-null moved contraption counts as assembled; a missing handle or a failed call
            // counts as not assembled.
            return CFC$GET_MOVED_CONTRAPTION != null && CFC$GET_MOVED_CONTRAPTION.invoke(this) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique
    private void cfc$setDisplayedNormal(double nx, double ny, double nz) {
        // Normalizes the vector, falling back to the facing axis when the vector has zero length.
        double mag = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (mag <= 1.0E-9D) {
            Direction facing = getBlockState().getValue(BlockStateProperties.FACING);
            nx = facing.getStepX();
            ny = facing.getStepY();
            nz = facing.getStepZ();
            mag = 1.0D;
        }
        nx /= mag;
        ny /= mag;
        nz /= mag;
        cfc$normalX = nx;
        cfc$normalY = ny;
        cfc$normalZ = nz;

        Direction facing = getBlockState().getValue(BlockStateProperties.FACING);
        // The tilt is the angle between the normal and facing. Clamping the dot product keeps acos
        // defined when rounding lands just outside [-1,1]. Equal directions give 0°, and
        // perpendicular ones give 90°.
        double dot = nx * facing.getStepX() + ny * facing.getStepY() + nz * facing.getStepZ();
        dot = Math.max(-1.0D, Math.min(1.0D, dot));
        cfc$tiltAngleDeg = Math.toDegrees(Math.acos(dot));
    }

    // The allocator gives a world-space force. Aeronautics renders along its tilt/thrust fields, so align those with the force.
    @Unique
    private void cfc$pointModelAlongForce(double[] force, double magnitude) {
        cfc$initReflection(this);
        // A zero force returns early, so the model keeps its last axis while idle.
        if (magnitude <= 1.0E-9D) return;
        if (CFC$TILT_VECTOR == null || CFC$APPLY_TILT == null) {
            return;
        }
        try {
            double airflow = ((Number) CFC$GET_AIRFLOW.invoke(this)).doubleValue();
            // The helper derives the axis from the force and the current airflow; null leaves the
            // current axis unchanged.
            PropellerVisualAxis axis = PropellerVisualAxis.fromForce(force, airflow);
            if (axis == null) {
                return;
            }

            // Order matters: store the axis, update the displayed normal, write it into the tilt
            // fields, then call applyTilt, whose HEAD injection writes the same axis again.
            cfc$visualAxis = axis;
            cfc$setDisplayedNormal(axis.x(), axis.y(), axis.z());
            cfc$restoreVisualAxis();
            CFC$APPLY_TILT.invoke(this);
        } catch (Throwable ignored) {
            // Visual only.
        }
    }

    @Unique
    private void cfc$restoreVisualAxis() {
        PropellerVisualAxis axis = cfc$visualAxis;
        // Acts only while linked, so unlinked bearings keep their own tilt and thrust direction.
        if (cfc$offsetToComputer == null || axis == null) {
            return;
        }
        cfc$initReflection(this);
        try {
            ((Vector3d) CFC$TILT_VECTOR.get(this)).set(axis.x(), axis.y(), axis.z());
            ((Vector3d) CFC$THRUST_DIRECTION.get(this)).set(axis.x(), axis.y(), axis.z());
        } catch (Throwable ignored) {
            // The field layout is internal to Aeronautics; visual-only code may no-op.
        }
    }

    // Put the computer's direction back into the tilt fields immediately before Aeronautics applies them to the model.
    @Inject(method = "applyTilt()V", at = @At("HEAD"), remap = false, require = 1)
    private void cfc$restoreCommandedTilt(CallbackInfo ci) {
        // Runs at the start of every applyTilt, including calls made by Aeronautics itself, so the
        // fields hold the computer's axis whenever the tilt is applied. With require = 1, Mixin
        // fails loading if applyTilt is missing.
        cfc$restoreVisualAxis();
    }

    @Unique
    private void cfc$syncToClientOccasionally() {
        // The counter is pre-incremented, so with an interval of 10 the update fires on every
        // tenth call and then resets.
        if (++cfc$clientSyncTicks < CFC$CLIENT_SYNC_INTERVAL_TICKS) return;
        cfc$clientSyncTicks = 0;
        // Only the server sends; passing the same old and new state asks Minecraft to resend this
        // block's data to clients.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        // Linking clears all command state. The computer is stored as an offset from this bearing,
        // and getFCCLinkedComputerPos rebuilds the absolute position from worldPosition.
        cfc$visualAxis = null;
        cfc$offsetToComputer = computerPos.subtract(thrusterPos);
        cfc$allocatedForce = null;
        cfc$outputEnabled = false;
        cfc$commandedThrottle = 0.0F;
        cfc$targetRotationSpeed = 0.0F;
        // The filter starts from the bearing's current speed, so taking control does not make the
        // spin jump.
        cfc$smoothedRotationSpeed = cfc$getCurrentRotationSpeed();
        cfc$clientSyncTicks = CFC$CLIENT_SYNC_INTERVAL_TICKS;
        setChanged();
    }

    @Override
    public void clearFCCLinked() {
        cfc$visualAxis = null;
        cfc$offsetToComputer = null;
        cfc$allocatedForce = null;
        cfc$outputEnabled = false;
        cfc$commandedThrottle = 0.0F;
        // On unlinking, the propeller returns to full input speed at once, and the filter state is
        // matched to it.
        cfc$targetRotationSpeed = cfc$getFullRotationSpeed();
        cfc$smoothedRotationSpeed = cfc$targetRotationSpeed;
        cfc$setRotationSpeed(cfc$getFullRotationSpeed());
        setChanged();
    }

    @Override
    public boolean isFCCLinked() {
        return cfc$offsetToComputer != null;
    }

    @Override
    public boolean isFCCLinkConfigurationValid() {
        // Unlike isFCCLinked, this also needs the block entity to still be present in the world.
        return cfc$offsetToComputer != null && !isRemoved();
    }

    @Override
    public Direction getFCCNozzleDir() {
        Direction facing = getBlockState().getValue(BlockStateProperties.FACING);
        // If positive speed pushes along facing, the nozzle is reported on the opposite face;
        // otherwise it is reported on the facing side.
        return cfc$getPositiveSpeedForceSign() > 0 ? facing.getOpposite() : facing;
    }

    @Override
    public double[] getFCCForceDirection() {
        return cfc$getAxisForceDirection(cfc$getPositiveSpeedForceSign());
    }

    @Override
    public double[] getFCCReverseForceDirection() {
        return cfc$getAxisForceDirection(-cfc$getPositiveSpeedForceSign());
    }

    // Forward thrust at full input speed.
    @Override
    public float getFCCMaxThrust() {
        // Probes the thrust at full input speed with spin sign +1.
        return (float) cfc$getAvailableThrust(1);
    }

    @Override
    public float getFCCHalfAngleDeg() {
        return CFC$HALF_ANGLE_DEG;
    }

    @Override
    public boolean isFCCReversible() {
        return cfc$allowReverse;
    }

    @Override
    public float getFCCReverseMaxThrust() {
        // The reverse limit is probed separately at negative speed, so it can differ from the
        // forward value.
        return cfc$allowReverse ? (float) cfc$getAvailableThrust(-1) : 0.0F;
    }

    @Override
    public float getFCCReverseHalfAngleDeg() {
        return cfc$allowReverse ? CFC$HALF_ANGLE_DEG : 0.0F;
    }

    @Override
    public boolean supportsFCCReverseConfig() {
        return true;
    }

    @Override
    public boolean isFCCReverseAllowed() {
        return cfc$allowReverse;
    }

    @Override
    public void setFCCReverseAllowed(boolean allowed) {
        cfc$allowReverse = allowed;
        setChanged();
        // Sends an update immediately so that clients see the new setting without waiting for the
        // periodic sync.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // Thrust acts at the bearing's own position.
    @Override
    public float[] getFCCThrustCenterOffset() {
        return new float[]{0.0F, 0.0F, 0.0F};
    }

    @Override
    public boolean isFCCActive() {
        // Each of these checks runs reflective probes, and the speed is briefly changed and then
        // restored by cfc$getThrustForRotationSpeed.
        return !isRemoved() && cfc$hasAssembledPropeller() && Math.max(getFCCMaxThrust(), getFCCReverseMaxThrust()) > 1.0E-4F;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.create_flight_control.gyroscopic_propeller.title");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new GyroscopicPropellerMenu(containerId, playerInventory, this);
    }

    @Override
    public BlockPos getFCCLinkedComputerPos() {
        // Null while unlinked.
        return cfc$offsetToComputer == null ? null : worldPosition.offset(cfc$offsetToComputer);
    }

    @Override
    public void setFCCAllocatedForce(double[] force) {
        // Copies the first three components, so later changes to the caller's array don't alter
        // the stored command.
        cfc$allocatedForce = new double[]{force[0], force[1], force[2]};
    }

    @Override
    public void setFCCThrottle(float throttle) {
        cfc$commandedThrottle = throttle;
        // The throttle only gates output on or off. The force magnitude comes from the allocated
        // vector and is not multiplied by the throttle.
        cfc$outputEnabled = throttle > 1.0E-6F;
    }

    @Override
    public double[] getFCCDebugAllocatedForce() {
        double[] force = cfc$allocatedForce;
        // Returns a copy so callers can't change the stored command.
        return force == null ? null : new double[]{force[0], force[1], force[2]};
    }

    @Override public double getFCCDebugAllocatedForceMagnitude() {
        return cfc$lastAllocatedMagnitude;
    }
    @Override public double getFCCDebugAppliedForceMagnitude() {
        return cfc$lastAppliedMagnitude;
    }
    @Override public float getFCCDebugThrottle() {
        return cfc$commandedThrottle;
    }
    @Override public boolean isFCCDebugControlActive() {
        return cfc$outputEnabled;
    }

    // When linked, the allocator already decides what gets applied through
    // the computer. Cancelling here prevents the native gyroscope from fighting the allocator.
    @Inject(
            method = "updateTilt",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void cfc$disableNativeGyroscope(
            Vector3d tilt,
            SubLevel subLevel,
            double stepScale,
            CallbackInfo ci
    ) {
        // Unlinked bearings keep the native gyroscope behaviour.
        if (cfc$offsetToComputer == null) {
            return;
        }
        ci.cancel();
    }

    // Replace Aeronautics' own gyroscope force with an explicit point-force
    // from the allocator. The logical thrust is still computed from rotationSpeed,
    // then applied through the point-force API ("PROPULSION") to the
    // rigid-body handle of Sable's physics step.
    @Inject(
            method = "sable$physicsTick",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void cfc$overrideGyroscope(
            ServerSubLevel subLevel,
            RigidBodyHandle handle,
            double timeStep,
            CallbackInfo ci
    ) {
        // Unlinked bearings run the native physics tick unchanged.
        if (cfc$offsetToComputer == null) {
            return;
        }
        ci.cancel();

        // The volatile field is read once, so a concurrent setFCCAllocatedForce can't swap the
        // vector partway through the tick.
        double[] allocated = cfc$allocatedForce;
        double magnitude = allocated == null
                ? 0.0D
                : Math.sqrt(
                allocated[0] * allocated[0]
                        + allocated[1] * allocated[1]
                        + allocated[2] * allocated[2]
        );
        // With no allocation, the sign defaults to +1, only so the snapshots below have a value.
        int speedSign = allocated == null ? 1 : cfc$getSpeedSignForForce(allocated);
        double availableThrust = cfc$getAvailableThrust(speedSign);
        boolean assembled = cfc$hasAssembledPropeller();
        cfc$inputSpeedSnapshot = cfc$getInputSpeed();
        cfc$lastSpeedSign = speedSign;
        cfc$lastAvailableThrust = availableThrust;
        cfc$lastAllocatedMagnitude = magnitude;
        cfc$lastAssembled = assembled;

        // Idle path: the filter decays toward zero so the propeller spools down instead of
        // stopping dead, and no force is applied.
        if (!cfc$outputEnabled || !assembled || magnitude <= 1.0E-9D || availableThrust <= 1.0E-9D) {
            float actualRotationSpeed = cfc$smoothRotationSpeed(0.0F, timeStep);
            cfc$setRotationSpeed(actualRotationSpeed);
            cfc$lastAppliedMagnitude = 0.0D;
            // A zero magnitude makes cfc$pointModelAlongForce return at once, so the model keeps
            // its last orientation.
            cfc$pointModelAlongForce(new double[]{0.0D, 0.0D, 0.0D}, 0.0D);
            cfc$syncToClientOccasionally();
            return;
        }

        // Clamp the requested force to what this propeller can produce, then smooth the motor speed towards the solved target.
        double requestedMagnitude = Math.min(magnitude, availableThrust);
        // Solves the target speed for the clamped request; the smoothed speed then moves toward it
        // over several ticks.
        float targetRotationSpeed = cfc$solveRotationSpeed(requestedMagnitude, availableThrust, speedSign);
        float actualRotationSpeed = cfc$smoothRotationSpeed(targetRotationSpeed, timeStep);

        // Thrust counts only once the smoothed speed has the requested sign. While the propeller
        // is still spinning through zero after a reversal, for example at -5 with sign +1, no
        // force is applied.
        boolean actualSpeedMatchesDirection = Math.abs(actualRotationSpeed) > 1.0E-4F
                && Math.signum(actualRotationSpeed) == speedSign;
        double actualThrust = actualSpeedMatchesDirection
                ? cfc$getThrustForRotationSpeed(actualRotationSpeed)
                : 0.0D;
        // Here magnitude is above 1e-9, so the division is defined. Example: allocated 200,
        // available 100, actual 60 gives scale 0.3 and 60 applied.
        double scale = Math.min(1.0D, actualThrust / magnitude);

        // Scale the applied force down to what the spooling propeller actually produces at its current speed.
        double appliedMagnitude = magnitude * scale;
        // The impulse keeps the allocated direction and is scaled by the achievable fraction and
        // by the time step.
        Vector3d impulse = new Vector3d(
                allocated[0] * scale * timeStep,
                allocated[1] * scale * timeStep,
                allocated[2] * scale * timeStep
        );
        // The smoothed speed is written back every tick so that the visible spin follows what is
        // applied.
        cfc$setRotationSpeed(actualRotationSpeed);
        // The model is turned toward the force only when some force is actually applied.
        if (appliedMagnitude > 1.0E-9D) {
            cfc$pointModelAlongForce(allocated, magnitude);
        }
        cfc$lastAppliedMagnitude = appliedMagnitude;
        cfc$syncToClientOccasionally();

        // The scaled force times the time step is applied at the block center.
        try {
            Vector3d point = new Vector3d(
                    worldPosition.getX() + 0.5D,
                    worldPosition.getY() + 0.5D,
                    worldPosition.getZ() + 0.5D
            );
            // The impulse is applied at the block centre under the "PROPULSION" label. A failure
            // here is ignored, and the speed and snapshots set above still stand.
            FlightPhysicsController.applyPointForce(subLevel, handle, point, impulse, "PROPULSION");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The header is always shown; an unlinked bearing stops after one extra line.
        tooltip.add(Component.translatable("goggle.create_flight_control.gyroscopic_propeller_bearing.header")
                .withStyle(ChatFormatting.GRAY));

        if (cfc$offsetToComputer == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.gyroscopic_propeller_bearing.not_linked")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        // An index of 0 means no index was found, and the generic linked line is used.
        int fccIndex = 0;
        int mountIndex = 0;
        boolean linkedToMount = false;
        if (level != null) {
            BlockPos linkPos = worldPosition.offset(cfc$offsetToComputer);
            BlockEntity linkBe = level.getBlockEntity(linkPos);
            // Linked straight to a computer: its thruster index for this bearing.
            if (linkBe instanceof FlightControlComputerBlockEntity computer) {
                fccIndex = computer.getThrusterIndex(worldPosition);
            } else if (linkBe instanceof IFCCSwivelMount mount) {
                linkedToMount = true;
                BlockPos computerPos = mount.getFCCMountLinkedComputerPos();
                if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity mountComputer) {
                    mountIndex = mountComputer.getMountIndex(linkPos);
                }
            }
        }
        if (fccIndex > 0) {
            tooltip.add(
                    Component.translatable("goggle.create_flight_control.gyroscopic_propeller_bearing.linked_indexed", fccIndex)
                            .withStyle(ChatFormatting.GREEN)
            );
        } else if (linkedToMount) {
            // mountIndex is passed to both keys; only the indexed key is expected to use it.
            tooltip.add(
                    Component.translatable(
                            mountIndex > 0
                                    ? "goggle.create_flight_control.swivel_mount.linked_mount_indexed"
                                    : "goggle.create_flight_control.swivel_mount.linked_mount",
                            mountIndex
                    ).withStyle(ChatFormatting.GREEN)
            );
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.gyroscopic_propeller_bearing.linked")
                    .withStyle(ChatFormatting.GREEN));
        }
        // Active only when output was enabled and a propeller was assembled on the last tick.
        tooltip.add(Component.translatable(
                        cfc$outputEnabled && cfc$lastAssembled
                                ? "goggle.create_flight_control.gyroscopic_propeller_bearing.active"
                                : "goggle.create_flight_control.gyroscopic_propeller_bearing.inactive"
                )
                .withStyle(cfc$outputEnabled && cfc$lastAssembled ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        // Shows the input RPM next to the target and smoothed speeds, both converted back to RPM.
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.gyroscopic_propeller_bearing.speed",
                        String.format(Locale.ROOT, "%.1f", cfc$inputSpeedSnapshot),
                        String.format(Locale.ROOT, "%.1f", cfc$rotationSpeedToRpm(cfc$targetRotationSpeed)),
                        String.format(Locale.ROOT, "%.1f", cfc$rotationSpeedToRpm(cfc$smoothedRotationSpeed))
                )
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.gyroscopic_propeller_bearing.tau",
                        String.format(Locale.ROOT, "%.2f", cfc$rotationResponseTauSeconds)
                )
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable(cfc$allowReverse
                        ? "goggle.create_flight_control.gyroscopic_propeller_bearing.reverse_allowed"
                        : "goggle.create_flight_control.gyroscopic_propeller_bearing.reverse_blocked")
                .withStyle(cfc$allowReverse ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.gyroscopic_propeller_bearing.tilt",
                        String.format(Locale.ROOT, "%.1f", cfc$tiltAngleDeg)
                )
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.gyroscopic_propeller_bearing.normal",
                        String.format(Locale.ROOT, "%.2f", cfc$normalX),
                        String.format(Locale.ROOT, "%.2f", cfc$normalY),
                        String.format(Locale.ROOT, "%.2f", cfc$normalZ)
                )
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Thrust values are rounded to whole numbers: allocated, applied, then available.
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.gyroscopic_propeller_bearing.thrust",
                        String.format(Locale.ROOT, "%.0f", cfc$lastAllocatedMagnitude),
                        String.format(Locale.ROOT, "%.0f", cfc$lastAppliedMagnitude),
                        String.format(Locale.ROOT, "%.0f", cfc$lastAvailableThrust)
                )
                .withStyle(ChatFormatting.BLUE));
        return true;
    }

    // Save both the link and this propeller's tuning values.
    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$saveLink(
            CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        // Tau and the reverse flag are always written; the link keys are written only while
        // linked.
        tag.putDouble("cfc_rotation_tau", cfc$rotationResponseTauSeconds);
        tag.putBoolean("cfc_allow_reverse", cfc$allowReverse);
        if (cfc$offsetToComputer != null) {
            tag.putBoolean("cfc_linked", true);
            tag.putInt("cfc_ox", cfc$offsetToComputer.getX());
            tag.putInt("cfc_oy", cfc$offsetToComputer.getY());
            tag.putInt("cfc_oz", cfc$offsetToComputer.getZ());
        }
        // World saves stop here. The diagnostics below go only into client packets.
        if (!clientPacket) {
            return;
        }

        PropellerVisualAxis visualAxis = cfc$visualAxis;
        if (visualAxis != null) {
            visualAxis.write(tag);
        }
        tag.putBoolean("cfc_output_enabled", cfc$outputEnabled);
        tag.putBoolean("cfc_assembled", cfc$lastAssembled);
        tag.putFloat("cfc_input_speed", cfc$inputSpeedSnapshot);
        tag.putFloat("cfc_target_speed", cfc$targetRotationSpeed);
        tag.putFloat("cfc_output_speed", cfc$smoothedRotationSpeed);
        tag.putDouble("cfc_available_thrust", cfc$lastAvailableThrust);
        tag.putDouble("cfc_allocated_magnitude", cfc$lastAllocatedMagnitude);
        tag.putDouble("cfc_applied_magnitude", cfc$lastAppliedMagnitude);
        tag.putDouble("cfc_normal_x", cfc$normalX);
        tag.putDouble("cfc_normal_y", cfc$normalY);
        tag.putDouble("cfc_normal_z", cfc$normalZ);
        tag.putDouble("cfc_tilt_angle", cfc$tiltAngleDeg);
        tag.putInt("cfc_speed_sign", cfc$lastSpeedSign);
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$loadLink(
            CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket,
            CallbackInfo ci
    ) {
        // The settings are independent from the link. A bearing can exist and be tuned before it is linked. Keep defaults for saves created before this
        // setting existed.
        if (tag.contains("cfc_rotation_tau")) {
            // Negative saved values are clamped to zero, which turns smoothing off.
            cfc$rotationResponseTauSeconds = Math.max(0.0D, tag.getDouble("cfc_rotation_tau"));
        }
        // A missing key reads as true, matching the field's default.
        cfc$allowReverse = !tag.contains("cfc_allow_reverse") || tag.getBoolean("cfc_allow_reverse");

        // A link is restored only when the offset keys are present; otherwise any existing link is
        // cleared.
        if (!(tag.getBoolean("cfc_linked") || tag.contains("cfc_ox")) || !tag.contains("cfc_ox")) {
            cfc$offsetToComputer = null;
        } else {
            cfc$offsetToComputer = new BlockPos(
                    tag.getInt("cfc_ox"),
                    tag.getInt("cfc_oy"),
                    tag.getInt("cfc_oz")
            );
        }

        // Loading from disk resets every live command field, so the bearing stays idle until the
        // computer sends a new throttle and force.
        if (!clientPacket) {
            // These visual/tick fields are deliberately client-packet-only. Loading a world must not replay stale link state as live physics control.
            cfc$visualAxis = null;
            cfc$allocatedForce = null;
            cfc$outputEnabled = false;
            cfc$commandedThrottle = 0.0F;
            cfc$targetRotationSpeed = 0.0F;
            cfc$smoothedRotationSpeed = 0.0F;
            cfc$clientSyncTicks = 0;
            return;
        }

        cfc$outputEnabled = tag.getBoolean("cfc_output_enabled");
        cfc$lastAssembled = tag.getBoolean("cfc_assembled");
        cfc$inputSpeedSnapshot = tag.getFloat("cfc_input_speed");
        cfc$targetRotationSpeed = tag.getFloat("cfc_target_speed");
        cfc$smoothedRotationSpeed = tag.getFloat("cfc_output_speed");
        cfc$lastAvailableThrust = tag.getDouble("cfc_available_thrust");
        cfc$lastAllocatedMagnitude = tag.getDouble("cfc_allocated_magnitude");
        cfc$lastAppliedMagnitude = tag.getDouble("cfc_applied_magnitude");
        cfc$normalX = tag.getDouble("cfc_normal_x");
        cfc$normalY = tag.getDouble("cfc_normal_y");
        cfc$normalZ = tag.getDouble("cfc_normal_z");
        cfc$tiltAngleDeg = tag.getDouble("cfc_tilt_angle");
        // Packets without the key fall back to sign +1.
        cfc$lastSpeedSign = tag.contains("cfc_speed_sign") ? tag.getInt("cfc_speed_sign") : 1;
        // The visual axis is read only while linked and is then written straight into the
        // bearing's tilt fields.
        cfc$visualAxis = cfc$offsetToComputer == null ? null : PropellerVisualAxis.read(tag);
        cfc$restoreVisualAxis();
    }

    // Unregister this thruster from the linked computer or mount when the block is actually being removed.
    @Inject(method = "setRemoved", at = @At("HEAD"), remap = false)
    private void cfc$removeFromComputer(CallbackInfo ci) {
        // Acts only when the helper reports that the block itself is being removed, so other
        // setRemoved calls keep the link.
        if (cfc$offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            BlockPos linkPos = worldPosition.offset(cfc$offsetToComputer);
            BlockEntity linkBe = level.getBlockEntity(linkPos);
            // The bearing deregisters itself from whichever owner the offset points at: a computer
            // or a swivel mount.
            if (linkBe instanceof FlightControlComputerBlockEntity computer) {
                computer.removeThrusterAt(worldPosition);
            } else if (linkBe instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedThruster(worldPosition);
            }
            // Clears the link and command state so that no later tick or tooltip treats the
            // bearing as linked.
            cfc$offsetToComputer = null;
            cfc$visualAxis = null;
            cfc$allocatedForce = null;
            cfc$outputEnabled = false;
            cfc$commandedThrottle = 0.0F;
        }
    }
}
