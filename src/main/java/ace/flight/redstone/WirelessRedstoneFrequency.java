/*
 * Holds a two-stack wireless frequency, cutting each stack down to its item plus any dye colour so
 * that counts and other components never affect matching. The compact constructor does that
 * reduction and the accessors return copies, so callers cannot change the stored stacks.
 * sameFrequency compares position by position with ItemStack.matches, which makes first and second
 * order-sensitive. save writes only non-empty stacks, and load turns a missing key into an empty
 * compound that parses to an empty stack.
 */
package ace.flight.redstone;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

public record WirelessRedstoneFrequency(ItemStack first, ItemStack second) {
    public static final WirelessRedstoneFrequency EMPTY = new WirelessRedstoneFrequency(ItemStack.EMPTY, ItemStack.EMPTY);

    public WirelessRedstoneFrequency {
        first = reference(first);
        second = reference(second);
    }

    /**
     * Builds a fresh count-one stack of the same item and carries over only DYED_COLOR, so two
     * stacks differing just in count or name map to matching references.
     */
    public static ItemStack reference(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack result = new ItemStack(stack.getItem());
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        if (color != null) {
            result.set(DataComponents.DYED_COLOR, color);
        }
        return result;
    }

    public ItemStack first() {
        return first.copy();
    }

    public ItemStack second() {
        return second.copy();
    }

    /**
     * True when at least one side is set; EMPTY returns false.
     */
    public boolean configured() {
        return !first.isEmpty() || !second.isEmpty();
    }

    public boolean sameFrequency(WirelessRedstoneFrequency other) {
        return ItemStack.matches(first, other.first) && ItemStack.matches(second, other.second);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!first.isEmpty()) {
            tag.put("First", first.save(registries));
        }
        if (!second.isEmpty()) {
            tag.put("Second", second.save(registries));
        }
        return tag;
    }

    public static WirelessRedstoneFrequency load(CompoundTag tag, HolderLookup.Provider registries) {
        return new WirelessRedstoneFrequency(
                ItemStack.parseOptional(registries, tag.getCompound("First")),
                ItemStack.parseOptional(registries, tag.getCompound("Second")));
    }
}
