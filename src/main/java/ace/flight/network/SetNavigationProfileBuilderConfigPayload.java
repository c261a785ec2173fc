/*
 * Carries a player's edit to an open profile builder as a custom payload: the container id, the
 * config revision the client expects the builder to be at, and the whole draft. The compact
 * constructor runs when the packet is built for sending and again when read decodes it, so a
 * negative id, a negative revision or a null draft fails on either side. The wire order is a
 * var-int id, an eight-byte revision, then the draft through NavigationProfileBuilderPayloadCodec.
 */
package ace.flight.network;

import ace.flight.navigation.NavigationProfileDraft;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Mutation for an open profile builder. */
public record SetNavigationProfileBuilderConfigPayload(int containerId,
        long expectedConfigRevision, NavigationProfileDraft draft)
        implements CustomPacketPayload {
  public static final Type<SetNavigationProfileBuilderConfigPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control",
          "set_navigation_profile_builder_config"));
  /**
   * ofMember pairs the instance writer with the static reader, so both sides use the one field
   * order defined below.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf,
          SetNavigationProfileBuilderConfigPayload> STREAM_CODEC =
      StreamCodec.ofMember(
          SetNavigationProfileBuilderConfigPayload::write,
          SetNavigationProfileBuilderConfigPayload::read);

  public SetNavigationProfileBuilderConfigPayload {
    if (containerId < 0) {
      throw new IllegalArgumentException("negative_container_id");
    }
    if (expectedConfigRevision < 0) {
      throw new IllegalArgumentException("negative_expected_config_revision");
    }
    Objects.requireNonNull(draft, "draft");
  }

  private void write(RegistryFriendlyByteBuf buffer) {
    buffer.writeVarInt(containerId);
    buffer.writeLong(expectedConfigRevision);
    // The draft goes last, so however many bytes the shared draft codec writes, the id and
    // revision always sit at fixed positions before it.
    NavigationProfileBuilderPayloadCodec.writeDraft(buffer, draft);
  }

  private static SetNavigationProfileBuilderConfigPayload read(
      RegistryFriendlyByteBuf buffer) {
    // Java evaluates arguments left to right, so the id, revision and draft are read in the same
    // order write put them.
    return new SetNavigationProfileBuilderConfigPayload(buffer.readVarInt(),
        buffer.readLong(), NavigationProfileBuilderPayloadCodec.readDraft(buffer));
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
