/*
 * Keeps a process-wide on/off switch for flap diagnostics and a per-caller Gate that holds back
 * repeated log lines. setEnabled bumps a shared generation counter, so any toggle makes every Gate
 * let its next line through.
 */
package ace.flight.physics;

import java.util.Objects;

public final class SynaxisFlapDiagnostics {
   private static volatile boolean enabled;
   private static volatile long generation;

   private SynaxisFlapDiagnostics() {}

   public static boolean isEnabled() {
      return enabled;
   }

   public static void setEnabled(boolean value) {
      generation++;
      enabled = value;
   }

   public static final class Gate {
      /**
       * The Long.MIN_VALUE sentinels never match the live generation, which starts at zero, so a
       * fresh Gate passes its first call while diagnostics are on.
       */
      private long seenGeneration = Long.MIN_VALUE;
      private long lastTick = Long.MIN_VALUE;
      private String lastState;

      // Suppresses repeats of the same state within 10 ticks, unless diagnostics were toggled in between.
      public boolean shouldLog(long tick, String state) {
         if (!enabled) {
            return false;
         }
         long current = generation;
         // Example: state "A" logged at tick 100 blocks "A" at ticks 100 through 109, but lets it
         // through at 110 or at 99, since an earlier tick fails lastTick <= tick.
         if (seenGeneration == current && lastTick <= tick && tick - lastTick < 10
               && Objects.equals(lastState, state)) {
            return false;
         }
         seenGeneration = current;
         lastTick = tick;
         lastState = state;
         return true;
      }
   }
}
