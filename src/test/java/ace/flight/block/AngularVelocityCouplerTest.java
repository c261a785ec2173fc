package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.network.SetAngularVelocityCouplerConfigPayload;
import ace.flight.neoforge.FlightBlocksNeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The angular velocity coupler spins the body toward a body-frame rate that redstone sets within the screen's limits. */
class AngularVelocityCouplerTest {
    @Test
    void redstoneSetsABodyRateTargetThatTheConfiguredGainPursues() throws Exception {
        LauncherBody world = new LauncherBody(68, 60, new Quaterniond().rotateY(Math.PI / 2));
        AngularVelocityCouplerBlockEntity coupler = world.place(world.at, FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER.get());
        PacketDistributor.sendToServer(new SetAngularVelocityCouplerConfigPayload(world.at, true,
                2.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.5, 0.2, 0.3, 0.3, 0.3, 0.3));
        coupler.setDirectTorque(true);
        coupler.applyRedstoneSignal(AngularVelocityCouplerBlockEntity.ACTION_BODY_WX_POS, true, true, 15);
        // The weaker negative input subtracts: 0.5 * 15 - 0.2 * 5 = 6.5, over 15 about 0.433
        // rad/s.
        coupler.applyRedstoneSignal(AngularVelocityCouplerBlockEntity.ACTION_BODY_WX_NEG, true, true, 5);

        world.physicsTick();

        // Target (0.5 * 15 - 0.2 * 5) / 15 rad/s about body X (world -Z after the yaw); each 1/80 s
        // substep closes kp * dt = 2.5% of the error, the torque being scaled by the inertia.
        double target = (0.5 * 15 - 0.2 * 5) / 15;
        Vector3d w = world.angularVelocity();
        // Four substeps per 1/20 s tick: 1 - 0.975^4 is about 0.096, so about -0.042; negative as
        // body X is world -Z.
        assertEquals(-target * (1 - Math.pow(1 - 2.0 * 0.0125, 4)), w.z, 1e-9);
        assertEquals(0.0, w.x, 1e-9);
        assertEquals(0.0, w.y, 1e-9);
    }
}
