/*
 * Each test starts the mod's server and takes the connected player. craft builds a one-chunk body
 * at a chosen pose with an attitude-hold block at its plot centre and keeps it for removal after
 * the test; click uses the main-hand item on a block's top face. The first test samples two bodies
 * and checks record numbering, world and body-frame offsets, and the hand-and-identity check on
 * the delete payload. It also checks that numbers keep rising after a delete. The second test
 * posts right-click events to see when a calculator in the off hand denies use of the clicked
 * block.
 */
package ace.flight.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import ace.flight.calculator.CalculatorRecord;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.network.DeleteCalculatorRecordPayload;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player samples two craft with the calculator, compares them and deletes a record from the screen. */
class CalculatorTest {
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * Bodies made during a test; they are removed after it, because every test reuses the plots at
     * chunk x 60 and 70.
     */
    private final List<ServerSubLevel> bodies = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        player = NetworkRegistry.connectedServerPlayer();
    }

    @AfterEach
    void removeCraft() {
        bodies.forEach(ServerSubLevel::markRemoved);
    }

    /** A body in the plot around chunk (chunkX, 40) posed at position, with one block at its plot centre. */
    private BlockPos craft(int chunkX, Vector3d position, Quaterniond orientation) {
        // Middle of the central block of chunk (chunkX, 40): z = 40 × 16 + 8.5 = 648.5 and, for
        // chunkX 60, x = 968.5.
        Vector3d center = new Vector3d(chunkX * 16 + 8.5, 64.5, 648.5);
        ServerSubLevel body = ServerSubLevelContainer.getContainer(level).createSubLevel(new ChunkPos(chunkX, 40), 1,
                new Pose3d(position, orientation, center, new Vector3d(1, 1, 1)),
                new MassTracker(1000, center, new Matrix3d().scaling(1000)),
                new Vector3d(center).sub(2, 2, 2), new Vector3d(center).add(2, 2, 2));
        bodies.add(body);
        BlockPos pos = BlockPos.containing(center.x, center.y, center.z);
        // Unlike the plain-block test, a block of the mod itself is the one sampled here.
        level.setBlock(pos, FlightBlocksNeoForge.ATTITUDE_HOLD.get().defaultBlockState(), 3);
        return pos;
    }

    private void click(BlockPos pos) {
        // The hit is at the block's centre on its upper face.
        player.getItemInHand(InteractionHand.MAIN_HAND).getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void recordsCompareAndDeleteWithoutReusingNumbers() {
        ItemStack calculator = new ItemStack(FlightBlocksNeoForge.CALCULATOR_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, calculator);
        // A sits at (10, 120, 0) turned a quarter about Y; B sits at (0, 100, 0) unturned.
        BlockPos a = craft(60, new Vector3d(10, 120, 0), new Quaterniond().rotateY(Math.PI / 2));
        BlockPos b = craft(70, new Vector3d(0, 100, 0), new Quaterniond());

        click(a);
        click(b);
        click(a); // the same craft again updates its record in place
        List<CalculatorRecord> records = CalculatorItem.records(calculator);
        assertEquals(2, records.size());
        CalculatorRecord first = records.get(0), second = records.get(1);
        // Numbers start at 1 and follow the order in which craft were first sampled.
        assertEquals(List.of(1, 2), List.of(first.number(), second.number()));
        assertNotEquals(first.structureId(), second.structureId());

        // World offset of A from B, and of B seen from A's frame (A is turned a quarter about Y).
        Vector3d world = first.subtract(second, false);
        // First minus second in world space: (10, 120, 0) − (0, 100, 0).
        assertEquals(new Vector3d(10, 20, 0), world);
        // Second minus first is (−10, −20, 0) in world space; A's +90 degree turn about Y carries
        // its local z onto world x, so in A's frame the offset reads (0, −20, −10).
        Vector3d local = second.subtract(first, true);
        assertEquals(0, local.x, 1e-9);
        assertEquals(-20, local.y, 1e-9);
        assertEquals(-10, local.z, 1e-9);

        // The screen's delete button: only the named calculator in that hand loses the record.
        PacketDistributor.sendToServer(new DeleteCalculatorRecordPayload(InteractionHand.MAIN_HAND,
                java.util.UUID.randomUUID(), second.id()));
        assertEquals(2, CalculatorItem.records(calculator).size());
        // With the calculator's own identity the record is deleted, leaving only first.
        PacketDistributor.sendToServer(new DeleteCalculatorRecordPayload(InteractionHand.MAIN_HAND,
                CalculatorItem.identity(calculator), second.id()));
        assertEquals(List.of(first), CalculatorItem.records(calculator));

        // Numbers are never reused, even the highest one just deleted.
        click(b);
        assertEquals(3, CalculatorItem.records(calculator).get(1).number());
    }

    @Test
    void holdingTheCalculatorKeepsTheClickedBlockFromBeingUsed() {
        // Main hand empty, calculator only in the off hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(FlightBlocksNeoForge.CALCULATOR_ITEM.get()));
        var emptyHand = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, BlockPos.ZERO, Direction.UP);
        NeoForge.EVENT_BUS.post(emptyHand);
        // In that case the event's block use is denied.
        assertEquals(TriState.FALSE, emptyHand.getUseBlock());

        // With another item in the main hand, block use is left at default even though the
        // calculator is still in the off hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE_ITEM.get()));
        var otherItem = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, BlockPos.ZERO, Direction.UP);
        NeoForge.EVENT_BUS.post(otherItem);
        assertEquals(TriState.DEFAULT, otherItem.getUseBlock());
    }
}
