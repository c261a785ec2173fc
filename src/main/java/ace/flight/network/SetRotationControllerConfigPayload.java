/*
 * Carries settings for a rotation controller block at a position: two doubles named kp and kd, an
 * integer mode index, and a flag for redstone mode switching. The record has no constructor of its
 * own, so read passes the decoded values straight through. The byte order is position, kp, kd,
 * var-int mode, then one boolean byte.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetRotationControllerConfigPayload(
    BlockPos pos,
    double kp,
    double kd,
    int modeIndex,
    boolean allowRedstoneModeSwitching
) implements CustomPacketPayload {
  public static final Type<SetRotationControllerConfigPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath(
          "create_flight_control", "set_rotation_controller_config"));

  public static final StreamCodec<RegistryFriendlyByteBuf,
          SetRotationControllerConfigPayload> STREAM_CODEC =
      StreamCodec.ofMember(SetRotationControllerConfigPayload::write,
          SetRotationControllerConfigPayload::read);

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeBlockPos(pos);
    buf.writeDouble(kp);
    buf.writeDouble(kd);
    // The mode index is a var-int: values 0 to 127 take one byte, while any negative index takes
    // five.
    buf.writeVarInt(modeIndex);
    buf.writeBoolean(allowRedstoneModeSwitching);
  }

  private static SetRotationControllerConfigPayload read(RegistryFriendlyByteBuf buf) {
    BlockPos pos = buf.readBlockPos();
    double kp = buf.readDouble();
    double kd = buf.readDouble();
    int modeIndex = buf.readVarInt();
    boolean allowRedstoneModeSwitching = buf.readBoolean();
    return new SetRotationControllerConfigPayload(
        pos, kp, kd, modeIndex, allowRedstoneModeSwitching);
  }
}
