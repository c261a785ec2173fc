/*
 * Carries a cruise height for the block at pos as an int, using the same
 * packed-position-then-VarInt layout as the other single-value block payloads.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccCruiseHeightPayload(BlockPos pos, int height) implements CustomPacketPayload {
    public static final Type<SetFccCruiseHeightPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_cruise_height"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccCruiseHeightPayload> STREAM_CODEC = StreamCodec.ofMember(SetFccCruiseHeightPayload::write, SetFccCruiseHeightPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // height goes out as a VarInt, so heights up to 127 fit in one byte and 128 to 16383 in
        // two. No bounds are applied before writing.
        buf.writeVarInt(this.height);
    }

    private static SetFccCruiseHeightPayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccCruiseHeightPayload(buf.readBlockPos(), buf.readVarInt());
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
