/*
 * Sends a half-angle value for the smart vector thruster at a block position, in degrees by the
 * component's name. The position goes as a packed long and the angle as a raw four-byte float, and
 * read restores both in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterHalfAnglePayload(BlockPos pos, float halfAngleDeg) implements CustomPacketPayload {
  public static final Type<SetSmartVectorThrusterHalfAnglePayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_smart_vector_thruster_half_angle"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterHalfAnglePayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterHalfAnglePayload::write,
          SetSmartVectorThrusterHalfAnglePayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    // The angle is a plain float rather than a scaled integer, so fractional values such as 12.5
    // arrive with their exact bits.
    buf.writeFloat(halfAngleDeg);
  }

  private static SetSmartVectorThrusterHalfAnglePayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    float halfAngle = buf.readFloat();
    return new SetSmartVectorThrusterHalfAnglePayload(pos, halfAngle);
  }
}
