// Stand-in for Create's KineticBlockEntity: only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity on a rotation network: it keeps the speed its driver sets and the stress it
 * puts on (or the capacity it adds to) its network, which flags every member over-stressed when
 * the summed stress exceeds the summed capacity.
 */
public abstract class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;
    protected boolean overStressed;
    protected KineticNetwork network;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public float getSpeed() {
        return overStressed ? 0.0F : speed;
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    /** Set by whatever drives this block; calls onSpeedChanged when the value moves. */
    public void setSpeed(float speed) {
        float previous = this.speed;
        this.speed = speed;
        // Create's setSpeed only stores the value; calling onSpeedChanged from here is this stub's
        // own.
        if (previous != speed) onSpeedChanged(previous);
    }

    public void onSpeedChanged(float previousSpeed) {
        if (hasNetwork()) network.updateStressFor(this, calculateStressApplied());
        sendData();
    }

    /** Stress this block puts on its network; the base block uses the last figure set. */
    public float calculateStressApplied() {
        return lastStressApplied;
    }

    public float calculateAddedStressCapacity() {
        return lastCapacityProvided;
    }

    public void setStress(float stressApplied) {
        this.lastStressApplied = stressApplied;
        if (hasNetwork()) network.updateStressFor(this, calculateStressApplied());
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public void updateFromNetwork(boolean overStressed) {
        if (this.overStressed != overStressed) {
            this.overStressed = overStressed;
            sendData();
        }
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public KineticNetwork getOrCreateNetwork() {
        if (network == null) attachKinetics();
        return network;
    }

    public void setNetwork(KineticNetwork network) {
        if (this.network == network) return;
        if (this.network != null) this.network.remove(this);
        this.network = network;
        if (network != null) network.add(this);
    }

    /** Joins (or starts) a network with this block's stress and capacity. */
    public void attachKinetics() {
        setNetwork(network == null ? new KineticNetwork() : network);
    }

    public void detachKinetics() {
        setNetwork(null);
        updateFromNetwork(false);
    }

    @Override
    public void remove() {
        super.remove();
        detachKinetics();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        tag.putFloat("Stress", lastStressApplied);
        tag.putFloat("Capacity", lastCapacityProvided);
        tag.putBoolean("Overstressed", overStressed);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        lastStressApplied = tag.getFloat("Stress");
        lastCapacityProvided = tag.getFloat("Capacity");
        overStressed = tag.getBoolean("Overstressed");
        super.read(tag, registries, clientPacket);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (!overStressed) return false;
        tooltip.add(Component.translatable("create.gui.stressometer.overstressed"));
        return true;
    }
}
