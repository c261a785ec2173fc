/*
 * Payload carrying a block position and two double gains, kp then kd, under the
 * set_angular_velocity_controller_gains id. write emits the position followed by both doubles, and
 * read rebuilds the record in that order. No range or NaN checks are applied.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAngularVelocityControllerGainsPayload(
    BlockPos pos,
    double kp,
    double kd
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetAngularVelocityControllerGainsPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_flight_control",
            "set_angular_velocity_controller_gains"
        ));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetAngularVelocityControllerGainsPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // kp must precede kd here and in read, since both are plain doubles and a mismatch would
        // not be detected.
        buf.writeBlockPos(this.pos);
        buf.writeDouble(this.kp);
        buf.writeDouble(this.kd);
    }

    private static SetAngularVelocityControllerGainsPayload read(RegistryFriendlyByteBuf buf) {
        return new SetAngularVelocityControllerGainsPayload(
            buf.readBlockPos(),
            buf.readDouble(),
            buf.readDouble()
        );
    }
}
