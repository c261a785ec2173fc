/*
 * Pins the fuel-burning thruster to the small profile: 2000 maximum thrust, a 90 degree half
 * angle, a nozzle, and small flame offsets, set at construction and reapplied after every load.
 * Cluster queries always describe a lone entity. Fuel use is taken from SmartVectorThrusterFuels
 * for the stored fluid and halved, and fuel is accepted only from the side that faces away from
 * the mount face.
 */
package ace.flight.block;

import ace.flight.fuel.SmartVectorThrusterFuels;
import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

// Small variant of the smart vector thruster: never clusters, keeps a fixed half angle and
// only accepts fuel from the side opposite its mount face.
public class SmallSmartVectorThrusterBlockEntity extends SmartVectorThrusterBlockEntity {
    /**
     * This value also serves as the reference thrust for fuel scaling and is shared with the small
     * ion variant.
     */
    public static final float SMALL_MAX_THRUST_PN = 2000.0F;
    // Small variant uses half fluid consumption rate AND the small capacity.
    public static final int SMALL_FLUID_CAPACITY_MB = 1000;

    private static final float SMALL_HALF_ANGLE_DEG = 90.0F;
    /**
     * Multiplies the per-fluid full-thrust rate from the fuel table.
     */
    private static final float SMALL_FUEL_CONSUMPTION_RATE_SCALE = 0.5F;
    private static final float[] SMALL_THRUST_CENTER_OFFSET = {0.0F, 0.0F, 0.0F};
    private static final float[] SMALL_FLAME_SPAWN_OFFSET = {
            0.0F,
            0.1875F,
            0.78125F
    };

    public SmallSmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<? extends SmartVectorThrusterBlockEntity>) PlatformHooks.SMART_VECTOR_THRUSTER_SMALL_BE_TYPE,
                pos, state);
        applySmallConfig();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        applySmallConfig();
        // Recomputes the flag from the loaded amount, so an empty tank reads as having no fluid.
        hasFluid = fluidAmountMb > 0;
    }

    /**
     * Called from both the constructor and loadAdditional, which pins these fields whatever the
     * parent set or loaded.
     */
    private void applySmallConfig() {
        maxThrust = SMALL_MAX_THRUST_PN;
        halfAngleDeg = SMALL_HALF_ANGLE_DEG;
        hasNozzle = true;
        thrustCenterOffset = SMALL_THRUST_CENTER_OFFSET.clone();
        particleFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
        coneFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
    }

    @Override
    public Direction getNozzleDirection() {
        BlockState state = getBlockState();
        // Takes the nozzle direction from MOUNT_FACE when the state has it, and otherwise from the
        // parent's direction.
        return state.hasProperty(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                ? state.getValue(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                : super.getNozzleDirection();
    }

    @Override
    public void setHalfAngleDeg(float halfAngle, Level level) {
        // The requested angle is discarded, so the half angle stays at 90 degrees.
        super.setHalfAngleDeg(SMALL_HALF_ANGLE_DEG, level);
    }

    @Override
    public float[] getLocalThrustCenterOffset() {
        return SMALL_THRUST_CENTER_OFFSET;
    }

    @Override
    public float[] getLocalNozzleModelOffset() {
        return SMALL_THRUST_CENTER_OFFSET;
    }

    @Override
    public float[] getLocalParticleFlameSpawnOffset() {
        return SMALL_FLAME_SPAWN_OFFSET;
    }

    @Override
    public float[] getLocalConeFlameSpawnOffset() {
        return SMALL_FLAME_SPAWN_OFFSET;
    }

    @Override
    public float getConeFlameRadiusScale() {
        return 0.5F;
    }

    @Override
    public float getFlameDensityScale() {
        return 2.0F;
    }

    @Override
    public void refreshClusterNow() {
        // Small variants do not participate in clustering.
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public boolean isClusterController() {
        return false;
    }

    @Override
    public boolean isClusterMember() {
        return false;
    }

    @Override
    public BlockPos getClusterControllerPosOrSelf() {
        // Without clustering, the controller is the entity itself.
        return worldPosition;
    }

    @Override
    public SmartVectorThrusterBlockEntity getClusterControllerOrSelf() {
        return this;
    }

    @Override
    public int getFuelCapacityMbForDisplay() {
        // Only the capacity shown to the player is set here.
        return SMALL_FLUID_CAPACITY_MB;
    }

    @Override
    protected float getFuelConsumptionReferenceMaxThrust() {
        return SMALL_MAX_THRUST_PN;
    }

    @Override
    protected float getFuelConsumptionMbPerMinuteAtFullThrust() {
        // Looks up the rate for whatever fluid is stored now. The id may be null.
        return getFuelConsumptionMbPerMinuteAtFullThrust(getStoredFluidIdForDisplay());
    }

    @Override
    protected float getFuelConsumptionMbPerMinuteAtFullThrust(@Nullable String fluidId) {
        // For example, a fluid listed at 120 mB per minute at full thrust costs this thruster 60
        // mB per minute.
        return SmartVectorThrusterFuels.getMbPerMinuteAtFullThrust(fluidId) * SMALL_FUEL_CONSUMPTION_RATE_SCALE;
    }

    @Override
    public boolean canAcceptFuelFrom(@Nullable Direction side) {
        // A null side means access without a direction, which is always allowed.
        if (side == null) {
            return true;
        }
        BlockState state = getBlockState();
        // A state without a mount face accepts fuel from no side.
        if (!state.hasProperty(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)) {
            return false;
        }
        Direction mountFace = state.getValue(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE);
        // For example, with mount face DOWN, only fuel offered from the UP side is accepted.
        return side == mountFace.getOpposite();
    }

    @Override
    protected String getGoggleHeaderKey() {
        return "block.create_flight_control.smart_vector_thruster_small";
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.smart_vector_thruster_small");
    }

}
