package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Angular velocity controller. The block entity reads the X axis input on the FACING side, Y on
 * top and Z on the side clockwise from FACING, so the shaft goes on the bottom face. The same
 * block as the rotation controller, with its own block entity.
 */
public class AngularVelocityControllerBlock extends RotationControllerBlock {
    /**
     * Built with this constructor, so decoding yields this subclass and not the parent block.
     */
    public static final MapCodec<AngularVelocityControllerBlock> CODEC = simpleCodec(AngularVelocityControllerBlock::new);

    public AngularVelocityControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This is the only difference from the parent block: the block entity it creates.
        return new AngularVelocityControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Server only: the instance tick first, then the static tick with the same entity.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            // The ticker is returned whatever type is asked for. This check alone decides whether
            // anything runs.
            if (be instanceof AngularVelocityControllerBlockEntity controller) {
                controller.tick();
                // Both ticks get the same entity. Swapping the order changes what the static tick
                // sees of this tick's instance update.
                AngularVelocityControllerBlockEntity.tick(lvl, p, s, controller);
            }
        };
    }
}
