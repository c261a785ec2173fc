/*
 * Carries a single enabled flag with no block position, so the message is not tied to any block.
 * STREAM_CODEC points straight at the private write and read through method references, and those
 * write and read exactly one byte.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccMotionDebugPayload(boolean enabled) implements CustomPacketPayload {
    public static final Type<SetFccMotionDebugPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_motion_debug")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccMotionDebugPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetFccMotionDebugPayload::write, SetFccMotionDebugPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
    }

    private static SetFccMotionDebugPayload read(RegistryFriendlyByteBuf buffer) {
        // readBoolean treats any nonzero byte as true, so only a zero byte decodes to false.
        return new SetFccMotionDebugPayload(buffer.readBoolean());
    }
}
