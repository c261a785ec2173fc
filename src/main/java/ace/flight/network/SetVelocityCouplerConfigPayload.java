/*
 * Packs a block position, a defaultEnabled flag and twelve per-axis doubles into one custom
 * payload: kp and kd for X, Y and Z, plus a Pos and a Neg max for each axis. The instance write
 * and the static read are joined by STREAM_CODEC and must walk the same fixed field order, because
 * only position in the buffer tells one double from the next. type() returns TYPE for id matching.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetVelocityCouplerConfigPayload(
        BlockPos pos,
        boolean defaultEnabled,
        double kpX,
        double kpY,
        double kpZ,
        double kdX,
        double kdY,
        double kdZ,
        double maxVxPos,
        double maxVxNeg,
        double maxVyPos,
        double maxVyNeg,
        double maxVzPos,
        double maxVzNeg
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetVelocityCouplerConfigPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_velocity_coupler_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetVelocityCouplerConfigPayload> STREAM_CODEC = StreamCodec.ofMember(
            SetVelocityCouplerConfigPayload::write,
            SetVelocityCouplerConfigPayload::read
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The encoding always has a fixed size of 105 bytes: the position as one 8-byte long, 1 byte
     * for the flag and twelve 8-byte doubles. Values go out exactly as given.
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
        buf.writeDouble(this.maxVxPos);
        buf.writeDouble(this.maxVxNeg);
        buf.writeDouble(this.maxVyPos);
        buf.writeDouble(this.maxVyNeg);
        buf.writeDouble(this.maxVzPos);
        buf.writeDouble(this.maxVzNeg);
    }

    private static SetVelocityCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Each readDouble is an argument to the canonical constructor, and Java evaluates
        // arguments left to right, so the record's component order is the wire order. Reordering
        // the components without changing write would silently shift every gain and limit.
        return new SetVelocityCouplerConfigPayload(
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
