/*
 * A welded group's captured flight body state is exposed through this type. Every instance method
 * forwards unchanged to the wrapped FlightBodySnapshot, so the data and coordinate transforms come
 * from that class. capture always returns a wrapper, while current and between return null when
 * the underlying lookup yields none. The snapshot is fixed at construction and never replaced.
 */
package ace.flight.compat.weld;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.MountedSailGeometry;
import ace.flight.physics.NativeBodyFlapModel;
import ace.flight.structure.FlightBodySnapshot;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Welded-group view of a captured flight body snapshot. */
public final class WeldPhysicsSnapshot {
    /**
     * Set once in the constructor. All queries read through it.
     */
    private final FlightBodySnapshot snapshot;
    private WeldPhysicsSnapshot(FlightBodySnapshot snapshot) { this.snapshot = snapshot; }
    /**
     * Captures the root and its welded bodies from the physics system at the moment of the call.
     */
    public static WeldPhysicsSnapshot capture(ServerSubLevel root, List<ServerSubLevel> bodies, SubLevelPhysicsSystem system) { return new WeldPhysicsSnapshot(FlightBodySnapshot.capture(root, bodies, system)); }
    /**
     * Returns null when there is no current snapshot for root, so callers must check before using
     * it.
     */
    public static WeldPhysicsSnapshot current(Object root) { return wrap(FlightBodySnapshot.current(root)); }
    public static WeldPhysicsSnapshot between(Object from, Object to) { return wrap(FlightBodySnapshot.between(from, to)); }
    /**
     * Turns a null snapshot into a null wrapper instead of a wrapper around null, which would fail
     * on the first call.
     */
    private static WeldPhysicsSnapshot wrap(FlightBodySnapshot snapshot) { return snapshot == null ? null : new WeldPhysicsSnapshot(snapshot); }
    public Map<String, Object> diagnostic() { return snapshot.diagnostic(); }
    public FlightPhysicsController.BodyStateOverride mass() { return snapshot.mass(); }
    public NativeBodyFlapModel.Body airflowBody(Object body) { return snapshot.airflowBody(body); }
    public Vector3d point(Object from, Object to, Vector3d value) { return snapshot.point(from, to, value); }
    public Vector3d vector(Object from, Object to, Vector3d value) { return snapshot.vector(from, to, value); }
    public MountedSailGeometry.Snapshot sail(Object from, Object to, Vector3d center, Vector3d up, IntegratedSailAerodynamics.Sample sample) { return snapshot.sail(from, to, center, up, sample); }
    public IFCCFlapBearing.FlapGeometry flap(Object from, Object to, IFCCFlapBearing.FlapGeometry geometry) { return snapshot.flap(from, to, geometry); }
    public Vector3d pointWorld(Object body, Vector3d point) { return snapshot.pointWorld(body, point); }
    public Vector3d positionWorld() { return snapshot.positionWorld(); }
    public Vector3d rawVelocity() { return snapshot.rawVelocity(); }
    /**
     * The force and the group-center torque are passed through, and the wrapped snapshot produces
     * the torque about the root.
     */
    public Vector3d torqueAtRoot(Vector3dc force, Vector3dc torqueAtGroupCenter) { return snapshot.torqueAtRoot(force, torqueAtGroupCenter); }
    /**
     * The action runs through the wrapped snapshot's own run method.
     */
    public void run(Runnable action) { snapshot.run(action); }
}
