package ace.flight.neoforge;

import ace.flight.block.NavigationProfileHolderBlockEntity;
import ace.flight.item.NavigationProfileItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Item view of a navigation profile holder's depot for pipes and funnels. Reads and writes go to
 * the depot's own handler; only navigation profiles go in, and a real change of the slot is
 * reported to the holder, as a player's interaction is.
 */
public final class NavigationProfileItemHandler implements IItemHandler {
    private final NavigationProfileHolderBlockEntity be;
    private final IItemHandler depot;

    public NavigationProfileItemHandler(NavigationProfileHolderBlockEntity be, IItemHandler depot) {
        this.be = be;
        this.depot = depot;
    }

    @Override
    public int getSlots() {
        return depot.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return depot.getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // A stack that is not a navigation profile comes back whole, so the depot never sees it
        // and the pipe keeps it.
        if (!NavigationProfileItem.isNavigationProfile(stack)) {
            return stack;
        }
        ItemStack rest = depot.insertItem(slot, stack, simulate);
        // Only a real insert is reported: simulations and a fully refused stack (same count back)
        // leave the holder alone.
        if (!simulate && rest.getCount() != stack.getCount()) {
            be.notifyExternalProfileSlotMutation();
        }
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack taken = depot.extractItem(slot, amount, simulate);
        // A simulated or empty extraction is not reported either.
        if (!simulate && !taken.isEmpty()) {
            be.notifyExternalProfileSlotMutation();
        }
        return taken;
    }

    @Override
    public int getSlotLimit(int slot) {
        return depot.getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Both checks must pass, so the depot's own slot rules still apply to profiles.
        return NavigationProfileItem.isNavigationProfile(stack) && depot.isItemValid(slot, stack);
    }
}
