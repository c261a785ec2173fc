/*
 * Carries a block position, a revision counter, a followNose flag and a direction given as three
 * floats in one custom payload. STREAM_CODEC joins the instance write and the static read, which
 * share one field order, and type() returns TYPE so the payload is matched by its id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncMouseFlightTargetPayload(
        BlockPos pos,
        long revision,
        boolean followNose,
        float directionX,
        float directionY,
        float directionZ
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncMouseFlightTargetPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_mouse_flight_target")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncMouseFlightTargetPayload> STREAM_CODEC = StreamCodec.ofMember(
            SyncMouseFlightTargetPayload::write,
            SyncMouseFlightTargetPayload::read
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        // The revision goes out as a fixed 8-byte long rather than a var-long. This keeps the
        // payload at 29 bytes every time: 8 for the position, 8 for the revision, 1 for the flag
        // and 12 for the direction.
        buffer.writeLong(this.revision);
        buffer.writeBoolean(this.followNose);
        buffer.writeFloat(this.directionX);
        buffer.writeFloat(this.directionY);
        buffer.writeFloat(this.directionZ);
    }

    /**
     * Reads the fields in write's order, since the constructor arguments are evaluated left to
     * right.
     */
    private static SyncMouseFlightTargetPayload read(RegistryFriendlyByteBuf buffer) {
        return new SyncMouseFlightTargetPayload(
                buffer.readBlockPos(),
                buffer.readLong(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }
}
