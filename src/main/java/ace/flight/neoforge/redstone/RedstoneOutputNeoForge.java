/*
 * Connects the redstone output editor to NeoForge by registering its menu type, the four editor
 * packets and the platform hook that opens the editor. Opening builds a snapshot of the host's
 * redstone outputs. The snapshot is written into the open-menu buffer for the client-side menu
 * factory and kept in the server menu, whose sync packets go back to that player. Edit and sync
 * packets are applied only to an open menu of the expected type with the matching container id.
 */
package ace.flight.neoforge.redstone;

import ace.flight.block.NavigationTerminalMenu;
import ace.flight.network.EditNavigationRedstonePayload;
import ace.flight.network.EditRedstoneOutputPayload;
import ace.flight.network.SyncNavigationRedstonePayload;
import ace.flight.network.SyncRedstoneOutputPayload;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.output.RedstoneOutputEditorSnapshot;
import ace.flight.redstone.output.RedstoneOutputHost;
import ace.flight.redstone.output.RedstoneOutputMenu;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RedstoneOutputNeoForge {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "create_flight_control");
    public static final DeferredHolder<MenuType<?>, MenuType<RedstoneOutputMenu>> MENU = MENUS.register("redstone_output", () ->
            IMenuTypeExtension.create(RedstoneOutputNeoForge::clientMenu));

    /**
     * Must be called with the mod event bus during setup, so the deferred menu registration and
     * the payload listener are attached before those events fire.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
        modEventBus.addListener(RedstoneOutputNeoForge::registerPayloads);
        PlatformHooks.setRedstoneOutputMenuOpener(RedstoneOutputNeoForge::open);
    }

    /**
     * The client-side factory rebuilds the snapshot from the extra data written by snapshot::write
     * in open, so both sides start from the same view.
     */
    private static RedstoneOutputMenu clientMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        return new RedstoneOutputMenu(MENU.get(), containerId, inventory, RedstoneOutputEditorSnapshot.read(buffer));
    }

    public static void open(ServerPlayer player, RedstoneOutputHost host) {
        // Players the host refuses get no menu and no message.
        if (!host.canEditRedstoneOutputs(player)) return;
        var component = host.redstoneOutputs();
        // A fresh random UUID marks this editing session. The revision, ports and channels are
        // taken from the host's output component at open time.
        var snapshot = new RedstoneOutputEditorSnapshot(
                UUID.randomUUID(),
                component.revision(),
                component.ports(),
                component.channels(),
                -1,
                false);
        player.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) -> {
            var menu = new RedstoneOutputMenu(MENU.get(), containerId, inventory, host, snapshot);
            // The sender is bound to this player and container id, so later snapshots reach only
            // this menu.
            menu.setSnapshotSender(view -> PacketDistributor.sendToPlayer(player, new SyncRedstoneOutputPayload(containerId, view)));
            return menu;
        }, Component.translatable("screen.create_flight_control.redstone_output.title")), snapshot::write);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All four payloads are registered under network version "1".
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(EditNavigationRedstonePayload.TYPE, EditNavigationRedstonePayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                // Spectators and players that are not server players are ignored before any menu
                // check.
                if (!(context.player() instanceof ServerPlayer player) || player.isSpectator()) return;
                // The edit goes ahead only if the open menu is a navigation terminal with the same
                // container id, is still valid for the player and still has its server block
                // entity.
                if (!(player.containerMenu instanceof NavigationTerminalMenu menu)
                        || menu.containerId != payload.containerId()
                        || !menu.stillValid(player)
                        || menu.getServerBlockEntity() == null) return;
                // The sender is set on every edit before the action runs, so the broadcast after
                // it sends the changed state to the player who made the edit.
                menu.redstoneEditor().sender(view -> PacketDistributor.sendToPlayer(player,
                        new SyncNavigationRedstonePayload(menu.containerId, view)));
                menu.redstoneEditor().action(payload.session(), payload.action(), payload.row(), payload.value());
                menu.redstoneEditor().broadcast();
            });
        });
        registrar.playToClient(SyncNavigationRedstonePayload.TYPE, SyncNavigationRedstonePayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                // Snapshots for a menu that has since closed or been replaced fail the id check
                // and are discarded.
                if (context.player().containerMenu instanceof NavigationTerminalMenu menu
                        && menu.containerId == payload.containerId()) {
                    menu.redstoneEditor().accept(payload.snapshot());
                }
            });
        });
        registrar.playToServer(EditRedstoneOutputPayload.TYPE, EditRedstoneOutputPayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                Player player = context.player();
                // Only the menu type and container id are checked here, and the player is passed
                // to handleAction with the session, action and row.
                if (player.containerMenu instanceof RedstoneOutputMenu menu && menu.containerId == payload.containerId()) {
                    menu.handleAction(player, payload.session(), payload.action(), payload.row());
                }
            });
        });
        registrar.playToClient(SyncRedstoneOutputPayload.TYPE, SyncRedstoneOutputPayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                if (context.player().containerMenu instanceof RedstoneOutputMenu menu && menu.containerId == payload.containerId()) {
                    menu.acceptSnapshot(payload.snapshot());
                }
            });
        });
    }

    private RedstoneOutputNeoForge() {}
}
