/*
 * Carries a boolean pose setting addressed by container id and expected configuration revision. It
 * uses the same layout of two VarInts plus a boolean, and the same non-negative checks, as the
 * other container-keyed payloads in this package.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccAfnPosePayload(int containerId, int expectedConfigRevision, boolean pose)
    implements CustomPacketPayload {
    public static final Type<SetFccAfnPosePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_afn_pose")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAfnPosePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAfnPosePayload::write, SetFccAfnPosePayload::read);

    /**
     * Both checks run on every construction path, decoding included, so a negative revision read
     * from the wire aborts the decode with negative_expected_config_revision.
     */
    public SetFccAfnPosePayload {
        if (containerId < 0) {
            throw new IllegalArgumentException("negative_container_id");
        }
        if (expectedConfigRevision < 0) {
            throw new IllegalArgumentException("negative_expected_config_revision");
        }
    }

    /**
     * Writes containerId, then expectedConfigRevision, then pose, and read depends on that order.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.containerId);
        buffer.writeVarInt(this.expectedConfigRevision);
        buffer.writeBoolean(this.pose);
    }

    private static SetFccAfnPosePayload read(RegistryFriendlyByteBuf buffer) {
        return new SetFccAfnPosePayload(
            buffer.readVarInt(),
            buffer.readVarInt(),
            buffer.readBoolean()
        );
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
