/*
 * Pairs a container id with a NavigationRedstoneSnapshot in a custom payload. STREAM_CODEC is
 * built with StreamCodec.of from two static methods, and the snapshot encodes and decodes itself,
 * so its write and read must stay symmetric for this payload to decode.
 */
package ace.flight.network;

import ace.flight.navigation.redstone.NavigationRedstoneSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncNavigationRedstonePayload(
        int containerId,
        NavigationRedstoneSnapshot snapshot
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncNavigationRedstonePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_flight_control",
                    "sync_navigation_redstone"
            ));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationRedstonePayload> STREAM_CODEC =
            StreamCodec.of(SyncNavigationRedstonePayload::write, SyncNavigationRedstonePayload::read);

    private static void write(
            RegistryFriendlyByteBuf buffer,
            SyncNavigationRedstonePayload payload
    ) {
        buffer.writeVarInt(payload.containerId);
        // The snapshot bytes follow the var-int id directly, with no length prefix, so read must
        // take the id before handing the buffer to NavigationRedstoneSnapshot.read.
        payload.snapshot.write(buffer);
    }

    private static SyncNavigationRedstonePayload read(RegistryFriendlyByteBuf buffer) {
        return new SyncNavigationRedstonePayload(
                buffer.readVarInt(),
                NavigationRedstoneSnapshot.read(buffer)
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
