/*
 * Receives a world-space force applied at a body-local point.
 */
package ace.flight.neoforge.arrester.physics.api;

import org.joml.Vector3dc;

@FunctionalInterface
public interface PhysicsForceSink {

    void applyWorldForceAtLocalPoint(Vector3dc worldForce, Vector3dc localPos);
}
