/*
 * Carries a climb angle for the block at pos in whole degrees. write serializes it as the packed
 * position followed by a VarInt, and read rebuilds it in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccClimbAnglePayload(BlockPos pos, int degrees) implements CustomPacketPayload {
    public static final Type<SetFccClimbAnglePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_climb_angle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccClimbAnglePayload> STREAM_CODEC = StreamCodec.ofMember(SetFccClimbAnglePayload::write, SetFccClimbAnglePayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // degrees has no bounds here. A value such as 15 takes one VarInt byte, while a negative
        // angle takes five.
        buf.writeVarInt(this.degrees);
    }

    private static SetFccClimbAnglePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccClimbAnglePayload(buf.readBlockPos(), buf.readVarInt());
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
