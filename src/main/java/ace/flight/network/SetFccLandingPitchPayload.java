/*
 * Carries a landing-pitch value in whole degrees for the block at pos as a custom payload with its
 * own TYPE id. write and read mirror each other field for field, and STREAM_CODEC depends on that
 * symmetry to rebuild the record on the other side.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccLandingPitchPayload(BlockPos pos, int degrees) implements CustomPacketPayload {

    public static final Type<SetFccLandingPitchPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_landing_pitch")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccLandingPitchPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetFccLandingPitchPayload::read
            );

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(degrees);
    }

    private static SetFccLandingPitchPayload read(RegistryFriendlyByteBuf buf) {
        // read applies no clamping, so whatever int the sender wrote, including negatives or
        // values past 360, arrives unchanged.
        return new SetFccLandingPitchPayload(buf.readBlockPos(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
