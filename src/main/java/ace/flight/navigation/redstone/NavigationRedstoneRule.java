/*
 * An immutable navigation condition: a kind, a waypoint from 1 to 9, a threshold percentage from 0
 * to 99, and two frequency items. The constructor rejects out-of-range values and stores the items
 * as returned by RedstoneOutputChannel.frequencyReference. The accessors hand out copies, so
 * callers cannot change the stored stacks.
 */
package ace.flight.navigation.redstone;

import ace.flight.redstone.output.RedstoneOutputChannel;

import net.minecraft.world.item.ItemStack;

/** A single navigation redstone condition with its two frequency items. */
public record NavigationRedstoneRule(
    NavigationRedstoneRule.Kind kind, int waypoint, int threshold, ItemStack first, ItemStack second) {
  public enum Kind {
    TAKEOFF,
    APPROACH,
    LANDING,
    WAYPOINT_COMPLETE,
    NAVIGATION_COMPLETE,
    PROGRESS
  }

  public NavigationRedstoneRule(Kind kind, int waypoint, int threshold, ItemStack first, ItemStack second) {
    if (kind == null
        || waypoint < 1
        || waypoint > 9
        || threshold < 0
        || threshold > 99) {
      throw new IllegalArgumentException("Invalid navigation redstone condition");
    }
    first = RedstoneOutputChannel.frequencyReference(first);
    second = RedstoneOutputChannel.frequencyReference(second);
    this.kind = kind;
    this.waypoint = waypoint;
    this.threshold = threshold;
    this.first = first;
    this.second = second;
  }

  /**
   * Both item accessors return copies, so changing the returned stack never alters this rule.
   */
  public ItemStack first() {
    return first.copy();
  }

  public ItemStack second() {
    return second.copy();
  }

  public NavigationRedstoneRule withItems(ItemStack first, ItemStack second) {
    return new NavigationRedstoneRule(kind, waypoint, threshold, first, second);
  }

  public static NavigationRedstoneRule empty(Kind kind) {
    // Waypoint 1 and threshold 99 are the smallest valid defaults; a new PROGRESS rule powers once
    // waypoint 1 reaches at least 99%.
    return new NavigationRedstoneRule(kind, 1, 99, ItemStack.EMPTY, ItemStack.EMPTY);
  }
}
