/*
 * Payload carrying a block position, container id and active flag under the
 * request_fcc_fixed_wing_page id. write emits the position, a varint id and a boolean, and read
 * consumes them in that order to rebuild the record. No constructor check is applied, so any int
 * container id decodes as sent.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestFccFixedWingPagePayload(BlockPos pos, int containerId, boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestFccFixedWingPagePayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_fcc_fixed_wing_page"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFccFixedWingPagePayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeVarInt(this.containerId);
        buf.writeBoolean(this.active);
    }

    private static RequestFccFixedWingPagePayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which is what keeps the reads in step with
        // write.
        return new RequestFccFixedWingPagePayload(buf.readBlockPos(), buf.readVarInt(), buf.readBoolean());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
