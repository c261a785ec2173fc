/*
 * Decides whether a short heading-error recovery may continue. allow accepts only inside an 8°
 * heading, 3° track and cross-track corridor, with enough time before the segment end or the
 * ground. It observes for 0.2 s, then needs the error to shrink fast enough to fall below 4° with
 * 0.5 s to spare, and gives up after 0.75 s. seconds keeps growing across calls, even after
 * rejections, until reset.
 */
package ace.flight.navigation;

import java.util.Locale;

final class FixedWingHeadingRecovery {
    private double seconds;
    private double available;
    private double errorRate;
    private boolean active;
    private String reason = "none";

    FixedWingHeadingRecovery() {}

    FixedWingHeadingRecovery(FixedWingHeadingRecovery source) {
        seconds = source.seconds;
        available = source.available;
        errorRate = source.errorRate;
        active = source.active;
        reason = source.reason;
    }


    void reset() {
        errorRate = 0.0;
        available = 0.0;
        seconds = 0.0;
        active = false;
        reason = "none";
    }

    boolean allow(double dt, double error, double growingRate, double trackError,
            double cross, double tolerance, double remaining, double closing,
            double height, double verticalSpeed) {
        errorRate = growingRate;
        // Time left before reaching either the segment end or the ground, whichever comes first.
        available = Math.min(remaining / Math.max(1.0, closing),
                verticalSpeed < -0.1 ? height / -verticalSpeed : Double.POSITIVE_INFINITY);
        if (error > Math.toRadians(8.0) || trackError > Math.toRadians(3.0)
                || cross > tolerance) return reject("outside_corridor");
        if (height <= 3.0 || available <= 1.25) return reject("insufficient_time");
        if (growingRate > Math.toRadians(4.0)) return reject("diverging");
        // Time accrues only on calls that pass the corridor, time and divergence checks.
        seconds += dt;
        if (seconds > 0.750000001) return reject("timeout");
        if (seconds > 0.200000001) {
            if (growingRate >= -Math.toRadians(0.5)) return reject("not_recovering");
            // Example: error 10° shrinking at 4°/s gives 1.5 s, so available must exceed 2.0 s.
            double recoverTime = Math.max(0.0, error - Math.toRadians(4.0)) / -growingRate;
            if (recoverTime + 0.5 >= available) return reject("insufficient_time");
        }
        active = true;
        reason = seconds <= 0.200000001 ? "observing" : "recovering";
        return true;
    }

    private boolean reject(String why) {
        active = false;
        reason = why;
        return false;
    }

    boolean active() { return active; }

    String telemetry() {
        return String.format(Locale.ROOT,
                "headingRecovery=(active=%s,reason=%s,seconds=%.2f,errorRate=%.2f,available=%.2f)",
                active, reason, seconds, Math.toDegrees(errorRate), available);
    }
}
