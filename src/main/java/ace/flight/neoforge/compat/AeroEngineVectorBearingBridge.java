/*
 * Contract for assembling a vector bearing, checking its nozzle and angle limit, and setting or
 * releasing a target thrust direction.
 */
package ace.flight.neoforge.compat;

import net.minecraft.world.phys.Vec3;

public interface AeroEngineVectorBearingBridge {
    void cfc$requestAssembly();
    boolean cfc$isRunning();
    boolean cfc$isAttachedNozzleComplete();
    int cfc$getMaxAngleDeg();

    boolean cfc$setTargetDirection(Vec3 neutralDirection, Vec3 desiredDirection, long gameTime);
    void cfc$releaseTargetDirection();
}
