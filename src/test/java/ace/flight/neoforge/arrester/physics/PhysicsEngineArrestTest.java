/*
 * Drives PhysicsEngine directly, without a server. A hook DeviceState is published on an aircraft
 * body and a wire DeviceState on the deck. Each step hands the engine a substep context whose only
 * body is the test's translating Body, then integrates the force added to it. The tests cover a
 * catch braked to a stop, a raised hook that flies past, and a released wire that refuses a second
 * catch until it recovers to DeviceStatus.IDLE. The engine's published state is static, so setUp
 * and tearDown both clear it.
 */
package ace.flight.neoforge.arrester.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.neoforge.arrester.core.WireRecovery;
import ace.flight.neoforge.arrester.device.DeviceState;
import ace.flight.neoforge.arrester.device.DeviceStatus;
import ace.flight.neoforge.arrester.physics.api.BodyId;
import ace.flight.neoforge.arrester.physics.api.PhysicsBodyView;
import ace.flight.neoforge.arrester.physics.api.PhysicsForceSink;
import ace.flight.neoforge.arrester.physics.api.PhysicsSubstepContext;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An aircraft flying east at 25 blocks/s over a deck wire spanned north-south between two ground
 * anchors ten blocks apart. The hook tip hangs 0.25 below the wire unless raised by its offset.
 */
class PhysicsEngineArrestTest {
    /**
     * One step per 1/60 s; step() advances both the engine and the body by exactly this amount.
     */
    private static final double DT = 1 / 60.0;
    /**
     * HOOK sits one block above the anchors, whose line runs along x = 0 from z = -5 to z = 5.
     */
    private static final BlockPos HOOK = new BlockPos(0, 65, 0), WIRE_A = new BlockPos(0, 64, -5), WIRE_B = new BlockPos(0, 64, 5);
    /**
     * Only AIRCRAFT resolves to a body or force sink in the context below, so the deck end is
     * never moved.
     */
    private static final BodyId AIRCRAFT = new BodyId("aircraft", false), DECK = new BodyId("deck", true);

    /**
     * The hook and wire states are built with opposite constructor flags; setUp enables both
     * before each test.
     */
    private final DeviceState hook = new DeviceState(true), wire = new DeviceState(false);
    /**
     * Starts 30 blocks west of the wire's line at 25 along +x, so without a catch the hook reaches
     * the line after 1.2 s, 72 steps.
     */
    private final Body body = new Body(1000, new Vector3d(-30, 0, 0), new Vector3d(25, 0, 0));

    @BeforeEach
    void setUp() {
        PhysicsEngine.clear();
        // Replaces each config with an enabled copy; all other settings keep their defaults.
        hook.config.updateAndGet(c -> c.enabled(true));
        wire.config.updateAndGet(c -> c.enabled(true));
        // The hook is published facing UP with heading EAST, matching the aircraft's travel, and
        // with no partner.
        PhysicsEngine.publish(key(HOOK), hook, AIRCRAFT, Direction.UP, Direction.EAST, null);
        // Only the owning end of a wire is published, with its partner.
        PhysicsEngine.publish(key(WIRE_A), wire, DECK, Direction.UP, Direction.NORTH, WIRE_B);
    }

    @AfterEach
    void tearDown() {
        PhysicsEngine.clear();
    }

    @Test
    void hookCatchesTheWireAndTheBrakeStopsTheAircraftWithinTheRunOut() {
        double maxPayout = wire.config.get().maxPayout();
        boolean caught = false;
        // Ends once speed falls to 0.05 or after 20 s of steps; exhausted() must stay false at
        // every step, so the run-out is never used up.
        for (int i = 0; i < 60 * 20 && body.velocity.x > 0.05; i++) {
            step();
            // Latches any capture seen, since the later check only needs to know a catch happened
            // at some step.
            caught |= hook.status.captured();
            assertFalse(hook.status.exhausted());
        }
        assertTrue(caught, "the hook never caught");
        // Speed must be small but not negative, so the brake stops the aircraft without pulling it
        // back west.
        assertTrue(body.velocity.x < 0.05 && body.velocity.x >= 0, "speed left " + body.velocity.x);
        assertTrue(hook.status.captured());
        assertTrue(hook.status.payout() > 5 && hook.status.payout() < maxPayout, "payout " + hook.status.payout());
        // The wire reports the hook that holds it, with the contact point to draw.
        assertTrue(wire.status.captured());
        assertEquals(HOOK, wire.status.hookPosition());
        assertNotNull(wire.status.hookLocal());
    }

    @Test
    void hookPassingTooHighMissesTheWire() {
        // Raising the hook's y offset by 0.5 lifts its tip from 0.25 below the wire to 0.25 above
        // it.
        hook.config.updateAndGet(c -> c.edit("y", "0.5", true));
        // Three seconds at 25 carries the body 75 blocks, from -30 to about 45, well past the
        // line.
        for (int i = 0; i < 60 * 3; i++) {
            step();
            assertFalse(hook.status.captured());
        }
        assertTrue(body.position.x > 30, "the aircraft flew on past the wire");
        // Speed unchanged to within 1e-9 shows that no force at all reached the body.
        assertEquals(25, body.velocity.x, 1e-9);
        assertFalse(wire.status.captured());
    }

