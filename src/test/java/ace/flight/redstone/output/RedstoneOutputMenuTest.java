package ace.flight.redstone.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.redstone.RedstoneOutputNeoForge;
import ace.flight.network.EditRedstoneOutputPayload;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import java.util.List;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/**
 * The shared output editor (no block of the mod hosts it yet, so a host double stands in): the
 * player adds a channel, moves it to a port, sets its frequency and applies; the channel then
 * transmits that port's strength on the link network, and an edit made against an older revision
 * is refused as a conflict.
 */
class RedstoneOutputMenuTest {
    private static final BlockPos POS = new BlockPos(-160, 64, -160);

    private static final class Host extends BlockEntity implements RedstoneOutputHost {
        final RedstoneOutputComponent outputs = new RedstoneOutputComponent(List.of(
                new RedstoneOutputPort("engine_on", "k.engine_on"), new RedstoneOutputPort("warning", "k.warning")));
        int changes;

        Host() { super((BlockEntityType<?>) null, POS, null); }
        @Override public RedstoneOutputComponent redstoneOutputs() { return outputs; }
        @Override public BlockEntity redstoneOutputBlockEntity() { return this; }
        @Override public void redstoneOutputsChanged() { changes++; }
        @Override public boolean canEditRedstoneOutputs(Player player) { return true; }
    }

    private static final class Receiver implements IRedstoneLinkable {
        final Couple<Frequency> key = Couple.create(
                Frequency.of(new ItemStack(FlightBlocksNeoForge.CONTROL_UNIT_ITEM.get())), Frequency.EMPTY);
        int power;
        @Override public int getTransmittedStrength() { return 0; }
        @Override public void setReceivedStrength(int power) { this.power = power; }
        @Override public boolean isListening() { return true; }
        @Override public boolean isAlive() { return true; }
        @Override public Couple<Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return POS; }
    }

    private static RedstoneOutputMenu open(ServerPlayer player, Host host) {
        RedstoneOutputNeoForge.open(player, host);
        return (RedstoneOutputMenu) player.containerMenu;
    }

    private static void send(RedstoneOutputMenu menu, int action, int row) {
        PacketDistributor.sendToServer(new EditRedstoneOutputPayload(menu.containerId, menu.snapshot().session(), action, row));
    }

    @Test
    void appliedChannelTransmitsItsPortAndStaleEditsConflict() throws Exception {
        ServerLevel level = StandInLauncher.start("ace.flight.neoforge.CreateFlightControlNeoForge").server().overworld();
        ServerPlayer player = NetworkRegistry.connectedServerPlayer();
        Host host = new Host();
        RedstoneOutputMenu menu = open(player, host);

        send(menu, RedstoneOutputMenu.ADD, 0);
        send(menu, RedstoneOutputMenu.NEXT_PORT, 0);
        player.getInventory().setItem(0, new ItemStack(FlightBlocksNeoForge.CONTROL_UNIT_ITEM.get(), 5));
        int hotbar = RedstoneOutputMenu.GHOST_SLOTS + 27;
        menu.clicked(hotbar, 0, ClickType.PICKUP, player);
        menu.clicked(0, 0, ClickType.PICKUP, player);
        menu.clicked(hotbar, 0, ClickType.PICKUP, player);
        send(menu, RedstoneOutputMenu.APPLY, 0);

        assertSame(player.inventoryMenu, player.containerMenu); // applying closes the editor
        assertEquals(1, host.changes);
        RedstoneOutputChannel channel = host.outputs.channels().getFirst();
        assertEquals("warning", channel.portId());
        assertEquals(1, channel.first().getCount());
        assertEquals(5, player.getInventory().getItem(0).getCount());

        Receiver receiver = new Receiver();
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
        try {
            host.outputs.tick(level, POS, port -> port.equals("warning") ? 9 : 15);
            assertEquals(9, receiver.power);
            host.outputs.disconnect();
            assertEquals(0, receiver.power);
        } finally {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
        }

        // Another edit lands while this editor is open: its apply is refused and flagged.
        menu = open(player, host);
        send(menu, RedstoneOutputMenu.SELECT, 0);
        send(menu, RedstoneOutputMenu.TOGGLE, 0);
        host.outputs.replace(host.outputs.revision(), List.of());
        send(menu, RedstoneOutputMenu.APPLY, 0);
        assertSame(menu, player.containerMenu);
        assertTrue(menu.snapshot().conflict());
        assertEquals(List.of(), host.outputs.channels());
        assertEquals(1, host.changes);
    }
}
