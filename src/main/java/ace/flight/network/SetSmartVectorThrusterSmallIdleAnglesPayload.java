/*
 * Sends yaw and pitch angles for the smart vector thruster at a block position. The position is a
 * packed long, followed by yaw and then pitch as two fixed four-byte ints.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterSmallIdleAnglesPayload(BlockPos pos, int yawDeg, int pitchDeg) implements CustomPacketPayload {
  public static final Type<SetSmartVectorThrusterSmallIdleAnglesPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_small_idle_angles"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterSmallIdleAnglesPayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterSmallIdleAnglesPayload::write, SetSmartVectorThrusterSmallIdleAnglesPayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    buf.writeInt(yawDeg);
    buf.writeInt(pitchDeg);
  }

  private static SetSmartVectorThrusterSmallIdleAnglesPayload read(RegistryFriendlyByteBuf buf) {
    // The two readInt calls run left to right, so the first int becomes yaw and the second pitch;
    // swapping the order in write would swap the angles.
    return new SetSmartVectorThrusterSmallIdleAnglesPayload(buf.readBlockPos(), buf.readInt(), buf.readInt());
  }
}
