/*
 * Carries a client's requested setting changes for one open arrester menu, tagged with the menu's
 * container id, a session UUID and a revision. The codec and the constructor both cap an edit at
 * 16 entries, with keys and values of at most 64 characters.
 */
package ace.flight.neoforge.arrester.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A bounded edit for one open arrester session. */
public record EditDevicePayload(int containerId, UUID session, long revision, Map<String, String> values)
	implements CustomPacketPayload {
	public static final Type<EditDevicePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "arrester_edit"));
	public static final StreamCodec<RegistryFriendlyByteBuf, EditDevicePayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
		b.writeVarInt(p.containerId);
		b.writeUUID(p.session);
		b.writeLong(p.revision);
		b.writeVarInt(p.values.size());
		p.values.forEach((key, value) -> { b.writeUtf(key, 64); b.writeUtf(value, 64); });
	}, b -> {
		int id = b.readVarInt();
		UUID session = b.readUUID();
		long revision = b.readLong();
		int count = b.readVarInt();
		// The count is checked before any string is read, so a claimed count of 1000 fails at once
		// instead of reading entries.
		if (count < 0 || count > 16) throw new IllegalArgumentException("Oversized arrester edit");
		LinkedHashMap<String, String> values = new LinkedHashMap<>();
		// A repeated key makes put return the earlier value, so the whole payload is rejected
		// rather than letting the later value win.
		for (int i = 0; i < count; i++) if (values.put(b.readUtf(64), b.readUtf(64)) != null) throw new IllegalArgumentException("Duplicate setting");
		return new EditDevicePayload(id, session, revision, values);
	});
	/**
	 * Map.copyOf makes an immutable copy of the map, and these limits also hold for payloads built
	 * locally before they are encoded.
	 */
	public EditDevicePayload { values = Map.copyOf(values); if (values.size() > 16 || values.entrySet().stream().anyMatch(e -> e.getKey().length() > 64 || e.getValue().length() > 64)) throw new IllegalArgumentException("Oversized arrester edit"); }
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
