package ace.flight.redstone;

import java.util.function.BooleanSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Ghost slot holding one half of a wireless redstone frequency. It never takes or gives real
 * items: a click stores a one-item reference of the carried stack, a shift-click clears it.
 */
public final class WirelessRedstoneSlot extends Slot {
    private final BooleanSupplier visible;

    public WirelessRedstoneSlot(Container frequencies, int index, int x, int y, BooleanSupplier visible) {
        super(frequencies, index, x, y);
        this.visible = visible;
    }

    @Override
    public boolean isActive() {
        return visible.getAsBoolean();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // A hidden slot accepts nothing.
        return isActive();
    }

    @Override
    public boolean mayPickup(Player player) {
        // The reference can never be lifted out, so the slot never hands out items.
        return false;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /**
     * Applies a click on ghost slot {@code slot}; the carried stack is only read, never consumed.
     */
    public static void click(Container frequencies, int slot, int button, ClickType type, ItemStack carried) {
        // Shift-click clears whatever the button or carried stack.
        if (type == ClickType.QUICK_MOVE) {
            frequencies.setItem(slot, ItemStack.EMPTY);
        } else if (type == ClickType.PICKUP && (button == 0 || button == 1)) {
            frequencies.setItem(slot, WirelessRedstoneFrequency.reference(carried));
        }
    }
}
