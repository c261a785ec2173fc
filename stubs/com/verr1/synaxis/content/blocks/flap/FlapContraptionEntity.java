// Stand-in for Synaxis's FlapContraptionEntity: only the members this mod calls.
package com.verr1.synaxis.content.blocks.flap;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;

/**
 * A flap's moving wing: turned by its angle about the angle direction and by its tilt about the
 * tilt direction, around a local rotation centre.
 */
public class FlapContraptionEntity extends ControlledContraptionEntity {
    private Vec3 localRotationCenter = Vec3.ZERO;
    private Direction angleDirection = Direction.UP;
    private Direction tiltDirection = Direction.EAST;
    private float tilt;
    private float prevTilt;

    public FlapContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setTilt(float tilt) {
        this.prevTilt = this.tilt;
        this.tilt = tilt;
    }

    public float getTilt(float partialTicks) {
        return prevTilt + (tilt - prevTilt) * partialTicks;
    }

    public Direction getAngleDirection() {
        return angleDirection;
    }

    public Direction getTiltDirection() {
        return tiltDirection;
    }

    /** The angle turn, then the tilt turn, at the partial tick. */
    public Quaterniond getRot(float partialTicks) {
        Quaterniond angle = new Quaterniond().rotateAxis(Math.toRadians(getAngle(partialTicks)),
                angleDirection.getStepX(), angleDirection.getStepY(), angleDirection.getStepZ());
        return new Quaterniond().rotateAxis(Math.toRadians(getTilt(partialTicks)), tiltDirection.getStepX(),
                tiltDirection.getStepY(), tiltDirection.getStepZ()).mul(angle);
    }

    @Override
    public Quaterniond sable$getOrientation(double partial) {
        return getRot((float) partial);
    }
}
