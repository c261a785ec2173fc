/*
 * Carries a distance-coupler configuration for the block at pos: an enable flag, kp and kd gains,
 * a lower and an upper distance, an inverted-range flag and an integer distance mode. STREAM_CODEC
 * uses the private write and read methods, and their matching field order defines the wire format.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetDistanceCouplerConfigPayload(
    BlockPos pos,
    boolean defaultEnabled,
    double kp,
    double kd,
    double lowerDistance,
    double upperDistance,
    boolean invertedRange,
    int distanceMode
) implements CustomPacketPayload {
    public static final Type<SetDistanceCouplerConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_distance_coupler_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetDistanceCouplerConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetDistanceCouplerConfigPayload::write, SetDistanceCouplerConfigPayload::read);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The layout is packed pos, a boolean, four doubles, a boolean and a VarInt. lowerDistance and
     * upperDistance are written as given, with no check on their order relative to each other.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeBoolean(this.defaultEnabled);
        buf.writeDouble(this.kp);
        buf.writeDouble(this.kd);
        buf.writeDouble(this.lowerDistance);
        buf.writeDouble(this.upperDistance);
        buf.writeBoolean(this.invertedRange);
        buf.writeVarInt(this.distanceMode);
    }

    /**
     * Reads back in write's order. Because kp, kd, lowerDistance and upperDistance are all
     * doubles, a misordered read would not fail but would put values into the wrong fields.
     */
    private static SetDistanceCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new SetDistanceCouplerConfigPayload(
            buf.readBlockPos(),
            buf.readBoolean(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readBoolean(),
            buf.readVarInt()
        );
    }
}
