/*
 * Makes a copy of a held sail stack whose block-state component sets facing, roll and mirrored,
 * keeping any other existing properties, so placing it yields that orientation.
 */
package ace.flight.item;

import java.util.HashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;

public final class IntegratedSailPlacementStack {
	private IntegratedSailPlacementStack() {}
	/**
	 * The held stack is unchanged. Values are written as strings; for example, roll 2 becomes "2"
	 * and mirrored true becomes "true".
	 */
	public static ItemStack alignedCopy(ItemStack held, Direction facing, int roll, boolean mirrored) {
		var placing = held.copy();
		var properties = new HashMap<>(placing.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).properties());
		properties.put("facing", facing.getName());
		properties.put("roll", Integer.toString(roll));
		properties.put("mirrored", Boolean.toString(mirrored));
		placing.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(properties));
		return placing;
	}
}
