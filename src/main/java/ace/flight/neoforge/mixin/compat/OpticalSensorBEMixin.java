/*
 * Adds range-extension and inspection hooks to the optical sensor block entity, so flight-control
 * code can read its hit state, hit distance, ray length and facing through IFCCOpticalSensor.
 * Callers that pass a maxRange register a short-lived range request. Hooks at the head of the
 * sensor's range getters then return the larger of the native range and that request. Without a
 * live request, they return a fixed 128-block range while a linked swivel mount or a distance
 * coupler in nearby loaded chunks holds this sensor. The link scan is cached for twenty ticks, and
 * a reentrancy flag lets the native range be read through the same getters without the override.
 * The goggle tooltip is also filled with the sensor's state and its mount and coupler connections.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.DistanceCouplerBlockEntity;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev/simulated_team/simulated/content/blocks/lasers/optical_sensor/OpticalSensorBlockEntity", remap = false)
public abstract class OpticalSensorBEMixin extends BlockEntity implements IFCCOpticalSensor, IHaveGoggleInformation {

    /**
     * Radius in chunks around the sensor's chunk; 8 gives a 17 by 17 square, so one scan covers up
     * to 289 loaded chunks.
     */
    @Unique
    private static final int CFC$SCAN_CHUNK_RADIUS = 8;
    @Unique
    private static final int CFC$MAX_TOOLTIP_CONNECTIONS = 6;
    /**
     * Number of ticks that a range request stays live and that a link scan result is reused.
     */
    @Unique
    private static final int CFC$RANGE_LINK_RESCAN_TICKS = 20;
    /**
     * Upper bound for any requested range, and the range granted to linked sensors.
     */
    @Unique
    private static final float CFC$FLIGHT_CONTROL_SENSOR_RANGE = 128.0F;

    /**
     * Long.MIN_VALUE marks "never scanned"; cfc$hasExtendedRangeLink checks for it before
     * subtracting, since gameTime minus MIN_VALUE would overflow.
     */
    @Unique
    private long cfc$lastRangeLinkScanTick = Long.MIN_VALUE;
    @Unique
    private boolean cfc$lastRangeLinkScanResult;
    /**
     * Last game tick, inclusive, at which cfc$requestedRange still applies.
     */
    @Unique
    private long cfc$requestedRangeUntilTick = Long.MIN_VALUE;
    /**
     * NaN means no request has been made.
     */
    @Unique
    private float cfc$requestedRange = Float.NaN;
    /**
     * Set while cfc$getNativeRange reads the range, so the injected getters fall through to the
     * sensor's own value instead of recursing into the override.
     */
    @Unique
    private boolean cfc$readingNativeRange;

    protected OpticalSensorBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow
    public abstract boolean hasHit();

    @Shadow
    public abstract float getHitBlockDistance();

    @Shadow
    public abstract float getRayDistance();

    @Shadow
    public abstract Direction getDirection();

    @Shadow
    public abstract boolean shouldCast();

    @Override
    public boolean createfc$hasHit() {
        return hasHit();
    }

    @Override
    public boolean createfc$isActive() {
        return shouldCast();
    }

    @Override
    public float createfc$getDistance() {
        return getHitBlockDistance();
    }

    /**
     * Keeps the normalized range live from now through now plus 20 ticks, 21 ticks in all. A later
     * request replaces an earlier one even if it is smaller. Invalid or non-positive ranges, or a
     * missing level, leave any earlier request untouched.
     */
    @Override
    public void createfc$requestRange(float maxRange) {
        float range = cfc$normalizeFlightControlRange(maxRange);
        if (!Float.isFinite(range) || level == null) {
            return;
        }

        cfc$requestedRange = range;
        cfc$requestedRangeUntilTick = level.getGameTime() + CFC$RANGE_LINK_RESCAN_TICKS;
    }

    @Override
    public boolean createfc$hasHit(float maxRange) {
        createfc$requestRange(maxRange);
        return hasHit();
    }

    @Override
    public float createfc$getDistance(float maxRange) {
        createfc$requestRange(maxRange);
        // Returns the hit distance capped at the normalized range, falling back to the ray length
        // and then to the range itself.
        return cfc$finiteDistanceOrRange(getHitBlockDistance(), getRayDistance(), maxRange);
    }

    @Override
    public float createfc$getRayDistance() {
        return getRayDistance();
    }

    @Override
    public float createfc$getRayDistance(float maxRange) {
        createfc$requestRange(maxRange);
        // Same fallback chain with the roles swapped, so the ray length is preferred over the hit
        // distance.
        return cfc$finiteDistanceOrRange(getRayDistance(), getHitBlockDistance(), maxRange);
    }

    @Override
    public float createfc$getRange() {
        return cfc$getRangeCompat();
    }

    @Override
    public float createfc$getRange(float maxRange) {
        createfc$requestRange(maxRange);
        // cfc$getRangeCompat goes through the injected getters, so with the request just
        // registered it may already report the widened value. The max below keeps the result at
        // least the normalized request. Example: native 32 and maxRange 200 (normalized to 128)
        // give 128, while maxRange -5 normalizes to NaN and the compat value is returned
        // unchanged.
        float requestedRange = cfc$normalizeFlightControlRange(maxRange);
        float nativeRange = cfc$getRangeCompat();
        if (!Float.isFinite(requestedRange)) {
            return nativeRange;
        }
        return Float.isFinite(nativeRange) ? Math.max(nativeRange, requestedRange) : requestedRange;
    }

    @Override
    public Direction createfc$getBlockDirection() {
        return getDirection();
    }

    @Override
    public Vec3 createfc$getRayDirection() {
        // The facing normal is already a unit axis vector, so this yields a Vec3 of length one
        // along the facing.
        return Vec3.atLowerCornerOf(getDirection().getNormal()).normalize();
    }

    /**
     * require = 0 lets the mixin apply even when the sensor has no method of this name. Each of
     * the three getter hooks replaces the return value only when an override range is active.
     */
    @Inject(method = "getLaserRange", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cfc$useFlightControlLaserRange(CallbackInfoReturnable<Float> cir) {
        cfc$overrideRangeIfLinked(cir);
    }

    @Inject(method = "getRaycastLength", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cfc$useFlightControlRaycastLength(CallbackInfoReturnable<Float> cir) {
        cfc$overrideRangeIfLinked(cir);
    }

    @Inject(method = "getRange", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void cfc$useFlightControlRange(CallbackInfoReturnable<Integer> cir) {
        Float range = cfc$getActiveFlightControlRange();
        if (range != null) {
            // This getter returns an integer, so the override is rounded, with 128.0 becoming 128.
            cir.setReturnValue(Math.round(range));
        }
    }

    /**
     * Always returns true so the tooltip is shown. The distance line is yellow when the sensor has
     * a hit and dark gray otherwise.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("goggle.create_flight_control.optic_sensor.header")
                .withStyle(ChatFormatting.GRAY));

        tooltip.add(Component.translatable(shouldCast()
                        ? "goggle.create_flight_control.optic_sensor.active"
                        : "goggle.create_flight_control.optic_sensor.inactive")
                .withStyle(shouldCast() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        tooltip.add(Component.translatable("goggle.create_flight_control.optic_sensor.direction", getDirection().getName())
                .withStyle(ChatFormatting.AQUA));

        // Distance and range are shown with two decimals; the range comes through the compat
        // lookup and so includes any active override.
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.optic_sensor.distance",
                        cfc$formatDistance(getHitBlockDistance()),
                        cfc$formatDistance(cfc$getRangeCompat()))
                .withStyle(hasHit() ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY));

        int shown = cfc$addConnectionTooltips(tooltip);
        if (shown == 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.optic_sensor.unlinked")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return true;
    }

    /**
     * Returns how many connection lines it added; 0, when the level is missing or nothing is
     * linked, makes the caller add the unlinked line. Each mount gets its own line. All direct
     * couplers share one line, and all couplers reached through a mount share another. At most six
     * such lines appear, and the rest are totalled in a final count line.
     */
    @Unique
    private int cfc$addConnectionTooltips(List<Component> tooltip) {
        if (level == null) {
            return 0;
        }

        int shown = 0;
        int represented = 0;
        Set<BlockPos> directCouplers = new HashSet<>();
        Set<BlockPos> mounts = new HashSet<>();
        Set<BlockPos> mountedCouplers = new HashSet<>();

        // Any nearby mount holding this sensor counts here, whether or not isFCCMountLinked
        // reports it linked.
        for (BlockEntity be : cfc$nearbyBlockEntities()) {
            if (be instanceof IFCCSwivelMount mount && cfc$mountContainsThisSensor(mount)) {
                mounts.add(be.getBlockPos());
            }
        }

        // A second scan collects couplers; one coupler can land in both sets when it links the
        // sensor directly and also through a mount.
        for (BlockEntity be : cfc$nearbyBlockEntities()) {
            if (be instanceof DistanceCouplerBlockEntity coupler) {
                BlockPos couplerPos = coupler.getBlockPos();
                if (coupler.getLinkedSensorWorldPositions().contains(worldPosition)) {
                    directCouplers.add(couplerPos);
                }

                for (BlockPos mountPos : coupler.getLinkedSensorMountWorldPositions()) {
                    BlockEntity mountBe = level.getBlockEntity(mountPos);
                    if (mountBe instanceof IFCCSwivelMount mount && cfc$mountContainsThisSensor(mount)) {
                        mountedCouplers.add(couplerPos);
                    }
                }
            }
        }

        for (BlockPos mountPos : mounts) {
            if (shown >= CFC$MAX_TOOLTIP_CONNECTIONS) {
                break;
            }
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.optic_sensor.mounted_on",
                            mountPos.getX(),
                            mountPos.getY(),
                            mountPos.getZ())
                    .withStyle(ChatFormatting.AQUA));
            shown++;
            represented++;
        }

        if (!directCouplers.isEmpty()
                && shown < CFC$MAX_TOOLTIP_CONNECTIONS) {
            tooltip.add(Component.translatable("goggle.create_flight_control.optic_sensor.linked_coupler")
                    .withStyle(ChatFormatting.GREEN));
            shown++;
            represented += directCouplers.size();
        }

        if (!mountedCouplers.isEmpty()
                && shown < CFC$MAX_TOOLTIP_CONNECTIONS) {
            tooltip.add(Component.translatable("goggle.create_flight_control.optic_sensor.linked_coupler_via_mount")
                    .withStyle(ChatFormatting.GREEN));
            shown++;
            represented += mountedCouplers.size();
        }

        // Counts whatever earned no line. Example: 7 mounts and 2 direct couplers give six mount
        // lines, the coupler line is skipped at the cap, and hidden is 7 + 2 + 0 - 6 = 3.
        int hidden = mounts.size() + directCouplers.size() + mountedCouplers.size() - represented;

        if (hidden > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.optic_sensor.more_connections", hidden)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return shown;
    }

    /**
     * Accepts any of three matches: the mount's own membership test, a listed position equal to
     * this sensor's, or a listed block entity that is this object or sits at this position.
     */
    @Unique
    private boolean cfc$mountContainsThisSensor(IFCCSwivelMount mount) {
        if (mount.hasFCCMountedSensor(worldPosition)) {
            return true;
        }
        for (BlockPos sensorPos : mount.getFCCMountedSensors()) {
            if (sensorPos.equals(worldPosition)) {
                return true;
            }
            BlockEntity sensorBe = mount.getFCCMountedSensorBlockEntity(sensorPos);
            if (sensorBe == this || (sensorBe != null && sensorBe.getBlockPos().equals(worldPosition))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the two float getter hooks; a null range leaves the sensor's own getter to run.
     */
    @Unique
    private void cfc$overrideRangeIfLinked(CallbackInfoReturnable<Float> cir) {
        Float range = cfc$getActiveFlightControlRange();
        if (range != null) {
            cir.setReturnValue(range);
        }
    }

    /**
     * Returns the override for the range getters, or null to keep native behaviour. A live request
     * is checked before links, so the costly scan is skipped while requests keep arriving.
     */
    @Unique
    private Float cfc$getActiveFlightControlRange() {
        // Returning null while the flag is set breaks the loop from cfc$getNativeRange through the
        // reflective getters back into these hooks.
        if (level == null || cfc$readingNativeRange) {
            return null;
        }

        if (Float.isFinite(cfc$requestedRange) && cfc$requestedRangeUntilTick >= level.getGameTime()) {
            // A request never drops below the sensor's native range, which is always finite.
            return Math.max(cfc$getNativeRange(), cfc$requestedRange);
        }

        // A link likewise only widens the sensor.
        return cfc$hasExtendedRangeLink() ? Math.max(cfc$getNativeRange(), CFC$FLIGHT_CONTROL_SENSOR_RANGE) : null;
    }

    /**
     * The finally block clears the flag even when the lookup throws, so later calls still get the
     * override.
     */
    @Unique
    private float cfc$getNativeRange() {
        cfc$readingNativeRange = true;
        try {
            return cfc$getRangeCompat();
        } finally {
            cfc$readingNativeRange = false;
        }
    }

    /**
     * Unlike the tooltip, the range link needs the mount to report itself linked as well as to
     * hold this sensor.
     */
    @Unique
    private boolean cfc$isFlightControlMountedSensor(IFCCSwivelMount mount) {
        return mount.isFCCMountLinked() && cfc$mountContainsThisSensor(mount);
    }

    /**
     * Uses level without a null check; it is reached only from cfc$hasExtendedRangeLink, after
     * that check.
     */
    @Unique
    private boolean cfc$isDistanceCouplerSensor(DistanceCouplerBlockEntity coupler) {
        if (coupler.getLinkedSensorWorldPositions().contains(worldPosition)) {
            return true;
        }

        for (BlockPos mountPos : coupler.getLinkedSensorMountWorldPositions()) {
            // Mount positions in chunks that are not loaded are skipped and cannot count as a
            // link.
            if (!level.hasChunkAt(mountPos)) {
                continue;
            }

            BlockEntity mountBe = level.getBlockEntity(mountPos);
            if (mountBe instanceof IFCCSwivelMount mount && cfc$mountContainsThisSensor(mount)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Caches the outcome for twenty ticks: a scan at tick 100 is reused through tick 119 and
     * redone at 120. The scan stops at the first linked mount or coupler.
     */
    @Unique
    private boolean cfc$hasExtendedRangeLink() {
        if (level == null) {
            return false;
        }

        long gameTime = level.getGameTime();
        if (cfc$lastRangeLinkScanTick != Long.MIN_VALUE
            && gameTime - cfc$lastRangeLinkScanTick < CFC$RANGE_LINK_RESCAN_TICKS) {
            return cfc$lastRangeLinkScanResult;
        }

        boolean linked = false;
        for (BlockEntity be : cfc$nearbyBlockEntities()) {
            if (be instanceof IFCCSwivelMount mount && cfc$isFlightControlMountedSensor(mount)) {
                linked = true;
                break;
            }
            if (be instanceof DistanceCouplerBlockEntity coupler && cfc$isDistanceCouplerSensor(coupler)) {
                linked = true;
                break;
            }
        }

        cfc$lastRangeLinkScanTick = gameTime;
        cfc$lastRangeLinkScanResult = linked;
        return linked;
    }

    /**
     * Takes the first of primary and secondary that is finite and non-negative, capped by the
     * normalized range. If neither qualifies, it returns that range, or 0 when there is none.
     * Example: primary NaN, secondary 40 and maxRange 200 give min(40, 128) = 40.
     */
    @Unique
    private static float cfc$finiteDistanceOrRange(float primary, float secondary, float maxRange) {
        float range = cfc$normalizeFlightControlRange(maxRange);
        if (Float.isFinite(primary) && primary >= 0) {
            return Float.isFinite(range) ? Math.min(primary, range) : primary;
        }
        if (Float.isFinite(secondary) && secondary >= 0) {
            return Float.isFinite(range) ? Math.min(secondary, range) : secondary;
        }
        return Float.isFinite(range) ? range : 0;
    }

    /**
     * Maps a caller's range into (0, 128]: 200 becomes 128 and 50 stays 50. Zero, negative, NaN or
     * infinite input becomes NaN, meaning no range.
     */
    @Unique
    private static float cfc$normalizeFlightControlRange(float maxRange) {
        if (!Float.isFinite(maxRange) || maxRange <= 0) {
            return Float.NaN;
        }
        return Math.min(maxRange, CFC$FLIGHT_CONTROL_SENSOR_RANGE);
    }

    /**
     * Collects block entities from every loaded chunk within the scan radius, building a fresh
     * list on each call; a missing level gives an empty list.
     */
    @Unique
    private List<BlockEntity> cfc$nearbyBlockEntities() {
        List<BlockEntity> blockEntities = new ArrayList<>();
        if (level == null) {
            return blockEntities;
        }

        // Shifting by 4 is floor division by 16, so block x -1 maps to chunk -1, not 0.
        int centerChunkX = worldPosition.getX() >> 4;
        int centerChunkZ = worldPosition.getZ() >> 4;

        for (int cx = centerChunkX - CFC$SCAN_CHUNK_RADIUS; cx <= centerChunkX + CFC$SCAN_CHUNK_RADIUS; cx++) {
            for (int cz = centerChunkZ - CFC$SCAN_CHUNK_RADIUS; cz <= centerChunkZ + CFC$SCAN_CHUNK_RADIUS; cz++) {
                if (level.hasChunk(cx, cz)) {
                    // A chunk that fails to yield its block entities is skipped, and the scan goes
                    // on.
                    try {
                        LevelChunk chunk = level.getChunk(cx, cz);
                        blockEntities.addAll(chunk.getBlockEntities().values());
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return blockEntities;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, as in 12.35; NaN or infinite values show
     * as a dash.
     */
    @Unique
    private static String cfc$formatDistance(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.2f", value) : "-";
    }

    // Tries each known range getter reflectively, since the available one depends on the sensor mod version
    @Unique
    private float cfc$getRangeCompat() {
        // Each getter named here is hooked above, so unless cfc$readingNativeRange is set, the
        // first one found returns the override. A getter that is absent, non-numeric or non-finite
        // moves on to the next.
        Object self = this;
        Float range = cfc$invokeFloatGetter(self, "getLaserRange");
        if (range != null && Float.isFinite(range)) {
            return range;
        }
        range = cfc$invokeFloatGetter(self, "getRaycastLength");
        if (range != null && Float.isFinite(range)) {
            return range;
        }
        range = cfc$invokeFloatGetter(self, "getRange");
        if (range != null && Float.isFinite(range)) {
            return range;
        }
        // Last resort is the current ray length, or 0 if that is not finite.
        float rayDistance = getRayDistance();
        return Float.isFinite(rayDistance) ? rayDistance : 0f;
    }

    /**
     * getMethod sees only public methods, including inherited ones. Any Number result, such as the
     * integer from getRange, is converted to float. A missing method, a failed call or a
     * non-number yields null.
     */
    @Unique
    private static Float cfc$invokeFloatGetter(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof Number number ? number.floatValue() : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
