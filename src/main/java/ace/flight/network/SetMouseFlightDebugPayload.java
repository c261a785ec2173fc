/*
 * Carries one enabled flag with no block position, under the set_mouse_flight_debug id. write
 * sends that single boolean byte and read turns it back into the record.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMouseFlightDebugPayload(boolean enabled) implements CustomPacketPayload {

    public static final Type<SetMouseFlightDebugPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_debug")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMouseFlightDebugPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetMouseFlightDebugPayload::read
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
    }

    private static SetMouseFlightDebugPayload read(RegistryFriendlyByteBuf buffer) {
        // Any nonzero byte reads back as true, so only a zero byte decodes to false.
        return new SetMouseFlightDebugPayload(buffer.readBoolean());
    }
}
