/*
 * Carries a solver iteration count for the block at pos. The pos and iterations fields travel in
 * that order, write and read keep the same order, and STREAM_CODEC joins the two under the TYPE id
 * set_fcc_solver_iterations.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetFccSolverIterationsPayload(BlockPos pos, int iterations) implements CustomPacketPayload {

    public static final Type<SetFccSolverIterationsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_solver_iterations")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccSolverIterationsPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetFccSolverIterationsPayload::read
            );

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // As a VarInt, a count of 8 costs one byte and 200 costs two. The codec does not check the
        // range, so zero or a negative count passes through as written.
        buf.writeVarInt(iterations);
    }

    private static SetFccSolverIterationsPayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccSolverIterationsPayload(buf.readBlockPos(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
