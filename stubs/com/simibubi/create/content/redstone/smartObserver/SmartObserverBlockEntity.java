// Stand-in for Create's SmartObserverBlockEntity: only the members this mod calls.
package com.simibubi.create.content.redstone.smartObserver;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The smart observer: it is active while what it watches matches, and then emits a signal for a
 * few ticks.
 */
public class SmartObserverBlockEntity extends SmartBlockEntity {
    private static final int ACTIVE_TICKS = 6;

    private int turnOffTicks;

    public SmartObserverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * Counts the pulse down; while no pulse runs, the observer would look at its target with its
     * filter (Create's item and fluid detection, not rebuilt here).
     */
    @Override
    public void tick() {
        super.tick();
        if (turnOffTicks > 0 && --turnOffTicks == 0) notifyUpdate();
        if (isActive()) return;
    }

    public boolean isActive() {
        return turnOffTicks > 0;
    }

    /** Starts (or extends) the output pulse. */
    public void activate() {
        activate(ACTIVE_TICKS);
    }

    public void activate(int ticks) {
        boolean wasActive = isActive();
        turnOffTicks = Math.max(turnOffTicks, ticks);
        if (!wasActive) notifyUpdate();
    }
}
