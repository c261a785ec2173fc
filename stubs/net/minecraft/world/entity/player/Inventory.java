// Stand-in for Minecraft's Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), then 4 armour slots and the off hand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final List<ItemStack> slots = new ArrayList<>();
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < 41; i++) {
            slots.add(ItemStack.EMPTY);
        }
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("container.inventory");
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? slots.get(selected) : ItemStack.EMPTY;
    }

    public ItemStack offhand() {
        return slots.get(SLOT_OFFHAND);
    }

    /** Merges into matching stacks, then fills empty main slots. */
    public boolean add(ItemStack stack) {
        // Minecraft tries the selected hotbar slot and then the off hand before slots 0 to 35;
        // this stub merges in slot order and never fills the off hand.
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = slots.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int amount = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(amount);
                stack.shrink(amount);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                slots.set(i, stack.split(stack.getCount()));
            }
        }
        return stack.isEmpty();
    }

    /** Gives a stack back to the player; what does not fit is dropped (and lost here). */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
    }

    @Override
    public int getContainerSize() {
        return slots.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = current.split(amount);
        if (current.isEmpty()) {
            slots.set(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack current = getItem(slot);
        slots.set(slot, ItemStack.EMPTY);
        return current;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return this.player.isAlive() && player.distanceToSqr(this.player.position()) <= 64.0;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < slots.size(); i++) {
            slots.set(i, ItemStack.EMPTY);
        }
    }
}
