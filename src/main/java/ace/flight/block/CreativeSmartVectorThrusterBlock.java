/*
 * Block for the creative smart vector thruster. It creates creative thruster entities, does not
 * drop an installed nozzle, and overrides item use so that dyes recolour the flame while buckets
 * do nothing.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class CreativeSmartVectorThrusterBlock extends SmartVectorThrusterBlock {
    public static final MapCodec<CreativeSmartVectorThrusterBlock> CODEC = simpleCodec(CreativeSmartVectorThrusterBlock::new);

    public CreativeSmartVectorThrusterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SmartVectorThrusterBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativeSmartVectorThrusterBlockEntity(pos, state);
    }

    @Override
    protected boolean shouldDropInstalledNozzle() {
        return false;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult
    ) {
        // An empty hand falls through to the block's default interaction.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Buckets are consumed as an interaction without touching any fluid, so they never reach
        // default handling.
        if (stack.getItem() instanceof BucketItem) {
            return ItemInteractionResult.CONSUME;
        }
        if (stack.getItem() instanceof DyeItem dyeItem) {
            // Only the server changes the colour. It is written to the cluster controller, or to
            // this block if standalone, so every block of a cluster shares one flame colour. The
            // target is then marked for saving and sent to clients.
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity be) {
                SmartVectorThrusterBlockEntity target = be.getClusterControllerOrSelf();
                target.flameColor = dyeItem.getDyeColor().getFireworkColor();
                target.setChanged();
                target.syncToClient();
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Any other item is stopped here, so the block's default interaction does not run.
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }
}
