/*
 * Registers the ion variant of the smart vector thruster block: it keeps the parent block's
 * behaviour, supplies its own codec, creates ion thruster block entities and installs a ticker
 * that routes each tick by side.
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

public class SmartVectorIonThrusterBlock extends SmartVectorThrusterBlock {
    public static final MapCodec<SmartVectorIonThrusterBlock> CODEC = simpleCodec(SmartVectorIonThrusterBlock::new);

    public SmartVectorIonThrusterBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected MapCodec<? extends SmartVectorThrusterBlock> codec() { return CODEC; }

    @Override @Nullable public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SmartVectorIonThrusterBlockEntity(pos, state);
    }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker checks the entity type itself, so it does nothing for any other entity. On
        // the client only the shared thruster client hook runs. On the server the ion platform
        // hook runs before the entity's serverTick, which handles energy.
        return (lvl, pos, st, be) -> {
            if (be instanceof SmartVectorIonThrusterBlockEntity ion) {
                if (lvl.isClientSide) PlatformHooks.tickSmartVectorThrusterClient(ion);
                else { PlatformHooks.tickSmartVectorIonThrusterServer(ion); ion.serverTick(); }
            }
        };
    }
}
