// Stand-in for Create's DepotBehaviour: only the members this mod calls.
package com.simibubi.create.content.logistics.depot;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * A depot's single held stack, reachable through a one-slot item handler; only accepted items go
 * in, and every change calls the callback with the new stack.
 */
public class DepotBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<DepotBehaviour> TYPE = new BehaviourType<>();

    public final IItemHandler itemHandler = new DepotItemHandler();
    /**
     * The stub keeps the held stack as a plain ItemStack with no output buffer, unlike Create's
     * depot behaviour, which holds a TransportedItemStack and keeps processing results in a
     * separate buffer, so reads and writes here see only this one stack.
     */
    private ItemStack heldItem = ItemStack.EMPTY;
    private Predicate<ItemStack> acceptedItems = stack -> true;
    private Consumer<ItemStack> onHeldChanged = stack -> {
    };

    public DepotBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public DepotBehaviour onlyAccepts(Predicate<ItemStack> filter) {
        this.acceptedItems = filter;
        return this;
    }

    public DepotBehaviour withCallback(Consumer<ItemStack> changeListener) {
        this.onHeldChanged = changeListener;
        return this;
    }

    /** The depot has no parts of its own to add. */
    public void addSubBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public ItemStack getHeldItemStack() {
        return heldItem;
    }

    public boolean canAcceptItems(ItemStack stack) {
        return acceptedItems.test(stack);
    }

    public void setHeldItem(ItemStack stack) {
        this.heldItem = stack;
        onHeldChanged.accept(stack);
        blockEntity.notifyUpdate();
    }

    public void clearContent() {
        setHeldItem(ItemStack.EMPTY);
    }

    @Override
    public boolean isSafeNBT() {
        return true;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        if (!heldItem.isEmpty()) nbt.put("HeldItem", heldItem.saveOptional(registries));
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        heldItem = nbt.contains("HeldItem") ? ItemStack.parseOptional(registries, nbt.getCompound("HeldItem")) : ItemStack.EMPTY;
    }

    private final class DepotItemHandler implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return slot == 0 ? heldItem : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (slot != 0 || stack.isEmpty() || !heldItem.isEmpty() || !isItemValid(slot, stack)) return stack;
            int moved = Math.min(stack.getCount(), getSlotLimit(slot));
            if (!simulate) setHeldItem(stack.copyWithCount(moved));
            return stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot != 0 || amount <= 0 || heldItem.isEmpty()) return ItemStack.EMPTY;
            int taken = Math.min(amount, heldItem.getCount());
            ItemStack result = heldItem.copyWithCount(taken);
            if (!simulate) setHeldItem(heldItem.getCount() == taken ? ItemStack.EMPTY : heldItem.copyWithCount(heldItem.getCount() - taken));
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == 0 && canAcceptItems(stack);
        }
    }
}
