/*
 * Decides whether an actuator's saved link still points at a live controlling block, and idles or
 * unlinks the actuator when it does not. status classifies the owner position. owner reads the
 * saved position from the supported actuator kinds. maintain acts on the status. conflictsWith
 * decides whether a new link request would take the actuator from an owner that might still exist.
 */
package ace.flight.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ActuatorLinkOwner {
    private ActuatorLinkOwner() {
    }

    public enum Status {
        VALID,
        UNAVAILABLE,
        DESTROYED
    }

    /**
     * Returns UNAVAILABLE when the owner cannot be judged right now: on the client, in an unloaded
     * chunk, or when a block entity is missing or removed. Returns DESTROYED only for a loaded
     * position with no owner-capable block entity.
     */
    public static Status status(Level level, BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates.
        if (level == null || level.isClientSide || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return Status.UNAVAILABLE;
        }
        BlockEntity owner = level.getBlockEntity(pos);
        if (owner == null) {
            return level.getBlockState(pos).hasBlockEntity() ? Status.UNAVAILABLE : Status.DESTROYED;
        }
        if (owner.isRemoved()) {
            return Status.UNAVAILABLE;
        }
        return owner instanceof FlightControlComputerBlockEntity
                || owner instanceof CreativeFlightControlComputerBlockEntity
                || owner instanceof IFCCSwivelMount
                ? Status.VALID : Status.DESTROYED;
    }

    /**
     * The checks run in order, flap bearing first, so an object of several kinds uses the first
     * match. Returns null for an unlinked actuator or an unsupported type.
     */
    public static BlockPos owner(BlockEntity actuator) {
        if (actuator instanceof IFCCFlapBearing flap) {
            return flap.getFCCFlapBearingLinkedComputerPos();
        }
        if (actuator instanceof SmartVectorThrusterBlockEntity thruster) {
            return thruster.getLinkedComputerPos();
        }
        return actuator instanceof IFCCThruster fccThruster
                ? fccThruster.getFCCLinkedComputerPos()
                : null;
    }

    public static void maintain(BlockEntity actuator) {
        if (actuator.isRemoved() || !(actuator.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos owner = owner(actuator);
        if (owner == null) {
            return;
        }
        BlockPos self = actuator.getBlockPos();
        // Skips the work when the actuator's own chunk is unloaded or this instance is no longer
        // the block entity at its position.
        if (!level.hasChunk(self.getX() >> 4, self.getZ() >> 4)
                || level.getBlockEntity(self) != actuator) {
            return;
        }
        Status status = status(level, owner);
        if (status == Status.VALID) {
            return;
        }
        // Any status other than VALID zeroes the actuator's outputs. Only DESTROYED clears the
        // link, so an owner that is merely UNAVAILABLE can resume control once it loads again.
        if (actuator instanceof IFCCFlapBearing flap) {
            flap.setFCCFlapControlActive(false);
            if (status == Status.DESTROYED) {
                flap.clearFCCFlapBearingLinked();
            }
        } else if (actuator instanceof SmartVectorThrusterBlockEntity thruster) {
            thruster.setAllocatedForce(new double[3]);
            if (status == Status.DESTROYED) {
                thruster.clearLinkedComputer();
            }
        } else if (actuator instanceof IFCCThruster fccThruster) {
            fccThruster.setFCCAllocatedForce(new double[3]);
            fccThruster.setFCCControlActive(false);
            fccThruster.setFCCThrottle(0.0F);
            if (status == Status.DESTROYED) {
                fccThruster.clearFCCLinked();
            }
        }
    }

    /**
     * maintain runs first, so a destroyed saved owner is cleared before the comparison.
     */
    public static boolean conflictsWith(BlockEntity actuator, BlockPos requestedOwner) {
        maintain(actuator);
        return conflictsWith(actuator.getLevel(), owner(actuator), requestedOwner);
    }

    /**
     * An UNAVAILABLE saved owner still counts as a conflict. A request naming the saved owner
     * itself never conflicts.
     */
    public static boolean conflictsWith(Level level, BlockPos savedOwner, BlockPos requestedOwner) {
        return savedOwner != null
                && !savedOwner.equals(requestedOwner)
                && status(level, savedOwner) != Status.DESTROYED;
    }
}
