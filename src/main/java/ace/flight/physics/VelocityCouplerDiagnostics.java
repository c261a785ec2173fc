/*
 * Process-wide volatile on/off flag for velocity coupler diagnostics, so a change made on one
 * thread is seen by readers on other threads.
 */
package ace.flight.physics;

public final class VelocityCouplerDiagnostics {
   private static volatile boolean enabled;

   private VelocityCouplerDiagnostics() {}

   public static boolean isEnabled() {
      return enabled;
   }

   public static void setEnabled(boolean enabled) {
      VelocityCouplerDiagnostics.enabled = enabled;
   }
}
