// Stand-in for Minecraft's AbstractContainerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Keeps its slots and data slots. {@link #broadcastChanges()} records what a remote copy was last
 * sent; slot clicks move stacks between slots and the carried stack.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected static void checkContainerDataCount(ContainerData data, int expected) {
        if (data.getCount() < expected) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + expected);
        }
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteDataSlots.add(0);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public void broadcastChanges() {
        // Only the remote copies are updated; Minecraft also sends changed slots and data to the
        // client and syncs the carried stack.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            if (dataSlot.checkAndClearUpdateFlag() || remoteDataSlots.get(i) != dataSlot.get()) {
                remoteDataSlots.set(i, dataSlot.get());
            }
        }
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            remoteDataSlots.set(i, dataSlots.get(i).get());
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** Pick-up and quick-move clicks; dragging and hotbar swaps are not modelled. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Minecraft treats slot id -999 as a click outside the window and drops the carried stack;
        // this stub ignores any id out of range.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            // Called once; Minecraft keeps calling quickMoveStack while it returns the same item
            // that is still in the slot.
            quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP) {
            ItemStack inSlot = slot.getItem();
            if (carried.isEmpty()) {
                if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                    int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    carried = slot.remove(amount);
                    slot.onTake(player, carried);
                }
            } else if (slot.mayPlace(carried)) {
                if (inSlot.isEmpty()) {
                    int amount = button == 0 ? carried.getCount() : 1;
                    slot.set(carried.split(Math.min(amount, slot.getMaxStackSize(carried))));
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                    int amount = Math.min(room, button == 0 ? carried.getCount() : 1);
                    if (amount > 0) {
                        inSlot.grow(amount);
                        carried.shrink(amount);
                        slot.setChanged();
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                    slot.set(carried);
                    carried = inSlot;
                }
            }
        }
    }

    public void removed(Player player) {
        // Minecraft does this only on the server and drops what does not fit; this stub adds on
        // either side and loses the leftover.
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
