/*
 * Adds the block's adjustable shape to the NeoForge model data so the client model can read it.
 * When a client sync packet changes that shape, it asks for fresh model data and a re-render of
 * the block.
 */
package ace.flight.neoforge.block;

import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.shape.AdjustableBlockShape;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public final class IntegratedSailBlockEntityNeoForge extends IntegratedSailBlockEntity {
    /**
     * Key under which getModelData exposes the current geometry, on top of whatever data the
     * superclass already supplies.
     */
    public static final ModelProperty<AdjustableBlockShape> GEOMETRY = new ModelProperty<>();

    public IntegratedSailBlockEntityNeoForge(BlockPos worldPosition, BlockState blockState) {
        super(worldPosition, blockState);
    }

    @Override
    public ModelData getModelData() {
        return super.getModelData().derive()
                .with(GEOMETRY, geometry())
                .build();
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // The snapshot must come before super.read replaces the geometry, or the change test below
        // would always compare the new shape with itself.
        AdjustableBlockShape previous = geometry();
        super.read(tag, registries, clientPacket);
        // Only client packets that really change the shape trigger a refresh, so unchanged syncs
        // and non-client reads cost no re-render.
        if (clientPacket && !previous.equals(geometry())) {
            requestModelDataUpdate();
            // The level is unset until the entity is attached to a world, so the re-render request
            // is skipped then.
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }
    }
}
