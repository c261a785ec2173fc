/*
 * Adds flap-bearing behaviour for a flight control computer to Create's mechanical bearing block
 * entity. It stores the link as an offset to the computer, a target angle, a control-active flag
 * and an optional speed cap. While control is active, the native angular speed is replaced by a
 * servo step toward the target. Surface and geometry queries rebuild a list of flap surfaces from
 * the moved contraption and transform it to world space. The link and target are saved to NBT,
 * while the control flag and speed cap travel only in client sync packets.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.neoforge.compat.ContraptionFlapSurfaces;
import ace.flight.neoforge.compat.MechanicalFlapGeometry;
import ace.flight.physics.SymmetricSailFlapAllocation;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extending GeneratingKineticBlockEntity lets this class call the bearing's inherited members such
 * as getSpeed, setChanged, level and worldPosition directly.
 */
@Mixin(MechanicalBearingBlockEntity.class)
public abstract class MechanicalBearingBEMixin extends GeneratingKineticBlockEntity
        implements IFCCFlapBearing, IHaveGoggleInformation {

    /**
     * Registry namespace and path pairs for the only two blocks that the support checks accept.
     */
    @Unique private static final String CFC$CREATE_MOD_ID = "create";
    @Unique private static final String CFC$MECHANICAL_BEARING = "mechanical_bearing";
    @Unique private static final String CFC$COMPACT_FLAP_MOD_ID = "compactflap";
    @Unique private static final String CFC$ANALOG_FLAP_BEARING = "analog_compact_flap_bearing";
    /**
     * Errors at or below this many degrees count as reached, so the servo returns zero speed
     * instead of making tiny corrections.
     */
    @Unique private static final double CFC$SERVO_ANGLE_DEADZONE_DEG = 0.01;

    /**
     * The bearing's own rotation angle in degrees, read as the current flap angle.
     */
    @Shadow protected float angle;

    /**
     * Relative offset from this bearing to the linked computer, resolved against worldPosition
     * when read; null means unlinked.
     */
    @Unique private BlockPos cfc$offsetToComputer;
    /**
     * Clamped to the min/max target limits by the setter and to -180..180 on load.
     */
    @Unique private double cfc$targetAngleDeg;
    @Unique private boolean cfc$controlActive;
    /**
     * Positive infinity means no cap: the servo's Math.min then keeps the native speed, and write
     * leaves the value out of the packet.
     */
    @Unique private volatile double cfc$decorativeSpeedRpm = Double.POSITIVE_INFINITY;
    @Unique private ControlledContraptionEntity cfc$cachedContraption;
    /**
     * -1 together with the empty list and null contraption marks the cache as empty.
     */
    @Unique private int cfc$cachedBlockCount = -1;
    @Unique private List<ContraptionFlapSurfaces.Local> cfc$cachedLocalSurfaces = List.of();

    protected MechanicalBearingBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow public abstract ControlledContraptionEntity getMovedContraption();

    @Shadow public abstract boolean isRunning();

    /**
     * Runs at the start of every tick, before the bearing's own tick logic, and hands link upkeep
     * to ActuatorLinkOwner.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), remap = false, require = 1)
    private void cfc$validateFlapOwner(CallbackInfo ci) {
        ActuatorLinkOwner.maintain(this);
    }

    /**
     * Blocks that share this block entity class but have another registry id report no support.
     */
    @Override
    public boolean isFCCFlapBearingSupported() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock());
        return cfc$isMechanicalBearing(id) || cfc$isAnalogFlapBearing(id);
    }

    @Override
    public boolean supportsFCCFlapAngleControl() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock());
        return cfc$isMechanicalBearing(id) || cfc$isAnalogFlapBearing(id);
    }

    @Unique
    private static boolean cfc$isMechanicalBearing(ResourceLocation id) {
        return CFC$CREATE_MOD_ID.equals(id.getNamespace())
                && CFC$MECHANICAL_BEARING.equals(id.getPath());
    }

    @Unique
    private static boolean cfc$isAnalogFlapBearing(ResourceLocation id) {
        return CFC$COMPACT_FLAP_MOD_ID.equals(id.getNamespace())
                && CFC$ANALOG_FLAP_BEARING.equals(id.getPath());
    }

    @Override
    public void setFCCFlapBearingLinked(BlockPos bearingPos, BlockPos computerPos) {
        // Unsupported blocks ignore link requests and keep any earlier link state.
        if (!isFCCFlapBearingSupported()) return;
        // Example: a bearing at (10,64,10) linked to a computer at (12,64,5) stores (2,0,-5), and
        // adding that offset back to worldPosition gives the computer position.
        cfc$offsetToComputer = computerPos.subtract(bearingPos);
        // A new link starts with control off and no speed cap until the computer enables control
        // again.
        cfc$controlActive = false;
        cfc$decorativeSpeedRpm = Double.POSITIVE_INFINITY;
        setChanged();
        cfc$syncClient();
    }

    @Override
    public void clearFCCFlapBearingLinked() {
        cfc$offsetToComputer = null;
        cfc$controlActive = false;
        cfc$decorativeSpeedRpm = Double.POSITIVE_INFINITY;
        setChanged();
        cfc$syncClient();
    }

    @Override
    public boolean isFCCFlapBearingLinked() {
        return cfc$offsetToComputer != null;
    }

    @Override
    public BlockPos getFCCFlapBearingLinkedComputerPos() {
        return cfc$offsetToComputer == null ? null : worldPosition.offset(cfc$offsetToComputer);
    }

    @Override
    public boolean isFCCFlapBearingAssembled() {
        ControlledContraptionEntity moved = getMovedContraption();
        // Counts as assembled only while the bearing runs and both the contraption entity and its
        // contraption exist.
        return isRunning() && moved != null && moved.getContraption() != null;
    }

    @Override
    public Vec3 getFCCFlapRotationAxis() {
        // The bearing's FACING axis is the rotation axis; block states without FACING fall back to
        // Y.
        Direction.Axis axis = getBlockState().hasProperty(BlockStateProperties.FACING)
                ? getBlockState().getValue(BlockStateProperties.FACING).getAxis()
                : Direction.Axis.Y;
        return switch (axis) {
            case X -> new Vec3(1, 0, 0);
            case Y -> new Vec3(0, 1, 0);
            case Z -> new Vec3(0, 0, 1);
        };
    }

    @Override
    public Vec3 getFCCFlapRotationAnchor() {
        ControlledContraptionEntity moved = getMovedContraption();
        // Uses the centre of the contraption's anchor block, or the bearing's own centre when
        // nothing is assembled.
        return moved == null ? Vec3.atCenterOf(worldPosition)
                : moved.getAnchorVec().add(0.5, 0.5, 0.5);
    }

    @Override
    public List<FlapSurface> getFCCFlapSurfaces() {
        ControlledContraptionEntity moved = getMovedContraption();
        // When nothing is assembled the cache is dropped and no surfaces are reported.
        if (!isRunning() || moved == null || moved.getContraption() == null) {
            cfc$clearSurfaceCache();
            return List.of();
        }
        // The cache is rebuilt on every call, so the result reflects any blocks added or removed
        // since the previous query.
        cfc$refreshSurfaceCache(moved);
        List<FlapSurface> surfaces = new ArrayList<>(cfc$cachedLocalSurfaces.size());
        for (ContraptionFlapSurfaces.Local local : cfc$cachedLocalSurfaces) {
            // Each block centre is moved to world space and each normal rotated and renormalized
            // at partial tick 1; drag scalars pass through unchanged.
            surfaces.add(new FlapSurface(
                local.localPos(), local.blockId(),
                moved.toGlobalVector(Vec3.atCenterOf(local.localPos()), 1),
                moved.applyRotation(local.localNormal(), 1).normalize(),
                local.parallelDragScalar(), local.directionlessDragScalar(), null,
                local.integrated()));
        }
        return List.copyOf(surfaces);
    }

    @Override
    public int getFCCFlapSurfaceCount() {
        ControlledContraptionEntity moved = getMovedContraption();
        // Uses the same guard as the surface list, so the count always matches what
        // getFCCFlapSurfaces would return.
        if (!isRunning() || moved == null || moved.getContraption() == null) {
            cfc$clearSurfaceCache();
            return 0;
        }
        cfc$refreshSurfaceCache(moved);
        return cfc$cachedLocalSurfaces.size();
    }

    @Override
    public FlapGeometry sampleFCCFlapGeometry(double physicsPartialTick) {
        ControlledContraptionEntity moved = getMovedContraption();
        if (!isRunning() || moved == null || moved.getContraption() == null) {
            cfc$clearSurfaceCache();
            // With nothing assembled, the result holds the current angle, axis and anchor and an
            // empty surface list.
            return new FlapGeometry(angle, getFCCFlapRotationAxis(), getFCCFlapRotationAnchor(),
                    List.of());
        }
        cfc$refreshSurfaceCache(moved);
        // Clamps the partial tick to [0,1] and uses 1 for NaN or infinity; for example, 1.4
        // becomes 1.0 and -0.2 becomes 0.0.
        double partial = Double.isFinite(physicsPartialTick)
                ? Math.max(0.0D, Math.min(1.0D, physicsPartialTick)) : 1.0D;
        // The angle is passed as a method reference so capture can sample it at the clamped
        // partial tick.
        MechanicalFlapGeometry geometry = MechanicalFlapGeometry.capture(
            (KinematicContraption) moved, partial, moved::getAngle, moved.getRotationAxis());
        // If capture yields no geometry, the result uses the interpolated contraption angle and no
        // surfaces.
        if (geometry == null) {
            return new FlapGeometry(moved.getAngle((float) partial),
                    getFCCFlapRotationAxis(), getFCCFlapRotationAnchor(), List.of());
        }

        // Surfaces are built through the captured geometry, so every surface uses the same pose,
        // and finish builds the final result.
        List<FlapSurface> surfaces = new ArrayList<>(cfc$cachedLocalSurfaces.size());
        for (ContraptionFlapSurfaces.Local local : cfc$cachedLocalSurfaces) {
            surfaces.add(geometry.surface(local.localPos(), local.blockId(),
                local.localNormal(), local.parallelDragScalar(),
                local.directionlessDragScalar(), local.integrated()));
        }
        return geometry.finish(surfaces);
    }

    @Unique
    private void cfc$refreshSurfaceCache(ControlledContraptionEntity moved) {
        cfc$cachedContraption = moved;
        cfc$cachedBlockCount = moved.getContraption().getBlocks().size();
        cfc$cachedLocalSurfaces = ContraptionFlapSurfaces.collect(moved.getContraption());
    }

    @Unique
    private void cfc$clearSurfaceCache() {
        cfc$cachedContraption = null;
        cfc$cachedBlockCount = -1;
        cfc$cachedLocalSurfaces = List.of();
    }

    @Override
    public double getFCCFlapMaxAngularSpeedDegPerSecond() {
        // Kinetic speed is in RPM, and one revolution per minute is 360 degrees per 60 seconds, so
        // 6 degrees per second; 32 RPM gives 192.
        return Math.abs(getSpeed()) * 6.0D;
    }

    @Override
    public double getFCCFlapCurrentAngleDeg() {
        return angle;
    }

    @Override
    public double getFCCFlapTargetAngleDeg() {
        // While control is inactive, the reported target falls back to the native target.
        return cfc$controlActive ? cfc$targetAngleDeg : getFCCFlapNativeTargetAngleDeg();
    }

    @Override
    public void setFCCFlapTargetAngleDeg(double targetAngleDeg) {
        // Requests are ignored for unsupported blocks and for NaN or infinite angles.
        if (!supportsFCCFlapAngleControl() || !Double.isFinite(targetAngleDeg)) return;
        // The limits are ordered first, so swapped limits still clamp correctly; with limits 30
        // and -30, a request of 45 becomes 30.
        double minAngle = Math.min(getFCCFlapMinTargetAngleDeg(), getFCCFlapMaxTargetAngleDeg());
        double maxAngle = Math.max(getFCCFlapMinTargetAngleDeg(), getFCCFlapMaxTargetAngleDeg());
        double sanitized = Math.max(minAngle, Math.min(maxAngle, targetAngleDeg));
        // Changes of 1e-6 degrees or less are skipped to avoid a save mark and block update for no
        // real change.
        if (Math.abs(cfc$targetAngleDeg - sanitized) <= 1.0E-6D) return;
        cfc$targetAngleDeg = sanitized;
        setChanged();
        cfc$syncClient();
    }

    @Override
    public void setFCCFlapControlActive(boolean active) {
        // Turning control off clears the speed cap even when the flag is already false.
        if (!active) {
            cfc$decorativeSpeedRpm = Double.POSITIVE_INFINITY;
        }
        // An activation request gives false unless the bearing is linked, supported, assembled and
        // has at least one flap surface; the count check also rebuilds the cache.
        boolean next = active && supportsFCCFlapAngleControl()
                && isFCCFlapBearingLinked() && isFCCFlapBearingSupported()
                && isFCCFlapBearingAssembled() && getFCCFlapSurfaceCount() > 0;
        // Only a real change of state marks the block dirty and syncs clients.
        if (cfc$controlActive == next) return;
        cfc$controlActive = next;
        setChanged();
        cfc$syncClient();
    }

    @Override
    public boolean isFCCFlapControlActive() {
        return cfc$controlActive;
    }

    @Override
    public void setFCCDecorativeSpeedRpm(double rpm) {
        // Stored without validation; the servo and client packets read it.
        cfc$decorativeSpeedRpm = rpm;
    }

    /**
     * Runs on the native angular speed's return value and replaces it only while control is
     * active.
     */
    @Inject(method = "getAngularSpeed()F", at = @At("RETURN"), cancellable = true)
    private void cfc$servoMechanicalBearingToFlapTarget(CallbackInfoReturnable<Float> cir) {
        if (!cfc$controlActive || !supportsFCCFlapAngleControl()) return;
        // Both the current angle and the difference are passed through normalizeDegrees, and the
        // sign of the result sets the turning direction.
        double current = SymmetricSailFlapAllocation.normalizeDegrees(getFCCFlapCurrentAngleDeg());
        double error = SymmetricSailFlapAllocation.normalizeDegrees(cfc$targetAngleDeg - current);
        // Native speed, capped by the decorative speed, never overshooting the remaining error.
        double speed = Math.min(Math.abs(cir.getReturnValueF()), cfc$decorativeSpeedRpm * 0.3D);
        // Zero speed or an error inside the deadzone returns 0, so the bearing holds its angle.
        if (speed <= 1.0E-6D || Math.abs(error) <= CFC$SERVO_ANGLE_DEADZONE_DEG) {
            cir.setReturnValue(0.0F);
            return;
        }
        // The step is the smaller of speed and the remaining error, signed like the error; with
        // speed 6 and error -2.5 the result is -2.5, and with error 40 it is 6.
        cir.setReturnValue((float) Math.copySign(Math.min(speed, Math.abs(error)), error));
    }

    @Unique
    private void cfc$syncClient() {
        // Only the server sends the block update; on a client level this does nothing.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Create's own lines come first, and unsupported blocks return Create's result without
        // flap lines.
        boolean addedByCreate = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        if (!isFCCFlapBearingSupported()) return addedByCreate;

        tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.header")
                .withStyle(ChatFormatting.GRAY));
        // An index of 0 means the computer gave no index or could not be resolved.
        int index = 0;
        BlockPos computerPos = getFCCFlapBearingLinkedComputerPos();
        if (computerPos != null && level != null
                && level.getBlockEntity(computerPos) instanceof FlapBearingLinkHost computer) {
            index = computer.getFlapBearingIndex(worldPosition);
        }
        // The link line picks, in order: an indexed computer, a swivel mount host, a generic
        // linked line, or not linked.
        MutableComponent linkLine = index > 0
                ? Component.translatable("goggle.create_flight_control.flap_bearing.linked_indexed", index)
                : level != null && computerPos != null
                    && level.getBlockEntity(computerPos) instanceof IFCCSwivelMount
                ? Component.translatable("goggle.create_flight_control.flap_bearing.linked_mount")
                : computerPos != null
                    ? Component.translatable("goggle.create_flight_control.flap_bearing.linked")
                    : Component.translatable("goggle.create_flight_control.flap_bearing.not_linked");
        tooltip.add(linkLine.withStyle(computerPos != null ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        // Calling the count rebuilds the surface cache, and it shows 0 when nothing is assembled.
        int flapCount = getFCCFlapSurfaceCount();
        boolean assembled = isFCCFlapBearingAssembled();
        String assemblyKey = assembled
                ? "goggle.create_flight_control.flap_bearing.assembled"
                : "goggle.create_flight_control.flap_bearing.not_assembled";
        tooltip.add(Component.translatable(assemblyKey, flapCount)
                .withStyle(assembled ? ChatFormatting.AQUA : ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.angle",
                String.format(java.util.Locale.ROOT, "%.1f", getFCCFlapCurrentAngleDeg()))
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (isFCCFlapControlActive()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.target_angle",
                    String.format(java.util.Locale.ROOT, "%.1f", getFCCFlapTargetAngleDeg()))
                .withStyle(ChatFormatting.GREEN));
        }
        tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.angle_limit",
            String.format(java.util.Locale.ROOT, "%.1f", getFCCFlapMinTargetAngleDeg()),
            String.format(java.util.Locale.ROOT, "%.1f", getFCCFlapMaxTargetAngleDeg()))
            .withStyle(ChatFormatting.GOLD));

        ResourceLocation bearingId = BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock());
        String controlKey;
        ChatFormatting controlColor;
        // Create's mechanical bearing shows kinetic control unless the computer is driving it; the
        // analog flap bearing shows native control while inactive.
        if (!supportsFCCFlapAngleControl() || cfc$isMechanicalBearing(bearingId)) {
            controlKey = "goggle.create_flight_control.flap_bearing.control.kinetic";
            controlColor = ChatFormatting.GRAY;
            if (isFCCFlapControlActive()) {
                controlKey = "goggle.create_flight_control.flap_bearing.control.fcc";
                controlColor = ChatFormatting.GREEN;
            }
        } else if (isFCCFlapControlActive()) {
            controlKey = "goggle.create_flight_control.flap_bearing.control.fcc";
            controlColor = ChatFormatting.GREEN;
        } else {
            controlKey = "goggle.create_flight_control.flap_bearing.control.native";
            controlColor = ChatFormatting.GRAY;
        }
        tooltip.add(Component.translatable(controlKey).withStyle(controlColor));
        // Always reports true because flap lines were added.
        return true;
    }

    /**
     * Runs after the bearing's own write; the offset is stored as three ints only when linked, and
     * the target is always written.
     */
    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"))
    private void cfc$saveFlapLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket,
                                 CallbackInfo ci) {
        if (cfc$offsetToComputer != null) {
            tag.putBoolean("cfc_flap_linked", true);
            tag.putInt("cfc_flap_ox", cfc$offsetToComputer.getX());
            tag.putInt("cfc_flap_oy", cfc$offsetToComputer.getY());
            tag.putInt("cfc_flap_oz", cfc$offsetToComputer.getZ());
        }
        tag.putDouble("cfc_flap_target", cfc$targetAngleDeg);
        // The control flag and the finite speed cap go only into client packets, so they are never
        // saved to disk.
        if (clientPacket) {
            tag.putBoolean("cfc_flap_control_active", cfc$controlActive);
            if (Double.isFinite(cfc$decorativeSpeedRpm)) {
                tag.putDouble("cfc_flap_decorative_rpm", cfc$decorativeSpeedRpm);
            }
        }
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"))
    private void cfc$loadFlapLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket,
                                 CallbackInfo ci) {
        // The offset is restored only when the x key exists; any tag without it clears the link,
        // so a sync that omits the link unlinks the client copy.
        if (tag.getBoolean("cfc_flap_linked") || tag.contains("cfc_flap_ox")) {
            if (tag.contains("cfc_flap_ox")) {
                cfc$offsetToComputer = new BlockPos(tag.getInt("cfc_flap_ox"),
                        tag.getInt("cfc_flap_oy"), tag.getInt("cfc_flap_oz"));
            } else {
                cfc$offsetToComputer = null;
            }
        } else {
            cfc$offsetToComputer = null;
        }
        // A stored target is clamped to -180..180, and a missing one resets to 0.
        cfc$targetAngleDeg = tag.contains("cfc_flap_target")
                ? Math.max(-180.0D, Math.min(180.0D, tag.getDouble("cfc_flap_target"))) : 0.0D;
        // Non-packet reads such as loading from disk always start with control inactive.
        cfc$controlActive = clientPacket && tag.getBoolean("cfc_flap_control_active");
        // A packet speed cap is clamped to 0..256 RPM; a missing or non-numeric value means no
        // cap.
        cfc$decorativeSpeedRpm = clientPacket && tag.contains("cfc_flap_decorative_rpm", Tag.TAG_ANY_NUMERIC)
                ? Math.max(0.0D, Math.min(256.0D, tag.getDouble("cfc_flap_decorative_rpm")))
                : Double.POSITIVE_INFINITY;
        // The cached surfaces are dropped after any read, so the next query rebuilds them from the
        // current contraption.
        cfc$clearSurfaceCache();
    }
}
