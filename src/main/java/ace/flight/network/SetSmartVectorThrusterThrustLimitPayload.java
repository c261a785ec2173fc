/*
 * Wraps a block position and a float thrust-limit multiplier in a custom payload. STREAM_CODEC
 * encodes through the instance write and decodes through the static read, and type() reports TYPE,
 * whose namespace and path must match on both ends of the connection for the payload to be
 * recognised.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterThrustLimitPayload(BlockPos pos, float thrustLimitMultiplier) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetSmartVectorThrusterThrustLimitPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_thrust_limit")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterThrustLimitPayload> STREAM_CODEC = StreamCodec.ofMember(
            SetSmartVectorThrusterThrustLimitPayload::write,
            SetSmartVectorThrusterThrustLimitPayload::read
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeFloat(thrustLimitMultiplier);
    }

    /**
     * Reads the position and then the float, in the order write produced them; the multiplier is
     * passed through as sent, with no range applied here.
     */
    private static SetSmartVectorThrusterThrustLimitPayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterThrustLimitPayload(buf.readBlockPos(), buf.readFloat());
    }
}
