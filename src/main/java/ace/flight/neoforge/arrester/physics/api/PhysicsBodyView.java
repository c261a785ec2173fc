/*
 * Read-only state of one physics body: mass, inertia tensor, linear and angular velocity, plus
 * conversions of positions and directions between world space and the model and body frames.
 */
package ace.flight.neoforge.arrester.physics.api;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface PhysicsBodyView {

    boolean isEmpty();

    double mass();

    Matrix3dc inertiaTensor();

    Vector3dc velocity();

    Vector3dc omega();

    Vector3d modelToWorldPosition(Vector3dc modelPos);

    Vector3d worldToModelPosition(Vector3dc worldPos);

    Vector3d bodyToWorldPosition(Vector3dc bodyPos);

    Vector3d worldToBodyPosition(Vector3dc worldPos);

    Vector3d bodyToWorldDirection(Vector3dc bodyDir);

    Vector3d worldToBodyDirection(Vector3dc worldDir);
}
