/*
 * Checks the velocity coupler on a LauncherBody. Redstone sets a body-frame velocity target, and
 * one physics tick of kp-only pursuit moves the body toward it. The master switch and the per-axis
 * disable leave velocities untouched. afterOneTick() gives the expected value to compare against.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.network.SetVelocityCouplerConfigPayload;
import ace.flight.neoforge.FlightBlocksNeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The velocity coupler pushes the body toward a body-frame velocity that redstone sets within the screen's limits. */
class VelocityCouplerTest {
    /** Velocity left on an axis after one tick of kp-only pursuit: each 1/80 s substep closes kp*dt of the error. */
    private static double afterOneTick(double start, double target, double kp) {
        // Worked: kp 2 gives a factor 0.975^4 ≈ 0.9037 per tick, so from 0 toward 3 the body
        // reaches about 0.289 m/s; kp 1 gives 0.9875^4 ≈ 0.9509.
        return target + (start - target) * Math.pow(1 - kp * 0.0125, 4);
    }

    @Test
    void redstoneSetsABodyVelocityTargetThatTheConfiguredGainPursues() throws Exception {
        LauncherBody world = new LauncherBody(60, 60, new Quaterniond().rotateY(Math.PI / 2));
        VelocityCouplerBlockEntity coupler = world.place(world.at, FlightBlocksNeoForge.VELOCITY_COUPLER.get());
        // Per the assertion below, 2.0 is the gain, and 4.0 and 3.0 scale the positive and
        // negative X inputs; the other values are only passed.
        PacketDistributor.sendToServer(new SetVelocityCouplerConfigPayload(world.at, true,
                2.0, 1.0, 1.0, 0.0, 0.0, 0.0, 4.0, 3.0, 5.0, 5.0, 5.0, 5.0));
        coupler.setDirectForce(true);
        coupler.applyRedstoneSignal(VelocityCouplerBlockEntity.ACTION_BODY_VX_POS, true, true, 15);
        coupler.applyRedstoneSignal(VelocityCouplerBlockEntity.ACTION_BODY_VX_NEG, true, true, 5);

        world.physicsTick();

        // Target (4 * 15 - 3 * 5) / 15 = 3 m/s along body X, which the 90 degree yaw turns to world -Z.
        Vector3d v = world.velocity();
        assertEquals(-afterOneTick(0, 3.0, 2.0), v.z, 1e-9);
        assertEquals(0.0, v.x, 1e-9);
    }

    @Test
    void masterSwitchInvertsTheDefaultAndADisabledAxisIsLeftFree() throws Exception {
        LauncherBody world = new LauncherBody(62, 60, new Quaterniond());
        VelocityCouplerBlockEntity coupler = world.place(world.at, FlightBlocksNeoForge.VELOCITY_COUPLER.get());
        coupler.setDirectForce(true);
        // Both x and z start at 1 m/s, so a powered master switch shows up as no change on either.
        world.handle().addLinearAndAngularVelocity(new Vector3d(1, 0, 1), new Vector3d());

        coupler.applyRedstoneSignal(VelocityCouplerBlockEntity.ACTION_MASTER_SWITCH, true, true, 15);
        world.physicsTick();
        assertEquals(1.0, world.velocity().x, 1e-9);
        assertEquals(1.0, world.velocity().z, 1e-9);

        coupler.applyRedstoneSignal(VelocityCouplerBlockEntity.ACTION_MASTER_SWITCH, false, false, 0);
        coupler.applyRedstoneSignal(VelocityCouplerBlockEntity.ACTION_DISABLE_VX, true, true, 15);
        world.physicsTick();
        assertEquals(1.0, world.velocity().x, 1e-9);
        // No config was sent here, so the decay on z matches a gain of 1: 1 * 0.9509 after one
        // tick.
        assertEquals(afterOneTick(1.0, 0.0, 1.0), world.velocity().z, 1e-9);
    }
}
