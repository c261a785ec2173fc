/*
 * Checks the server handler for the attitude display's config payload. One payload carries
 * out-of-range height and scale, and a second carries a NaN scale. The test expects the first to
 * be clamped into range and the second to be ignored entirely. It then expects the resulting
 * settings to copy unchanged into a fresh block entity through the update tag, which is what a
 * client receives.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.network.SetAttitudeDisplayConfigPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The attitude display's screen settings reach the block clamped, and travel to clients with the block. */
class AttitudeDisplayConfigTest {
    private static final BlockPos POS = new BlockPos(90, 70, -90);

    @Test
    void settingsAreClampedAndSyncedAndNonFiniteSizesRefused() throws Exception {
        ServerLevel level = StandInLauncher.start(CreateFlightControlNeoForge.class.getName()).server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        // Stands the connected player one block east of the display's centre, right beside the
        // block the payloads address.
        player.setPos(91.5, 70, -89.5);
        level.setBlock(POS, FlightBlocksNeoForge.ATTITUDE_DISPLAY.get().defaultBlockState(), Block.UPDATE_ALL);
        AttitudeDisplayBlockEntity display = (AttitudeDisplayBlockEntity) level.getBlockEntity(POS);

        PacketDistributor.sendToServer(new SetAttitudeDisplayConfigPayload(POS, 9.0, 0.1, -0.5, false, false));
        // Every field here differs from what the first payload leaves behind, so if any part of it
        // were applied the loop below would catch it; the NaN scale is expected to make the
        // handler drop the payload whole.
        PacketDistributor.sendToServer(new SetAttitudeDisplayConfigPayload(POS, 1.0, Double.NaN, 0.0, true, true));

        // Builds a separate block entity at the same spot and fills it only from the server one's
        // update tag, the data a client is sent, so both must end up with identical settings.
        AttitudeDisplayBlockEntity client = new AttitudeDisplayBlockEntity(POS, display.getBlockState());
        client.loadCustomOnly(display.getUpdateTag(level.registryAccess()), level.registryAccess());
        for (AttitudeDisplayBlockEntity be : new AttitudeDisplayBlockEntity[]{display, client}) {
            assertEquals(AttitudeDisplayBlockEntity.MAX_DISPLAY_HEIGHT, be.displayHeight);
            assertEquals(AttitudeDisplayBlockEntity.MIN_DISPLAY_SCALE, be.displayScale);
            assertEquals(-0.5, be.groundPlaneHeight);
            assertFalse(be.showGroundPlane);
            assertFalse(be.showAxes);
        }
    }
}
