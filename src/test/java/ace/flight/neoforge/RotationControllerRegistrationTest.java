/*
 * Places the three controller blocks side by side, each through a remove-and-set, and sends each
 * one its config payload from a player standing beside the middle block. Both rotation controllers
 * take SetRotationControllerConfigPayload, while the angular velocity controller has its own gains
 * payload. The test therefore checks that the shared payload works on both rotation block entity
 * classes. Mode arrives as an integer, and the test expects 2 to become RotationControlMode.Z and
 * 1 to become Y.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ace.flight.block.AngularVelocityControllerBlockEntity;
import ace.flight.block.CreativeRotationControllerBlockEntity;
import ace.flight.block.RotationControllerBlockEntity;
import ace.flight.control.RotationControlMode;
import ace.flight.network.SetAngularVelocityControllerGainsPayload;
import ace.flight.network.SetRotationControllerConfigPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The registered rotation, creative rotation and angular velocity controllers take the config their screens send. */
class RotationControllerRegistrationTest {
    private static final BlockPos ROTATION = new BlockPos(40, 64, 40);
    private static final BlockPos CREATIVE = new BlockPos(41, 64, 40);
    private static final BlockPos ANGULAR = new BlockPos(42, 64, 40);

    /**
     * Removes whatever is at pos first, so setBlock creates a new block entity even when the spot
     * is occupied, then returns the block entity the level now holds there.
     */
    private static BlockEntity place(Level level, BlockPos pos, Block block) {
        level.removeBlock(pos, false);
        level.setBlock(pos, block.defaultBlockState(), 3);
        return level.getBlockEntity(pos);
    }

    @Test
    void placedControllersTakeTheirConfigPayloads() throws Exception {
        StandInLauncher.start(CreateFlightControlNeoForge.class.getName());
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        // The player stands on the middle block's column, one block from the centre line of each
        // outer controller.
        player.setPos(41.5, 64.0, 40.5);
        Level level = player.level();
        // assertInstanceOf both checks and casts, so each placed block must create exactly the
        // expected block entity class.
        var rotation = assertInstanceOf(RotationControllerBlockEntity.class,
                place(level, ROTATION, FlightBlocksNeoForge.ROTATION_CONTROLLER.get()));
        var creative = assertInstanceOf(CreativeRotationControllerBlockEntity.class,
                place(level, CREATIVE, FlightBlocksNeoForge.CREATIVE_ROTATION_CONTROLLER.get()));
        var angular = assertInstanceOf(AngularVelocityControllerBlockEntity.class,
                place(level, ANGULAR, FlightBlocksNeoForge.ANGULAR_VELOCITY_CONTROLLER.get()));

        // The last boolean lands in allowRedstoneModeSwitching, as the assertion for false below
        // shows.
        PacketDistributor.sendToServer(new SetRotationControllerConfigPayload(ROTATION, 5.5, 0.75, 2, false));
        PacketDistributor.sendToServer(new SetRotationControllerConfigPayload(CREATIVE, 3.0, 0.5, 1, true));
        PacketDistributor.sendToServer(new SetAngularVelocityControllerGainsPayload(ANGULAR, 6.25, 2.0));

        assertEquals(5.5, rotation.kp);
        assertEquals(0.75, rotation.kd);
        assertEquals(RotationControlMode.Z, rotation.mode);
        assertFalse(rotation.allowRedstoneModeSwitching);
        assertEquals(3.0, creative.kp);
        assertEquals(RotationControlMode.Y, creative.mode);
        assertEquals(6.25, angular.kp);
        assertEquals(2.0, angular.kd);
    }
}
