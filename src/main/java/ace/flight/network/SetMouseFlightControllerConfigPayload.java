/*
 * Carries the whole tuning set for a mouse-flight controller block at pos in one payload. After
 * pos it sends an enable flag, a forward-axis index and 28 doubles, then a closing sync flag. The
 * doubles cover sensitivity and aim limit, Kp and Kd gains per axis, acceleration and velocity
 * caps, bank and turn angles, a separate redstone set of gains and velocity caps, and two Y
 * offsets. write walks the components in declaration order, and read rebuilds them by position in
 * the same order. Any mismatch shifts every later double by eight bytes, leaving each one garbled.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The component order of this record is also the wire order and the constructor argument order
 * that read depends on. Inserting or reordering a component means making the same change in both
 * write and read.
 */
public record SetMouseFlightControllerConfigPayload(BlockPos pos,
                                                    boolean defaultEnabled,
                                                    int bodyForwardIndex,
                                                    double mouseSensitivity,
                                                    double maxAimAngleDegrees,
                                                    double pitchKp,
                                                    double pitchKd,
                                                    double yawKp,
                                                    double yawKd,
                                                    double rollKp,
                                                    double rollKd,
                                                    double maxPitchAcceleration,
                                                    double maxYawAcceleration,
                                                    double maxRollAcceleration,
                                                    double maxBankDegrees,
                                                    double aggressiveTurnDegrees,
                                                    double noseCrosshairDistance,
                                                    double maxPitchVelocity,
                                                    double maxYawVelocity,
                                                    double maxRollVelocity,
                                                    double redstonePitchKp,
                                                    double redstonePitchKd,
                                                    double redstoneYawKp,
                                                    double redstoneYawKd,
                                                    double redstoneRollKp,
                                                    double redstoneRollKd,
                                                    double redstoneMaxPitchVelocity,
                                                    double redstoneMaxYawVelocity,
                                                    double redstoneMaxRollVelocity,
                                                    double sableCameraCenterYOffset,
                                                    double mouseTargetYOffset,
                                                    boolean syncRedstoneMaxAngularVelocity) implements CustomPacketPayload {

    public static final Type<SetMouseFlightControllerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_controller_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetMouseFlightControllerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetMouseFlightControllerConfigPayload::read
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeBoolean(defaultEnabled);
        // bodyForwardIndex is a VarInt, while every tuning value after it is a fixed eight-byte
        // double.
        buffer.writeVarInt(bodyForwardIndex);
        buffer.writeDouble(mouseSensitivity);
        buffer.writeDouble(maxAimAngleDegrees);
        // The gains come in Kp then Kd pairs for each axis in the order pitch, yaw, roll. The
        // acceleration and velocity caps below keep that same pitch, yaw, roll order.
        buffer.writeDouble(pitchKp);
        buffer.writeDouble(pitchKd);
        buffer.writeDouble(yawKp);
        buffer.writeDouble(yawKd);
        buffer.writeDouble(rollKp);
        buffer.writeDouble(rollKd);
        buffer.writeDouble(maxPitchAcceleration);
        buffer.writeDouble(maxYawAcceleration);
        buffer.writeDouble(maxRollAcceleration);
        buffer.writeDouble(maxBankDegrees);
        buffer.writeDouble(aggressiveTurnDegrees);
        buffer.writeDouble(noseCrosshairDistance);
        buffer.writeDouble(maxPitchVelocity);
        buffer.writeDouble(maxYawVelocity);
        buffer.writeDouble(maxRollVelocity);
        // The redstone block repeats the same layout: six gains in Kp, Kd pairs for pitch, yaw and
        // roll, followed by three velocity caps in the same axis order.
        buffer.writeDouble(redstonePitchKp);
        buffer.writeDouble(redstonePitchKd);
        buffer.writeDouble(redstoneYawKp);
        buffer.writeDouble(redstoneYawKd);
        buffer.writeDouble(redstoneRollKp);
        buffer.writeDouble(redstoneRollKd);
        buffer.writeDouble(redstoneMaxPitchVelocity);
        buffer.writeDouble(redstoneMaxYawVelocity);
        buffer.writeDouble(redstoneMaxRollVelocity);
        buffer.writeDouble(sableCameraCenterYOffset);
        buffer.writeDouble(mouseTargetYOffset);
        // The trailing flag follows the 28 doubles. With bodyForwardIndex between 0 and 127, the
        // payload is 8 + 1 + 1 + 224 + 1 = 235 bytes.
        buffer.writeBoolean(syncRedstoneMaxAngularVelocity);
    }

    private static SetMouseFlightControllerConfigPayload read(RegistryFriendlyByteBuf buffer) {
        // read carries no field labels, so the 28 readDouble calls bind to components only by
        // their position. For example, the seventh one becomes rollKp. A double added in the
        // middle needs a write call and a read call at the matching spot.
        return new SetMouseFlightControllerConfigPayload(
                buffer.readBlockPos(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readBoolean()
        );
    }
}
