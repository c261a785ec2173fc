/*
 * Turns a rule and a per-tick Sample into a redstone strength of 15 or 0. Takeoff, approach and
 * landing are short pulses, started by events and timed against the game tick. The completion and
 * progress kinds are read straight from the sample. A finished route that flies through its final
 * waypoint counts as complete for both completion kinds.
 */
package ace.flight.navigation.redstone;

import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTaskPhase;

import java.util.Arrays;

/** Evaluates navigation rules against one sample; fixed-wing events produce short pulses. */
public final class NavigationRedstoneSignals {
  public static final int PULSE_TICKS = 2;
  /**
   * Indexed by Kind ordinal, so TAKEOFF, APPROACH and LANDING map to 0, 1 and 2; each entry holds
   * the first tick at which that pulse is off.
   */
  private final long[] pulseUntil = new long[3];

  public NavigationRedstoneSignals() {
    reset();
  }

  public void reset() {
    // Long.MIN_VALUE makes tick < pulseUntil false for any tick, so no pulse is active.
    Arrays.fill(pulseUntil, Long.MIN_VALUE);
  }

  public void events(long tick, boolean fixedWing, boolean takeoff, boolean approach, boolean landing) {
    if (!fixedWing) {
      return;
    }
    if (takeoff) {
      // An event at tick 100 stores 102, so the pulse powers ticks 100 and 101 and is off at 102.
      pulseUntil[0] = tick + PULSE_TICKS;
    }
    if (approach) {
      pulseUntil[1] = tick + PULSE_TICKS;
    }
    if (landing) {
      pulseUntil[2] = tick + PULSE_TICKS;
    }
  }

  /**
   * True only for a COMPLETED phase, a checkpoint matching the slot, and a waypoint-route profile
   * set to fly through its final waypoint.
   */
  public static boolean completedFlyThrough(
      NavigationProfileSlotSnapshot slot,
      NavigationTaskPhase phase,
      NavigationCompletionCheckpoint checkpoint) {
    if (phase != NavigationTaskPhase.COMPLETED
        || checkpoint == null
        || !checkpoint.matches(slot)) {
      return false;
    }
    NavigationProfileDefinition profile = slot.definition().orElse(null);
    return profile != null
        && profile.isWaypointRoute()
        && profile.waypointRoute().flyThroughFinalWaypoint();
  }

  public record Sample(
      boolean profileValid,
      boolean fixedWing,
      boolean progressAvailable,
      int waypoint,
      int waypointCount,
      double percent,
      boolean flightComplete,
      boolean flyThroughComplete) {
    /**
     * The shorter constructor sets flyThroughComplete to false.
     */
    public Sample(
        boolean profileValid,
        boolean fixedWing,
        boolean progressAvailable,
        int waypoint,
        int waypointCount,
        double percent,
        boolean flightComplete) {
      this(
          profileValid,
          fixedWing,
          progressAvailable,
          waypoint,
          waypointCount,
          percent,
          flightComplete,
          false);
    }

    public Sample {
      // NaN, infinities and values outside 0 to 100 are rejected, so strength can compare percent
      // directly.
      if (!Double.isFinite(percent) || percent < 0D || percent > 100D) {
        throw new IllegalArgumentException("Invalid progress");
      }
    }
  }

  public int strength(NavigationRedstoneRule rule, long tick, Sample sample) {
    if (!sample.profileValid()) {
      return 0;
    }
    // This holds only at the last waypoint; for example, with waypointCount 4 it needs waypoint 4.
    boolean finalFlyThrough = sample.flyThroughComplete()
        && sample.waypoint() > 0
        && sample.waypoint() == sample.waypointCount();
    boolean powered =
        switch (rule.kind()) {
          case TAKEOFF, APPROACH, LANDING ->
              sample.fixedWing() && tick < pulseUntil[rule.kind().ordinal()];
          case WAYPOINT_COMPLETE ->
              finalFlyThrough || sample.progressAvailable() && sample.percent() > 99D;
          case NAVIGATION_COMPLETE ->
              finalFlyThrough
                  || (sample.fixedWing()
                      ? sample.flightComplete()
                      : sample.progressAvailable()
                          && sample.waypoint() == sample.waypointCount()
                          && sample.percent() > 99D);
          // The threshold is inclusive: a threshold of 50 powers at exactly 50%, while the
          // completion kinds need strictly more than 99%.
          case PROGRESS ->
              sample.progressAvailable()
                  && sample.waypoint() == rule.waypoint()
                  && sample.percent() >= rule.threshold();
        };
    return powered ? 15 : 0;
  }
}
