/*
 * Item that links two arrester anchors with a wire in two clicks. The first click picks or places
 * an unpaired anchor and records it through WirePlacement. The second click picks or places the
 * other end, checks the pair with validPair, and marks the first end as owner and the second as
 * its partner. All the work happens on the server.
 */
package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.compat.OptionalIntegration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class WireItem extends Item {
    public WireItem(Properties p) {
        super(p);
    }

    public static boolean validPair(
            Level level, BlockPos first, BlockPos second, Direction normal, Direction other) {
        // Example: first (0,64,0), second (6,64,3), facing UP. The offset is (6,0,3), its dot
        // product with the up step is 0, and the squared distance is 45, inside 4..16384 (2 to 128
        // blocks apart). The pair is valid if both ends report the same body or ground.
        BlockPos d = second.subtract(first);
        // Both ends share a facing and lie in the plane perpendicular to it, on the same body or ground.
        return normal == other
                && d.getX() * normal.getStepX()
                                + d.getY() * normal.getStepY()
                                + d.getZ() * normal.getStepZ()
                        == 0
                && second.distSqr(first) >= 4
                && second.distSqr(first) <= 16384
                && OptionalIntegration.bodyOrGroundAt(level, first)
                        .equals(OptionalIntegration.bodyOrGroundAt(level, second));
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        Level level = c.getLevel();
        Player player = c.getPlayer();
        if (player == null) return InteractionResult.FAIL;
        // The client returns success without acting; placement and pairing run only on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Using the item while sneaking abandons a pending first end and tells the player.
        if (player.isShiftKeyDown()) {
            WirePlacement.cancel(player, true);
            return InteractionResult.CONSUME;
        }
        ItemStack stack = c.getItemInHand();
        BlockPos first = WirePlacement.first(player, c.getHand());
        // A clicked non-hook device without a partner is reused as this end; anything else means a
        // new anchor goes on the block in front of the clicked face.
        DeviceBE existing = level.getBlockEntity(c.getClickedPos()) instanceof DeviceBE d
                        && (!d.hook() && d.partner == null)
                ? d
                : null;
        BlockPos pos = existing == null ? c.getClickedPos().relative(c.getClickedFace()) : existing.getBlockPos();
        Direction normal = existing == null
                ? c.getClickedFace()
                : existing.getBlockState().getValue(DeviceBlock.FACING);
        // The permission, world-border and replaceability checks all use the final position;
        // reusing an existing anchor skips only the replaceability test.
        if (!level.mayInteract(player, pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || existing == null && !level.getBlockState(pos).canBeReplaced()
                || !player.mayUseItemAt(pos, normal, stack)) return InteractionResult.FAIL;
        if (first == null) {
            if (existing == null) {
                if (!level.setBlock(
                        pos,
                        ArresterWires.ANCHOR.get().defaultBlockState().setValue(DeviceBlock.FACING, normal),
                        Block.UPDATE_ALL)) return InteractionResult.FAIL;
                if (!(level.getBlockEntity(pos) instanceof DeviceBE)) return InteractionResult.FAIL;
                existing = (DeviceBE) level.getBlockEntity(pos);
            }
            // begin replaces any previous pending selection for this player.
            WirePlacement.begin(player, c.getHand(), pos, existing);
            message(c, "screen.create_flight_control.arrester.first_selected");
            return InteractionResult.CONSUME;
        }
        BlockEntity blockEntity = level.getBlockEntity(first);
        if (!(blockEntity instanceof DeviceBE a)) return InteractionResult.FAIL;
        // The first end is checked again because its permissions may have changed since it was
        // chosen.
        if (!level.mayInteract(player, first)
                || !player.mayUseItemAt(
                        first, a.getBlockState().getValue(DeviceBlock.FACING), stack))
            return InteractionResult.FAIL;
        if (!validPair(level, first, pos, a.getBlockState().getValue(DeviceBlock.FACING), normal)) {
            message(c, "screen.create_flight_control.arrester.invalid_pair");
            return InteractionResult.FAIL;
        }
        // The second anchor is placed only after the pair passes validation, so a rejected pair
        // leaves no new block behind.
        if (existing == null
                && !level.setBlock(
                        pos,
                        ArresterWires.ANCHOR.get().defaultBlockState().setValue(DeviceBlock.FACING, normal),
                        Block.UPDATE_ALL)) return InteractionResult.FAIL;
        blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof DeviceBE b)) return InteractionResult.FAIL;
        a.partner = pos;
        a.owner = true;
        b.partner = first;
        b.owner = false;
        a.setChanged();
        b.setChanged();
        // Notifies clients of both ends so they pick up the new partner data.
        level.sendBlockUpdated(first, a.getBlockState(), a.getBlockState(), 3);
        level.sendBlockUpdated(pos, b.getBlockState(), b.getBlockState(), 3);
        WirePlacement.cancel(player, false);
        // One wire is consumed per completed pair, and none when the player has instant build.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        message(c, "screen.create_flight_control.arrester.paired");
        return InteractionResult.CONSUME;
    }

    private static void message(UseOnContext c, String key) {
        c.getPlayer().displayClientMessage(Component.translatable(key), true);
    }
}
