/*
 * Sends a flame mode number for the smart vector thruster at a block position. The position is a
 * packed long, the mode a var-int, and read returns them in the same order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlameModePayload(BlockPos pos, int flameMode) implements CustomPacketPayload {
  public static final Type<SetSmartVectorThrusterFlameModePayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_smart_vector_thruster_flame_mode"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlameModePayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterFlameModePayload::write,
          SetSmartVectorThrusterFlameModePayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    buf.writeVarInt(flameMode);
  }

  private static SetSmartVectorThrusterFlameModePayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    // The decoded int goes into the record as is; the record does not map it to any mode.
    int mode = buf.readVarInt();
    return new SetSmartVectorThrusterFlameModePayload(pos, mode);
  }
}
