/*
 * Carries a default-enabled flag keyed by an int containerId instead of a block position. write
 * sends the id as a VarInt and then the flag, read mirrors that order, and the
 * set_sail_default_enabled TYPE id selects this codec on receipt.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetIntegratedSailDefaultEnabledPayload(int containerId, boolean defaultEnabled) implements CustomPacketPayload {
    public static final Type<SetIntegratedSailDefaultEnabledPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_sail_default_enabled")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetIntegratedSailDefaultEnabledPayload> STREAM_CODEC =
            StreamCodec.ofMember((payload, buf) -> payload.write(buf), SetIntegratedSailDefaultEnabledPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // containerId is a VarInt, so ids from 0 to 127 take one byte and the whole payload is two
        // bytes.
        buf.writeVarInt(containerId);
        buf.writeBoolean(defaultEnabled);
    }

    private static SetIntegratedSailDefaultEnabledPayload read(RegistryFriendlyByteBuf buf) {
        return new SetIntegratedSailDefaultEnabledPayload(buf.readVarInt(), buf.readBoolean());
    }
}
