/*
 * Specialises the creative thruster entity for the small block. Fixed thrust, a 90 degree half
 * angle and fixed offsets are written into the inherited fields in the constructor and again after
 * every load, and the offset getters return the same constants. The nozzle direction comes from
 * the block's MOUNT_FACE. Every cluster query reports a standalone block that is its own
 * controller.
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

public class CreativeSmallSmartVectorThrusterBlockEntity extends CreativeSmartVectorThrusterBlockEntity {
    public static final float SMALL_MAX_THRUST_PN = 2000.0f;
    private static final float SMALL_HALF_ANGLE_DEG = 90.0f;
    private static final float[] SMALL_THRUST_CENTER_OFFSET = new float[]{0.0f, 0.0f, 0.0f};
    private static final float[] SMALL_FLAME_SPAWN_OFFSET = new float[]{0.0f, 3.0f / 16f, 0.78125f};

    public CreativeSmallSmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<? extends SmartVectorThrusterBlockEntity>) PlatformHooks.CREATIVE_SMART_VECTOR_THRUSTER_SMALL_BE_TYPE, pos, state);
        maxThrust = SMALL_MAX_THRUST_PN;
        halfAngleDeg = SMALL_HALF_ANGLE_DEG;
        // Copies are stored, so changes made through the instance fields never reach the shared
        // constant arrays.
        thrustCenterOffset = SMALL_THRUST_CENTER_OFFSET.clone();
        particleFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
        coneFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Reapplied after the parent has read saved data, so values saved in the tag cannot
        // replace the small thruster's fixed settings.
        maxThrust = SMALL_MAX_THRUST_PN;
        halfAngleDeg = SMALL_HALF_ANGLE_DEG;
        thrustCenterOffset = SMALL_THRUST_CENTER_OFFSET.clone();
        particleFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
        coneFlameSpawnOffset = SMALL_FLAME_SPAWN_OFFSET.clone();
    }

    @Override
    public Direction getNozzleDirection() {
        BlockState state = getBlockState();
        // The mount face is used as the nozzle direction, so a thruster placed on top of a block
        // reports UP. The parent rule applies only to states without MOUNT_FACE.
        return state.hasProperty(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                ? state.getValue(CreativeSmallSmartVectorThrusterBlock.MOUNT_FACE)
                : super.getNozzleDirection();
    }

    @Override
    public void setHalfAngleDeg(float degrees, Level level) {
        // The requested angle is ignored and 90 degrees is passed on, so the half angle of this
        // block cannot be changed.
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
        return 0.5f;
    }

    @Override
    public float getFlameDensityScale() {
        return 2.0f;
    }

    /**
     * Left empty, together with the cluster getters below. The small thruster never joins a
     * cluster, so its controller is itself, and cluster-wide actions such as dyeing the flame act
     * on this block only.
     */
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
        return worldPosition;
    }

    @Override
    public SmartVectorThrusterBlockEntity getClusterControllerOrSelf() {
        return this;
    }

    @Override
    protected String getGoggleHeaderKey() {
        return "block.create_flight_control.creative_smart_vector_thruster_small";
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.creative_smart_vector_thruster_small");
    }
}
