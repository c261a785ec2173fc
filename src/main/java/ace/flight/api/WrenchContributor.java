package ace.flight.api;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Contract for block entities that contribute external forces and torques
 * to Sable's physics solver.
 */
public interface WrenchContributor {

    /**
     * Writes this contributor's force and torque into the caller-provided buffers.
     */
    void contributeWrench(Object subLevel,
                          RigidBodyHandle mainHandle,
                          double timeStep,
                          double[] outForceWorld,
                          double[] outTorqueBody);

    /** Bind this contributor to a specific FCC computer block entity. */
    void setLinkedComputer(BlockPos thrusterPos, BlockPos computerPos);

    void clearLinkedComputer();

    boolean isLinkedTo(BlockPos computerPos);

    default boolean isContributing() {
        // Defaults to true, so contributors are included unless they override this.
        return true;
    }

    /**
     * Position of the linked computer, or null if none.
     */
    @Nullable
    default BlockPos getLinkedComputerPos() {
        return null;
    }
}
