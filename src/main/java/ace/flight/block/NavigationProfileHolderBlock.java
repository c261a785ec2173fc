package ace.flight.block;

import ace.flight.item.NavigationProfileItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Block holding one navigation profile in a depot-like slot (also for mechanical arms). A player
 * puts a profile in by using it on the block and takes it out by sneaking with an empty hand; an
 * empty hand otherwise opens the block's menu.
 */
public abstract class NavigationProfileHolderBlock extends BaseEntityBlock implements FlightWrenchable {

    protected NavigationProfileHolderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand falls through to useWithoutItem.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // A held item that is not a profile, or a block entity of another type, skips the default
        // interaction, so holding such an item never opens the menu.
        if (!NavigationProfileItem.isNavigationProfile(stack)
                || !(level.getBlockEntity(pos) instanceof NavigationProfileHolderBlockEntity holder)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // An occupied slot is not swapped; the click opens the menu instead.
        if (!holder.getHeldItem().isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server moves items. The client returns the same result without changing
        // anything.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            final IItemHandler depot = holder.getDepotBehaviour().itemHandler;
            // The depot gets a copy, so the held stack is not touched by the insert. The hand is
            // replaced only when the depot took at least one item, and it keeps whatever the depot
            // refused. Example: 1 offered, 1 taken, so the hand becomes empty.
            final ItemStack rest = depot.insertItem(0, stack.copy(), false);
            if (rest.getCount() != stack.getCount()) {
                player.setItemInHand(hand, rest);
                holder.notifyExternalProfileSlotMutation();
                holder.onProfileSlotInteraction(serverPlayer);
            }
        }
        // SUCCESS on the client and CONSUME on the server, even when the depot accepted nothing.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client side, non-server players and foreign block entities report success without
        // acting.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof NavigationProfileHolderBlockEntity holder)) {
            return InteractionResult.SUCCESS;
        }
        // Sneaking only takes the profile out while one is held. With an empty slot, sneaking
        // falls through to the menu like a normal click.
        if (player.isShiftKeyDown() && !holder.getHeldItem().isEmpty()) {
            final IItemHandler depot = holder.getDepotBehaviour().itemHandler;
            // Requests the whole slot count. placeItemBackInInventory drops whatever does not fit
            // in the inventory, so the extracted profile is not lost.
            final ItemStack taken = depot.extractItem(0, depot.getStackInSlot(0).getCount(), false);
            if (!taken.isEmpty()) {
                player.getInventory().placeItemBackInInventory(taken);
                holder.notifyExternalProfileSlotMutation();
                holder.onProfileSlotInteraction(serverPlayer);
            }
        } else if (holder instanceof MenuProvider menuProvider) {
            serverPlayer.openMenu(menuProvider);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // destroy() lets the depot drop the held profile before super.onRemove removes the block
        // entity; a state change within this block keeps it.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof NavigationProfileHolderBlockEntity holder) {
            holder.destroy();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Both sides tick the depot; the holder itself only observes its slot on the server.
        return (lvl, p, s, be) -> {
            // Ignores any other block entity type that ends up at this position.
            if (be instanceof NavigationProfileHolderBlockEntity holder) {
                holder.tick();
            }
        };
    }
}
