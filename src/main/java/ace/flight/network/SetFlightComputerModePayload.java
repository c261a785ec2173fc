/*
 * Packs the mode and option flags for the flight computer at pos into one payload sent under the
 * id set_cc_mode. write emits the block position, two fixed-width ints, six booleans and two
 * doubles. read pulls them back by position alone into the record constructor. Nothing on the wire
 * labels a field, so reordering, adding or removing a component needs matching edits in write, in
 * read and in the constructor argument order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFlightComputerModePayload(BlockPos pos, int mode, int debugTargetIndex, boolean runAllTests, boolean applyForces,
                                           boolean workDryRun, boolean working,
                                           boolean considerGravity,
                                           boolean sonicBoomEnabled,
                                           double sonicBoomSpeedThreshold,
                                           double sonicBoomVolumeMultiplier) implements CustomPacketPayload {

    public static final Type<SetFlightComputerModePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_cc_mode"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFlightComputerModePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetFlightComputerModePayload::read
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // mode and debugTargetIndex use writeInt, which always takes four bytes, so a value of -1
        // costs four bytes here rather than the five a VarInt would take.
        buf.writeInt(mode);
        buf.writeInt(debugTargetIndex);
        buf.writeBoolean(runAllTests);
        buf.writeBoolean(applyForces);
        buf.writeBoolean(workDryRun);
        buf.writeBoolean(working);
        buf.writeBoolean(considerGravity);
        buf.writeBoolean(sonicBoomEnabled);
        // A full payload is 8 bytes for the packed BlockPos, plus 4 and 4 for the ints, 6 for the
        // flags and 16 for the two doubles, which makes 38 bytes.
        buf.writeDouble(sonicBoomSpeedThreshold);
        buf.writeDouble(sonicBoomVolumeMultiplier);
    }

    private static SetFlightComputerModePayload read(RegistryFriendlyByteBuf buf) {
        // The six readBoolean calls map by position to runAllTests, applyForces, workDryRun,
        // working, considerGravity and sonicBoomEnabled. Swapping two of them still compiles but
        // silently swaps those flags.
        return new SetFlightComputerModePayload(
                buf.readBlockPos(),
                buf.readInt(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble()
        );
    }
}
