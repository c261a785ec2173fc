/*
 * Carries an integer airframe mode for the block at pos. STREAM_CODEC wires up the private write
 * and read, which encode the position as a packed long followed by the mode as a VarInt.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccAirframeModePayload(BlockPos pos, int mode) implements CustomPacketPayload {
    public static final Type<SetFccAirframeModePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_airframe_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAirframeModePayload> STREAM_CODEC = StreamCodec.ofMember(SetFccAirframeModePayload::write, SetFccAirframeModePayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // mode is sent as a VarInt with no check, so values 0 to 127 take one byte and a negative
        // mode takes five.
        buf.writeVarInt(this.mode);
    }

    private static SetFccAirframeModePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccAirframeModePayload(buf.readBlockPos(), buf.readVarInt());
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
