/*
 * A sail block item that, besides normal placement, can place a sail matching an existing sail
 * block's facing, roll and mirrored state. placeAligned builds a stack copy carrying that
 * orientation and a placement context pinned to one position. getPlacementState recognizes that
 * context and copies orientation from the reference state. For tiers with assembly loops, the
 * tooltip adds loop progress.
 */
package ace.flight.item;

import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailPlacementHelper;

import com.simibubi.create.AllDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class IntegratedSailItem extends ShiftTooltipBlockItem {
	/**
	 * Zero for tiers other than 1 and 2, which suppresses the assembly tooltip line.
	 */
	private final int loops;
	public IntegratedSailItem(Block block, Properties properties, int tier) { super(block, properties, "tooltip.create_flight_control.integrated_sail", 11); loops=IntegratedSailAssemblyProgress.loopsForTier(tier); }
	public ItemInteractionResult placeAligned(Level level, Player player, InteractionHand hand, BlockPos pos, BlockState reference) {
		var stack = player.getItemInHand(hand);
		var face = reference.getValue(IntegratedSailBlock.FACING);
		// Build permission and item identity are checked before any stack copy or placement work.
		if (stack.getItem() != this || !player.mayBuild() || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, face, stack)) return ItemInteractionResult.FAIL;
		// Placement uses a copy whose block-state component carries the reference orientation, so
		// the held stack itself is not handed to place.
		var portable = IntegratedSailPlacementStack.alignedCopy(stack, face, reference.getValue(IntegratedSailBlock.ROLL), reference.getValue(IntegratedSailBlock.MIRRORED));
		// Aims at the target block's centre on the reference facing, with the hit marked as not
		// inside the block.
		var hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
		var context = new AlignedContext(level, player, hand, portable, hit, reference);
		if (!level.getBlockState(pos).canBeReplaced(context)) return ItemInteractionResult.FAIL;
		// place works on the copy, so the held stack is reduced by one here, and only after
		// placement reports it consumed the action.
		var result = place(context); if (!result.consumesAction()) return ItemInteractionResult.FAIL;
		stack.consume(1, player);
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}
	@Override protected BlockState getPlacementState(BlockPlaceContext context) {
		if (context instanceof AlignedContext aligned) {
			// Orientation is applied after the block's own placement state, and canPlace is
			// checked on the final state; null aborts placement.
			var state = getBlock().getStateForPlacement(context); if (state == null) return null;
			state = IntegratedSailPlacementHelper.copyOrientation(state, aligned.reference);
			return canPlace(context, state) ? state : null;
		}
		return super.getPlacementState(context);
	}
	private static final class AlignedContext extends BlockPlaceContext {
		private final BlockState reference; private final BlockPos target;
		/**
		 * Stores the reference state for getPlacementState and the exact target position for
		 * getClickedPos.
		 */
		private AlignedContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit, BlockState reference) { super(level, player, hand, stack, hit); this.reference=reference; target=hit.getBlockPos(); }
		/**
		 * Returns the hit block itself instead of letting the placement context move to a
		 * neighbouring position.
		 */
		@Override public BlockPos getClickedPos() { return target == null ? super.getClickedPos() : target; }
	}
	public static int completedLoops(int step, int loops) { return IntegratedSailAssemblyProgress.completed(step, loops); }
	/**
	 * A missing assembly component counts as step 0. Example: step 10 on a tier-1 sail shows 2 of
	 * 16 loops.
	 */
	@Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) { super.appendHoverText(stack, context, tooltip, flag); if(loops>0){ var assembly=stack.get(AllDataComponents.SEQUENCED_ASSEMBLY); tooltip.add(Component.translatable("tooltip.create_flight_control.integrated_sail.assembly",completedLoops(assembly==null?0:assembly.step(),loops),loops)); } }
}
