// Stand-in for Sable's SubLevelData: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A saved sub-level: its id and its saved tag.
 */
public record SubLevelData(UUID uuid, CompoundTag tag) {
}
