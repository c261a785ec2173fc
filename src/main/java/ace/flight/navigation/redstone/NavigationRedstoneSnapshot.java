/*
 * Carries the editor's state between server and client: the session, the base revision, the rules
 * and the conflict flag. The compact constructor runs every rule list through validate, so an
 * instance always holds a valid rule list. write and read form a byte format in which the fields
 * must appear in the same order on both sides.
 */
package ace.flight.navigation.redstone;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** Immutable editor state: session, revision, rule list and conflict flag. */
public record NavigationRedstoneSnapshot(
    UUID session, long revision, List<NavigationRedstoneRule> rules, boolean conflict) {
  public NavigationRedstoneSnapshot {
    // A list that is too long, too short or out of order throws IllegalArgumentException when the
    // snapshot is built.
    rules = NavigationRedstoneOutput.validate(rules);
  }

  public void write(RegistryFriendlyByteBuf buf) {
    // The field order here must match read exactly: session, revision, conflict, count, then each
    // rule's kind, waypoint, threshold and two items.
    buf.writeUUID(session);
    buf.writeLong(revision);
    buf.writeBoolean(conflict);
    buf.writeVarInt(rules.size());
    for (NavigationRedstoneRule rule : rules) {
      buf.writeEnum(rule.kind());
      buf.writeVarInt(rule.waypoint());
      buf.writeVarInt(rule.threshold());
      ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, rule.first());
      ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, rule.second());
    }
  }

  public static NavigationRedstoneSnapshot read(RegistryFriendlyByteBuf buf) {
    UUID session = buf.readUUID();
    long revision = buf.readLong();
    boolean conflict = buf.readBoolean();
    int count = buf.readVarInt();
    // The count is checked before any rule is decoded, so a bad count fails early; bad waypoints,
    // thresholds or kind order throw from the rule constructor or validate.
    if (count < NavigationRedstoneOutput.FIXED_RULES || count > NavigationRedstoneOutput.MAX_RULES) {
      throw new IllegalArgumentException("Invalid navigation redstone count");
    }
    ArrayList<NavigationRedstoneRule> rules = new ArrayList<>();
    for (int index = 0; index < count; index++) {
      rules.add(new NavigationRedstoneRule(
          buf.readEnum(NavigationRedstoneRule.Kind.class),
          buf.readVarInt(),
          buf.readVarInt(),
          ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
          ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)));
    }
    return new NavigationRedstoneSnapshot(session, revision, rules, conflict);
  }
}
