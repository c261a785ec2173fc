/*
 * Carries the projection height, projection depth, HUD scale and forward-axis index for the HUD
 * projector block at pos. write sends three full-precision doubles and then a VarInt index. read
 * consumes them in that same order, and STREAM_CODEC joins both under the set_hud_projector_config
 * id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetHudProjectorConfigPayload(BlockPos pos,
                                           double projectionHeight,
                                           double projectionDepth,
                                           double hudScale,
                                           int bodyForwardIndex) implements CustomPacketPayload {

    public static final Type<SetHudProjectorConfigPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_flight_control",
                    "set_hud_projector_config"
            ));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetHudProjectorConfigPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write(buf),
                    SetHudProjectorConfigPayload::read
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // Each double is eight bytes, so values arrive with full double precision and nothing is
        // rounded on the wire.
        buf.writeDouble(projectionHeight);
        buf.writeDouble(projectionDepth);
        buf.writeDouble(hudScale);
        // The index goes last as a VarInt, so an index from 0 to 127 costs one byte and the full
        // payload is 8 + 24 + 1 = 33 bytes.
        buf.writeVarInt(bodyForwardIndex);
    }

    private static SetHudProjectorConfigPayload read(RegistryFriendlyByteBuf buf) {
        // The three readDouble calls are assigned purely by position, to projectionHeight,
        // projectionDepth and hudScale in that order.
        return new SetHudProjectorConfigPayload(
                buf.readBlockPos(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readVarInt()
        );
    }
}
