/*
 * Edits and persists the boards in the first two slots of a container menu. canEdit allows an edit
 * only when the player has this menu open and valid and the slot holds a placeable item. setBoard
 * adds a server-thread check, then replaceReference swaps in a one-count copy of the same item
 * type, and broadcastChanges pushes the change out. saveBoards and loadBoards store non-empty
 * boards with explicit slot bytes, so positions survive a round trip.
 */
package ace.flight.compat.afn;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class AfnGhostBoardEditing {

    private AfnGhostBoardEditing() {
    }

    public static boolean isFrequencySlot(int slot) {
        return slot >= 0 && slot < 2;
    }

    /**
     * Returns copies of both boards whichever of the two slots is named, so callers cannot change
     * the menu through them; any other slot, or a menu with fewer than two slots, gives an empty
     * list.
     */
    public static List<ItemStack> groupStacks(AbstractContainerMenu menu, int slot) {
        if (!isFrequencySlot(slot) || menu.slots.size() < 2) {
            return List.of();
        }
        return List.of(menu.getSlot(0).getItem().copy(), menu.getSlot(1).getItem().copy());
    }

    /**
     * Bounds are checked before getSlot, so it is never called with an index the menu lacks.
     */
    public static boolean canEdit(AbstractContainerMenu menu, int slot, Player player) {
        if (player == null
                || player.containerMenu != menu
                || !isFrequencySlot(slot)
                || slot >= menu.slots.size()
                || !menu.stillValid(player)) {
            return false;
        }
        Slot frequencySlot = menu.getSlot(slot);
        // An empty slot is not editable, and mayPlace is asked about the item already there.
        return frequencySlot.isActive()
                && frequencySlot.hasItem()
                && frequencySlot.mayPlace(frequencySlot.getItem());
    }

    /**
     * Replaces the board in an editable frequency slot, only on the server
     * thread, and broadcasts the menu change.
     */
    public static boolean setBoard(
            AbstractContainerMenu menu,
            int slot,
            ItemStack validatedReference,
            Player player
    ) {
        // canEdit runs first, so player is known to be non-null before level() and getServer() are
        // called.
        if (!canEdit(menu, slot, player)
                || player.level().isClientSide
                || player.getServer() == null
                || !(player.getServer().isSameThread())) {
            return false;
        }
        if (!replaceReference(menu, slot, validatedReference)) {
            return false;
        }
        menu.broadcastChanges();
        return true;
    }

    static boolean replaceReference(
            AbstractContainerMenu menu,
            int slot,
            ItemStack replacement
    ) {
        // Has no player checks; setBoard is the public path that adds them.
        if (!isFrequencySlot(slot)
                || slot >= menu.slots.size()
                || replacement.isEmpty()) {
            return false;
        }
        Slot frequencySlot = menu.getSlot(slot);
        if (!frequencySlot.hasItem()
                || !ItemStack.isSameItem(frequencySlot.getItem(), replacement)
                || !frequencySlot.mayPlace(replacement)) {
            return false;
        }
        // Stores a count-1 copy, so the caller's stack is not shared and its count does not
        // matter.
        frequencySlot.set(replacement.copyWithCount(1));
        return true;
    }

    /**
     * Saves each board with its slot, so a board alone in the second slot, or two equal boards,
     * load back where they were.
     */
    public static ListTag saveBoards(SimpleContainer boards, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < boards.getContainerSize(); slot++) {
            ItemStack stack = boards.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                // The cast keeps slots up to 255 recoverable: slot 200 is stored as byte -56, and
                // loadBoards reads -56 & 255 back as 200.
                entry.putByte("Slot", (byte) slot);
                list.add(stack.save(registries, entry));
            }
        }
        return list;
    }

    /** Loads what saveBoards wrote; an entry without a slot goes to its place in the list. */
    public static void loadBoards(SimpleContainer boards, ListTag list, HolderLookup.Provider registries) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.contains("Slot", Tag.TAG_BYTE) ? entry.getByte("Slot") & 255 : i;
            // Out-of-range slots and entries that fail to parse are skipped, and slots with no
            // entry keep whatever they held.
            if (slot < boards.getContainerSize()) {
                ItemStack.parse(registries, entry).ifPresent(stack -> boards.setItem(slot, stack));
            }
        }
    }

}
