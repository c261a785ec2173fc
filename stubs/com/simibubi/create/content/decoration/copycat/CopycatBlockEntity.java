// Stand-in for Create's CopycatBlockEntity: only the members this mod calls.
package com.simibubi.create.content.decoration.copycat;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A copycat block's material (the block state it looks like) and the item used up to apply it.
 * Without a custom material the copycat shows its own base look.
 */
public class CopycatBlockEntity extends SmartBlockEntity {
    private BlockState material;
    private ItemStack consumedItem = ItemStack.EMPTY;

    public CopycatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The material, or this block's own state when none was applied. */
    public BlockState getMaterial() {
        // Without a material this gives the block's own state, unlike Create, where the material
        // starts as the copycat base block and so is never null.
        return material == null ? getBlockState() : material;
    }

    public boolean hasCustomMaterial() {
        return material != null;
    }

    public void setMaterial(BlockState material) {
        this.material = material;
        notifyUpdate();
    }

    public ItemStack getConsumedItem() {
        return consumedItem;
    }

    public void setConsumedItem(ItemStack stack) {
        this.consumedItem = stack.copyWithCount(1);
        setChanged();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (material != null) tag.put("Material", NbtUtils.writeBlockState(material));
        if (!consumedItem.isEmpty()) tag.put("Item", consumedItem.saveOptional(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        material = tag.contains("Material")
                ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("Material")) : null;
        consumedItem = ItemStack.parseOptional(registries, tag.getCompound("Item"));
    }
}
