// Stand-in for Synaxis's PhysicsSubstepSubscription: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.event;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * A registered substep callback; closing it stops further calls.
 */
public class PhysicsSubstepSubscription {
    private final ResourceLocation id;
    private final PhysicsSubstepPhase phase;
    private final Consumer<PhysicsSubstepContext> callback;
    private volatile boolean active = true;

    public PhysicsSubstepSubscription(ResourceLocation id, PhysicsSubstepPhase phase, Consumer<PhysicsSubstepContext> callback) {
        this.id = id;
        this.phase = phase;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    public PhysicsSubstepPhase phase() {
        return phase;
    }

    public boolean active() {
        return active;
    }

    public void close() {
        active = false;
    }

    public void fire(PhysicsSubstepContext context) {
        if (active) callback.accept(context);
    }
}
