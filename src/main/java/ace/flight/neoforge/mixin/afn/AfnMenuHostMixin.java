/*
 * Makes the flight control computer AFN menu and the navigation profile builder menu act as AFN
 * board hosts. Each method delegates to AfnGhostBoardEditing, which decides which slots hold
 * frequency boards and whether a player may edit or replace them.
 */
package ace.flight.neoforge.mixin.afn;

import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.compat.afn.AfnGhostBoardEditing;

import com.createafn.network.MenuBoardHost;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = {
	FlightControlComputerAfnMenu.class,
	NavigationProfileBuilderMenu.class
}, remap = false)
public abstract class AfnMenuHostMixin implements MenuBoardHost {
	@Override
	public BoardGroup afnBoardGroup(int slotIndex) {
		// Frequency slots share one group built as BoardGroup(0, 2), and any other slot returns
		// null.
		return AfnGhostBoardEditing.isFrequencySlot(slotIndex) ? new BoardGroup(0, 2) : null;
	}

	@Override
	public List<ItemStack> afnBoardGroupStacks(int slotIndex) {
		// The cast through Object is needed because the mixin class is not itself an
		// AbstractContainerMenu at compile time.
		return AfnGhostBoardEditing.groupStacks((AbstractContainerMenu)(Object)this, slotIndex);
	}

	@Override
	public boolean afnCanEditBoard(int slotIndex, Player player) {
		return AfnGhostBoardEditing.canEdit((AbstractContainerMenu)(Object)this, slotIndex, player);
	}

	@Override
	public boolean afnSetBoard(int slotIndex, ItemStack content, Player player) {
		return AfnGhostBoardEditing.setBoard((AbstractContainerMenu)(Object)this, slotIndex, content, player);
	}
}
