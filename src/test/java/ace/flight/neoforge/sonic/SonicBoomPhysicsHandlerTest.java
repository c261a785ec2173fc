/*
 * Routes sonic boom cloud payloads into a list, builds a 20-block-long sub-level carrying a flight
 * control computer with sonic booms enabled, and drives its speed through a physics handle.
 * Physics ticks then check that a payload is sent once on crossing the threshold, that none is
 * sent while the craft stays fast or dips slightly, and that another follows after it drops well
 * below and crosses again. restoreClientHandler puts back the handler that queues
 * SonicBoomClientEffects.addCloud, so later tests see the normal client effect.
 */
package ace.flight.neoforge.sonic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.FlightNetworkingNeoForge;
import ace.flight.neoforge.client.sonic.SonicBoomClientEffects;
import ace.flight.network.SonicBoomCloudPayload;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A craft whose flight control computer has sonic booms on booms once as it crosses the threshold. */
class SonicBoomPhysicsHandlerTest {
    /**
     * Worked example: chunk 40 covers blocks 640 to 655, so this position lies inside the
     * sub-level's plot at ChunkPos(40, 40).
     */
    private static final BlockPos FCC = new BlockPos(648, 64, 648);
    /**
     * Each test instance gets a new list, which is filled by the handler installed in the test.
     */
    private final List<SonicBoomCloudPayload> received = new ArrayList<>();

    @AfterEach
    void restoreClientHandler() {
        FlightNetworkingNeoForge.setSonicBoomCloudHandler(
                (payload, context) -> context.enqueueWork(() -> SonicBoomClientEffects.addCloud(payload)));
    }

    @Test
    void boomsOnceOnCrossingThenRearmsOnlyWellBelow() throws Exception {
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        // Puts the connected player where the body's pose places the craft, at about (0.5, 100.5,
        // 0.5).
        NetworkRegistry.connectedServerPlayer().setPos(0.5, 100.0, 0.5);
        FlightNetworkingNeoForge.setSonicBoomCloudHandler((payload, context) -> received.add(payload));

        Vector3d plotCenter = new Vector3d(648.5, 64.5, 648.5);
        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        // The bounds run 644 to 664 on x (20 blocks) and 644 to 653 on z, so the long axis is x,
        // the axis the velocity is pushed along.
        ServerSubLevel body = container.createSubLevel(new ChunkPos(40, 40), 1,
                new Pose3d(new Vector3d(0.5, 100.5, 0.5), new Quaterniond(), plotCenter, new Vector3d(1, 1, 1)),
                new MassTracker(1000, plotCenter, new Matrix3d().scaling(1000)),
                new Vector3d(644, 62, 644), new Vector3d(664, 67, 653)); // 20 blocks long
        // The finally block removes the computer and the body even if an assertion fails, so no
        // state leaks into later tests.
        try {
            level.setBlock(FCC, FlightBlocksNeoForge.CONTROL_COMPUTER.get().defaultBlockState(), 3);
            FlightControlComputerBlockEntity fcc = (FlightControlComputerBlockEntity) level.getBlockEntity(FCC);
            // Worked example with a threshold of 100: adding 120 crosses it, a later dip to 90 is
            // only 10 under, and a drop to 20 is 80 under, well past the 15 m/s re-arm margin.
            fcc.setSonicBoomSettings(true, 100.0, 2.0);
            var handle = container.physicsSystem().getPhysicsHandle(body);

            // At rest, the first tick sends nothing.
            container.physicsSystem().tick();
            assertEquals(0, received.size());

            handle.addLinearAndAngularVelocity(new Vector3d(120, 0, 0), new Vector3d());
            container.physicsSystem().tick();
            assertEquals(1, received.size());
            SonicBoomCloudPayload boom = received.getFirst();
            assertEquals(body.getUniqueId(), boom.subLevelId());
            // The motion is purely along +x, so the forward vector's x component is 1.
            assertEquals(1.0, boom.forwardX(), 1e-3);
            // Mouth radius 20 * 0.26 = 5.2; volume (6 + 20 * 0.04) * 2.0 = 13.6.
            assertEquals(5.2f, boom.radius(), 1e-4f);
            // The cloud's length is 0.78 times its radius, which is 4.056 here.
            assertEquals(5.2f * 0.78f, boom.length(), 1e-4f);
            assertEquals(13.6f, boom.volume(), 1e-4f);

            // Staying fast past the cooldown, or dropping only a little below the threshold, does not boom again.
            for (int i = 0; i < SonicBoomConfig.COOLDOWN_TICKS.get(); i++) level.tick(() -> true);
            container.physicsSystem().tick();
            // Speed goes from 120 to 90 and back to 120.
            handle.addLinearAndAngularVelocity(new Vector3d(-30, 0, 0), new Vector3d());
            container.physicsSystem().tick();
            handle.addLinearAndAngularVelocity(new Vector3d(30, 0, 0), new Vector3d());
            container.physicsSystem().tick();
            assertEquals(1, received.size());

            // Well below (more than 15 m/s under) re-arms, and the next crossing booms again.
            handle.addLinearAndAngularVelocity(new Vector3d(-100, 0, 0), new Vector3d());
            container.physicsSystem().tick();
            handle.addLinearAndAngularVelocity(new Vector3d(100, 0, 0), new Vector3d());
            container.physicsSystem().tick();
            assertEquals(2, received.size());
        } finally {
            level.removeBlock(FCC, false);
            body.markRemoved();
        }
    }
}
