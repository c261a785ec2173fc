package ace.flight.neoforge.client;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Pure state rules for preserving the world-space camera while permanent aircraft lock is disabled.
 */
final class MouseFlightUnlockedCamera {
    private static final String BACK_THIRD_PERSON = "THIRD_PERSON_BACK";

    private MouseFlightUnlockedCamera() {
    }

    /**
     * Preserve only in back third-person with a local controller, no permanent lock, and no other
     * system owning or releasing the view.
     */
    static boolean shouldPreserveWorldView(boolean hasLocalController,
                                           boolean permanentViewLockEnabled,
                                           String cameraTypeName,
                                           boolean shoulderCameraOwnsView,
                                           boolean fireControlOwnsView,
                                           boolean fireControlReleasePending) {
        return hasLocalController && !permanentViewLockEnabled
                && BACK_THIRD_PERSON.equals(cameraTypeName)
                && !shoulderCameraOwnsView && !fireControlOwnsView && !fireControlReleasePending;
    }

    /**
     * Re-expresses a local look direction from the previous airframe orientation in the current one,
     * so it stays fixed in world space. Frame rotations below the deadzone leave it unchanged.
     */
    static Vector3d compensateLocalLook(Quaterniond currentRenderedOrientation,
                                        Quaterniond previousRenderedOrientation,
                                        Vector3d previousLocalLook,
                                        double renderDeadzoneRadians) {
        // The rotation that maps the previous airframe frame into the current one.
        Quaterniond frameDelta = new Quaterniond(currentRenderedOrientation)
                .invert()
                .mul(previousRenderedOrientation);
        if (quaternionAngle(frameDelta) < renderDeadzoneRadians) {
            return new Vector3d(previousLocalLook);
        }
        // Normalizing stops the look vector's length from drifting over many frames.
        return frameDelta.transform(previousLocalLook, new Vector3d()).normalize();
    }

    private static double quaternionAngle(Quaterniond quaternion) {
        // Taking |w| measures the shorter of the two equivalent rotations, so the angle is in [0,
        // π]. Note that normalize changes the argument in place.
        double absoluteW = Math.max(-1.0, Math.min(1.0, Math.abs(quaternion.normalize().w)));
        return 2.0 * Math.acos(absoluteW);
    }
}
