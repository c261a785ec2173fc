// Stand-in for Create's SmartBlockEntity: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity made of behaviours: they are gathered on first tick, ticked with it and saved
 * with it; write and read carry both disk saves and client packets.
 */
public abstract class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private int lazyTickRate = 10;
    private int lazyTickCounter;
    private boolean unloaded;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        for (BlockEntityBehaviour behaviour : list) behaviours.put(behaviour.getType(), behaviour);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    public void initialize() {
        for (BlockEntityBehaviour behaviour : behaviours.values()) behaviour.initialize();
        lazyTick();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        if (--lazyTickCounter <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        for (BlockEntityBehaviour behaviour : behaviours.values()) behaviour.tick();
    }

    public void lazyTick() {
    }

    public void setLazyTickRate(int slowTickRate) {
        this.lazyTickRate = slowTickRate;
        this.lazyTickCounter = slowTickRate;
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour behaviour : behaviours.values()) behaviour.write(tag, registries, clientPacket);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour behaviour : behaviours.values()) behaviour.read(tag, registries, clientPacket);
    }

    /** Saves only what is safe to hand to a client-side copy (used for schematics). */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        for (BlockEntityBehaviour behaviour : behaviours.values()) {
            if (behaviour.isSafeNBT()) behaviour.write(tag, registries, false);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    /** Marks the block changed and tells the level to resend it to clients. */
    public void sendData() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
        }
    }

    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    public Collection<BlockEntityBehaviour> getAllBehaviours() {
        return behaviours.values();
    }

    public void invalidate() {
        for (BlockEntityBehaviour behaviour : behaviours.values()) behaviour.unload();
    }

    public void remove() {
    }

    /** Called when the block is broken (not when the chunk unloads). */
    public void destroy() {
        for (BlockEntityBehaviour behaviour : behaviours.values()) behaviour.destroy();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloaded = true;
    }

    /** Removal by a chunk unload only invalidates; any other removal also runs remove(). */
    @Override
    public void setRemoved() {
        super.setRemoved();
        invalidate();
        if (!unloaded) remove();
    }
}
