/*
 * Carries display settings for the block at pos as one custom payload: a height, a scale, a ground
 * plane height and two visibility flags. STREAM_CODEC binds the private write and read pair, and
 * TYPE's resource location is the id under which the payload is registered and matched.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAttitudeDisplayConfigPayload(
    BlockPos pos,
    double displayHeight,
    double displayScale,
    double groundPlaneHeight,
    boolean showGroundPlane,
    boolean showAxes
) implements CustomPacketPayload {
    public static final Type<SetAttitudeDisplayConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_attitude_display_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetAttitudeDisplayConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetAttitudeDisplayConfigPayload::write, SetAttitudeDisplayConfigPayload::read);

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes pos as a packed long, then three 8-byte doubles, then two one-byte booleans. read
     * must consume them in exactly this order, or every later field is misread.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeDouble(this.displayHeight);
        buf.writeDouble(this.displayScale);
        buf.writeDouble(this.groundPlaneHeight);
        buf.writeBoolean(this.showGroundPlane);
        buf.writeBoolean(this.showAxes);
    }

    /**
     * Reads fields in the order write emits them and passes them by position to the canonical
     * constructor, so swapping two of the doubles here would quietly swap height and scale without
     * any error.
     */
    private static SetAttitudeDisplayConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new SetAttitudeDisplayConfigPayload(
            buf.readBlockPos(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readBoolean(),
            buf.readBoolean()
        );
    }
}
