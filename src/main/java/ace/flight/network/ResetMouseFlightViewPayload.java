/*
 * Payload under the reset_mouse_flight_view id that carries only a controller block position.
 * write puts the position in the buffer and read takes it back out to rebuild the record. No
 * validation is applied to the position.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResetMouseFlightViewPayload(BlockPos controllerPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ResetMouseFlightViewPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "reset_mouse_flight_view"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResetMouseFlightViewPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The whole body is this one position, so read consumes nothing else.
        buffer.writeBlockPos(this.controllerPos);
    }

    private static ResetMouseFlightViewPayload read(RegistryFriendlyByteBuf buffer) {
        return new ResetMouseFlightViewPayload(buffer.readBlockPos());
    }
}
