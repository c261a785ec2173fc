/*
 * Starts the mod's server, places a navigation terminal, opens its menu for a nearby player and
 * edits the redstone rules with EditNavigationRedstonePayload packets. Each packet carries the
 * menu id and the editor session. The edits become the terminal's output only on APPLY, which
 * raises the output revision. Two Create link receivers are then registered on the chosen
 * frequencies, and output.tick samples show which one receives power 15. Last, the output is
 * replaced outside the editor, so the editor's next APPLY, made from an older revision, is refused
 * and flagged as a conflict.
 */
package ace.flight.navigation.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.network.EditNavigationRedstonePayload;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import java.util.UUID;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/**
 * In the navigation terminal's redstone page the player puts frequency items on the "navigation
 * complete" rule and on a new "waypoint 3 at 50 %" rule and applies; Create redstone links on those
 * frequencies then light up as the flight reaches each condition, and an apply made against an
 * older revision is refused as a conflict.
 */
class NavigationRedstoneOutputTest {
    /**
     * The player is placed about 1.5 blocks from this position and the receivers report a location
     * 10 blocks east of it.
     */
    private static final BlockPos POS = new BlockPos(-120, 64, -120);

    /** A Create redstone link receiver near the terminal. */
    private static final class Receiver implements IRedstoneLinkable {
        final Couple<Frequency> key;
        int power;

        Receiver(Item item) { key = Couple.create(Frequency.of(new ItemStack(item)), Frequency.EMPTY); }
        @Override public int getTransmittedStrength() { return 0; }
        @Override public void setReceivedStrength(int power) { this.power = power; }
        @Override public boolean isListening() { return true; }
        @Override public boolean isAlive() { return true; }
        @Override public Couple<Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return POS.offset(10, 0, 0); }
    }

    @Test
    void appliedRulesDriveLinkReceivers() throws Exception {
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        player.setPos(-119.5, 64.0, -118.5);
        level.setBlock(POS, FlightBlocksNeoForge.NAVIGATION_TERMINAL.get().defaultBlockState(), Block.UPDATE_ALL);
        NavigationTerminalBlockEntity terminal = (NavigationTerminalBlockEntity) level.getBlockEntity(POS);
        player.openMenu(terminal);
        NavigationTerminalMenu menu = (NavigationTerminalMenu) player.containerMenu;
        // The session from the editor's snapshot goes into every edit payload below.
        UUID session = menu.redstoneEditor().snapshot().session();
        Item completeItem = FlightBlocksNeoForge.CONTROL_UNIT_ITEM.get();
        Item progressItem = FlightBlocksNeoForge.INCOMPLETE_CONTROL_UNIT_ITEM.get();

        // Switches the editor to the redstone page and adds a rule, which becomes row 5 after the
        // fixed rules, as the size 6 assertion below confirms.
        edit(menu, session, NavigationRedstoneEditor.PAGE, 0, 0);
        edit(menu, session, NavigationRedstoneEditor.ADD, 0, 0);
        // Row 5 is set to waypoint 3 and threshold 50.
        edit(menu, session, NavigationRedstoneEditor.WAYPOINT, 5, 3);
        edit(menu, session, NavigationRedstoneEditor.THRESHOLD, 5, 50);
        // Pick each item up from the hotbar and click it into the rule's first frequency slot.
        player.getInventory().setItem(0, new ItemStack(completeItem, 16));
        player.getInventory().setItem(1, new ItemStack(progressItem));
        // Ghost slots come two per rule, the first frequency at 2 × row; the completion rule is
        // row 4, as the read of rules().get(4) below shows.
        ghost(menu, player, HOTBAR, 2 * NavigationRedstoneRule.Kind.NAVIGATION_COMPLETE.ordinal());
        ghost(menu, player, HOTBAR + 1, 2 * 5);
        // The ghost slot takes a single item while the hotbar keeps all 16, and the applied rule
        // holds a count of 1.
        assertEquals(16, player.getInventory().getItem(0).getCount());
        // Saved to show that APPLY raises the revision.
        long before = terminal.redstoneOutput().revision();
        edit(menu, session, NavigationRedstoneEditor.APPLY, 0, 0);

        NavigationRedstoneOutput output = terminal.redstoneOutput();
        assertTrue(output.revision() > before);
        assertEquals(6, output.rules().size());
        NavigationRedstoneRule progress = output.rules().get(5);
        assertEquals(NavigationRedstoneRule.Kind.PROGRESS, progress.kind());
        assertEquals(3, progress.waypoint());
        assertEquals(50, progress.threshold());
        assertEquals(1, output.rules().get(4).first().getCount());

        Receiver complete = new Receiver(completeItem), reached = new Receiver(progressItem);
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, complete);
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, reached);
        try {
            // At 49.0 the rule's threshold of 50 is not yet met, so the progress receiver stays
            // unpowered.
            output.tick(level, POS, new NavigationRedstoneSignals.Sample(true, false, true, 3, 4, 49.0, false));
            assertEquals(0, reached.power);
            // At 60.0 the threshold is passed with the waypoint value still 3, so the progress
            // link carries full strength while completion stays off.
            output.tick(level, POS, new NavigationRedstoneSignals.Sample(true, false, true, 3, 4, 60.0, false));
            assertEquals(15, reached.power);
            assertEquals(0, complete.power);
            // Once the waypoint value moves from 3 to 4 the progress rule goes off and the
            // completion rule turns on.
            output.tick(level, POS, new NavigationRedstoneSignals.Sample(true, false, true, 4, 4, 100.0, false));
            assertEquals(0, reached.power);
            assertEquals(15, complete.power);

            // When the task stops, the terminal resets its outputs and the links fall silent.
            output.reset();
            assertEquals(0, complete.power);
        } finally {
            // Removed in finally so the receivers do not stay in Create's shared link network
            // after the test.
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, complete);
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, reached);
        }

        // Another edit lands while this editor is open: its apply is refused and flagged.
        output.replace(output.revision(), NavigationRedstoneOutput.defaults());
        edit(menu, session, NavigationRedstoneEditor.APPLY, 0, 0);
        assertTrue(menu.redstoneEditor().snapshot().conflict());
        // Only the fixed rules remain, so the refused apply did not bring back the progress rule.
        assertEquals(NavigationRedstoneOutput.FIXED_RULES, output.rules().size());
    }

    /** Menu index of hotbar slot 0: after the 64 ghost slots and the 27 main inventory slots. */
    private static final int HOTBAR = NavigationRedstoneEditor.GHOST_SLOTS + 27;

    /**
     * Picks up the hotbar stack, clicks it onto the ghost slot, then clicks the hotbar slot again
     * to put the carried stack back, which is why the hotbar count stays 16.
     */
    private static void ghost(NavigationTerminalMenu menu, ServerPlayer player, int from, int ghostSlot) {
        menu.clicked(from, 0, ClickType.PICKUP, player);
        menu.clicked(ghostSlot, 0, ClickType.PICKUP, player);
        menu.clicked(from, 0, ClickType.PICKUP, player);
    }

    private static void edit(NavigationTerminalMenu menu, UUID session, int action, int row, int value) {
        // Sent as a client would send it, so the server handles it through the registered payload
        // handler.
        PacketDistributor.sendToServer(new EditNavigationRedstonePayload(menu.containerId, session, action, row, value));
    }
}
