/*
 * Payload carrying an angular velocity coupler configuration for the block at pos: an enabled flag
 * and twelve doubles. The doubles are proportional gains per axis, damping gains per axis, and
 * positive and negative rate limits per axis. write emits the position, the boolean, then kp
 * X/Y/Z, kd X/Y/Z and limits ordered x pos, x neg, y pos, y neg, z pos, z neg. read rebuilds the
 * record in the same order. No values are checked.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAngularVelocityCouplerConfigPayload(
    BlockPos pos,
    boolean defaultEnabled,
    double kpX,
    double kpY,
    double kpZ,
    double kdX,
    double kdY,
    double kdZ,
    double maxWxPos,
    double maxWxNeg,
    double maxWyPos,
    double maxWyNeg,
    double maxWzPos,
    double maxWzNeg
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetAngularVelocityCouplerConfigPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_flight_control",
            "set_angular_velocity_coupler_config"
        ));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetAngularVelocityCouplerConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Order must match read exactly; after the boolean the body is twelve eight-byte doubles with
     * nothing to mark boundaries.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeBoolean(this.defaultEnabled);
        buf.writeDouble(this.kpX);
        buf.writeDouble(this.kpY);
        buf.writeDouble(this.kpZ);
        buf.writeDouble(this.kdX);
        buf.writeDouble(this.kdY);
        buf.writeDouble(this.kdZ);
        // Each axis writes its positive limit before its negative one, matching the record
        // component order.
        buf.writeDouble(this.maxWxPos);
        buf.writeDouble(this.maxWxNeg);
        buf.writeDouble(this.maxWyPos);
        buf.writeDouble(this.maxWyNeg);
        buf.writeDouble(this.maxWzPos);
        buf.writeDouble(this.maxWzNeg);
    }

    private static SetAngularVelocityCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments map positionally onto record components, so swapping two reads, such as
        // maxWxPos and maxWxNeg, would still compile but exchange those limits.
        return new SetAngularVelocityCouplerConfigPayload(
            buf.readBlockPos(),
            buf.readBoolean(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble()
        );
    }
}
