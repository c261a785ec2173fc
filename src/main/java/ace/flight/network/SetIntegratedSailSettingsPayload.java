/*
 * Carries a containerId, a default-enabled flag and a mode int. Its first two fields are laid out
 * the same way as the default-enabled-only payload, but it has its own set_sail_settings id. The
 * receiver picks the codec by that id, so the two messages never decode as each other.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetIntegratedSailSettingsPayload(int containerId, boolean defaultEnabled, int mode) implements CustomPacketPayload {
    public static final Type<SetIntegratedSailSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_sail_settings")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetIntegratedSailSettingsPayload> STREAM_CODEC =
            StreamCodec.ofMember((payload, buf) -> payload.write(buf), SetIntegratedSailSettingsPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeBoolean(defaultEnabled);
        // mode is written last as a VarInt, so a mode from 0 to 127 makes the payload three bytes
        // when containerId is also below 128.
        buf.writeVarInt(mode);
    }

    private static SetIntegratedSailSettingsPayload read(RegistryFriendlyByteBuf buf) {
        return new SetIntegratedSailSettingsPayload(buf.readVarInt(), buf.readBoolean(), buf.readVarInt());
    }
}
