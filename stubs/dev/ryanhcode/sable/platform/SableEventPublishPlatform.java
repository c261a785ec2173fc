// Stand-in for Sable's SableEventPublishPlatform: only the members this mod calls.
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

/**
 * Where the physics system publishes its substep events to the listeners kept by
 * {@link SableEventPlatform}.
 */
public final class SableEventPublishPlatform {
    private SableEventPublishPlatform() {
    }

    public static void prePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        SableEventPlatform.INSTANCE.firePhysicsTick(system, timeStep);
    }

    public static void postPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        SableEventPlatform.INSTANCE.firePostPhysicsTick(system, timeStep);
    }
}
