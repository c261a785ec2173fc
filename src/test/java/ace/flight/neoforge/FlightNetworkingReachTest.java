/*
 * Builds a Sable sub-level whose plot sits at chunk (-110, 110) but whose pose places it around
 * (200.5, 70.5, 200.5) in the world. It puts an altitude hold at the plot's centre. The config
 * payload is then sent from a player standing beside that world position, and the gain must
 * arrive. The sub-level is removed in finally so it does not outlive the test.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.network.SetAltitudeHoldGainsPayload;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A player standing in the world beside a craft reaches the blocks on it: the payload handlers measure to where the craft holds them. */
class FlightNetworkingReachTest {
    @Test
    void playerBesideABodyAppliesAScreensSettings() throws Exception {
        ServerLevel level = StandInLauncher.start(CreateFlightControlNeoForge.class.getName()).server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        // Centre of chunk (-110, 110) in plot coordinates: -110*16 + 8.5 = -1751.5 and 110*16 +
        // 8.5 = 1768.5, at y 64.5.
        Vector3d center = new Vector3d(-110 * 16 + 8.5, 64.5, 110 * 16 + 8.5);
        // The pose maps that centre onto (200.5, 70.5, 200.5) with no rotation and unit scale; the
        // mass tracker puts 1000 of mass at the centre, and the bounds reach 2 blocks either side
        // of it.
        ServerSubLevel body = ServerSubLevelContainer.getContainer(level).createSubLevel(new ChunkPos(-110, 110), 1,
                new Pose3d(new Vector3d(200.5, 70.5, 200.5), new Quaterniond(), center, new Vector3d(1, 1, 1)),
                new MassTracker(1000, center, new Matrix3d().scaling(1000)),
                new Vector3d(center).sub(2, 2, 2), new Vector3d(center).add(2, 2, 2));
        try {
            // The block containing the centre is (-1752, 64, 1768), thousands of blocks from the
            // player, so the payload only takes effect if distance is measured from where the pose
            // puts the block.
            BlockPos pos = BlockPos.containing(center.x, center.y, center.z);
            level.setBlock(pos, FlightBlocksNeoForge.ALTITUDE_HOLD.get().defaultBlockState(), 3);
            AltitudeHoldBlockEntity altitudeHold = (AltitudeHoldBlockEntity) level.getBlockEntity(pos);

            player.setPos(202.5, 70.0, 200.5); // two blocks from where the craft holds the block
            PacketDistributor.sendToServer(new SetAltitudeHoldGainsPayload(pos, 3.25, 1.5, true,
                    AltitudeHoldBlockEntity.MODE_HOLD_PRESET, true, 120.0, 2.5, 8.0));
            assertEquals(3.25, altitudeHold.kp);
        } finally {
            // Removing the body in finally means a failed assertion does not leave the craft
            // behind.
            body.markRemoved();
        }
    }
}
