/*
 * Sends a new default-enabled flag for the smart vector thruster at a block position. write puts
 * the packed position and then a single boolean byte, and read takes them back in that order to
 * build the record.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterDefaultEnabledPayload(BlockPos pos, boolean defaultEnabled) implements CustomPacketPayload {
  /**
   * This path uses the short svt_ form, while the flame, flame mode and half-angle payloads spell
   * the name out; the exact string routes the packet, so both sides must keep it unchanged.
   */
  public static final Type<SetSmartVectorThrusterDefaultEnabledPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_default_enabled"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterDefaultEnabledPayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterDefaultEnabledPayload::write,
          SetSmartVectorThrusterDefaultEnabledPayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    // writeBlockPos packs the position into one long, so this packet body is eight bytes plus one
    // boolean byte.
    buf.writeBlockPos(pos);
    buf.writeBoolean(defaultEnabled);
  }

  private static SetSmartVectorThrusterDefaultEnabledPayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    boolean enabled = buf.readBoolean();
    return new SetSmartVectorThrusterDefaultEnabledPayload(pos, enabled);
  }
}
