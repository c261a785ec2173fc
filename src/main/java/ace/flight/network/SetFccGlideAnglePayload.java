/*
 * Carries a glide-angle value in whole degrees for the block at pos as a custom network payload
 * under the create_flight_control namespace. STREAM_CODEC encodes through write and decodes
 * through read. Both must handle pos and then degrees in the same order, or degrees is decoded
 * from the wrong bytes.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccGlideAnglePayload(BlockPos pos, int degrees) implements CustomPacketPayload {

    public static final Type<SetFccGlideAnglePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_glide_angle")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccGlideAnglePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetFccGlideAnglePayload::read
            );

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // A VarInt uses seven value bits per byte, so 45 takes one byte and 300 takes two, while
        // any negative value takes five.
        buf.writeVarInt(degrees);
    }

    private static SetFccGlideAnglePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccGlideAnglePayload(buf.readBlockPos(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
