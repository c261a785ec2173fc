/*
 * Sends a nozzle rotation speed for the smart vector thruster at a block position. The position is
 * written as a packed long and the speed as a fixed four-byte int, and read builds the record back
 * from them.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterNozzleRotationSpeedPayload(BlockPos pos, int degreesPerSecond) implements CustomPacketPayload {
  public static final Type<SetSmartVectorThrusterNozzleRotationSpeedPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_nozzle_rot_speed"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterNozzleRotationSpeedPayload> STREAM_CODEC =
      StreamCodec.ofMember(SetSmartVectorThrusterNozzleRotationSpeedPayload::write,
          SetSmartVectorThrusterNozzleRotationSpeedPayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    // Unlike the var-int used by the flame colour and mode payloads, this is a fixed four-byte
    // int, so 90 costs four bytes here. writeInt and readInt must stay paired, since a var-int
    // reader on one side would misread the bytes.
    buf.writeInt(degreesPerSecond);
  }

  private static SetSmartVectorThrusterNozzleRotationSpeedPayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    int degreesPerSecond = buf.readInt();
    return new SetSmartVectorThrusterNozzleRotationSpeedPayload(pos, degreesPerSecond);
  }
}
