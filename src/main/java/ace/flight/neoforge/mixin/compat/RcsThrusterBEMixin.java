/*
 * Lets a flight control computer drive an RCS thruster block entity that is injected into by name.
 * Once a link offset is stored, the host's physics tick is cancelled. The force vector last passed
 * to setFCCAllocatedForce is applied instead, capped by the configured maximum thrust and by the
 * fuel actually drained. Each applied force is turned into the host's own nozzle mask and
 * per-nozzle thrust, and client block updates are pushed when those values change. The write and
 * read hooks save only the link offset to disk, while client packets also carry the debug values
 * shown in the goggle tooltip. On removal the thruster is detached from its computer or swivel
 * mount.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets the host class by its binary name with remapping off, so every shadowed field and method
 * below must match the host's names exactly.
 */
@Mixin(targets = "dev/simulated_team/aero_reformation/content/blocks/rcs_thruster/RcsThrusterBlockEntity", remap = false)
public abstract class RcsThrusterBEMixin extends BlockEntity implements IFCCThruster, IHaveGoggleInformation {

    /**
     * Upper clamp for the reported maximum thrust: a configured value of 25000 is reported as
     * 20000.
     */
    @Unique private static final float CFC$ABSOLUTE_MAX_THRUST = 20_000f;
    /**
     * Reduction factor for each angled mode, indexed by getAngledMode clamped to 0..5;
     * getFCCHalfAngleDeg turns it into atan in degrees, so mode 0 gives 45° and mode 1 gives about
     * 26.6°.
     */
    @Unique private static final double[] CFC$ANGLED_REDUCTION = new double[]{
            1.0,
            0.5,
            0.25,
            0.1,
            0.05,
            0.02
    };

    /**
     * Offset from this thruster to the linked computer or swivel mount, resolved with
     * worldPosition.offset; null means unlinked, and every hook below checks it first.
     */
    @Unique private volatile BlockPos cfc$offsetToComputer;
    /**
     * Last force from the controller, held as a fresh three-element copy; it is null after link,
     * clear, read and removal until the next allocation arrives. Volatile makes a write from one
     * thread visible to reads on another.
     */
    @Unique private volatile double[] cfc$allocatedForce;
    /**
     * Gate set by setFCCControlActive; while false the physics tick applies no force and zeroes
     * the nozzles.
     */
    @Unique private volatile boolean cfc$outputEnabled;
    /**
     * Throttle clamped to 0..1; it is reported through the debug getter and client packets.
     */
    @Unique private volatile float cfc$commandedThrottle;
    /**
     * Magnitude of the last allocation, kept for the tooltip and debug getter.
     */
    @Unique private volatile double cfc$lastAllocatedMagnitude;
    /**
     * Components and magnitude of the force last applied, after thrust and fuel scaling; all zero
     * whenever a tick applies nothing.
     */
    @Unique private volatile double cfc$lastAppliedX;
    @Unique private volatile double cfc$lastAppliedY;
    @Unique private volatile double cfc$lastAppliedZ;
    @Unique private volatile double cfc$lastAppliedMagnitude;
    /**
     * Counts calls to cfc$syncClient so that only every tenth call sends a block update.
     */
    @Unique private int cfc$clientSyncTicks;
    /**
     * Set by the HEAD particle hook and undone by the RETURN hook, so a borrowed warhead binding
     * lasts only for one spawnNozzleParticles call.
     */
    @Unique private boolean cfc$temporaryParticleBinding;
    @Unique private BlockPos cfc$previousParticleWarheadPos;

    @Shadow private boolean fuelAvailable;
    @Shadow @Final private static org.joml.Vector3d[] NOZZLE_LOCAL;
    @Shadow private BlockPos boundSyncPos;
    @Shadow private BlockPos boundWarheadPos;
    @Shadow private int activeNozzleMask;
    @Shadow private double currentThrustPN;

    protected RcsThrusterBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow public abstract double getConfiguredThrust();

    @Shadow public abstract int getAngledMode();

    @Shadow public abstract boolean isCreativeMode();

    @Shadow public abstract int getFuelAmount();

