/*
 * Defines the small ion variant of the smart vector thruster block: it creates the small ion block
 * entity and ticks it on both sides. It inherits everything else from the small thruster block.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SmallSmartVectorIonThrusterBlock extends SmallSmartVectorThrusterBlock {
    /**
     * Built from the constructor, so the block has no extra serialized fields.
     */
    public static final MapCodec<SmallSmartVectorIonThrusterBlock> CODEC = simpleCodec(SmallSmartVectorIonThrusterBlock::new);

    public SmallSmartVectorIonThrusterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SmartVectorThrusterBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Always the ion block entity, although the parent block would create the fuel-based one.
        return new SmallSmartVectorIonThrusterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // The ticker is returned for any block entity type and relies on the instanceof check to
        // skip other entities.
        return (tickLevel, tickPos, tickState, blockEntity) -> {
            if (blockEntity instanceof SmartVectorIonThrusterBlockEntity ion) {
                if (tickLevel.isClientSide) {
                    // The client uses the general smart-thruster client tick rather than an
                    // ion-specific one.
                    PlatformHooks.tickSmartVectorThrusterClient(ion);
                } else {
                    // On the server, the platform ion hook runs before the entity's own serverTick
                    // on every tick.
                    PlatformHooks.tickSmartVectorIonThrusterServer(ion);
                    ion.serverTick();
                }
            }
        };
    }
}
