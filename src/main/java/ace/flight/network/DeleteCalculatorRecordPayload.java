/*
 * Carries a request that names a hand, a calculator UUID and a record UUID for deleting a
 * calculator record. write and read are joined into STREAM_CODEC and move the fields in one fixed
 * order: the hand, then the calculator id, then the record id. Nothing here checks the UUIDs.
 */
package ace.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

public record DeleteCalculatorRecordPayload(
        InteractionHand hand,
        UUID calculatorId,
        UUID recordId
) implements CustomPacketPayload {
    public static final Type<DeleteCalculatorRecordPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "delete_calculator_record")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteCalculatorRecordPayload> STREAM_CODEC =
            StreamCodec.ofMember(DeleteCalculatorRecordPayload::write, DeleteCalculatorRecordPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        // writeEnum sends the hand by ordinal, so the order of InteractionHand constants defines
        // the wire value.
        buf.writeEnum(hand);
        buf.writeUUID(calculatorId);
        buf.writeUUID(recordId);
    }

    private static DeleteCalculatorRecordPayload read(RegistryFriendlyByteBuf buf) {
        return new DeleteCalculatorRecordPayload(buf.readEnum(InteractionHand.class), buf.readUUID(), buf.readUUID());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
