/*
 * Sends a flame length multiplier for the smart vector thruster at a block position. The position
 * is written as a packed long and the multiplier as a raw four-byte float, and read rebuilds the
 * record from both.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlameLengthPayload(BlockPos pos, float flameLengthMultiplier) implements CustomPacketPayload {
  public static final Type<SetSmartVectorThrusterFlameLengthPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_flame_length"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlameLengthPayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterFlameLengthPayload::write,
          SetSmartVectorThrusterFlameLengthPayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    // A raw float keeps the exact bits, so values such as NaN or infinity arrive unchanged.
    buf.writeFloat(flameLengthMultiplier);
  }

  private static SetSmartVectorThrusterFlameLengthPayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    // The local name differs from the component name, but the value is passed by position and
    // fills flameLengthMultiplier.
    float flameLength = buf.readFloat();
    return new SetSmartVectorThrusterFlameLengthPayload(pos, flameLength);
  }
}
