/*
 * Saves and loads a set of block-position offsets as an NBT list under linkedControllers, one
 * compound per offset holding integer cx, cy, cz plus a fixed desc key.
 */
package ace.flight.navigation;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class CreativeNavigationLinks {
    private CreativeNavigationLinks() {
    }

    public static void write(CompoundTag tag, Set<BlockPos> offsets) {
        ListTag list = new ListTag();
        for (BlockPos offset : offsets) {
            CompoundTag item = new CompoundTag();
            item.putInt("cx", offset.getX());
            item.putInt("cy", offset.getY());
            item.putInt("cz", offset.getZ());
            item.putString("desc", "block.create_flight_control.navigation_terminal");
            list.add(item);
        }
        tag.put("linkedControllers", list);
    }

    public static Set<BlockPos> read(CompoundTag tag) {
        HashSet<BlockPos> offsets = new HashSet<>();
        // 10 and 3 are the NBT compound and int type ids. Entries lacking any coordinate as an int
        // are skipped, and duplicates collapse in the set.
        ListTag list = tag.getList("linkedControllers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.getCompound(i);
            if (item.contains("cx", 3) && item.contains("cy", 3) && item.contains("cz", 3)) {
                offsets.add(new BlockPos(item.getInt("cx"), item.getInt("cy"), item.getInt("cz")));
            }
        }
        // Returns an unmodifiable copy. The desc key is written but never read back.
        return Set.copyOf(offsets);
    }
}