    /**
     * The body never runs: the shadow stands for the host's private method, and calls here reach
     * the host's code.
     */
    @Shadow private double getFuelConsumption() {
        throw new AssertionError();
    }

    @Shadow private int drainFuel(int amount) {
        throw new AssertionError();
    }

    @Shadow private static void transformByFacing(org.joml.Vector3d local, net.minecraft.core.Direction facing, org.joml.Vector3d out) {
        throw new AssertionError();
    }

    @Unique
    private Direction cfc$getFacing() {
        // Scans the state's properties for a DirectionProperty named "facing". States without one
        // fall back to NORTH, so nozzle directions still get a frame.
        BlockState state = getBlockState();
        for (Property<?> property : state.getProperties()) {
            if ("facing".equals(property.getName()) && property instanceof DirectionProperty directionProperty) {
                return state.getValue(directionProperty);
            }
        }
        return Direction.NORTH;
    }

    @Unique
    private float cfc$getConfiguredMaxThrust() {
        // Non-finite values and any RuntimeException from the host give 0, which makes the physics
        // tick apply nothing. Other values are clamped to [0, 20000], for example -5 becomes 0.
        try {
            double configured = getConfiguredThrust();
            if (!Double.isFinite(configured)) {
                return 0.0f;
            }
            return (float) Math.max(0.0, Math.min(CFC$ABSOLUTE_MAX_THRUST, configured));
        } catch (RuntimeException ignored) {
            return 0.0f;
        }
    }

    @Unique
    private double cfc$getAngledReduction() {
        // Clamps the mode into the table, so mode 9 reads index 5 (0.02) and mode -1 reads index 0
        // (1.0).
        int mode = Math.max(0, Math.min(CFC$ANGLED_REDUCTION.length - 1, getAngledMode()));
        return CFC$ANGLED_REDUCTION[mode];
    }

    @Unique
    private double cfc$getFuelConsumption() {
        // A non-finite host value falls back to 5000, and anything below 1 becomes 1, so the fuel
        // division in the physics tick never divides by zero.
        double configured = getFuelConsumption();
        if (!Double.isFinite(configured)) {
            return 5000.0;
        }
        return Math.max(1.0, configured);
    }

    @Unique
    private void cfc$setNativeFuelAvailable(boolean available) {
        // Marks the entity dirty and syncs only on a real change, so a steady state sends no
        // update each tick.
        if (fuelAvailable == available) {
            return;
        }
        fuelAvailable = available;
        setChanged();
        cfc$syncClientNow();
    }

    @Unique
    private static double cfc$magnitude(double[] force) {
        // Null counts as zero force; otherwise the first three elements are read as x, y, z.
        if (force == null) {
            return 0.0;
        }
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }

    @Unique
    private void cfc$setLastApplied(double x, double y, double z) {
        cfc$lastAppliedX = x;
        cfc$lastAppliedY = y;
        cfc$lastAppliedZ = z;
        cfc$lastAppliedMagnitude = Math.sqrt(x * x + y * y + z * z);
    }

    @Unique
    private void cfc$setNativeNozzleOutput(int mask, double thrustPerNozzle) {
        // Keeps the low five bits, matching the at most five nozzle indices the mask computation
        // produces. Non-finite or tiny thrust becomes 0, and an empty mask forces thrust to 0.
        int cleanMask = mask & 0b11111;
        double cleanThrust = Double.isFinite(thrustPerNozzle) && thrustPerNozzle > 1.0e-6 ? thrustPerNozzle : 0.0;
        if (cleanMask == 0) {
            cleanThrust = 0.0;
        }
        // The same mask with a thrust change of at most 0.5 is ignored, so 100.2 to 100.6 sends
        // nothing. This keeps small fluctuations from causing block updates.
        if (activeNozzleMask == cleanMask && Math.abs(currentThrustPN - cleanThrust) <= 0.5D) {
            return;
        }
        activeNozzleMask = cleanMask;
        currentThrustPN = cleanThrust;
        setChanged();
        cfc$syncClientNow();
    }

