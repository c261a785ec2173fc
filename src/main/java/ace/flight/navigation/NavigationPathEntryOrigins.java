/*
 * Remembers the vehicle position at which each path of a waypoint route was entered and turns
 * self-static coordinate references into absolute coordinates relative to that point. enter
 * records the origin for a path index; resolve builds a new route in which each self-static axis
 * becomes origin plus the stored offset and that reference is dropped, while other references pass
 * through unchanged.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

final class NavigationPathEntryOrigins {
 private final Map<Integer, NavigationProfileDefinition.Waypoint> entered = new HashMap<>();

 void enter(int pathIndex, NavigationVehicleStateSnapshot state) {
  if (pathIndex < 0 || !state.available()) throw new IllegalArgumentException("invalid_self_static_entry");
  // Entering the same index again overwrites its origin.
  entered.put(pathIndex, position(state));
 }

 NavigationPathEntryOrigins() {

 }

 NavigationPathEntryOrigins(NavigationPathEntryOrigins origins) {
  // Copies the map entries, so later enter calls on either instance do not affect the other.
  entered.putAll(origins.entered);
 }

 NavigationProfileDefinition.WaypointRoute resolve(NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot state) {
  // Routes with no self-static reference are returned as the same object.
  if (route.paths().stream().noneMatch(NavigationPathEntryOrigins::usesStatic))
   return route;
  var paths = new ArrayList<NavigationProfileDefinition.PathEntry>(route.paths().size());
  for (int index = 0; index < route.paths().size(); index++) {
   var path = route.paths().get(index);
   // Paths never entered fall back to the current position.
   var origin = entered.getOrDefault(index, position(state));
   paths.add(new NavigationProfileDefinition.PathEntry(
    new NavigationProfileDefinition.Waypoint(
     coordinate(path.waypoint().x(), path.xReference(), origin),
     coordinate(path.waypoint().y(), path.yReference(), origin),
     coordinate(path.waypoint().z(), path.zReference(), origin)
    ), path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(), path.angularVelocityThrottle(),
    withoutStatic(path.xReference()),
    withoutStatic(path.yReference()), withoutStatic(path.zReference()), path.flightPreset(), path.offsetFrame(), path.attitudeControl(), path.selfOffsetFrame()));
  }
  return new NavigationProfileDefinition.WaypointRoute(
   route.profileName(), route.dimension(), paths, route.endBehavior(), route.hoverAttitude(),
   route.afnChannels(), route.terminalSlowdown());
 }

 private static boolean usesStatic(NavigationProfileDefinition.PathEntry path) {
  return Stream.of(path.xReference(), path.yReference(), path.zReference()).flatMap(Optional::stream)
   .anyMatch(NavigationProfileDefinition.SelfStaticVariableReference.class::isInstance);
 }

 private static Optional<NavigationProfileDefinition.CoordinateVariableReference>
 withoutStatic(Optional<NavigationProfileDefinition.CoordinateVariableReference> reference) {
  return reference.filter(value -> !(value instanceof NavigationProfileDefinition.SelfStaticVariableReference));
 }

 private static NavigationProfileDefinition.Waypoint position(NavigationVehicleStateSnapshot state) {
  return new NavigationProfileDefinition.Waypoint(state.positionX(), state.positionY(), state.positionZ());
 }

 private static double coordinate(
  double offset, Optional<NavigationProfileDefinition.CoordinateVariableReference> reference,
  NavigationProfileDefinition.Waypoint origin) {
  // Absent or non-static references keep the offset as the coordinate; the switch shows the static
  // reference is an enum with X, Y and Z.
  if (!(reference.orElse(null) instanceof NavigationProfileDefinition.SelfStaticVariableReference staticReference))
   return offset;
  double base = switch (staticReference) {
   case X -> origin.x();
   case Y -> origin.y();
   case Z -> origin.z();
  };
  var value = offset + base;
  // Rejects NaN, infinity or magnitudes beyond 3.0E7, e.g. origin 29,999,995 plus offset 10
  // throws.
  if (!Double.isFinite(value) || Math.abs(value) > 3.0E7D)
   throw new IllegalArgumentException("self_static_coordinate_out_of_range");
  return value;
 }
}
