// Stand-in for Create's MechanicalBearingBlockEntity: only the members this mod calls.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A bearing that turns its contraption by its speed while running.
 */
public class MechanicalBearingBlockEntity extends GeneratingKineticBlockEntity implements IControlContraption {
    protected ControlledContraptionEntity movedContraption;
    protected float angle;
    protected boolean running;

    public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ControlledContraptionEntity getMovedContraption() {
        return movedContraption;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Degrees turned per tick at the current speed (rpm). */
    public float getAngularSpeed() {
        // Create also uses the generated speed for windmill bearings and adjusts the client-side
        // value, while this stub always converts getSpeed() alone.
        return getSpeed() * 3.0F / 10.0F;
    }

    @Override
    public void tick() {
        super.tick();
        if (!running || movedContraption == null) return;
        angle = (angle + getAngularSpeed()) % 360.0F;
        movedContraption.setAngle(angle);
    }

    @Override
    public void attach(ControlledContraptionEntity contraption) {
        this.movedContraption = contraption;
        this.running = contraption != null;
    }

    @Override
    public boolean isAttachedTo(ControlledContraptionEntity contraption) {
        return movedContraption == contraption;
    }
}
