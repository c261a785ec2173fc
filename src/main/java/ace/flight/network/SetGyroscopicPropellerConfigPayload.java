/*
 * Carries one allowReverse flag for the gyroscopic propeller block at pos. write puts the position
 * first and then the flag. read takes them in that order to rebuild the record, and STREAM_CODEC
 * ties the pair to the set_gyro_propeller_config TYPE id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetGyroscopicPropellerConfigPayload(BlockPos pos, boolean allowReverse) implements CustomPacketPayload {

    public static final Type<SetGyroscopicPropellerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_gyro_propeller_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetGyroscopicPropellerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetGyroscopicPropellerConfigPayload::read
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(allowReverse);
    }

    private static SetGyroscopicPropellerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // The argument order here must track the component order of the record, because the
        // constructor takes pos and then allowReverse.
        return new SetGyroscopicPropellerConfigPayload(buf.readBlockPos(), buf.readBoolean());
    }
}
