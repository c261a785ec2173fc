/*
 * Turns the motion of a physics sub-level into lift and drag forces at this block's center, and
 * exposes that capacity to a linked flight control computer through the thruster interface. Each
 * step runs in this order: prepare samples the point velocity, the orientation and the air density
 * into an aerodynamic sample. setFCCAllocatedForce may then turn the computer's requested force
 * into a coefficient. Finally, apply submits lift and drag impulses and clears the prepared flag.
 * Most mutators hold the instance monitor, because the sample, the prepared flag, the allocation
 * and the actuation state are shared between these calls. Geometry, mode, the enabled flag and the
 * computer link persist in NBT, and client packets also carry display values for the goggle
 * tooltip.
 */
package ace.flight.block;

import ace.flight.api.IFCCThruster;
import ace.flight.compat.DecorativeFlapBodies;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.IntegratedSailActuation;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.IntegratedSailDiagnostics;
import ace.flight.physics.IntegratedSailMode;
import ace.flight.physics.MountedSailGeometry;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.platform.PlatformHooks;
import ace.flight.shape.AdjustableBlockShape;
import ace.flight.shape.AdjustableShapeBlockEntity;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.slf4j.Logger;

public class IntegratedSailBlockEntity extends CopycatBlockEntity
        implements AdjustableShapeBlockEntity, BlockEntitySubLevelActor,
                IFCCThruster, IHaveGoggleInformation, MenuProvider {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Diagnostic state: the step counter rises on every prepare, and the vectors and scalars
     * capture that step's inputs and the computer's request so that apply can log them.
     * lastDiagnosticTick limits logging to one line per 10 game ticks.
     */
    private long diagnosticStep;
    private long lastDiagnosticTick = Long.MIN_VALUE;
    private boolean diagnosticSample;
    private final Vector3d diagnosticVelocity = new Vector3d();
    private final Vector3d diagnosticRequestedForce = new Vector3d();
    private double diagnosticDensity;
    private double diagnosticWorldY;
    private double diagnosticRequestedCoefficient;

    /**
     * Link to the computer, stored as an offset from this block rather than as an absolute
     * position. getFCCLinkedComputerPos adds it back to worldPosition, and null means unlinked.
     */
    private BlockPos computerOffset;
    /**
     * Result of the latest prepare. It stays zero whenever the step was skipped, so capacity
     * queries then report no force.
     */
    private IntegratedSailAerodynamics.Sample sample =
            IntegratedSailAerodynamics.Sample.zero();
    /**
     * Compared by identity in preparedFor, so a sample taken for one sub-level is never applied to
     * another.
     */
    private ServerSubLevel sampledSubLevel;
    private boolean prepared;
    /**
     * Volatile because getMode reads it without taking the monitor.
     */
    private volatile IntegratedSailMode mode = IntegratedSailMode.SAIL;
    /**
     * Shared by every sail and incremented on each effective settings change, so a caller can
     * compare configurationRevision() values to detect any sail reconfiguration.
     */
    private static final AtomicLong CONFIGURATION_REVISION = new AtomicLong();

    public static long configurationRevision() { return CONFIGURATION_REVISION.get(); }
    public IntegratedSailMode getMode() { return mode; }
    private final IntegratedSailActuation actuation = new IntegratedSailActuation();
    /**
     * Client-side copies of the control flag and coefficient, filled from sync packets and read
     * only when the level is client side.
     */
    private boolean clientComputerControlled;
    private double clientCoefficient;
    private double appliedLift;
    /**
     * Force the computer allocated this step as three components. It is reset to zero on each
     * prepare, link change and stop.
     */
    private double[] allocated = new double[3];

    public IntegratedSailBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) PlatformHooks.INTEGRATED_SAIL_BE_TYPE, pos, state);
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> list) {}

    public synchronized boolean getDefaultEnabled() {
        return actuation.defaultEnabled();
    }

    public synchronized void setDefaultEnabled(boolean enabled) {
        setSettings(enabled, mode);
    }

    public synchronized void setSettings(boolean enabled, IntegratedSailMode nextMode) {
        Objects.requireNonNull(nextMode);
        // Returning early on an unchanged request keeps the global revision from moving and avoids
        // a needless resync.
        if (actuation.defaultEnabled() == enabled && mode == nextMode) return;
        mode = nextMode;
        CONFIGURATION_REVISION.incrementAndGet();
        actuation.setDefaultEnabled(enabled);
        // Drops the current step's sample and allocation, so output computed under the old mode or
        // enabled state is never applied.
        resetAerodynamicOutput();
        BlockPos computer = getFCCLinkedComputerPos();
        // Only the server asks the linked computer to recompute its sail estimate, and only when a
        // computer block entity is really at the linked position.
        if (level != null && !level.isClientSide && computer != null
                && level.getBlockEntity(computer) instanceof FlightControlComputerBlockEntity fcc) {
            fcc.invalidateIntegratedSailEstimate();
        }
        setChanged();
        sendData();
    }
    /**
     * Clears all per-step output. clientCoefficient is reset to the actuation's current
     * coefficient rather than to zero.
     */
    private void resetAerodynamicOutput() {
        prepared = false; sample = IntegratedSailAerodynamics.Sample.zero();
        allocated = new double[3]; appliedLift = 0.0; clientComputerControlled = false;
        clientCoefficient = actuation.coefficient();
    }
    @Override public Component getDisplayName() {
        return Component.translatable("screen.create_flight_control.integrated_sail.title");
    }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new IntegratedSailMenu(id, inv, this);
    }

    private AdjustableBlockShape geometry = IntegratedSailGeometry.DEFAULT;

    @Override public AdjustableBlockShape geometry() { return geometry; }

    @Override public void setGeometry(AdjustableBlockShape next) {
        // The equality check skips the block update when the shape is unchanged.
        if (geometry.equals(next)) return;
        geometry = next; setChanged(); refreshGeometry();
    }

    public void refreshGeometry() {
        if (level == null || level.isClientSide) return;
        // Cycling GEOMETRY_UPDATE changes the block state so the shape is recomputed. Flag 3
        // notifies neighbours and sends the change to clients.
        level.setBlock(worldPosition,
                getBlockState().cycle(IntegratedSailBlock.GEOMETRY_UPDATE), 3);
        notifyUpdate();
    }

    @Override
    protected void collectImplicitComponents(
            DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Needs the level for registryAccess, which serialises the consumed item.
        if (level == null) return;
        var tag = new CompoundTag();
        tag.putString("id", "create_flight_control:integrated_sail");
        tag.put("SailGeometry", geometry.save());
        tag.putBoolean("SailDefaultEnabled", getDefaultEnabled());
        tag.putInt("SailMode", getMode().id());
        tag.put("Material", NbtUtils.writeBlockState(getMaterial()));
        tag.put("Item",
                getConsumedItem().saveOptional(level.registryAccess()));
        // Carries the mirrored property into the item's block-state component, so a placed copy
        // keeps its handedness.
        components.set(DataComponents.BLOCK_STATE,
                new BlockItemStateProperties(Map.of(
                        "mirrored",
                        Boolean.toString(getBlockState()
                                .getValue(IntegratedSailBlock.MIRRORED)))));
        components.set(DataComponents.BLOCK_ENTITY_DATA,
                CustomData.of(tag));
    }

    /**
     * Writes the three user settings, but not the computer link or the client display values.
     */
    @Override public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        tag.put("SailGeometry", geometry.save());
        tag.putBoolean("SailDefaultEnabled", getDefaultEnabled());
        tag.putInt("SailMode", getMode().id());
    }

    public int tier() { return ((IntegratedSailBlock) getBlockState().getBlock()).tier(); }
    public IntegratedSailAerodynamics.Sample aerodynamicSample() { return sample; }
    /**
     * All three must hold: the sail is enabled, the latest prepare succeeded, and it ran for this
     * same sub-level.
     */
    public synchronized boolean preparedFor(ServerSubLevel sub) {
        return actuation.defaultEnabled() && prepared && sampledSubLevel == sub;
    }
    public Vector3d center() {
        return new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
    }

    public synchronized void prepare(ServerSubLevel sub, RigidBodyHandle handle) {
        diagnosticStep++;
        diagnosticSample = IntegratedSailDiagnostics.isEnabled();
        if (diagnosticSample) {
            diagnosticRequestedForce.zero();
            diagnosticRequestedCoefficient = Double.NaN;
        }
        // Clears the step's output before any early return, so a disabled, removed or invalid sail
        // contributes a zero sample and stays unprepared.
        prepared = false; actuation.beginStep(); allocated = new double[3]; appliedLift = 0.0; sample = IntegratedSailAerodynamics.Sample.zero(); sampledSubLevel = sub;
        if (!actuation.defaultEnabled() || isRemoved() || level == null || !handle.isValid()) return;
        // The world-space position is needed only for its height, which sets the air density.
        Vector3d world = sub.logicalPose().transformPosition(center(), new Vector3d());
        Vector3d velocity;
        try {
            velocity = MountedSailGeometry.pointVelocityBody(
                    sub.logicalPose(), center(), handle.getLinearVelocity(new Vector3d()),
                    handle.getAngularVelocity(new Vector3d()));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        Direction front = IntegratedSailBlock.front(getBlockState());
        Direction up = getBlockState().getValue(IntegratedSailBlock.FACING);
        // The front and up axes come from the block state. The density depends on the world height
        // relative to the level's sea level.
        sample = IntegratedSailAerodynamics.sample(velocity, vector(front), vector(up), IntegratedSailAerodynamics.density(world.y, level.getSeaLevel()), tier(), mode);
        if (diagnosticSample) {
            diagnosticVelocity.set(velocity);
            diagnosticDensity = IntegratedSailAerodynamics.density(world.y, level.getSeaLevel());
            diagnosticWorldY = world.y;
        }
        prepared = true;
    }

    public synchronized void apply(ServerSubLevel sub, RigidBodyHandle handle, double time) {
        // Clearing prepared means a second apply in the same step does nothing until the next
        // prepare.
        if (!preparedFor(sub)) return; prepared = false;
        // Bodies registered as decorative flaps receive no force and report no lift.
        if (DecorativeFlapBodies.contains(sub)) {
            appliedLift = 0.0;
            return;
        }
        // Forces are multiplied by time to form impulses. For example, a lift of (0,100,0) N over
        // time 0.05 gives an impulse of (0,5,0), so time must be finite and positive.
        if (isRemoved() || !Double.isFinite(time) || time <= 0.0) return;
        IntegratedSailActuation.Forces forces = actuation.forces(sample);
        Vector3d lift = forces.lift();
        Vector3d drag = forces.drag();
        boolean liftSubmitted = false;
        boolean dragSubmitted = false;
        // The two submitted flags record how far submission got, and the diagnostic log reports
        // them even when a failure is rethrown with the block position.
        try {
            FlightPhysicsController.applyPointForce(
                    sub, handle, center(), new Vector3d(lift).mul(time), "LIFT");
            liftSubmitted = true;
            FlightPhysicsController.applyPointForce(
                    sub, handle, center(), new Vector3d(drag).mul(time), "DRAG");
            dragSubmitted = true;
            appliedLift = lift.length();
        } catch (Exception exception) {
            appliedLift = 0.0;
            throw new IllegalStateException("Cannot apply integrated sail force at " + worldPosition, exception);
        } finally {
            // Checked again because diagnostics may have been switched off between prepare and
            // apply.
            if (diagnosticSample && IntegratedSailDiagnostics.isEnabled()) {
                logSailDiagnostics(sub, time, lift, drag, liftSubmitted, dragSubmitted);
            }
        }
        // Clients are resynced only on game ticks divisible by 5, which limits packet traffic.
        if (level != null && level.getGameTime() % 5L == 0L) sendData();
    }

    private void logSailDiagnostics(
            ServerSubLevel sub, double time, Vector3d lift, Vector3d drag,
            boolean liftSubmitted, boolean dragSubmitted) {
        if (level == null) return;
        long tick = level.getGameTime();
        // Skips logging within 10 ticks of the last log. A last log at tick 100 suppresses tick
        // 105 and allows tick 110, and if game time moves backwards the next tick logs again.
        if (lastDiagnosticTick != Long.MIN_VALUE && tick >= lastDiagnosticTick
                && tick - lastDiagnosticTick < 10L) return;
        lastDiagnosticTick = tick;
        // The arm runs from the sub-level's mass center to the sail center, and the logged torque
        // is the arm crossed with the total force.
        Vector3d arm = center().sub(FlightPhysicsController.getMassCenter(sub));
        Vector3d total = new Vector3d(lift).add(drag);
        double coefficient = actuation.coefficient();
        // The reason is chosen by priority: a stopped computer first, then no command this step,
        // then control disabled, and otherwise the computer's command.
        String reason = actuation.computerStopped() ? "computer_stopped" :
                !actuation.commanded() ? "no_current_command" :
                !actuation.controlEnabled() ? "control_disabled" : "fcc";
        LOGGER.info(
                "[SailDebug] structureUuid={} dimension={} sail={} tier={} mode={} computer={} tick={} step={} dt={} control={} commanded={} enabled={} front={} up={} pointVelocityBodyMps={} worldY={} density={} q={} maxLiftBodyPN={} maxLiftPN={} requestedForceBodyPN={} requestedU={} appliedU={} liftBodyPN={} baseDragBodyPN={} inducedDragBodyPN={} totalForceBodyPN={} armBodyM={} torqueBodyPNm={} impulseBodyPNs={} liftSubmitted={} dragSubmitted={} application=rigid_body_submission",
                PhysicsStructureIdentity.display(sub), level.dimension().location(), worldPosition,
                tier(), sample.mode().key(), getFCCLinkedComputerPos(), tick, diagnosticStep, time, reason,
                actuation.commanded(), actuation.controlEnabled(),
                IntegratedSailBlock.front(getBlockState()),
                getBlockState().getValue(IntegratedSailBlock.FACING),
                diagnosticVector(diagnosticVelocity), diagnosticWorldY, diagnosticDensity,
                sample.q(), diagnosticVector(sample.maxLift()), sample.maxLift().length(),
                diagnosticVector(diagnosticRequestedForce), diagnosticRequestedCoefficient, coefficient,
                diagnosticVector(lift), diagnosticVector(sample.baseDrag()),
                diagnosticVector(sample.inducedDrag(coefficient)), diagnosticVector(total),
                diagnosticVector(arm), diagnosticVector(new Vector3d(arm).cross(total)),
                diagnosticVector(new Vector3d(total).mul(time)), liftSubmitted, dragSubmitted);
    }

    private static String diagnosticVector(Vector3d v) {
        // Locale.ROOT keeps the decimal point the same on every system locale.
        return String.format(Locale.ROOT, "(%.6f,%.6f,%.6f)", v.x, v.y, v.z);
    }

    /**
     * Converts a block direction into a unit axis vector.
     */
    private static Vector3d vector(Direction d) { Vec3i n = d.getNormal(); return new Vector3d(n.getX(), n.getY(), n.getZ()); }

    @Override public synchronized void setFCCLinked(BlockPos self, BlockPos computer) {
        BlockPos previous = getFCCLinkedComputerPos();
        // Moving the link to a different computer removes this sail from the old computer's
        // thruster set.
        if (previous != null && !previous.equals(computer) && level != null
                && level.getBlockEntity(previous) instanceof FlightControlComputerBlockEntity oldComputer) {
            oldComputer.removeThrusterAt(worldPosition);
        }
        // Resets the actuation step and the allocation, so no command from the old link carries
        // over.
        computerOffset = computer.subtract(self); actuation.beginStep();
        allocated = new double[3]; setChanged(); sendData();
    }
    @Override public synchronized void clearFCCLinked() {
        computerOffset = null; actuation.beginStep(); allocated = new double[3]; setChanged(); sendData();
    }
    public synchronized boolean isLinkedToMount(BlockPos savedPos, BlockPos mountPos) {
        // Compares offsets rather than positions. For a saved position (10,64,10) and a mount at
        // (12,64,10), the link matches only when the stored offset is (2,0,0).
        return computerOffset != null && computerOffset.equals(mountPos.subtract(savedPos));
    }
    @Override public boolean isFCCLinked() { return computerOffset != null; }
    @Override public BlockPos getFCCLinkedComputerPos() {
        return computerOffset == null ? null : worldPosition.offset(computerOffset);
    }
    @Override public Direction getFCCNozzleDir() {
        // The nozzle points opposite FACING, so the fallback force direction is FACING itself.
        return getBlockState().getValue(IntegratedSailBlock.FACING).getOpposite();
    }
    @Override public double[] getFCCForceDirection() {
        Vector3d capacity = sample.controlForce();
        // Uses the direction of the control force, or the facing axis when that force is
        // effectively zero (squared length at most 1e-16).
        Vector3d v = capacity.lengthSquared() > 1.0e-16
                ? capacity.normalize() : vector(getFCCNozzleDir().getOpposite());
        return new double[] { v.x, v.y, v.z };
    }
    /**
     * The maximum thrust is the magnitude of this step's control force, so it changes with speed
     * and density.
     */
    @Override public float getFCCMaxThrust() { return (float) sample.controlForce().length(); }
    @Override public float getFCCHalfAngleDeg() { return 0.0F; }
    @Override public float[] getFCCThrustCenterOffset() { return new float[3]; }
    @Override public synchronized boolean isFCCActive() { return actuation.defaultEnabled() && !isRemoved(); }
    @Override public synchronized void setFCCAllocatedForce(double[] force) {
        // Requests are accepted only while active and prepared, and only when they carry at least
        // three components.
        if (!isFCCActive() || !prepared || force == null || force.length < 3) return;
        double coefficient = sample.coefficientForForce(new Vector3d(force));
        // The request is recorded for diagnostics even when the actuation later rejects it.
        if (diagnosticSample) {
            diagnosticRequestedForce.set(force[0], force[1], force[2]);
            diagnosticRequestedCoefficient = coefficient;
        }
        // If the actuation rejects the coefficient, the previous allocation is left unchanged.
        if (!actuation.command(coefficient)) return;
        Vector3d output = sample.controlForce().mul(coefficient);
        allocated = new double[] { output.x, output.y, output.z };
    }
    @Override public synchronized void setFCCControlActive(boolean active) {
        // Control cannot be enabled while the sail is unlinked.
        actuation.setControlEnabled(active && isFCCLinked());
    }
    public synchronized void suppressLiftForStoppedComputer(boolean syncToClient) {
        // Applies only to linked sails in SAIL mode. It zeroes the allocation and the reported
        // lift for the rest of the step.
        if (mode != IntegratedSailMode.SAIL || !isFCCLinked()) return;
        actuation.suppressForStoppedComputer();
        allocated = new double[3]; appliedLift = 0.0;
        if (syncToClient) sendData();
    }
    /**
     * Returns a copy, so callers cannot change the stored allocation.
     */
    @Override public double[] getFCCDebugAllocatedForce() { return allocated.clone(); }
    @Override public double getFCCDebugAppliedForceMagnitude() { return appliedLift; }
    /**
     * The client side reports the coefficient mirrored from packets, and the server reports the
     * live actuation value.
     */
    @Override public synchronized float getFCCDebugThrottle() { return (float) (level != null && level.isClientSide ? clientCoefficient : actuation.coefficient()); }
    @Override public synchronized boolean isFCCDebugControlActive() { return actuation.controlled(); }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("SailGeometry", geometry.save());
        tag.putBoolean("SailDefaultEnabled", getDefaultEnabled());
        tag.putInt("SailMode", getMode().id());
        // The offset is stored as a packed long and omitted when unlinked, which read turns back
        // into null.
        if (computerOffset != null) tag.putLong("SailComputerOffset", computerOffset.asLong());
        // Client packets also carry the display values the tooltip needs.
        if (clientPacket) {
            tag.putDouble("SailCoefficient", getFCCDebugThrottle());
            tag.putDouble("SailLift", appliedLift);
            tag.putBoolean("SailControlled", isFCCDebugControlActive());
        }
    }
    @Override protected synchronized void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        geometry = IntegratedSailGeometry.load(tag.getCompound("SailGeometry"));
        mode = IntegratedSailMode.fromId(tag.getInt("SailMode"));
        actuation.setDefaultEnabled(tag.getBoolean("SailDefaultEnabled"));
        // Runs after the enabled flag is restored, so clientCoefficient starts from the restored
        // actuation state.
        resetAerodynamicOutput();
        computerOffset = tag.contains("SailComputerOffset")
                ? BlockPos.of(tag.getLong("SailComputerOffset")) : null;
        // A disabled sail never shows as computer-controlled on the client, whatever the packet
        // says.
        clientComputerControlled = clientPacket && getDefaultEnabled() && tag.getBoolean("SailControlled");
        // A disabled sail ignores the coefficient and lift in the packet and keeps the values that
        // resetAerodynamicOutput set.
        if (clientPacket && getDefaultEnabled()) {
            clientCoefficient = IntegratedSailAerodynamics.coefficient(tag.getDouble("SailCoefficient"));
            appliedLift = tag.getDouble("SailLift");
        }
    }

    // ── Goggles ──

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneaking) {
        String prefix = "goggle.create_flight_control.integrated_sail.";
        tooltip.add(Component.translatable(prefix + "header")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(
                Component.translatable(
                        prefix + "tier",
                        switch (tier()) {
                            case 1 -> "I";
                            case 2 -> "II";
                            default -> "III";
                        })
                        .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable(
                "screen.create_flight_control.integrated_sail.mode." + getMode().key())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(
                Component.translatable(prefix
                        + (getDefaultEnabled() ? "active" : "inactive"))
                        .withStyle(getDefaultEnabled()
                                ? ChatFormatting.GREEN
                                : ChatFormatting.DARK_GRAY));
        // The coefficient is shown as a percentage with one decimal, so 0.375 is displayed as
        // 37.5.
        tooltip.add(Component.translatable(prefix + "ratio",
                String.format(Locale.ROOT, "%.1f", getFCCDebugThrottle() * 100.0F))
                .withStyle(ChatFormatting.AQUA));
        // The client uses the flag from sync packets, and the server reads the actuation directly.
        boolean controlled = level != null && level.isClientSide
                ? clientComputerControlled : isFCCDebugControlActive();
        tooltip.add(Component.translatable(prefix + "controlled",
                Component.translatable(prefix + (controlled ? "yes" : "no")))
                .withStyle(controlled ? ChatFormatting.GREEN
                        : ChatFormatting.DARK_GRAY));
        // A non-slope shape is a panel. A slope with both tips above 0 is a polygon, with both
        // tips at 0 or below it is a slope, and a mix such as tipU 4 and tipV 0 is a trapezoid.
        String shapeName = !geometry.slope() ? "panel" :
                (geometry.tipU() > 0 && geometry.tipV() > 0) ? "polygon" :
                (geometry.tipU() <= 0 && geometry.tipV() <= 0) ? "slope" : "trapezoid";
        if (sneaking) {
            // The reported thickness is thicknessMax minus thicknessMin.
            tooltip.add(Component.translatable(prefix + "geometry",
                    Component.translatable("tooltip.create_flight_control.integrated_sail." + shapeName),
                    geometry.thicknessMax() - geometry.thicknessMin(),
                    geometry.edgeU(), geometry.edgeV())
                    .withStyle(ChatFormatting.GRAY));
        }
        if (sneaking && geometry.slope()) {
            tooltip.add(Component.translatable(prefix + "tip",
                    geometry.tipU(), geometry.tipV())
                    .withStyle(ChatFormatting.GRAY));
        }
        return true;
    }
}
