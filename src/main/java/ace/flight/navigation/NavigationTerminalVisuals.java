/*
 * Derives the terminal's animation state from the task phase: whether it is working, which of
 * seven frames to draw, a 0–3 progress step, and a pointer angle.
 */
package ace.flight.navigation;

public final class NavigationTerminalVisuals {

    public static final int FRAME_TICKS = 4;
    public static final double REST_YAW = -Math.PI / 8.0D;

    private NavigationTerminalVisuals() {
    }

    public static boolean working(boolean profileLoaded, NavigationTaskPhase phase) {
        return profileLoaded
                && (phase == NavigationTaskPhase.RUNNING
                || phase == NavigationTaskPhase.HOLDING);
    }

    /**
     * tick/4 mod 7 gives 0–6, and 0 is shown as 7, so frames run 7,1..6. Ticks 0–3 give 7, ticks
     * 4–7 give 1, and negative ticks clamp to 0.
     */
    public static int frame(long animationTick) {
        int frame = (int) ((Math.max(0L, animationTick) / FRAME_TICKS) % 7L);
        return frame == 0 ? 7 : frame;
    }

    /**
     * A completed phase is always 3. A running or holding phase steps at 33, 66 and 99 percent,
     * and a NaN percentage gives 0.
     */
    public static int progress(boolean profileLoaded, NavigationTaskPhase phase,
                               double percentComplete) {
        if (!profileLoaded) {
            return 0;
        }
        if (phase == NavigationTaskPhase.COMPLETED) {
            return 3;
        }
        if ((phase != NavigationTaskPhase.RUNNING && phase != NavigationTaskPhase.HOLDING)
                || !Double.isFinite(percentComplete)) {
            return 0;
        }
        if (percentComplete >= 99.0D) {
            return 3;
        }
        if (percentComplete >= 66.0D) {
            return 2;
        }
        return percentComplete >= 33.0D ? 1 : 0;
    }

    /**
     * Subtracting the negative REST_YAW adds π/8. For a pointer at x=0, z=-1, atan2(0,1)=0, so the
     * result is π/8.
     */
    public static double pointerRotation(double localX, double localZ) {
        if (!Double.isFinite(localX) || !Double.isFinite(localZ)
                || Math.hypot(localX, localZ) < 1.0E-7D) {
            return 0.0D;
        }
        return Math.atan2(-localX, -localZ) - REST_YAW;
    }
}
