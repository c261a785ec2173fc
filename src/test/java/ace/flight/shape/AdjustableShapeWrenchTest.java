/*
 * Drives the mod's left-click handling through the NeoForge event bus. Before each test, an
 * upward-facing copycat integrated sail is placed in the overworld of a started server, and a
 * connected server player is aimed straight down at its top face. Each test posts LeftClickBlock
 * events for that face. It then compares the block entity's AdjustableBlockShape with the one read
 * before any click, and checks whether the event was cancelled.
 */
package ace.flight.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.IntegratedSailBlock;
import ace.flight.neoforge.FlightBlocksNeoForge;
import com.simibubi.create.AllItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Left-clicking a sail with Create's wrench reshapes it through the mod's interaction handler. */
class AdjustableShapeWrenchTest {
    /**
     * Both tests use this position; setBlock overwrites whatever is there before each test.
     */
    private static final BlockPos SAIL = new BlockPos(140, 64, 140);

    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void placeSailUnderThePlayer() throws Exception {
        level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        level.setBlock(SAIL, FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I.get().defaultBlockState()
                .setValue(IntegratedSailBlock.FACING, Direction.UP), Block.UPDATE_ALL);
        player = NetworkRegistry.connectedServerPlayer();
        // Above the sail, looking straight down at its top face.
        player.setPos(140.5, 66.0, 140.5);
        player.setXRot(90f);
    }

    @AfterEach
    void emptyHand() {
        // Clearing the hand and the sneak flag stops a wrench or sneak state carrying into a later
        // test if the same player object comes back from connectedServerPlayer.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(false);
    }

    private LeftClickBlock click(LeftClickBlock.Action action) {
        LeftClickBlock event = new LeftClickBlock(player, SAIL, Direction.UP, action);
        // Posting runs the registered handlers synchronously, so the returned event already shows
        // whether a handler cancelled it.
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    private AdjustableBlockShape geometry() {
        // The shape is re-read from the block entity on each call, so comparisons see the result
        // of the latest click; the cast requires the sail's block entity to be an
        // AdjustableShapeBlockEntity.
        return ((AdjustableShapeBlockEntity) level.getBlockEntity(SAIL)).geometry();
    }

    @Test
    void wrenchOnTheTopFaceShrinksThenSneakingGrowsThickness() {
        player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        AdjustableBlockShape before = geometry();

        assertTrue(click(LeftClickBlock.Action.START).isCanceled());
        // Shrinking from the top face moves only the upper bound: thicknessMax drops by one and
        // thicknessMin stays.
        assertEquals(before.thicknessMax() - 1, geometry().thicknessMax());
        assertEquals(before.thicknessMin(), geometry().thicknessMin());

        // Mining progress is cancelled too, but only the press itself reshapes.
        assertTrue(click(LeftClickBlock.Action.STOP).isCanceled());
        assertEquals(before.thicknessMax() - 1, geometry().thicknessMax());

        player.setShiftKeyDown(true);
        click(LeftClickBlock.Action.START);
        // A sneaking START press grows the plate back by one, undoing the earlier shrink, so the
        // whole shape equals the one read before any click.
        assertEquals(before, geometry());
    }

    @Test
    void withoutAWrenchTheClickIsLeftAlone() {
        AdjustableBlockShape before = geometry();
        // With an empty hand the handler must not cancel, so ordinary mining of the block goes
        // ahead.
        assertFalse(click(LeftClickBlock.Action.START).isCanceled());
        assertEquals(before, geometry());
    }
}
