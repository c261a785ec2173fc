/*
 * Stores an allocation priority in a compound tag by its enum name under one key and reads it back
 * through AllocationPriority.fromName.
 */
package ace.flight.block;

import ace.flight.physics.AllocationPriority;

import net.minecraft.nbt.CompoundTag;

public final class FccAllocationSettings {

    private static final String KEY = "allocationPriority";

    private FccAllocationSettings() {}

    public static AllocationPriority read(CompoundTag tag) {
        return AllocationPriority.fromName(tag.getString(KEY));
    }

    public static void write(CompoundTag tag, AllocationPriority priority) {
        tag.putString(KEY, priority.name());
    }
}
