/*
 * Carries an integer allocation priority for the block at pos. write encodes it as the position
 * followed by a VarInt, and read decodes it in the same order under TYPE's id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccAllocationPriorityPayload(BlockPos pos, int priority) implements CustomPacketPayload {
    public static final Type<SetFccAllocationPriorityPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_allocation_priority"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAllocationPriorityPayload> STREAM_CODEC = StreamCodec.ofMember(SetFccAllocationPriorityPayload::write, SetFccAllocationPriorityPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        // priority has no range check in this record, so any int, negatives included, round-trips,
        // and a negative value costs five VarInt bytes instead of one or two.
        buf.writeVarInt(this.priority);
    }

    private static SetFccAllocationPriorityPayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccAllocationPriorityPayload(buf.readBlockPos(), buf.readVarInt());
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
