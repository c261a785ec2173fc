// Stand-in for Create's BlockEntityBehaviour: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * One part of a smart block entity with its own tick and saved data.
 */
public abstract class BlockEntityBehaviour {
    public SmartBlockEntity blockEntity;

    public BlockEntityBehaviour(SmartBlockEntity be) {
        this.blockEntity = be;
    }

    public abstract BehaviourType<?> getType();

    public void initialize() {
    }

    public void tick() {
    }

    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public boolean isSafeNBT() {
        return false;
    }

    public void unload() {
    }

    public void destroy() {
    }

    public BlockPos getPos() {
        return blockEntity.getBlockPos();
    }

    public Level getWorld() {
        return blockEntity.getLevel();
    }
}
