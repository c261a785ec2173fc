/*
 * Sends a flame colour value for the smart vector thruster at a block position. The position goes
 * first as a packed long, then the colour as a var-int, and read restores both in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlameColorPayload(BlockPos pos, int flameColor) implements CustomPacketPayload {
  public static final Type<SetSmartVectorThrusterFlameColorPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_flame_color"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlameColorPayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterFlameColorPayload::write,
          SetSmartVectorThrusterFlameColorPayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    // A var-int takes one byte for 0 to 127 but five bytes for any negative int, so a colour with
    // its top bit set costs five bytes; the round trip still returns the same int.
    buf.writeVarInt(flameColor);
  }

  private static SetSmartVectorThrusterFlameColorPayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    int flameColor = buf.readVarInt();
    return new SetSmartVectorThrusterFlameColorPayload(pos, flameColor);
  }
}
