/*
 * Carries an axial demand addressed by both a block position and a container id, together with a
 * braking flag and an integer demand in centi. write and read share a four-field order: packed
 * position, VarInt id, boolean, VarInt.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccAxialDemandPayload(BlockPos pos, int containerId, boolean braking, int centi)
    implements CustomPacketPayload {
    public static final Type<SetFccAxialDemandPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_axial_demand")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAxialDemandPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAxialDemandPayload::write, SetFccAxialDemandPayload::read);

    /**
     * This record has no compact-constructor checks, unlike the container-keyed payloads above, so
     * a negative containerId or centi is encoded and decoded as is.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        buffer.writeVarInt(this.containerId);
        buffer.writeBoolean(this.braking);
        // centi follows the boolean on the wire, so read must take the flag before the second
        // VarInt.
        buffer.writeVarInt(this.centi);
    }

    private static SetFccAxialDemandPayload read(RegistryFriendlyByteBuf buffer) {
        return new SetFccAxialDemandPayload(
            buffer.readBlockPos(),
            buffer.readVarInt(),
            buffer.readBoolean(),
            buffer.readVarInt()
        );
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
