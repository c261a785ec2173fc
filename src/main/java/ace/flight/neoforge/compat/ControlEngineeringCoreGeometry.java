/*
 * Adapts thrust-core frames for an externally supplied force. key bundles facing and offsets into
 * a comparable record used to tie commands to a geometry. supported accepts only frames whose
 * companion offset lies on the facing axis and whose self offset survives a float cast. frame
 * re-expresses a world force as a thrust-core command while keeping the original offsets.
 */
package ace.flight.neoforge.compat;

import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreFrame;
import com.pb7ap8lthh.controlengineering.component.thrustcore.ThrustCoreGeometry;
import com.pb7ap8lthh.controlengineering.integration.synaxis.device.thrustcore.ThrustCorePhysicsControl;

import net.minecraft.core.Direction;

public final class ControlEngineeringCoreGeometry {
    private ControlEngineeringCoreGeometry() {}
    public record Geometry(Direction facing, ThrustCoreGeometry.Vector self, ThrustCoreGeometry.Vector companion) {}

    public static Geometry key(Direction facing, ThrustCoreFrame frame) {
        return new Geometry(facing, frame.selfOffset(), frame.companionOffset());
    }

    /**
     * The residual is the length of the companion offset's component perpendicular to the facing.
     * For facing north (0,0,-1) and companion (0,0,-2), axial is 2 and residual is 0, so the frame
     * is accepted. For companion (1,0,-2), residual is 1, so it is rejected.
     */
    public static boolean supported(Direction facing, ThrustCoreFrame frame) {
        if(!frame.selfOffset().finite() || !frame.companionOffset().finite())
            return false;
        ThrustCoreGeometry.Vector companion = frame.companionOffset();
        ThrustCoreGeometry.Vector forward = new ThrustCoreGeometry.Vector(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        double axial = companion.dot(forward);
        double residual = Math.hypot(companion.x() - forward.x() * axial,
                Math.hypot(companion.y() - forward.y() * axial, companion.z() - forward.z() * axial));
        // A self offset such as 1e39 is a finite double but becomes infinite as a float, which
        // rejects the frame.
        return residual <= 1.0e-9 && Float.isFinite((float) frame.selfOffset().x()) && Float.isFinite((float) frame.selfOffset().y()) &&
                Float.isFinite((float) frame.selfOffset().z());
    }

    public static ThrustCoreFrame frame(Direction facing, ThrustCoreFrame original, double[] force) {
        ThrustCoreGeometry.Basis basis = ThrustCorePhysicsControl.basis(facing);
        ThrustCoreGeometry.Vector f = new ThrustCoreGeometry.Vector(force[0], force[1], force[2]);
        // Each component is the negated projection of the force onto the basis axis for that
        // facing, passed to decompose as horizontal, vertical and thrust.
        ThrustCoreGeometry.Command command = ThrustCoreGeometry.decompose(new ThrustCoreGeometry.Vector(
                -f.dot(basis.horizontal()), -f.dot(basis.vertical()), -f.dot(basis.thrust())));
        return new ThrustCoreFrame(command.thrust(), command.horizontal(), command.vertical(),
                original.selfOffset(), original.companionOffset());
    }
}
