/*
 * Holds a sonic-boom switch, a speed threshold and a volume multiplier, together with the bounds
 * and sanitizers that hosts can apply to incoming values.
 */
package ace.flight.api;

/**
 * Holder of sonic-boom settings.
 */
public interface SonicBoomSettingsHolder {
    boolean DEFAULT_SONIC_BOOM_ENABLED = true;
    double DEFAULT_SONIC_BOOM_SPEED_THRESHOLD = 340.0;
    double MIN_SONIC_BOOM_SPEED_THRESHOLD = 1.0;
    double MAX_SONIC_BOOM_SPEED_THRESHOLD = 10_000.0;
    double DEFAULT_SONIC_BOOM_VOLUME_MULTIPLIER = 1.0;
    double MIN_SONIC_BOOM_VOLUME_MULTIPLIER = 0.0;
    double MAX_SONIC_BOOM_VOLUME_MULTIPLIER = 3.0;

    boolean isSonicBoomEnabled();

    double getSonicBoomSpeedThreshold();

    double getSonicBoomVolumeMultiplier();

    void setSonicBoomSettings(boolean enabled, double speedThresholdMetresPerSecond,
                              double volumeMultiplier);

    /**
     * Non-finite input falls back to 340. Otherwise the magnitude is clamped to [1, 10000], so
     * -500 becomes 500 and 0 becomes 1.
     */
    static double sanitizeSpeedThreshold(double metresPerSecond) {
        if (!Double.isFinite(metresPerSecond)) return DEFAULT_SONIC_BOOM_SPEED_THRESHOLD;
        return Math.max(MIN_SONIC_BOOM_SPEED_THRESHOLD,
                Math.min(MAX_SONIC_BOOM_SPEED_THRESHOLD, Math.abs(metresPerSecond)));
    }

    /**
     * Volume follows the same scheme: NaN gives 1.0, -2 becomes 2, 7 clamps to 3, and 0 stays 0.
     */
    static double sanitizeVolumeMultiplier(double volumeMultiplier) {
        if (!Double.isFinite(volumeMultiplier)) return DEFAULT_SONIC_BOOM_VOLUME_MULTIPLIER;
        return Math.max(MIN_SONIC_BOOM_VOLUME_MULTIPLIER,
                Math.min(MAX_SONIC_BOOM_VOLUME_MULTIPLIER, Math.abs(volumeMultiplier)));
    }
}
