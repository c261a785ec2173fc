/*
 * Serializes a flat record of settings with a hand-written member codec. write emits each
 * component with an encoder chosen by its type, and read rebuilds the record by passing reads, in
 * the same sequence, to the canonical constructor. A field is located only by its place in the
 * stream, so adding, removing or reordering a component means changing the record header, write
 * and read together. The fixed-wing sub-config is handed to its own write and read pair, and TYPE
 * names the payload in the create_flight_control namespace.
 */
package ace.flight.network;

import ace.flight.navigation.CreativeFixedWingConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries the whole configuration of the creative flight control computer at pos, as applied by
 * its screen: the four hosted controllers (attitude, altitude, velocity, angular velocity), the
 * gravity and sonic boom settings, the fixed-wing config and the computer's default state. The
 * values are passed through unchecked here; the server handler validates them.
 */
public record SetCreativeFlightControlComputerConfigPayload(
        BlockPos pos,
        boolean attitudeDefaultEnabled,
        int attitudeMode,
        int bodyForwardFacing,
        double attitudeKp,
        double attitudeKd,
        boolean altitudeDefaultEnabled,
        int altitudeMode,
        boolean altitudeHasSetAltitude,
        double altitudeKp,
        double altitudeKd,
        double presetAltitude,
        boolean velocityDefaultEnabled,
        double velocityKpX, double velocityKpY, double velocityKpZ,
        double velocityKdX, double velocityKdY, double velocityKdZ,
        double maxVxPos, double maxVxNeg,
        double maxVyPos, double maxVyNeg,
        double maxVzPos, double maxVzNeg,
        boolean angularDefaultEnabled,
        double angularKpX, double angularKpY, double angularKpZ,
        double angularKdX, double angularKdY, double angularKdZ,
        double maxWxPos, double maxWxNeg,
        double maxWyPos, double maxWyNeg,
        double maxWzPos, double maxWzNeg,
        boolean considerGravity,
        boolean sonicBoomEnabled,
        double sonicBoomSpeedThreshold,
        double sonicBoomVolumeMultiplier,
        CreativeFixedWingConfig fixedWing,
        boolean computerDefaultEnabled
) implements CustomPacketPayload {
    /**
     * The payload's id; type() returns it so the channel can tell this packet from others.
     */
    public static final Type<SetCreativeFlightControlComputerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_creative_flight_control_computer_config"));

    /**
     * ofMember pairs the instance method write, which takes the payload and the buffer, with the
     * static read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetCreativeFlightControlComputerConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(SetCreativeFlightControlComputerConfigPayload::write,
                    SetCreativeFlightControlComputerConfigPayload::read);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Fields go out in declaration order; the fixed-wing config travels through its own buffer
     * codec.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(attitudeDefaultEnabled);
        // Mode and facing values go out as VarInts, so small non-negative numbers take one byte
        // while a negative one takes five.
        buf.writeVarInt(attitudeMode);
        buf.writeVarInt(bodyForwardFacing);
        // Each double is written as 8 bytes; NaN and infinities pass through unchanged, since this
        // payload does no checking.
        buf.writeDouble(attitudeKp);
        buf.writeDouble(attitudeKd);
        buf.writeBoolean(altitudeDefaultEnabled);
        buf.writeVarInt(altitudeMode);
        buf.writeBoolean(altitudeHasSetAltitude);
        buf.writeDouble(altitudeKp);
        buf.writeDouble(altitudeKd);
        buf.writeDouble(presetAltitude);
        buf.writeBoolean(velocityDefaultEnabled);
        // The X, Y, Z proportional gains come first and the derivative gains after them; read
        // fills the constructor in the same grouping.
        buf.writeDouble(velocityKpX);
        buf.writeDouble(velocityKpY);
        buf.writeDouble(velocityKpZ);
        buf.writeDouble(velocityKdX);
        buf.writeDouble(velocityKdY);
        buf.writeDouble(velocityKdZ);
        // Speed limits go as positive and negative pairs per axis: X, then Y, then Z.
        buf.writeDouble(maxVxPos);
        buf.writeDouble(maxVxNeg);
        buf.writeDouble(maxVyPos);
        buf.writeDouble(maxVyNeg);
        buf.writeDouble(maxVzPos);
        buf.writeDouble(maxVzNeg);
        buf.writeBoolean(angularDefaultEnabled);
        buf.writeDouble(angularKpX);
        buf.writeDouble(angularKpY);
        buf.writeDouble(angularKpZ);
        buf.writeDouble(angularKdX);
        buf.writeDouble(angularKdY);
        buf.writeDouble(angularKdZ);
        buf.writeDouble(maxWxPos);
        buf.writeDouble(maxWxNeg);
        buf.writeDouble(maxWyPos);
        buf.writeDouble(maxWyNeg);
        buf.writeDouble(maxWzPos);
        buf.writeDouble(maxWzNeg);
        buf.writeBoolean(considerGravity);
        buf.writeBoolean(sonicBoomEnabled);
        buf.writeDouble(sonicBoomSpeedThreshold);
        buf.writeDouble(sonicBoomVolumeMultiplier);
        (fixedWing == null ? CreativeFixedWingConfig.DEFAULT : fixedWing).write(buf);
        // Comes after the fixed-wing bytes, so it lines up only if CreativeFixedWingConfig.read
        // consumes exactly what its write produced.
        buf.writeBoolean(computerDefaultEnabled);
    }

    /**
     * Reads in exactly the order write wrote, or every later field is shifted.
     */
    private static SetCreativeFlightControlComputerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so each read happens in the listed
        // order and fills the next component; the first readVarInt becomes attitudeMode and the
        // second bodyForwardFacing.
        return new SetCreativeFlightControlComputerConfigPayload(
                buf.readBlockPos(),
                buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(), buf.readVarInt(), buf.readBoolean(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readBoolean(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(),
                buf.readBoolean(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(),
                buf.readBoolean(),
                buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                CreativeFixedWingConfig.read(buf),
                buf.readBoolean());
    }
}
