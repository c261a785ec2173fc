/*
 * Carries a three-component float direction for the block at pos, together with a long
 * appliedRevision. write sends pos, then the revision, then X, Y and Z. read takes them back in
 * that order into the constructor, and STREAM_CODEC ties both to the set_mouse_flight_target id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMouseFlightTargetPayload(BlockPos pos,
                                          long appliedRevision,
                                          float directionX,
                                          float directionY,
                                          float directionZ) implements CustomPacketPayload {

    public static final Type<SetMouseFlightTargetPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_target")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMouseFlightTargetPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetMouseFlightTargetPayload::read
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // appliedRevision goes out as a fixed eight-byte long, so its size does not grow with its
        // value.
        buffer.writeLong(appliedRevision);
        // Each component is a four-byte single-precision float, so a payload is 8 + 8 + 12 = 28
        // bytes. The codec neither normalizes the vector nor rejects a zero vector.
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
    }

    private static SetMouseFlightTargetPayload read(RegistryFriendlyByteBuf buffer) {
        return new SetMouseFlightTargetPayload(
                buffer.readBlockPos(),
                buffer.readLong(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }
}
