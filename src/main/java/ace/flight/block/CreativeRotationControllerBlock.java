/*
 * Reuses the rotation controller block unchanged (its state, shape and ticker) and swaps in the
 * creative block entity.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Creative rotation controller: the same block, with the creative block entity.
 */
public class CreativeRotationControllerBlock extends RotationControllerBlock {
    /**
     * codec() must return this subclass's codec so the block is rebuilt as the creative variant,
     * not the parent.
     */
    public static final MapCodec<CreativeRotationControllerBlock> CODEC = simpleCodec(CreativeRotationControllerBlock::new);

    public CreativeRotationControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The only difference from the parent block is the entity created here.
        return new CreativeRotationControllerBlockEntity(pos, state);
    }
}