    @Unique
    private int cfc$computeNativeNozzleMask(double forceX, double forceY, double forceZ) {
        // A zero or non-finite force selects no nozzle.
        double magnitude = Math.sqrt(forceX * forceX + forceY * forceY + forceZ * forceZ);
        if (!Double.isFinite(magnitude) || magnitude <= 1.0e-6 || NOZZLE_LOCAL == null) {
            return 0;
        }
        // Each nozzle's local direction is rotated into the block's facing frame, and its dot
        // product with the unit force is the cosine of the angle between them.
        org.joml.Vector3d forceDir = new org.joml.Vector3d(forceX / magnitude, forceY / magnitude, forceZ / magnitude);
        Direction facing = cfc$getFacing();
        double[] dots = new double[Math.min(5, NOZZLE_LOCAL.length)];
        double bestDot = -Double.MAX_VALUE;
        for (int i = 0; i < dots.length; i++) {
            org.joml.Vector3d thrustDir = new org.joml.Vector3d(NOZZLE_LOCAL[i]);
            transformByFacing(thrustDir, facing, thrustDir);
            double dot = thrustDir.dot(forceDir);
            dots[i] = dot;
            if (dot > bestDot) {
                bestDot = dot;
            }
        }
        if (dots.length == 0) {
            return 0;
        }
        int mask = 0;
        // Nozzles within 0.08 of the best alignment are included, but never below 0.82. Best 0.95
        // gives a threshold of 0.87; best 0.5 gives 0.82, so none pass and the single best nozzle
        // is used.
        double includeThreshold = Math.max(0.82, bestDot - 0.08);
        for (int i = 0; i < dots.length; i++) {
            if (dots[i] >= includeThreshold) {
                mask |= 1 << i;
            }
        }
        return mask == 0 ? 1 << cfc$bestNozzleIndex(dots) : mask;
    }

