/*
 * Starts the mod's server and builds a one-chunk body at chunk (110, −110), posed at y 100. It
 * then places white concrete at the body's plot centre and uses the calculator from the main hand
 * on that block. The item stack must then hold one record, and the player must have been shown
 * exactly one translated message carrying the count 1. The finally block removes the body and
 * empties the hand, so the server's level and player do not keep them.
 */
package ace.flight.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.neoforge.FlightBlocksNeoForge;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The calculator samples a craft from a plain block of it (one with no block entity) and tells the player. */
class CalculatorPlainBlockTest {
    @Test
    void plainBlockOfABodyIsRecordedAndThePlayerIsTold() throws Exception {
        // The server is started by naming the NeoForge entry class of the mod.
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        // Middle of the central block of chunk (110, −110): 110 × 16 + 8.5 = 1768.5 and −110 × 16
        // + 8.5 = −1751.5.
        Vector3d center = new Vector3d(110 * 16 + 8.5, 64.5, -110 * 16 + 8.5);
        // The plot bounds reach 2 blocks each way from the centre, and the pose places the body at
        // y 100 while its blocks keep their plot coordinates.
        ServerSubLevel body = ServerSubLevelContainer.getContainer(level).createSubLevel(new ChunkPos(110, -110), 1,
                new Pose3d(new Vector3d(0, 100, 0), new Quaterniond(), center, new Vector3d(1, 1, 1)),
                new MassTracker(1000, center, new Matrix3d().scaling(1000)),
                new Vector3d(center).sub(2, 2, 2), new Vector3d(center).add(2, 2, 2));
        try {
            // containing floors each coordinate, giving (1768, 64, −1752).
            BlockPos pos = BlockPos.containing(center.x, center.y, center.z);
            // Concrete is a block with no block entity, the case this test is about; flag 3
            // updates neighbours and clients.
            level.setBlock(pos, Blocks.WHITE_CONCRETE.defaultBlockState(), 3);
            ItemStack calculator = new ItemStack(FlightBlocksNeoForge.CALCULATOR_ITEM.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, calculator);
            // Cleared so the assertion below sees only the message from this use.
            player.shownMessages().clear();

            calculator.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));

            // Records live on the stack itself, so the stack placed in the hand is read back
            // directly.
            assertEquals(1, CalculatorItem.records(calculator).size());
            assertEquals(List.of(Component.translatable("item.create_flight_control.calculator.recorded", 1)), player.shownMessages());
        } finally {
            // Runs even when an assertion fails, so the body and the item do not outlast the test.
            body.markRemoved();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
