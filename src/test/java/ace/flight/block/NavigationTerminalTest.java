/*
 * Checks how a navigation terminal answers a START request. With a profile in its slot the request
 * is accepted and the task enters STARTING. With an empty slot it is refused as an invalid
 * transition, with NO_PROFILE as the block reason. Before each test the mod is started and its
 * overworld kept. terminal() then places the block, inserts any profile through the block's own
 * item-use path, and ticks the level once before handing back the block entity that the test
 * queries.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationTaskAction;
import ace.flight.navigation.NavigationTaskActionResult;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.neoforge.FlightBlocksNeoForge;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NavigationTerminalTest {
    private ServerLevel level;

    @BeforeEach
    void startMod() throws Exception {
        level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
    }

    /** A terminal placed in the world, with the stack (if any) put into its slot by hand. */
    private NavigationTerminalBlockEntity terminal(BlockPos pos, ItemStack profile) {
        Block block = FlightBlocksNeoForge.NAVIGATION_TERMINAL.get();
        BlockState state = block.defaultBlockState();
        level.setBlock(pos, state, Block.UPDATE_ALL);
        // An empty stack skips the item-use step, so the slot stays empty; the refusal test
        // depends on that.
        if (!profile.isEmpty()) {
            // useItemOn needs a player, so a new server player with a random UUID acts as the one
            // inserting the profile.
            ServerPlayer player = new ServerPlayer(level.getServer(), level, UUID.randomUUID());
            ((NavigationProfileHolderBlock) block).useItemOn(profile, state, level, pos, player,
                    InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }
        // One level tick runs after placing and inserting and before the block entity is read; the
        // always-true supplier lets that tick run to completion.
        level.tick(() -> true);
        return (NavigationTerminalBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void startWithAProfileBeginsTheTask() {
        ItemStack profile = new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE_ITEM.get());
        // Writes into the stack a profile that targets overworld point (10, 80, 10) with a direct
        // fly-to step; its numbers are only passed through here.
        NavigationProfileItem.createProfile(profile,
                new NavigationProfileDefinition.Target(Level.OVERWORLD.location(), 10, 80, 10),
                new NavigationProfileDefinition.DirectFlyTo(10, 8, 1, 1, 0.5, 0, true));
        NavigationTerminalBlockEntity terminal = terminal(new BlockPos(300, 64, 300), profile);

        NavigationTaskActionResult result = terminal.requestAction(NavigationTaskAction.START);

        assertEquals(NavigationTaskActionResult.Status.ACCEPTED, result.status());
        assertEquals(NavigationTaskPhase.STARTING, terminal.getTaskSnapshot().phase());
    }

    @Test
    void startWithAnEmptySlotIsRefused() {
        NavigationTerminalBlockEntity terminal = terminal(new BlockPos(310, 64, 300), ItemStack.EMPTY);

        NavigationTaskActionResult result = terminal.requestAction(NavigationTaskAction.START);

        assertEquals(NavigationTaskActionResult.Status.INVALID_TRANSITION, result.status());
        assertEquals(NavigationTaskBlockReason.NO_PROFILE, terminal.getTaskSnapshot().blockReason());
    }
}
