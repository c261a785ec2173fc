/*
 * Lets a block read the geometry stored in its block entity, or its default when none is there. It
 * also applies one click adjustment on the server in the block's orientation, and sneaking
 * expands.
 */
package ace.flight.shape;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Block-side contract for blocks with adjustable shape geometry. */
public interface AdjustableShapeBlock {
	AdjustableBlockShape defaultGeometry();
	BlockShapeOrientation.Basis shapeOrientation(BlockState state);

	default AdjustableBlockShape geometry(BlockGetter level, BlockPos pos) {
		return level.getBlockEntity(pos) instanceof AdjustableShapeBlockEntity entity
				? entity.geometry() : defaultGeometry();
	}

	default boolean adjustGeometry(Level level, BlockPos pos, Player player, BlockHitResult hit) {
		BlockEntity entity = level.getBlockEntity(pos);
		if (!(entity instanceof AdjustableShapeBlockEntity shapeEntity))
			return false;
		if (!level.isClientSide)
			shapeEntity.setGeometry(shapeEntity.geometry().adjust(pos, hit,
					shapeOrientation(entity.getBlockState()), player.isShiftKeyDown()));
		// Returns true on both client and server whenever an adjustable entity exists, though only
		// the server changes geometry.
		return true;
	}
}