    @Unique
    private int cfc$bestNozzleIndex(double[] dots) {
        // Returns the first index holding the largest dot; ties keep the lower index.
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int i = 0; i < dots.length; i++) {
            if (dots[i] > bestDot) {
                bestDot = dots[i];
                best = i;
            }
        }
        return best;
    }

    @Unique
    private void cfc$syncClient() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Runs only on the server and sends every tenth call. The counter is reset by
        // cfc$syncClientNow, so an immediate sync restarts the count.
        if (++cfc$clientSyncTicks < 10) {
            return;
        }
        cfc$clientSyncTicks = 0;
        serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Unique
    private void cfc$syncClientNow() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        cfc$clientSyncTicks = 0;
        serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        // Stores the relative offset and resets all command and output state, so an allocation
        // left from an earlier link is never applied to the new one.
        cfc$offsetToComputer = computerPos.subtract(thrusterPos);
        cfc$allocatedForce = null;
        cfc$outputEnabled = false;
        cfc$commandedThrottle = 0.0f;
        cfc$lastAllocatedMagnitude = 0.0;
        cfc$setLastApplied(0.0, 0.0, 0.0);
        cfc$setNativeNozzleOutput(0, 0.0);
        cfc$setNativeFuelAvailable(false);
        setChanged();
        cfc$syncClientNow();
    }

    @Override
    public void clearFCCLinked() {
        // Same reset as linking, but with a null offset, so the host's own physics tick takes over
        // again.
        cfc$offsetToComputer = null;
        cfc$allocatedForce = null;
        cfc$outputEnabled = false;
        cfc$commandedThrottle = 0.0f;
        cfc$lastAllocatedMagnitude = 0.0;
        cfc$setLastApplied(0.0, 0.0, 0.0);
        cfc$setNativeNozzleOutput(0, 0.0);
        cfc$setNativeFuelAvailable(false);
        setChanged();
        cfc$syncClientNow();
    }

    @Override
    public boolean isFCCLinked() {
        return cfc$offsetToComputer != null;
    }

    @Override
    public boolean isFCCLinkConfigurationValid() {
        // A link is reported invalid once the block entity is removed, even if the offset is still
        // set.
        return cfc$offsetToComputer != null && !isRemoved();
    }

    @Override
    public Direction getFCCNozzleDir() {
        return cfc$getFacing();
    }

    @Override
    public float getFCCMaxThrust() {
        return cfc$getConfiguredMaxThrust();
    }

    @Override
    public float getFCCHalfAngleDeg() {
        return (float) Math.toDegrees(Math.atan(cfc$getAngledReduction()));
    }

    @Override
    public float[] getFCCThrustCenterOffset() {
        // Thrust acts at the block centre, matching the point used in the physics tick.
        return new float[]{0.0f, 0.0f, 0.0f};
    }

    @Override
    public boolean isFCCActive() {
        // A thruster counts as usable when it is not removed and is in creative mode or holds any
        // fuel.
        return !isRemoved() && (isCreativeMode() || getFuelAmount() > 0);
    }

    @Override
    public BlockPos getFCCLinkedComputerPos() {
        // Converts the stored offset back to an absolute position; null when unlinked.
        return cfc$offsetToComputer == null ? null : worldPosition.offset(cfc$offsetToComputer);
    }

    @Override
    public void setFCCControlActive(boolean active) {
        // Disabling zeroes the nozzles at once; enabling takes effect on the next physics tick.
        cfc$outputEnabled = active;
        if (!active) {
            cfc$setNativeNozzleOutput(0, 0.0);
        }
    }

    @Override
    public void setFCCAllocatedForce(double[] force) {
        // Copies the first three elements so later changes by the caller do not alter the stored
        // force; the client sync is throttled.
        cfc$allocatedForce = new double[]{force[0], force[1], force[2]};
        cfc$lastAllocatedMagnitude = cfc$magnitude(force);
        cfc$syncClient();
    }

    @Override
    public void setFCCThrottle(float throttle) {
        cfc$commandedThrottle = Math.max(0.0f, Math.min(1.0f, throttle));
    }

    @Override
    public double[] getFCCDebugAllocatedForce() {
        double[] force = cfc$allocatedForce;
        // Hands out a copy so callers cannot change the stored allocation.
        return force == null ? null : new double[]{force[0], force[1], force[2]};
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
        return cfc$outputEnabled;
    }

    @Inject(method = "sable$physicsTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void cfc$overrideRcs(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep, CallbackInfo ci) {
        // Unlinked thrusters run the host's physics tick unchanged; linked ones cancel it entirely
        // and apply only the allocated force.
        if (cfc$offsetToComputer == null) {
            return;
        }
        ci.cancel();
        double[] allocated = cfc$allocatedForce;
        // With output disabled, no allocation or a non-positive step, nothing is applied, and the
        // native fuel flag shows only creative mode.
        if (!cfc$outputEnabled || allocated == null || timeStep <= 0.0) {
            cfc$setLastApplied(0.0, 0.0, 0.0);
            cfc$setNativeNozzleOutput(0, 0.0);
            cfc$setNativeFuelAvailable(isCreativeMode());
            return;
        }

        double magnitude = Math.sqrt(allocated[0] * allocated[0]
                + allocated[1] * allocated[1]
                + allocated[2] * allocated[2]);
        double maxThrust = getFCCMaxThrust();
        if (magnitude <= 1.0e-9 || maxThrust <= 1.0e-9) {
            cfc$setLastApplied(0.0, 0.0, 0.0);
            cfc$setNativeNozzleOutput(0, 0.0);
            cfc$setNativeFuelAvailable(isCreativeMode());
            return;
        }

        // Caps the force at maxThrust and keeps its direction: an allocation of 30000 against a
        // maximum of 20000 gives a scale of about 0.667.
        double scale = Math.min(1.0, maxThrust / magnitude);
        if (!isCreativeMode()) {
            // Fuel units are the capped magnitude divided by consumption, rounded up: 20000 / 5000
            // = 4. This is charged on every tick whatever the time step.
            int fuelNeeded = (int) Math.ceil((magnitude * scale) / cfc$getFuelConsumption());
            if (fuelNeeded <= 0) {
                cfc$setLastApplied(0.0, 0.0, 0.0);
                cfc$setNativeNozzleOutput(0, 0.0);
                cfc$setNativeFuelAvailable(false);
                return;
            }
            int drained = drainFuel(fuelNeeded);
            if (drained <= 0) {
                cfc$setLastApplied(0.0, 0.0, 0.0);
                cfc$setNativeNozzleOutput(0, 0.0);
                cfc$setNativeFuelAvailable(false);
                return;
            }
            cfc$setNativeFuelAvailable(true);
            // A partial drain scales the force by the share delivered: 1 of 4 units gives 0.25 of
            // the capped force.
            if (drained < fuelNeeded) {
                scale *= (double) drained / fuelNeeded;
            }
        } else {
            cfc$setNativeFuelAvailable(true);
        }

        // World-space centre of the block, matching the zero thrust centre offset.
        Vector3d point = new Vector3d(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5
        );
        // The impulse is force times timeStep, while the values recorded as applied below are the
        // force itself.
        Vector3d impulse = new Vector3d(
                allocated[0] * scale * timeStep,
                allocated[1] * scale * timeStep,
                allocated[2] * scale * timeStep
        );
        double appliedX = allocated[0] * scale;
        double appliedY = allocated[1] * scale;
        double appliedZ = allocated[2] * scale;
        cfc$setLastApplied(appliedX, appliedY, appliedZ);
        int nozzleMask = cfc$computeNativeNozzleMask(appliedX, appliedY, appliedZ);
        // The applied magnitude is split evenly over the chosen nozzles: 3000 over mask 0b00110
        // gives 1500 per nozzle.
        cfc$setNativeNozzleOutput(nozzleMask, nozzleMask == 0 ? 0.0 : cfc$lastAppliedMagnitude / Integer.bitCount(nozzleMask));
        cfc$syncClient();
        // Any throwable from the force call is dropped, so the tick still returns normally and the
        // recorded applied values and nozzle state stay as set.
        try {
            FlightPhysicsController.applyPointForce(
                    subLevel,
                    handle,
                    point,
                    impulse,
                    "PROPULSION"
            );
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "spawnNozzleParticles", at = @At("HEAD"), remap = false)
    private void cfc$allowLinkedParticleRender(CallbackInfo ci) {
        // Only linked thrusters with active nozzles take part.
        if (cfc$offsetToComputer == null || activeNozzleMask == 0) {
            return;
        }
        // An existing sync or warhead binding is left as it is, and the host's own particle logic
        // runs without help.
        if (boundSyncPos != null || boundWarheadPos != null) {
            return;
        }
        // Bind to self for the duration of the particle call so unbound linked thrusters still emit particles
        cfc$temporaryParticleBinding = true;
        cfc$previousParticleWarheadPos = boundWarheadPos;
        boundWarheadPos = worldPosition;
    }

    @Inject(method = "spawnNozzleParticles", at = @At("RETURN"), remap = false)
    private void cfc$clearLinkedParticleRender(CallbackInfo ci) {
        // Restores the binding only if the HEAD hook set one, so a real host binding is never
        // overwritten.
        if (!cfc$temporaryParticleBinding) {
            return;
        }
        boundWarheadPos = cfc$previousParticleWarheadPos;
        cfc$previousParticleWarheadPos = null;
        cfc$temporaryParticleBinding = false;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("goggle.create_flight_control.rcs_thruster.header")
                .withStyle(ChatFormatting.GRAY));

        if (cfc$offsetToComputer == null) {
            tooltip.add(Component.translatable("goggle.create_flight_control.rcs_thruster.not_linked")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        // Index 0 means no index was found, which falls through to the plain "linked" line.
        int fccIndex = 0;
        int mountIndex = 0;
        boolean linkedToMount = false;
        if (level != null) {
            BlockPos linkPos = worldPosition.offset(cfc$offsetToComputer);
            BlockEntity linkBe = level.getBlockEntity(linkPos);
            // A direct link reads this thruster's index from the computer. A mount link reads the
            // mount's index from the computer the mount reports.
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
            tooltip.add(Component.translatable("goggle.create_flight_control.rcs_thruster.linked_indexed", fccIndex)
                    .withStyle(ChatFormatting.GREEN));
        } else if (linkedToMount) {
            tooltip.add(Component.translatable(
                            mountIndex > 0
                                    ? "goggle.create_flight_control.swivel_mount.linked_mount_indexed"
                                    : "goggle.create_flight_control.swivel_mount.linked_mount",
                            mountIndex
                    )
                    .withStyle(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.rcs_thruster.linked")
                    .withStyle(ChatFormatting.GREEN));
        }

        // Status order: no fuel wins over active, active over standby, and standby over preview.
        // Applying needs output enabled and a nonzero applied force.
        boolean hasFuel = isCreativeMode() || getFuelAmount() > 0;
        boolean applying = cfc$outputEnabled && cfc$lastAppliedMagnitude > 1.0e-6;
        String statusKey = !hasFuel
                ? "goggle.create_flight_control.rcs_thruster.no_fuel"
                : applying
                ? "goggle.create_flight_control.rcs_thruster.active"
                : cfc$outputEnabled
                ? "goggle.create_flight_control.rcs_thruster.standby"
                : "goggle.create_flight_control.rcs_thruster.preview";
        tooltip.add(Component.translatable(statusKey)
                .withStyle(!hasFuel ? ChatFormatting.RED : applying ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.rcs_thruster.config",
                        String.format(Locale.ROOT, "%.0f", getFCCMaxThrust()),
                        String.format(Locale.ROOT, "%.1f", getFCCHalfAngleDeg()),
                        getFCCNozzleDir().getName()
                )
                .withStyle(ChatFormatting.AQUA));

        if (!isCreativeMode()) {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.rcs_thruster.fuel",
                            getFuelAmount()
                    )
                    .withStyle(hasFuel ? ChatFormatting.AQUA : ChatFormatting.RED));
        }

        // Allocated components are shown as zero when nothing has been allocated.
        double[] allocated = cfc$allocatedForce;
        double ax = allocated == null ? 0.0 : allocated[0];
        double ay = allocated == null ? 0.0 : allocated[1];
        double az = allocated == null ? 0.0 : allocated[2];
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.rcs_thruster.allocated",
                        String.format(Locale.ROOT, "%.0f", ax),
                        String.format(Locale.ROOT, "%.0f", ay),
                        String.format(Locale.ROOT, "%.0f", az),
                        String.format(Locale.ROOT, "%.0f", cfc$lastAllocatedMagnitude)
                )
                .withStyle(ChatFormatting.BLUE));

        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.rcs_thruster.applied",
                        String.format(Locale.ROOT, "%.0f", cfc$lastAppliedX),
                        String.format(Locale.ROOT, "%.0f", cfc$lastAppliedY),
                        String.format(Locale.ROOT, "%.0f", cfc$lastAppliedZ),
                        String.format(Locale.ROOT, "%.0f", cfc$lastAppliedMagnitude)
                )
                .withStyle(ChatFormatting.DARK_AQUA));

        // The direction is the normalised applied force when one exists; otherwise the allocation
        // is divided by its magnitude, floored at 1e-6, so it reads zeros when nothing is
        // allocated.
        double dirMag = cfc$lastAppliedMagnitude > 1.0e-6 ? cfc$lastAppliedMagnitude : Math.max(cfc$lastAllocatedMagnitude, 1.0e-6);
        double dx = cfc$lastAppliedMagnitude > 1.0e-6 ? cfc$lastAppliedX / dirMag : ax / dirMag;
        double dy = cfc$lastAppliedMagnitude > 1.0e-6 ? cfc$lastAppliedY / dirMag : ay / dirMag;
        double dz = cfc$lastAppliedMagnitude > 1.0e-6 ? cfc$lastAppliedZ / dirMag : az / dirMag;
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.rcs_thruster.direction",
                        String.format(Locale.ROOT, "%.2f", dx),
                        String.format(Locale.ROOT, "%.2f", dy),
                        String.format(Locale.ROOT, "%.2f", dz)
                )
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$saveLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // The link offset is written for both saves and client packets; the state below goes only
        // to clients.
        if (cfc$offsetToComputer != null) {
            tag.putBoolean("cfc_linked", true);
            tag.putInt("cfc_ox", cfc$offsetToComputer.getX());
            tag.putInt("cfc_oy", cfc$offsetToComputer.getY());
            tag.putInt("cfc_oz", cfc$offsetToComputer.getZ());
        }
        // Disk saves stop here, so command and debug state never reach storage.
        if (!clientPacket) {
            return;
        }
        tag.putBoolean("cfc_output_enabled", cfc$outputEnabled);
        tag.putFloat("cfc_commanded_throttle", cfc$commandedThrottle);
        tag.putDouble("cfc_allocated_magnitude", cfc$lastAllocatedMagnitude);
        tag.putDouble("cfc_applied_x", cfc$lastAppliedX);
        tag.putDouble("cfc_applied_y", cfc$lastAppliedY);
        tag.putDouble("cfc_applied_z", cfc$lastAppliedZ);
        tag.putDouble("cfc_applied_magnitude", cfc$lastAppliedMagnitude);
        double[] allocated = cfc$allocatedForce;
        if (allocated != null) {
            tag.putDouble("cfc_allocated_x", allocated[0]);
            tag.putDouble("cfc_allocated_y", allocated[1]);
            tag.putDouble("cfc_allocated_z", allocated[2]);
        }
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$loadLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // The link is restored whenever cfc_ox is present; otherwise the thruster reads as
        // unlinked.
        if ((tag.getBoolean("cfc_linked") || tag.contains("cfc_ox")) && tag.contains("cfc_ox")) {
            cfc$offsetToComputer = new BlockPos(
                    tag.getInt("cfc_ox"),
                    tag.getInt("cfc_oy"),
                    tag.getInt("cfc_oz")
            );
        } else {
            cfc$offsetToComputer = null;
        }
        // Every read resets transient state, so a reloaded server thruster stays disabled until
        // the controller enables it and allocates again.
        cfc$allocatedForce = null;
        cfc$outputEnabled = false;
        cfc$commandedThrottle = 0.0f;
        cfc$lastAllocatedMagnitude = 0.0;
        cfc$setLastApplied(0.0, 0.0, 0.0);
        // Client packets restore the server's debug values so the goggle tooltip shows them.
        if (clientPacket) {
            cfc$outputEnabled = tag.getBoolean("cfc_output_enabled");
            cfc$commandedThrottle = tag.getFloat("cfc_commanded_throttle");
            cfc$lastAllocatedMagnitude = tag.getDouble("cfc_allocated_magnitude");
            if (tag.contains("cfc_allocated_x")) {
                cfc$allocatedForce = new double[]{
                        tag.getDouble("cfc_allocated_x"),
                        tag.getDouble("cfc_allocated_y"),
                        tag.getDouble("cfc_allocated_z")
                };
            }
            cfc$setLastApplied(
                    tag.getDouble("cfc_applied_x"),
                    tag.getDouble("cfc_applied_y"),
                    tag.getDouble("cfc_applied_z")
            );
            // Set after cfc$setLastApplied so the server's stored magnitude replaces the locally
            // recomputed one.
            cfc$lastAppliedMagnitude = tag.getDouble("cfc_applied_magnitude");
        }
    }

    @Inject(method = "setRemoved", at = @At("HEAD"), remap = false)
    private void cfc$removeFromComputer(CallbackInfo ci) {
        // Only unlinks when the removal helper says the block itself is being removed.
        if (cfc$offsetToComputer == null || !BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            return;
        }
        BlockPos linkPos = worldPosition.offset(cfc$offsetToComputer);
        // The link target may be a computer or a swivel mount, and each is told to drop this
        // thruster's position.
        BlockEntity linkBe = level.getBlockEntity(linkPos);
        if (linkBe instanceof FlightControlComputerBlockEntity computer) {
            computer.removeThrusterAt(worldPosition);
        } else if (linkBe instanceof IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(worldPosition);
        }
        // Clears all state and zeroes the nozzle output and fuel flag after detaching.
        cfc$offsetToComputer = null;
        cfc$allocatedForce = null;
        cfc$outputEnabled = false;
        cfc$commandedThrottle = 0.0f;
        cfc$lastAllocatedMagnitude = 0.0;
        cfc$setLastApplied(0.0, 0.0, 0.0);
        cfc$setNativeNozzleOutput(0, 0.0);
        cfc$setNativeFuelAvailable(false);
    }
}
