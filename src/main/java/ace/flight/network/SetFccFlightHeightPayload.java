/*
 * Carries a flight height in meters for the block at pos, with a boolean takeoff flag written
 * before it. write and read, bound by STREAM_CODEC, fix that three-field order under TYPE's id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccFlightHeightPayload(BlockPos pos, boolean takeoff, int meters) implements CustomPacketPayload {
    public static final Type<SetFccFlightHeightPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_flight_height"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccFlightHeightPayload> STREAM_CODEC = StreamCodec.ofMember(SetFccFlightHeightPayload::write, SetFccFlightHeightPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // The flag comes before meters on the wire. read takes the boolean second and the VarInt
        // third, and swapping them would make the int be read starting from the flag's byte.
        buf.writeBoolean(this.takeoff);
        buf.writeVarInt(this.meters);
    }

    private static SetFccFlightHeightPayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccFlightHeightPayload(buf.readBlockPos(), buf.readBoolean(), buf.readVarInt());
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
