/*
 * Payload carrying a full altitude hold configuration for the block at pos. That covers two gains,
 * a default-enabled flag, an int mode, a set-altitude flag, a preset altitude, a capture delay in
 * seconds and a preset step. write and read share one fixed field order with no tags or
 * validation, so values arrive exactly as sent.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAltitudeHoldGainsPayload(
    BlockPos pos,
    double kp,
    double kd,
    boolean defaultEnabled,
    int mode,
    boolean hasSetAltitude,
    double presetAltitude,
    double holdCurrentCaptureDelaySeconds,
    double presetAltitudeStep
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetAltitudeHoldGainsPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_altitude_hold_gains"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetAltitudeHoldGainsPayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Every field is always written, including presetAltitude when hasSetAltitude is false, so the
     * layout never varies in length.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeDouble(this.kp);
        buf.writeDouble(this.kd);
        buf.writeBoolean(this.defaultEnabled);
        // Written as a fixed four-byte int rather than a varint; read must use readInt to stay
        // aligned.
        buf.writeInt(this.mode);
        buf.writeBoolean(this.hasSetAltitude);
        buf.writeDouble(this.presetAltitude);
        buf.writeDouble(this.holdCurrentCaptureDelaySeconds);
        buf.writeDouble(this.presetAltitudeStep);
    }

    private static SetAltitudeHoldGainsPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments follow component order, which matches write; swapping two doubles here would
        // compile and silently exchange their values.
        return new SetAltitudeHoldGainsPayload(
            buf.readBlockPos(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readBoolean(),
            buf.readInt(),
            buf.readBoolean(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble()
        );
    }
}
