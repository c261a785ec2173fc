/*
 * Pairs a block position with a CreativeFlapConfig so that the whole flap configuration travels as
 * one payload under TYPE's id.
 */
package ace.flight.network;

import ace.flight.physics.CreativeFlapConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetCreativeFlapConfigPayload(BlockPos pos, CreativeFlapConfig config) implements CustomPacketPayload {
    public static final Type<SetCreativeFlapConfigPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_creative_flap_config"));
    /**
     * Encoding writes pos before delegating to CreativeFlapConfig.write. Decoding reads pos first
     * and then hands the remaining bytes to CreativeFlapConfig.read, so those two methods must
     * agree on their own layout for the payload to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetCreativeFlapConfigPayload> STREAM_CODEC = StreamCodec.ofMember((payload, buf) -> {
        buf.writeBlockPos(payload.pos);
        payload.config.write(buf);
    }, buf -> new SetCreativeFlapConfigPayload(buf.readBlockPos(), CreativeFlapConfig.read(buf)));

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
