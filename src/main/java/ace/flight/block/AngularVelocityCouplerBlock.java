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
 * Angular Velocity Coupler attached to a Create shaft; the shaft side is the opposite of TOP. It
 * can be linked to a forward indicator with the tool gun. The same block as the velocity coupler,
 * with its own block entity.
 */
public class AngularVelocityCouplerBlock extends VelocityCouplerBlock {
    /**
     * Built with this constructor, so decoding yields this subclass and not the velocity coupler.
     */
    public static final MapCodec<AngularVelocityCouplerBlock> CODEC = simpleCodec(AngularVelocityCouplerBlock::new);

    public AngularVelocityCouplerBlock(BlockBehaviour.Properties properties) {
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
        return new AngularVelocityCouplerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Server only: the instance tick first, then the static tick with the same entity.
        return level.isClientSide ? null : (lvl, p, s, be) -> {
            // The ticker is returned whatever type is asked for. This check alone decides whether
            // anything runs.
            if (be instanceof AngularVelocityCouplerBlockEntity coupler) {
                coupler.tick();
                // The static tick runs after the instance tick, on the same coupler, so it sees
                // this tick's update.
                AngularVelocityCouplerBlockEntity.tick(lvl, p, s, coupler);
            }
        };
    }
}
