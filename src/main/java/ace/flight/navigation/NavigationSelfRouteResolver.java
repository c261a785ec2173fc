/*
 * Turns routes that use self references into routes expressed in world terms. resolve replaces
 * each coordinate tied to a SelfVariableReference with vehicle position plus the stored offset,
 * and resolveFrames rotates body-frame waypoints by the vehicle orientation. Both return the route
 * unchanged when usesSelf finds no self use, and otherwise first require an available vehicle
 * whose structure id and dimension match.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Converts self-reference waypoints into world coordinates sampled from the
 * current vehicle state.
 */
public final class NavigationSelfRouteResolver {
	/**
	 * Any resolved coordinate whose absolute value exceeds this bound throws.
	 */
	private static final double MAX_ABSOLUTE_COORDINATE = 30_000_000.0;

	private NavigationSelfRouteResolver() {}

	/**
	 * Builds a new route whose paths keep order and every non-coordinate field; for example x
	 * offset 5 with a self X reference and vehicle x 100 becomes 105.
	 */
	public static NavigationProfileDefinition.WaypointRoute resolve(NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot vehicle, UUID expectedStructureId) {
		Objects.requireNonNull(route, "route");
		// SelfStaticVariableReference and selfOffsetFrame count toward usesSelf, so such routes
		// still demand a matching vehicle even though coordinate leaves their values as they are.
		if (!usesSelf(route)) return route;
		requireVehicle(route, vehicle, expectedStructureId);

		List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>(route.paths().size());
		for (NavigationProfileDefinition.PathEntry path : route.paths()) {
			// Self references are filtered out of the new entry so the resolved values are no
			// longer offsets, while other references, static self ones included, are kept.
			paths.add(new NavigationProfileDefinition.PathEntry(
					new NavigationProfileDefinition.Waypoint(
							coordinate(path.waypoint().x(), path.xReference(), vehicle),
							coordinate(path.waypoint().y(), path.yReference(), vehicle),
							coordinate(path.waypoint().z(), path.zReference(), vehicle)),
					path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(), path.angularVelocityThrottle(),
					path.xReference().filter(value -> !(value instanceof NavigationProfileDefinition.SelfVariableReference)),
					path.yReference().filter(value -> !(value instanceof NavigationProfileDefinition.SelfVariableReference)),
					path.zReference().filter(value -> !(value instanceof NavigationProfileDefinition.SelfVariableReference)),
					path.flightPreset(),
					path.offsetFrame(),
					path.attitudeControl(),
					path.selfOffsetFrame()));
		}
		return new NavigationProfileDefinition.WaypointRoute(route.profileName(), route.dimension(), paths,
				route.endBehavior(), route.hoverAttitude(), route.afnChannels(), route.terminalSlowdown());
	}

	/** Rotates only body-frame offsets. Ordinary world coordinates are kept intact. */
	public static NavigationProfileDefinition.WaypointRoute resolveFrames(NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot vehicle, UUID expectedStructureId) {
		// Same gating and vehicle checks as resolve.
		if (!usesSelf(route)) return route;
		requireVehicle(route, vehicle, expectedStructureId);

		// The snapshot's components are passed in the x, y, z, w order the JOML constructor takes.
		Quaterniond orientation = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW());
		List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>(route.paths().size());
		for (NavigationProfileDefinition.PathEntry path : route.paths()) {
			// Entries not marked body-frame are kept as-is, self references included.
			if (!path.selfOffsetFrame()) {
				paths.add(path);
				continue;
			}
			// The stored waypoint is treated as a body-frame offset and rotated into world axes;
			// the identity quaternion (0, 0, 0, 1) leaves (1, 2, 3) unchanged.
			Vector3d offset = orientation.transform(new Vector3d(path.waypoint().x(), path.waypoint().y(), path.waypoint().z()));
			// The new entry clears offsetFrame and selfOffsetFrame so it is not rotated again, but
			// keeps its x, y and z references, so resolve can still add the vehicle position.
			paths.add(new NavigationProfileDefinition.PathEntry(
					new NavigationProfileDefinition.Waypoint(offset.x, offset.y, offset.z),
					path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(), path.angularVelocityThrottle(),
					path.xReference(), path.yReference(), path.zReference(), path.flightPreset(),
					Optional.empty(), path.attitudeControl(), false));
		}
		return new NavigationProfileDefinition.WaypointRoute(route.profileName(), route.dimension(), paths,
				route.endBehavior(), route.hoverAttitude(), route.afnChannels(), route.terminalSlowdown());
	}

	/**
	 * Throws IllegalArgumentException with a short reason; the route dimension is compared through
	 * its toString against the snapshot's dimensionId.
	 */
	private static void requireVehicle(NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot vehicle, UUID expectedStructureId) {
		if (vehicle == null || !vehicle.available()) {
			throw new IllegalArgumentException("self_vehicle_state_unavailable");
		}
		if (expectedStructureId == null || !expectedStructureId.equals(vehicle.structureId())) {
			throw new IllegalArgumentException("self_vehicle_structure_mismatch");
		}
		if (!route.dimension().toString().equals(vehicle.dimensionId())) {
			throw new IllegalArgumentException("self_vehicle_dimension_mismatch");
		}
	}

	/**
	 * True when any path is body-frame or any of its three coordinates uses either self reference
	 * kind.
	 */
	public static boolean usesSelf(NavigationProfileDefinition.WaypointRoute route) {
		return route.paths().stream().anyMatch(path ->
				path.selfOffsetFrame() || isSelf(path.xReference()) || isSelf(path.yReference()) || isSelf(path.zReference()));
	}

	private static boolean isSelf(Optional<NavigationProfileDefinition.CoordinateVariableReference> reference) {
		return reference.orElse(null) instanceof NavigationProfileDefinition.SelfVariableReference
				|| reference.orElse(null) instanceof NavigationProfileDefinition.SelfStaticVariableReference;
	}

	/**
	 * Only a SelfVariableReference adds a sampled position; no reference or any other kind returns
	 * the offset untouched. A NaN or infinite position makes the sum non-finite and throws, as
	 * does a sum such as 29,999,990 plus 20 going past the bound.
	 */
	private static double coordinate(double offset, Optional<NavigationProfileDefinition.CoordinateVariableReference> reference, NavigationVehicleStateSnapshot vehicle) {
		if (!(reference.orElse(null) instanceof NavigationProfileDefinition.SelfVariableReference self)) return offset;
		double sampled = switch (self) {
			case X -> vehicle.positionX();
			case Y -> vehicle.positionY();
			case Z -> vehicle.positionZ();
		};
		double resolved = sampled + offset;
		if (!Double.isFinite(resolved) || Math.abs(resolved) > MAX_ABSOLUTE_COORDINATE) {
			throw new IllegalArgumentException("self_coordinate_out_of_range");
		}
		return resolved;
	}
}
