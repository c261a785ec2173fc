/*
 * Pairs one input's target assignment with a wireless frequency, and converts the pair to and from
 * NBT.
 */
package ace.flight.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Persisted configuration for one proxy redstone input. */
public record ProxyChannelInput(FaceAssignment assignment, WirelessRedstoneFrequency frequency) {
    public static final ProxyChannelInput EMPTY = new ProxyChannelInput(FaceAssignment.EMPTY, WirelessRedstoneFrequency.EMPTY);

    /**
     * Null components are replaced by the EMPTY constants, so the other methods can dereference
     * both fields without null checks.
     */
    public ProxyChannelInput {
        assignment = assignment == null ? FaceAssignment.EMPTY : assignment;
        frequency = frequency == null ? WirelessRedstoneFrequency.EMPTY : frequency;
    }

    /**
     * Assignments are compared by record equality, but frequencies are compared through
     * sameFrequency rather than equals.
     */
    public boolean sameConfiguration(ProxyChannelInput other) {
        return assignment.equals(other.assignment) && frequency.sameFrequency(other.frequency);
    }

    /**
     * The frequency writes the base tag. The assignment keys are added to it only when
     * hasAssignment holds, so an unassigned or half-filled face saves no tx, ty, tz or actionId
     * keys.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = frequency.save(registries);
        if (assignment.hasAssignment()) {
            tag.putInt("tx", assignment.targetOffset().getX());
            tag.putInt("ty", assignment.targetOffset().getY());
            tag.putInt("tz", assignment.targetOffset().getZ());
            tag.putString("actionId", assignment.actionId());
        }
        return tag;
    }

    public static ProxyChannelInput load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing or empty actionId means no assignment. Otherwise the offset is read from tx,
        // ty and tz, which save always writes together with actionId.
        FaceAssignment assignment = tag.getString("actionId").isEmpty()
                ? FaceAssignment.EMPTY
                : new FaceAssignment(
                        new BlockPos(tag.getInt("tx"), tag.getInt("ty"), tag.getInt("tz")),
                        tag.getString("actionId"));
        return new ProxyChannelInput(assignment, WirelessRedstoneFrequency.load(tag, registries));
    }
}
