/*
 * Sends whether the smart vector thruster at a block position shows its flame effect. The packed
 * position is followed by one boolean byte, and read takes them back in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlamePayload(BlockPos pos, boolean flameEffect) implements CustomPacketPayload {
  public static final Type<SetSmartVectorThrusterFlamePayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_smart_vector_thruster_flame"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlamePayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterFlamePayload::write,
          SetSmartVectorThrusterFlamePayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    buf.writeBoolean(flameEffect);
  }

  private static SetSmartVectorThrusterFlamePayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    // The local named enabled fills the flameEffect component by position.
    boolean enabled = buf.readBoolean();
    return new SetSmartVectorThrusterFlamePayload(pos, enabled);
  }
}
