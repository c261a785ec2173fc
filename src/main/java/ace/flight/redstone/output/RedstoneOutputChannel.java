package ace.flight.redstone.output;

import ace.flight.redstone.WirelessRedstoneFrequency;

import net.minecraft.world.item.ItemStack;

/** Binding of a pair of wireless frequency items to one output port. */
public record RedstoneOutputChannel(String portId, ItemStack first, ItemStack second, boolean enabled) {
    public RedstoneOutputChannel {
        // Port ids are 1 to 64 characters of lowercase letters, digits, '_', '.' or '-'; null or
        // anything else is rejected.
        if (portId == null || !portId.matches("[a-z0-9_.-]{1,64}"))
            throw new IllegalArgumentException("Invalid redstone output id");
        // Stacks are normalised on construction, so equal frequencies compare and save alike.
        first = frequencyReference(first);
        second = frequencyReference(second);
    }

    /** Reduces a stack to the form stored as a frequency item. */
    public static ItemStack frequencyReference(ItemStack stack) {
        return WirelessRedstoneFrequency.reference(stack);
    }

    /**
     * Copies are returned because ItemStack is mutable and the record must stay unchanged.
     */
    public ItemStack first() { return first.copy(); }
    public ItemStack second() { return second.copy(); }
    public boolean hasFrequency() { return !first.isEmpty() || !second.isEmpty(); }
}
