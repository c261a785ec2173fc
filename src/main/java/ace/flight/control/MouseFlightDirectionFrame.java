/*
 * Splits an angular velocity into pitch, yaw and roll rates that stay defined when the nose points
 * straight up or down, and rebuilds world vectors from those rates. The constructor fixes three
 * orthogonal unit axes (forward, a horizontal pitch axis, and levelUp) and the horizontal length
 * of the nose. Yaw is measured about world vertical, so rates and worldMotion are inverses while
 * the nose is more than 2° off vertical. transport, worldAcceleration and rateDerivative add or
 * remove the terms that come from the axes turning as the body rotates.
 */
package ace.flight.control;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Angular-rate frame for continuous mouse steering near vertical. At the poles an Euler yaw axis
 * is singular, so the continuously defined level-up vector provides heading.
 */
public final class MouseFlightDirectionFrame {
    private final Vector3d forward;
    private final Vector3d pitchAxis;
    private final Vector3d levelUp;
    private final double horizontalLength;

    public MouseFlightDirectionFrame(Vector3dc nose, Vector3dc fallbackPitchAxis) {
        this.forward = new Vector3d(nose).normalize();
        // Cosine of the nose elevation: 1 when level, 0 at either pole.
        this.horizontalLength = Math.hypot(forward.x, forward.z);
        this.pitchAxis = forward.cross(new Vector3d(0.0, 1.0, 0.0), new Vector3d());
        // Forward crossed with vertical vanishes at a pole, so the horizontal part of the fallback
        // is used, then world X if that is vertical or zero too.
        if (pitchAxis.lengthSquared() < 1.0E-12) {
            pitchAxis.set(fallbackPitchAxis.x(), 0.0, fallbackPitchAxis.z());
            if (pitchAxis.lengthSquared() < 1.0E-12) pitchAxis.set(1.0, 0.0, 0.0);
        }
        this.pitchAxis.normalize();
        // Unit vector at right angles to the nose in its vertical plane; world vertical equals
        // horizontalLength * levelUp + forward.y * forward.
        this.levelUp = pitchAxis.cross(forward, new Vector3d()).normalize();
    }

    /**
     * Target elevation minus nose elevation in radians; a level direction with the nose 45° up
     * gives -π/4.
     */
    public double elevationError(Vector3dc direction) {
        return Math.atan2(direction.y(), Math.hypot(direction.x(), direction.z()))
            - Math.atan2(forward.y, horizontalLength);
    }

    public Vector3d pitchAxis() {
        return new Vector3d(pitchAxis);
    }

    /**
     * Scaled so that its dot product with an angular velocity equals the yaw value returned by
     * rates.
     */
    public Vector3d headingAxis() {
        return new Vector3d(levelUp).div(headingDenominator());
    }

    public double confidence() {
        return MouseFlightControlMath.horizontalHeadingConfidence(horizontalLength);
    }

    private double headingDenominator() {
        // Floor of sin 2° (about 0.035) keeps heading terms finite at the poles, where they are
        // amplified about 28.6 times.
        return Math.max(Math.sin(Math.toRadians(2.0)), horizontalLength);
    }

    public Vector3d rates(Vector3dc angularVelocity) {
        // Since ω·levelUp = yaw * horizontalLength, dividing recovers the rate about world
        // vertical; roll then removes that yaw's share along the nose.
        double yaw = angularVelocity.dot(levelUp) / headingDenominator();
        return new Vector3d(
            angularVelocity.dot(pitchAxis),
            yaw,
            angularVelocity.dot(forward) - yaw * forward.y
        );
    }

    public Vector3d worldMotion(Vector3dc rates) {
        return new Vector3d(pitchAxis).mul(rates.x()).add(0.0, rates.y(), 0.0).fma(rates.z(), forward);
    }

    /** Acceleration term from the frame's own rotation while the body turns at the actual rate. */
    public Vector3d transport(Vector3dc relativeOmega, Vector3dc actualOmega) {
        Vector3d relative = rates(relativeOmega);
        Vector3d actual = rates(actualOmega);
        // Pitch axis turns with heading only, about world vertical, at the actual yaw rate.
        Vector3d pitchDerivative = new Vector3d(0.0, 1.0, 0.0).cross(pitchAxis).mul(actual.y);
        Vector3d noseDerivative = new Vector3d(actualOmega).cross(forward);
        return pitchDerivative.mul(relative.x).fma(relative.z, noseDerivative);
    }

    public Vector3d worldAcceleration(Vector3dc rateDerivative, Vector3dc actualOmega) {
        return worldMotion(rateDerivative).add(transport(actualOmega, actualOmega));
    }

    /** Converts world-resolved angular acceleration to this frame's rate derivative. */
    public Vector3d rateDerivative(Vector3dc angularAcceleration, Vector3dc angularVelocity) {
        return rates(new Vector3d(angularAcceleration).sub(transport(angularVelocity, angularVelocity)));
    }

    /**
     * Opposes each component along the three orthogonal axes with no division, so it stays finite
     * exactly at the poles.
     */
    public Vector3d poleDamping(Vector3dc angularVelocity, double pitchDamping, double yawDamping, double rollDamping) {
        return new Vector3d(pitchAxis).mul(-pitchDamping * angularVelocity.dot(pitchAxis))
            .fma(-yawDamping * angularVelocity.dot(levelUp), levelUp)
            .fma(-rollDamping * angularVelocity.dot(forward), forward);
    }
}
