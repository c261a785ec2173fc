// Stand-in for Sable's SableEventPlatform: only the members this mod calls.
package dev.ryanhcode.sable.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

/**
 * Keeps the listeners of each physics substep; the physics system fires them.
 */
public class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<PhysicsTickListener> physicsTick = new CopyOnWriteArrayList<>();
    private final List<PhysicsTickListener> postPhysicsTick = new CopyOnWriteArrayList<>();

    public void onPhysicsTick(PhysicsTickListener listener) {
        physicsTick.add(listener);
    }

    public void onPostPhysicsTick(PhysicsTickListener listener) {
        postPhysicsTick.add(listener);
    }

    public void firePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (PhysicsTickListener listener : physicsTick) listener.onTick(system, timeStep);
    }

    public void firePostPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (PhysicsTickListener listener : postPhysicsTick) listener.onTick(system, timeStep);
    }

    @FunctionalInterface
    public interface PhysicsTickListener {
        void onTick(SubLevelPhysicsSystem system, double timeStep);
    }
}
