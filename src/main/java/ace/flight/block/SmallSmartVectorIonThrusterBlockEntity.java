/*
 * Pins the ion thruster to the small profile: fixed maximum thrust, a 90 degree half angle, a
 * nozzle, and small flame offsets, set once at construction and again after every load. The
 * cluster queries are overridden so the entity always reports itself as alone. Energy use is sized
 * against the small maximum thrust and 60 FE per tick at full thrust, with no cluster multiplier.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SmallSmartVectorIonThrusterBlockEntity extends SmartVectorIonThrusterBlockEntity {
    /**
     * The FE drawn per tick at full thrust, scaled against the small maximum thrust as the
     * reference.
     */
    public static final int SMALL_FE_PER_TICK_AT_FULL_THRUST = 60;

    private static final float SMALL_HALF_ANGLE_DEG = 90.0F;
    /**
     * All zero, so thrust is centred on the block itself. The nozzle model offset also returns
     * this array.
     */
    private static final float[] SMALL_THRUST_CENTER_OFFSET = {0.0F, 0.0F, 0.0F};
    private static final float[] SMALL_FLAME_SPAWN_OFFSET = {
            0.0F,
            0.1875F,
            0.78125F
    };

    public SmallSmartVectorIonThrusterBlockEntity(BlockPos pos, BlockState state) {
        // The platform hook holds the block entity type in a general form, so it has to be cast
        // for the parent constructor.
        super((BlockEntityType<? extends SmartVectorThrusterBlockEntity>) PlatformHooks.SMART_VECTOR_ION_THRUSTER_SMALL_BE_TYPE,
                pos, state);
        applySmallConfig();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Reapplies the small settings after the parent has loaded saved data, so saved or default
        // values for thrust, angle or offsets do not survive the load.
        applySmallConfig();
        // For the ion variant, having "fluid" means having any stored energy.
        hasFluid = energyStored > 0;
    }

    private void applySmallConfig() {
        // Shares its maximum thrust with the fuel-based small thruster, 2000.
        maxThrust = SmallSmartVectorThrusterBlockEntity.SMALL_MAX_THRUST_PN;
        halfAngleDeg = SMALL_HALF_ANGLE_DEG;
        hasNozzle = true;
        // The instance fields get copies, so changes made through them do not reach the static
        // arrays.
        thrustCenterOffset = SMALL_THRUST_CENTER_OFFSET.clone();
        particleFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
        coneFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
    }

    @Override
    public Direction getNozzleDirection() {
        BlockState state = getBlockState();
        // A mounted small block sets its nozzle direction by its mount face. A state without that
        // property falls back to the parent's direction.
        return state.hasProperty(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                ? state.getValue(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                : super.getNozzleDirection();
    }

    @Override
    public void setHalfAngleDeg(float halfAngle, Level level) {
        // Ignores the requested angle and always applies 90 degrees.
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

    // Small variants do not participate in clustering.
    @Override
    public void refreshClusterNow() {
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
        // With no cluster, the controller lookups return this entity and its own position.
        return worldPosition;
    }

    @Override
    public SmartVectorThrusterBlockEntity getClusterControllerOrSelf() {
        return this;
    }

    @Override
    protected float getEnergyConsumptionReferenceMaxThrust() {
        return SmallSmartVectorThrusterBlockEntity.SMALL_MAX_THRUST_PN;
    }

    @Override
    protected float getEnergyConsumptionFePerTickAtFullThrust() {
        return SMALL_FE_PER_TICK_AT_FULL_THRUST;
    }

    @Override
    protected float getEnergyConsumptionClusterMultiplier() {
        // A multiplier of 1 leaves the energy use unscaled.
        return 1.0F;
    }

    @Override
    protected String getGoggleHeaderKey() {
        return "block.create_flight_control.smart_vector_ion_thruster_small";
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.smart_vector_ion_thruster_small");
    }
}
