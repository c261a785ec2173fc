/*
 * Carries an attitude-hold configuration for the block at pos: gains kp and kd, two integer
 * indices and a default-enabled flag. The private write and read pair, bound by STREAM_CODEC,
 * fixes the byte layout, and TYPE supplies the payload id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAttitudeHoldConfigPayload(
    BlockPos pos,
    double kp,
    double kd,
    int modeIndex,
    int bodyForwardIndex,
    boolean defaultEnabled
) implements CustomPacketPayload {
    public static final Type<SetAttitudeHoldConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_attitude_hold_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetAttitudeHoldConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetAttitudeHoldConfigPayload::write, SetAttitudeHoldConfigPayload::read);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeDouble(this.kp);
        buf.writeDouble(this.kd);
        // Both indices go out as VarInts, so values 0 to 127 take one byte and a negative index
        // takes five. Neither index is range-checked when encoding or decoding, so any int
        // round-trips unchanged.
        buf.writeVarInt(this.modeIndex);
        buf.writeVarInt(this.bodyForwardIndex);
        buf.writeBoolean(this.defaultEnabled);
    }

    /**
     * Mirrors write's order: pos, kp, kd, modeIndex, bodyForwardIndex, then defaultEnabled.
     */
    private static SetAttitudeHoldConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new SetAttitudeHoldConfigPayload(
            buf.readBlockPos(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readBoolean()
        );
    }
}
