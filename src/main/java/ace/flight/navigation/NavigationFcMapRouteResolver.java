/*
 * Rewrites the coordinates of a waypoint route whose per-axis variable references point at a map
 * source. usesFcMap detects whether any map reference exists. authorized checks every map
 * reference against one allowed source and the route's dimension. resolve samples each referenced
 * source through the caller's sampler, adds the sampled X or Z to the literal coordinate and drops
 * the map references. rebind points every map reference at a new source and keeps the literals.
 * Both go through transform, which returns the route untouched when it has no map references and
 * otherwise rebuilds each path entry with all its other fields copied.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.world.phys.Vec3;

public final class NavigationFcMapRouteResolver {
    private NavigationFcMapRouteResolver() {}

    /**
     * True when at least one x, y or z reference of any path is a map reference; absent Optionals
     * are skipped by the flatMap.
     */
    public static boolean usesFcMap(NavigationProfileDefinition.WaypointRoute route) {
        return route.paths().stream().flatMap(path -> Stream.of(
                        path.xReference(), path.yReference(), path.zReference()))
                .flatMap(Optional::stream)
                .anyMatch(NavigationProfileDefinition.FcMapVariableReference.class::isInstance);
    }

    /**
     * Uses allMatch over the filtered stream, so a route with no map references counts as
     * authorized; otherwise each map reference must equal the given authority and its source
     * dimension must equal the route dimension.
     */
    public static boolean authorized(NavigationProfileDefinition.WaypointRoute route, FcMapSource authority) {
        return route.paths().stream().flatMap(path -> Stream.of(
                        path.xReference(), path.yReference(), path.zReference()))
                .flatMap(Optional::stream)
                .filter(NavigationProfileDefinition.FcMapVariableReference.class::isInstance)
                .map(NavigationProfileDefinition.FcMapVariableReference.class::cast)
                .allMatch(reference -> reference.source().equals(authority)
                        && reference.source().dimension().equals(route.dimension()));
    }

    public static NavigationProfileDefinition.WaypointRoute resolve(
            NavigationProfileDefinition.WaypointRoute route, Function<FcMapSource, Vec3> sampler) {
        // The cache lives only for this call, so a later resolve samples again, and a sampler
        // returning null throws NullPointerException with "fcmap_no_map_point".
        var samples = new HashMap<FcMapSource, Vec3>();
        // The reference mapper removes map references and keeps other kinds, so the result no
        // longer depends on the map; the coordinate function below computes the new literal from
        // the original reference.
        return transform(route, reference -> reference.filter(value ->
                        !(value instanceof NavigationProfileDefinition.FcMapVariableReference)),
                (literal, reference) -> {
                    // An absent or non-map reference leaves the literal as it is.
                    if (!(reference.orElse(null)
                            instanceof NavigationProfileDefinition.FcMapVariableReference fcMapReference)) return literal;
                    // The dimension is checked before any sampling, so a wrong-dimension reference
                    // never calls the sampler.
                    if (!fcMapReference.source().dimension().equals(route.dimension())) throw new IllegalArgumentException("fcmap_wrong_dimension");
                    // Each map source is sampled once per resolve.
                    var point = samples.computeIfAbsent(fcMapReference.source(), source ->
                            Objects.requireNonNull(sampler.apply(source), "fcmap_no_map_point"));
                    // Only x and z of the sampled point are validated, because only those are ever
                    // added below; each must be finite with magnitude at most 3.0E7.
                    if (!Double.isFinite(point.x) || !Double.isFinite(point.z)
                            || Math.abs(point.x) > 3.0E7
                            || Math.abs(point.z) > 3.0E7)
                        throw new IllegalArgumentException("fcmap_invalid_point");
                    // The literal acts as an offset: component X adds point.x and any other
                    // component adds point.z, e.g. literal 5 with X and point.x 100 gives 105.
                    var value = literal + (fcMapReference.component()
                            == NavigationProfileDefinition.AfnVariableComponent.X ? point.x : point.z);
                    // The sum is range-checked again, e.g. literal 1.0E7 plus point.z 2.5E7 gives
                    // 3.5E7 and throws.
                    if (!Double.isFinite(value) || Math.abs(value) > 3.0E7)
                        throw new IllegalArgumentException("fcmap_coordinate_out_of_range");
                    return value;
                });
    }

    /**
     * Every map reference gets the new source with its component kept, non-map references stay,
     * and literals are returned unchanged; a route without map references comes back as the same
     * instance.
     */
    public static NavigationProfileDefinition.WaypointRoute rebind(
            NavigationProfileDefinition.WaypointRoute route, FcMapSource source) {
        return transform(route, reference -> reference.map(value ->
                        value instanceof NavigationProfileDefinition.FcMapVariableReference fcMapReference
                                ? new NavigationProfileDefinition.FcMapVariableReference(source, fcMapReference.component())
                                : value),
                (literal, reference) -> literal);
    }

    /**
     * Both functions receive the original references: coordinate computes each axis value from the
     * literal and its reference, while references produces the reference stored in the rebuilt
     * entry.
     */
    private static NavigationProfileDefinition.WaypointRoute transform(
            NavigationProfileDefinition.WaypointRoute route,
            Function<Optional<NavigationProfileDefinition.CoordinateVariableReference>,
                    Optional<NavigationProfileDefinition.CoordinateVariableReference>> references,
            Coordinate coordinate) {
        // Returning the input here means the sampler is never called and no copy is made for
        // routes without map references.
        if (!usesFcMap(route)) return route;
        var paths = new ArrayList<NavigationProfileDefinition.PathEntry>();
        // Only the waypoint and the three references change; pitch, roll, yaw, throttles, preset
        // and frames are carried over in the constructor's argument order.
        for (var path : route.paths()) paths.add(new NavigationProfileDefinition.PathEntry(
                new NavigationProfileDefinition.Waypoint(
                        coordinate.resolve(path.waypoint().x(), path.xReference()),
                        coordinate.resolve(path.waypoint().y(), path.yReference()),
                        coordinate.resolve(path.waypoint().z(), path.zReference())),
                path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(),
                path.angularVelocityThrottle(), references.apply(path.xReference()),
                references.apply(path.yReference()), references.apply(path.zReference()),
                path.flightPreset(), path.offsetFrame(), path.attitudeControl(), path.selfOffsetFrame()));
        // All route-level fields are carried over; only the path list is replaced.
        return new NavigationProfileDefinition.WaypointRoute(route.profileName(), route.dimension(),
                paths, route.endBehavior(), route.hoverAttitude(), route.afnChannels(), route.terminalSlowdown());
    }

    /**
     * Maps one axis literal and its original reference to the coordinate stored in the rebuilt
     * waypoint.
     */
    private interface Coordinate {
        double resolve(double literal, Optional<NavigationProfileDefinition.CoordinateVariableReference> reference);
    }
}
