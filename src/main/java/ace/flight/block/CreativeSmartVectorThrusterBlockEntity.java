/*
 * Creative thruster entity that acts as permanently fuelled and fitted. hasNozzle and hasFluid are
 * forced true on construction and after load, propellant checks always pass, and the fuel tooltip
 * is hidden. On each server tick it maintains its block extensions, refreshes its cluster and,
 * unless it is a cluster member, applies force from redstone.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeSmartVectorThrusterBlockEntity extends SmartVectorThrusterBlockEntity {
    public CreativeSmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends SmartVectorThrusterBlockEntity>) PlatformHooks.CREATIVE_SMART_VECTOR_THRUSTER_BE_TYPE, pos, state);
    }

    /**
     * The protected constructor lets subclasses such as the small thruster pass their own block
     * entity type.
     */
    protected CreativeSmartVectorThrusterBlockEntity(
            BlockEntityType<? extends SmartVectorThrusterBlockEntity> type,
            BlockPos pos,
            BlockState state
    ) {
        super(type, pos, state);
        hasNozzle = true;
        hasFluid = true;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        hasNozzle = true;
        hasFluid = true;
    }

    @Override
    public void serverTick() {
        if (level == null || level.isClientSide) {
            return;
        }
        // Extension upkeep runs every 20 game ticks, for example at game time 40 but not at 41.
        if (level.getGameTime() % 20L == 0L) {
            SmartVectorThrusterBlock.maintainExtensions(level, worldPosition, getBlockState());
        }
        // The cluster is refreshed before isClusterMember is checked, so the check sees the
        // current layout. Members stop here and apply no redstone force themselves.
        refreshClusterNow();
        if (isClusterMember()) {
            return;
        }
        // Restores hasFluid if anything cleared it, and syncs only on that change rather than on
        // every tick.
        if (!hasFluid) {
            hasFluid = true;
            syncToClient();
        }
        updateDirectRedstoneForce();
    }

    @Override
    public boolean hasPropellantForThrust() {
        return true;
    }

    @Override
    protected boolean showFuelTooltip() {
        return false;
    }

    @Override
    protected String getGoggleHeaderKey() {
        // A cluster controller shows the 2x2 header.
        return isClusterController()
                ? "goggle.create_flight_control.creative_smart_vector_thruster.header_2x2"
                : "block.create_flight_control.creative_smart_vector_thruster";
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.creative_smart_vector_thruster");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SmartVectorThrusterMenu(containerId, inventory, this);
    }
}
