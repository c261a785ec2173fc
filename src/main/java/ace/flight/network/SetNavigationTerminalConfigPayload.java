/*
 * Encodes one change to a navigation terminal's settings: an Operation to apply, an AFN channel
 * UUID and an on/off flag, together with the container id and the expected config revision. The
 * two factories build DEFAULT_ENABLED and AFN_AUTO_INFINITE_RANGE with the nil UUID as the
 * channel. AFN_INFINITE_RANGE is built through the canonical constructor and must name a channel
 * other than the nil UUID. read checks the operation's ordinal range first, then the constructor
 * applies the remaining checks.
 */
package ace.flight.network;

import ace.flight.compat.afn.AfnVariableBatchRequest;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Player configuration mutation for a navigation terminal.
 */
public record SetNavigationTerminalConfigPayload(int containerId,
        long expectedConfigRevision, Operation operation, UUID channelId,
        boolean enabled) implements CustomPacketPayload {
  public static final Type<SetNavigationTerminalConfigPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath(
          "create_flight_control", "set_navigation_terminal_config"));
  public static final StreamCodec<RegistryFriendlyByteBuf,
          SetNavigationTerminalConfigPayload> STREAM_CODEC =
      StreamCodec.ofMember(
          SetNavigationTerminalConfigPayload::write,
          SetNavigationTerminalConfigPayload::read);

  public SetNavigationTerminalConfigPayload {
    if (containerId < 0) {
      throw new IllegalArgumentException("negative_container_id");
    }
    if (expectedConfigRevision < 0) {
      throw new IllegalArgumentException("negative_expected_config_revision");
    }
    Objects.requireNonNull(operation, "operation");
    Objects.requireNonNull(channelId, "channelId");
    // Only AFN_INFINITE_RANGE refuses the nil UUID; the other two operations accept it, which is
    // what the factories below pass.
    if (operation == Operation.AFN_INFINITE_RANGE &&
        AfnVariableBatchRequest.NIL_UUID.equals(channelId)) {
      throw new IllegalArgumentException("missing_afn_channel_id");
    }
  }

  /**
   * Builds a DEFAULT_ENABLED change whose channel field carries the nil UUID, which the
   * constructor accepts for this operation.
   */
  public static SetNavigationTerminalConfigPayload defaultEnabled(
      int containerId, long expectedRevision, boolean enabled) {
    return new SetNavigationTerminalConfigPayload(containerId,
        expectedRevision, Operation.DEFAULT_ENABLED,
        AfnVariableBatchRequest.NIL_UUID, enabled);
  }

  public static SetNavigationTerminalConfigPayload afnAutoInfiniteRange(
      int containerId, long expectedRevision, boolean enabled) {
    return new SetNavigationTerminalConfigPayload(containerId,
        expectedRevision, Operation.AFN_AUTO_INFINITE_RANGE,
        AfnVariableBatchRequest.NIL_UUID, enabled);
  }

  private void write(RegistryFriendlyByteBuf buffer) {
    buffer.writeVarInt(containerId);
    buffer.writeLong(expectedConfigRevision);
    // The operation is sent as its enum ordinal, so reordering or inserting Operation constants
    // changes what existing numbers mean; both sides need the same enum order.
    buffer.writeVarInt(operation.ordinal());
    buffer.writeUUID(channelId);
    buffer.writeBoolean(enabled);
  }

  private static SetNavigationTerminalConfigPayload read(
      RegistryFriendlyByteBuf buffer) {
    int containerId = buffer.readVarInt();
    long expectedRevision = buffer.readLong();
    int operationIndex = buffer.readVarInt();
    Operation[] values = Operation.values();
    // With three constants, valid indexes are 0 to 2; a decoded 3 or -1 is refused with a named
    // error here instead of an array index exception.
    if (operationIndex < 0 || operationIndex >= values.length) {
      throw new IllegalArgumentException("invalid_terminal_config_operation");
    }
    // The UUID and boolean are read inside the argument list, relying on left-to-right evaluation
    // to match write's order.
    return new SetNavigationTerminalConfigPayload(containerId,
        expectedRevision, values[operationIndex], buffer.readUUID(),
        buffer.readBoolean());
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }

  /** Terminal configuration changes, sent by ordinal. */
  public enum Operation { DEFAULT_ENABLED, AFN_INFINITE_RANGE,
      AFN_AUTO_INFINITE_RANGE }
}
