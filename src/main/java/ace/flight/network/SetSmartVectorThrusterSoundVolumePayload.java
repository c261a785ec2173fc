/*
 * Carries a block position and a float sound-volume scale as one custom payload. STREAM_CODEC ties
 * the instance write to the static read, so decoding rebuilds the record from exactly the bytes
 * write produced, and type() returns TYPE so the payload is matched by its id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterSoundVolumePayload(BlockPos pos, float soundVolumeScale) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetSmartVectorThrusterSoundVolumePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_sound_volume")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterSoundVolumePayload> STREAM_CODEC = StreamCodec.ofMember(
            SetSmartVectorThrusterSoundVolumePayload::write,
            SetSmartVectorThrusterSoundVolumePayload::read
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * No field tags go on the wire, so the position must come before the float here and in read;
     * otherwise the float would be read out of position bytes.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeFloat(soundVolumeScale);
    }

    private static SetSmartVectorThrusterSoundVolumePayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterSoundVolumePayload(buf.readBlockPos(), buf.readFloat());
    }
}
