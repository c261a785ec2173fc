package ace.flight.api;

/**
 * Linked swivel controller for an attachment assembled on a rotating swivel.
 *
 * <p>The feature provides its own geometry and target angle.</p>
 */
public interface IFCCDecorativeFlapMount extends IFCCSwivelMount {

    /** Samples the feature's flap geometry at the given partial tick. */
    IFCCFlapBearing.FlapGeometry sampleFCCDecorativeGeometry(double physicsPartialTick);

    /**
     * When false, the target angle setter may have no visible effect.
     */
    boolean isFCCDecorativeRotationAvailable();

    void setFCCDecorativeTargetAngle(double targetAngleDeg);

    default void setFCCDecorativeSpeedRpm(double speedRpm) {
    }

    void setFCCDecorativeControlActive(boolean active);

    boolean isFCCDecorativeControlActive();

    double getFCCDecorativeTargetAngle();

    /** Defaults span a full turn. */
    default double getFCCDecorativeMinimumAngle() {
        return -180.0;
    }

    default double getFCCDecorativeMaximumAngle() {
        return 180.0;
    }
}