    @Test
    void releasedWireRecoversAndIsNotCaughtAgainUntilItHasRecovered() {
        // Flies until the first capture, within at most 120 steps (2 s).
        for (int i = 0; i < 120 && !hook.status.captured(); i++) step();
        assertTrue(hook.status.captured());
        // Half a second of braking before the release.
        for (int i = 0; i < 30; i++) step();
        // acceptBusRelease(true) on the hook triggers the release, and the single step after it
        // lets the engine act on it.
        hook.acceptBusRelease(true);
        step();
        assertFalse(hook.status.captured() || wire.status.captured());
        assertNotNull(wire.status.hookLocal());
        assertTrue(wire.status.recovering());
        // Turn back so the hook crosses the wire again about two seconds later, after the hook's
        // cooldown but while the wire is still animating back: free of the brake, no catch.
        body.velocity.set(-(body.position.x - 1) / 2, 0, 0);
        double speed = body.velocity.x, time = 0;
        // The time bound stops the loop if recovery never ends.
        while (wire.status.recovering()) {
            step();
            time += DT;
            assertFalse(hook.status.captured());
            assertTrue(time < WireRecovery.DURATION + 0.1);
        }
        assertTrue(body.position.x < -2, "the hook crossed back over the wire");
        // Equal speed means the wire applied no braking force during the crossing back.
        assertEquals(speed, body.velocity.x, 1e-9);
        // Recovery must last DURATION, allowing two steps of slack for timing.
        assertEquals(WireRecovery.DURATION, time, 2 * DT);
        // assertSame: the wire's status must return to the IDLE instance itself, not merely an
        // equal value.
        assertSame(DeviceStatus.IDLE, wire.status);
        // Recovered, the wire catches again.
        body.velocity.set(25, 0, 0);
        for (int i = 0; i < 60 && !hook.status.captured(); i++) step();
        assertTrue(hook.status.captured());
    }

    /**
     * Order matters: the engine adds its forces to body.force, and integrate then applies and
     * clears them.
     */
    private void step() {
        PhysicsEngine.step(context);
        body.integrate(DT);
    }

    /**
     * Engine keys pair a dimension with a block position, and every key in these tests is in the
     * overworld.
     */
    private static PhysicsEngine.Key key(BlockPos pos) {
        return new PhysicsEngine.Key(Level.OVERWORLD, pos);
    }

    /**
     * Only AIRCRAFT is exposed, so the engine can read and push the aircraft alone. The force sink
     * ignores the application point and adds every force at the centre, which suits a body that
     * cannot rotate.
     */
    private final PhysicsSubstepContext context = new PhysicsSubstepContext() {
        @Override public double timeStep() { return DT; }
        @Override public boolean canApplyForces() { return true; }
        @Override public ResourceKey<Level> dimension() { return Level.OVERWORLD; }
        @Override public Optional<PhysicsBodyView> body(BodyId id) { return id.equals(AIRCRAFT) ? Optional.of(body) : Optional.empty(); }
        @Override public Optional<PhysicsForceSink> forces(BodyId id) {
            return id.equals(AIRCRAFT) ? Optional.of((force, local) -> body.force.add(force)) : Optional.empty();
        }
    };

    /**
     * A rigid body that only translates: its model frame is the world shifted by position, and its
     * body origin is the hook block centre.
     */
    private static final class Body implements PhysicsBodyView {
        final double mass;
        final Vector3d position, velocity, force = new Vector3d();
        /**
         * The hook block centre, (0.5, 65.5, 0.5); body-space points are offset by it and by
         * position.
         */
        final Vector3d origin = new Vector3d(HOOK.getX() + .5, HOOK.getY() + .5, HOOK.getZ() + .5);

        /**
         * Keeps the given vectors rather than copying them, so integrate updates them in place.
         * The tests read and set body.position and body.velocity through these same references.
         */
        Body(double mass, Vector3d position, Vector3d velocity) {
            this.mass = mass;
            this.position = position;
            this.velocity = velocity;
        }

        /**
         * Semi-implicit Euler: velocity first gains force/mass times dt, the new velocity then
         * moves the position, and the force is cleared for the next step.
         */
        void integrate(double dt) {
            velocity.fma(dt / mass, force);
            position.fma(dt, velocity);
            force.zero();
        }

        @Override public boolean isEmpty() { return false; }
        @Override public double mass() { return mass; }
        /**
         * A uniform inertia tensor scaled by mass; omega stays zero because integrate never
         * rotates the body.
         */
        @Override public Matrix3dc inertiaTensor() { return new Matrix3d().scale(mass); }
        @Override public Vector3dc velocity() { return velocity; }
        @Override public Vector3dc omega() { return new Vector3d(); }
        @Override public Vector3d modelToWorldPosition(Vector3dc p) { return new Vector3d(p).add(position); }
        @Override public Vector3d worldToModelPosition(Vector3dc p) { return new Vector3d(p).sub(position); }
        /**
         * With position (-30, 0, 0), the body point (0, 0, 0) maps to world (-29.5, 65.5, 0.5).
         */
        @Override public Vector3d bodyToWorldPosition(Vector3dc p) { return new Vector3d(p).add(origin).add(position); }
        @Override public Vector3d worldToBodyPosition(Vector3dc p) { return new Vector3d(p).sub(origin).sub(position); }
        @Override public Vector3d bodyToWorldDirection(Vector3dc d) { return new Vector3d(d); }
        @Override public Vector3d worldToBodyDirection(Vector3dc d) { return new Vector3d(d); }
    }
}
