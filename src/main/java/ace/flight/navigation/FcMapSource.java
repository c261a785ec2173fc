/*
 * Identifies a map source by dimension, block position, optional structure UUID and required
 * source UUID, and checks their ranges on construction. It saves to and loads from an NBT compound
 * with strict key checks.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record FcMapSource(ResourceLocation dimension, BlockPos position, UUID structureId,
        UUID sourceId) {
    public FcMapSource {
        Objects.requireNonNull(dimension, "dimension");
        // immutable() ensures the stored position is not a mutable BlockPos.
        position = Objects.requireNonNull(position, "position").immutable();
        Objects.requireNonNull(sourceId, "sourceId");
        // Casting to long before Math.abs avoids the overflow of abs(Integer.MIN_VALUE); the
        // bounds fit what BlockPos.asLong packs, so save and load round-trip.
        if (dimension.toString().length() > 255
                || Math.abs((long) position.getX()) > 30_000_000L
                || Math.abs((long) position.getZ()) > 30_000_000L
                || position.getY() < -2048 || position.getY() > 2047)
            throw new IllegalArgumentException("fcmap_source_out_of_range");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", dimension.toString());
        tag.putLong("position", position.asLong());
        tag.putUUID("sourceId", sourceId);
        // structureId is written only when present, so load reads its absence as null.
        if (structureId != null) tag.putUUID("structureId", structureId);
        return tag;
    }

    public static FcMapSource load(CompoundTag tag) {
        // Any unknown key is rejected; NBT type 8 is string and 4 is long, and structureId, if
        // present, must be a UUID.
        if (!Set.of("dimension", "position", "sourceId", "structureId")
                .containsAll(tag.getAllKeys())
                || !tag.contains("dimension", 8) || !tag.contains("position", 4)
                || !tag.hasUUID("sourceId")
                || tag.contains("structureId") && !tag.hasUUID("structureId"))
            throw new IllegalArgumentException("invalid_fcmap_source");
        return new FcMapSource(ResourceLocation.parse(tag.getString("dimension")),
                BlockPos.of(tag.getLong("position")),
                tag.hasUUID("structureId") ? tag.getUUID("structureId") : null,
                tag.getUUID("sourceId"));
    }
}
