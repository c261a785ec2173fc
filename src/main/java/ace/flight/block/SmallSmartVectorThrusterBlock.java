/*
 * Defines the small fuel-based smart vector thruster block, which creates its own small block
 * entity and takes mount-face placement and other behaviour from its parent.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SmallSmartVectorThrusterBlock extends CreativeSmallSmartVectorThrusterBlock {
    /**
     * Built from the constructor alone, so it adds no serialized block properties.
     */
    public static final MapCodec<SmallSmartVectorThrusterBlock> CODEC =
            simpleCodec(SmallSmartVectorThrusterBlock::new);

    public SmallSmartVectorThrusterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SmartVectorThrusterBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Overrides the parent's creative entity with the fuel-consuming small one.
        return new SmallSmartVectorThrusterBlockEntity(pos, state);
    }

}
