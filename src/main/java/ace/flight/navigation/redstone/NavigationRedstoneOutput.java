/*
 * Owns the terminal's live rule list and maps rule i onto output port rule_i of a 32-port
 * component. Rule lists are checked by validate, then committed through replace only if the
 * component accepts the caller's revision. Each tick, every port asks the signal evaluator for a
 * strength from its rule and the current sample. Fixed-wing takeoff, approach and landing events
 * feed the evaluator's pulse timers. Rules persist as schema-1 NBT, and unreadable data falls back
 * to the defaults.
 */
package ace.flight.navigation.redstone;

import ace.flight.redstone.output.RedstoneOutputChannel;
import ace.flight.redstone.output.RedstoneOutputComponent;
import ace.flight.redstone.output.RedstoneOutputPort;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Up to 32 navigation rules, each driving one redstone output port. */
public final class NavigationRedstoneOutput {
  public static final int FIXED_RULES = 5;
  public static final int MAX_RULES = 32;
  /**
   * There is one port per possible rule; tick relies on the names rule_0 to rule_31 to map a port
   * back to its rule index.
   */
  private final RedstoneOutputComponent component =
      new RedstoneOutputComponent(IntStream.range(0, MAX_RULES).mapToObj(index -> new RedstoneOutputPort(
          "rule_" + index, "screen.create_flight_control.navigation_terminal.redstone.title")).toList());
  private final NavigationRedstoneSignals signals = new NavigationRedstoneSignals();
  private List<NavigationRedstoneRule> rules = defaults();

  /**
   * Each of the first five Kind constants appears once, in enum order, giving the fixed rules.
   */
  public static List<NavigationRedstoneRule> defaults() {
    return IntStream.range(0, FIXED_RULES)
        .mapToObj(index -> NavigationRedstoneRule.empty(NavigationRedstoneRule.Kind.values()[index]))
        .toList();
  }

  /**
   * Each position must hold Kind.values()[min(index, 5)], so the first five are TAKEOFF through
   * NAVIGATION_COMPLETE in order and every later rule is PROGRESS; for example, index 7 gives
   * min(7, 5) = 5, which is PROGRESS. The count must be between 5 and 32.
   */
  public static List<NavigationRedstoneRule> validate(List<NavigationRedstoneRule> input) {
    List<NavigationRedstoneRule> copy = List.copyOf(input);
    if (copy.size() < FIXED_RULES || copy.size() > MAX_RULES) {
      throw new IllegalArgumentException("Invalid rule count");
    }
    for (int index = 0; index < copy.size(); index++) {
      if (copy.get(index).kind() != NavigationRedstoneRule.Kind.values()[Math.min(index, FIXED_RULES)]) {
        throw new IllegalArgumentException("Invalid fixed rule order");
      }
    }
    return copy;
  }

  public long revision() {
    return component.revision();
  }

  public List<NavigationRedstoneRule> rules() {
    return rules;
  }

  /**
   * validate runs first, so a bad list throws IllegalArgumentException before the component is
   * touched; rules change only when the component accepts the revision.
   */
  public boolean replace(long revision, List<NavigationRedstoneRule> value) {
    List<NavigationRedstoneRule> checked = validate(value);
    List<RedstoneOutputChannel> channels = IntStream.range(0, checked.size())
        .mapToObj(index -> {
          NavigationRedstoneRule rule = checked.get(index);
          return new RedstoneOutputChannel("rule_" + index, rule.first(), rule.second(), true);
        })
        .toList();
    if (!component.replace(revision, channels)) {
      return false;
    }
    rules = checked;
    return true;
  }

  public void events(long tick, boolean fixedWing, boolean takeoff, boolean approach, boolean landing) {
    signals.events(tick, fixedWing, takeoff, approach, landing);
  }

  /**
   * The port name's five-character prefix is stripped and the rest parsed as the rule index, such
   * as rule_12 giving 12.
   */
  public void tick(
      ServerLevel level, BlockPos position, NavigationRedstoneSignals.Sample sample) {
    component.tick(
        level,
        position,
        port ->
            signals.strength(
                rules.get(Integer.parseInt(port.substring(5))), level.getGameTime(), sample));
  }

  public void reset() {
    signals.reset();
    component.disconnect();
  }


  /**
   * Empty stacks are saved with saveOptional, and item reads such a tag back as ItemStack.EMPTY.
   */
  public CompoundTag save(HolderLookup.Provider registries) {
    CompoundTag result = new CompoundTag();
    result.putInt("Schema", 1);
    ListTag list = new ListTag();
    for (NavigationRedstoneRule rule : rules) {
      CompoundTag entry = new CompoundTag();
      entry.putString("Kind", rule.kind().name());
      entry.putInt("Waypoint", rule.waypoint());
      entry.putInt("Threshold", rule.threshold());
      entry.put("First", rule.first().saveOptional(registries));
      entry.put("Second", rule.second().saveOptional(registries));
      list.add(entry);
    }
    result.put("Rules", list);
    return result;
  }

  public void load(CompoundTag tag, HolderLookup.Provider registries) {
    // Resetting and installing the defaults first means every early return below leaves a usable
    // default rule list.
    reset();
    replace(revision(), defaults());
    if (tag.isEmpty() || tag.getInt("Schema") != 1 || !tag.contains("Rules", Tag.TAG_LIST)) {
      return;
    }
    ListTag list = (ListTag) tag.get("Rules");
    if (list.size() < FIXED_RULES || list.size() > MAX_RULES || list.getElementType() != Tag.TAG_COMPOUND) {
      return;
    }
    try {
      ArrayList<NavigationRedstoneRule> parsed = new ArrayList<>();
      for (Tag raw : list) {
        CompoundTag entry = (CompoundTag) raw;
        // A rule with any required field missing aborts the load and keeps the defaults, rather
        // than loading a partial list.
        if (!entry.contains("Waypoint", Tag.TAG_INT)
            || !entry.contains("Threshold", Tag.TAG_INT)
            || !entry.contains("First", Tag.TAG_COMPOUND)
            || !entry.contains("Second", Tag.TAG_COMPOUND)) {
          return;
        }
        parsed.add(
            new NavigationRedstoneRule(
                NavigationRedstoneRule.Kind.valueOf(entry.getString("Kind")),
                entry.getInt("Waypoint"),
                entry.getInt("Threshold"),
                item(entry.getCompound("First"), registries),
                item(entry.getCompound("Second"), registries)));
      }
      // An unknown kind name, an out-of-range waypoint or threshold, an unparsable item or a bad
      // rule order all throw IllegalArgumentException, which the catch absorbs.
      replace(revision(), parsed);
    } catch (IllegalArgumentException invalid) {
      // Malformed NBT leaves the default rules in place.
    }
  }

  private static ItemStack item(CompoundTag tag, HolderLookup.Provider registries) {
    return tag.isEmpty()
        ? ItemStack.EMPTY
        : ItemStack.parse(registries, tag)
            .orElseThrow(() -> new IllegalArgumentException("Invalid frequency"));
  }
}
