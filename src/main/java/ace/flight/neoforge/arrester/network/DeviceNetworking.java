/*
 * Wires the arrester menu's edit-and-sync exchange onto the network under protocol version "1".
 * Edits travel from client to server and results travel back. Both handlers move their work onto
 * the main thread and act only when the player's open menu is a DeviceMenu with the payload's
 * container id.
 */
package ace.flight.neoforge.arrester.network;

import ace.flight.neoforge.arrester.DeviceMenu;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Registers the arrester session payloads. */
public final class DeviceNetworking {
	private DeviceNetworking() {}
	/**
	 * Needs the mod event bus, so that the payload types are registered when the registration
	 * event fires.
	 */
	public static void register(IEventBus bus) {
		bus.addListener(DeviceNetworking::payloads);
	}
	private static void payloads(RegisterPayloadHandlersEvent event) {
		event.registrar("1")
			.playToServer(EditDevicePayload.TYPE, EditDevicePayload.STREAM_CODEC, (EditDevicePayload p, IPayloadContext c) -> c.enqueueWork(() -> {
				// The container id check drops packets meant for a menu the player has since
				// closed or replaced; for example, an edit for id 3 that arrives after menu 4
				// opened is ignored.
				if (c.player() instanceof ServerPlayer player && player.containerMenu instanceof DeviceMenu menu
					&& menu.containerId == p.containerId()) menu.edit(player, p.session(), p.revision(), p.values());
			}))
			.playToClient(SyncDevicePayload.TYPE, SyncDevicePayload.STREAM_CODEC, (SyncDevicePayload p, IPayloadContext c) -> c.enqueueWork(() -> {
				if (c.player().containerMenu instanceof DeviceMenu menu && menu.containerId == p.containerId())
					menu.accept(p.session(), p.revision(), p.serial(), p.accepted(), p.snapshot());
			}));
	}
}
