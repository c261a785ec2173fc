/*
 * Gives the attitude display its interactions: on the server an empty hand opens the block
 * entity's menu, and any held item is refused so it opens nothing.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Attitude display. Its block entity only holds render settings, so it needs no ticker.
 */
public class AttitudeDisplayBlock extends BaseEntityBlock implements FlightWrenchable {
    /**
     * Returned by codec(); the block has no state properties, so the properties are all it needs
     * to rebuild.
     */
    public static final MapCodec<AttitudeDisplayBlock> CODEC = simpleCodec(AttitudeDisplayBlock::new);

    public AttitudeDisplayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Only the server opens the menu, and only for an attitude display entity at pos; the
        // client returns SUCCESS too so the click is consumed on both sides.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof AttitudeDisplayBlockEntity be) {
            serverPlayer.openMenu(be);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem and opens the menu; a held item skips it.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Any held item is refused, so it neither opens the menu nor reaches useWithoutItem.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each display gets its own entity, which holds the settings its menu edits.
        return new AttitudeDisplayBlockEntity(pos, state);
    }
}
