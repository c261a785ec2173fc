/*
 * Sends a full mapping set for one redstone proxy in one packet: face assignments as an array,
 * channel assignments and controller bindings as lists, keyed by proxy id and an expected
 * revision. The compact constructor runs the face and channel assignments through
 * RedstoneProxyPayloadCodec helpers and stores the bindings with List.copyOf. The two shorter
 * constructors fill any lists they omit with empty ones. write and read walk the same six fields
 * in the same order.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;
import ace.flight.remote.ProxyControllerBinding;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Batch mapping update for a redstone proxy. */
public record SetRedstoneProxyMappingsPayload(
    int containerId, UUID proxyId, long expectedRevision,
    FaceAssignment[] assignments, List<FaceAssignment> channelAssignments,
    List<ProxyControllerBinding> controllerBindings
) implements CustomPacketPayload {
  public static final Type<SetRedstoneProxyMappingsPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath(
          "create_flight_control", "set_redstone_proxy_mappings"));

  public static final StreamCodec<RegistryFriendlyByteBuf,
          SetRedstoneProxyMappingsPayload> STREAM_CODEC =
      StreamCodec.ofMember(SetRedstoneProxyMappingsPayload::write,
          SetRedstoneProxyMappingsPayload::read);

  public SetRedstoneProxyMappingsPayload {
    proxyId = Objects.requireNonNull(proxyId, "proxyId");
    assignments = RedstoneProxyPayloadCodec.copyAssignments(assignments);
    channelAssignments =
        RedstoneProxyPayloadCodec.copyChannelAssignments(channelAssignments);
    // List.copyOf throws on a null list or a null element and returns an unmodifiable list. The
    // size check runs on that stored list: 256 bindings pass, 257 are refused.
    controllerBindings = List.copyOf(controllerBindings);
    if (controllerBindings.size() > 256) {
      throw new IllegalArgumentException("Too many bindings");
    }
  }

  /** Face assignments only, with empty channel assignments and bindings. */
  public SetRedstoneProxyMappingsPayload(int containerId, UUID proxyId,
      long expectedRevision, FaceAssignment[] assignments) {
    this(containerId, proxyId, expectedRevision, assignments, List.of(),
        List.of());
  }

  /** Face and channel assignments, with empty controller bindings. */
  public SetRedstoneProxyMappingsPayload(int containerId, UUID proxyId,
      long expectedRevision, FaceAssignment[] assignments,
      List<FaceAssignment> channelAssignments) {
    this(containerId, proxyId, expectedRevision, assignments,
        channelAssignments, List.of());
  }

  /**
   * Returns a clone, so a caller that edits the returned array leaves the array held by the record
   * untouched.
   */
  @Override
  public FaceAssignment[] assignments() { return assignments.clone(); }

  @Override
  public Type<? extends CustomPacketPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf buf) {
    buf.writeVarInt(containerId);
    buf.writeUUID(proxyId);
    buf.writeLong(expectedRevision);
    RedstoneProxyPayloadCodec.writeAssignments(buf, assignments);
    RedstoneProxyPayloadCodec.writeChannelAssignments(buf, channelAssignments);
    // Controller bindings come last and use ProxyControllerBinding's own list format, so read must
    // call readList after both assignment readers.
    ProxyControllerBinding.writeList(buf, controllerBindings);
  }

  private static SetRedstoneProxyMappingsPayload read(RegistryFriendlyByteBuf buf) {
    return new SetRedstoneProxyMappingsPayload(buf.readVarInt(), buf.readUUID(),
        buf.readLong(), RedstoneProxyPayloadCodec.readAssignments(buf),
        RedstoneProxyPayloadCodec.readChannelAssignments(buf),
        ProxyControllerBinding.readList(buf));
  }
}
