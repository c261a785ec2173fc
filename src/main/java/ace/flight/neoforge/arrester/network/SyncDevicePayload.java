/*
 * Carries the server's answer to an edit: the container id and session it belongs to, a revision
 * and a serial, whether the edit was accepted, and an NBT snapshot.
 */
package ace.flight.neoforge.arrester.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A server response for one open arrester session. */
public record SyncDevicePayload(int containerId, UUID session, long revision, long serial, boolean accepted, CompoundTag snapshot)
	implements CustomPacketPayload {
	public static final Type<SyncDevicePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "arrester_snapshot"));
	/**
	 * The write order must match the reader's constructor arguments; readNbt can return null,
	 * which the reader turns into an exception rather than a record without a snapshot.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SyncDevicePayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
		b.writeVarInt(p.containerId); b.writeUUID(p.session); b.writeLong(p.revision); b.writeLong(p.serial); b.writeBoolean(p.accepted); b.writeNbt(p.snapshot);
	}, b -> new SyncDevicePayload(b.readVarInt(), b.readUUID(), b.readLong(), b.readLong(), b.readBoolean(),
		Objects.requireNonNull(b.readNbt())));
	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
