/*
 * Chooses a flap's target angle from the vehicle's linear and angular acceleration. It builds a
 * forward/up/right frame and converts the accelerations into pitch, roll and yaw demands. It keeps
 * the demand for the flap's role and sums the surfaces' authority, the sign of the effect a
 * deflection would have. It then maps tanh(demand) in that sign onto the range side above or below
 * neutral. Invalid input or near-zero authority returns the neutral angle.
 */
package ace.flight.physics;

import ace.flight.api.IFCCFlapBearing;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class CreativeFlapMotion {
    private CreativeFlapMotion() {
    }

    public static double target(CreativeFlapConfig.Role role, CreativeFlapConfig.Range range,
            IFCCFlapBearing.FlapGeometry geometry, Vector3dc forward, Vector3dc center,
            Vector3dc acceleration, Vector3dc angularAcceleration) {
        Vector3d forwardAxis = new Vector3d(forward);
        Vector3d rotationAxis = vector(geometry.rotationAxis());
        if (!forwardAxis.isFinite() || forwardAxis.lengthSquared() < 1.0e-12
                || !rotationAxis.isFinite() || rotationAxis.lengthSquared() < 1.0e-12
                || !acceleration.isFinite() || !angularAcceleration.isFinite()
                || !Double.isFinite(geometry.currentAngleDeg())) {
            return range.neutral();
        }
        forwardAxis.normalize();
        rotationAxis.normalize();
        // Up is world Y minus its projection on forward; when forward is vertical this vanishes
        // and world Z is projected instead.
        Vector3d upAxis = new Vector3d(0.0, 1.0, 0.0).fma(-forwardAxis.y, forwardAxis);
        if (upAxis.lengthSquared() < 1.0e-12) {
            upAxis.set(0.0, 0.0, 1.0).fma(-forwardAxis.z, forwardAxis);
        }
        upAxis.normalize();
        Vector3d rightAxis = forwardAxis.cross(upAxis, new Vector3d()).normalize();
        // Accelerations are expressed in g, dividing by 9.81.
        double longitudinalG = acceleration.dot(forwardAxis) / 9.81;
        double verticalG = acceleration.dot(upAxis) / 9.81;
        double lateralG = acceleration.dot(rightAxis) / 9.81;
        // Pitch demand mixes angular acceleration about the right axis with vertical g and a
        // quarter of longitudinal g.
        double pitchDemand = angularAcceleration.dot(rightAxis) + verticalG + 0.25 * longitudinalG;
        double rollDemand = angularAcceleration.dot(forwardAxis) + lateralG;
        double yawDemand = angularAcceleration.dot(upAxis) - lateralG;
        double demand = switch (role) {
            case TAIL, CANARD -> pitchDemand;
            case AILERON -> rollDemand;
            case RUDDER -> yawDemand;
        };
        List<IFCCFlapBearing.FlapSurface> surfaces = geometry.surfaces();
        // With no surfaces, one synthetic surface at the rotation anchor is used. Its normal is up
        // (right for rudders) rotated by the current angle, so the role still gets an authority
        // sign.
        if (surfaces.isEmpty()) {
            Vector3d decorativeNormal = new Vector3d(role == CreativeFlapConfig.Role.RUDDER ? rightAxis : upAxis)
                    .rotateAxis(Math.toRadians(geometry.currentAngleDeg()),
                            rotationAxis.x, rotationAxis.y, rotationAxis.z);
            surfaces = List.of(new IFCCFlapBearing.FlapSurface(
                    BlockPos.ZERO,
                    ResourceLocation.fromNamespaceAndPath("create_flight_control", "decorative_surface"),
                    geometry.rotationAnchor(),
                    new Vec3(decorativeNormal.x, decorativeNormal.y, decorativeNormal.z),
                    0.0, 0.0));
        }
        double authority = 0.0;
        for (IFCCFlapBearing.FlapSurface surface : surfaces) {
            Vector3d normal = vector(surface.worldNormal());
            if (!normal.isFinite() || normal.lengthSquared() < 1.0e-12) continue;
            // Rotating by neutral minus current angle measures each surface at its neutral pose,
            // whatever its present deflection.
            normal.normalize().rotateAxis(Math.toRadians(range.neutral() - geometry.currentAngleDeg()),
                    rotationAxis.x, rotationAxis.y, rotationAxis.z);
            // The normal is scaled by −(axis × normal)·forward, giving the push this surface
            // produces along its normal.
            Vector3d pressure = new Vector3d(normal).mul(
                    -rotationAxis.cross(normal, new Vector3d()).dot(forwardAxis));
            authority += switch (role) {
                case TAIL -> -pressure.dot(upAxis);
                case CANARD -> pressure.dot(upAxis);
                case AILERON -> vector(surface.worldCenter()).sub(center).cross(pressure).dot(forwardAxis);
                case RUDDER -> new Vector3d(forwardAxis).negate().cross(pressure).dot(upAxis);
            };
        }
        if (Math.abs(authority) < 1.0e-9) return range.neutral();
        // Example: range −30/0/30, demand 0.5 and negative authority give −tanh(0.5) ≈ −0.462, so
        // the target is about −13.9°.
        double normalized = Math.tanh(demand) * Math.signum(authority);
        return range.neutral() + normalized * (normalized >= 0.0
                ? (range.maximum() - range.neutral())
                : (range.neutral() - range.minimum()));
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }
}
