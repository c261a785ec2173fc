/*
 * Builds the list of coordinate variables a profile can reference. The built-in self and self
 * static variables come first, then AFN references for each channel in the given order, and
 * optionally FC map X and Z references. displayName prefixes AFN references whose channel names
 * collide with the built-in source names so the two can be told apart.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;

/** Coordinate-variable catalogue assembled from AFN channel metadata. */
public final class NavigationCoordinateVariables {
    private NavigationCoordinateVariables() {
    }

    public static List<NavigationProfileDefinition.CoordinateVariableReference> available(
            List<NavigationProfileDefinition.AfnChannel> channels) {
        var result = new ArrayList<NavigationProfileDefinition.CoordinateVariableReference>();
        result.addAll(List.of(NavigationProfileDefinition.SelfVariableReference.values()));
        result.addAll(List.of(NavigationProfileDefinition.SelfStaticVariableReference.values()));
        for (var channel : channels) {
            // A scalar channel adds one VALUE reference. Any other channel adds one reference per
            // SelfVariableReference constant, reusing each constant's component.
            if (channel.valueKind() == NavigationProfileDefinition.AfnValueKind.SCALAR) {
                result.add(new NavigationProfileDefinition.AfnVariableReference(
                        channel.name(), NavigationProfileDefinition.AfnVariableComponent.VALUE));
            } else {
                for (var component : NavigationProfileDefinition.SelfVariableReference.values()) {
                    result.add(new NavigationProfileDefinition.AfnVariableReference(
                            channel.name(), component.component()));
                }
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /** Adds the FC map X and Z variables when a source is given. */
    public static List<NavigationProfileDefinition.CoordinateVariableReference> available(
            List<NavigationProfileDefinition.AfnChannel> channels,
            FcMapSource source) {
        // Starts from the channel-only list, so the FC map entries always come last; a null source
        // adds nothing.
        var result = new ArrayList<>(available(channels));
        if (source != null) {
            result.add(new NavigationProfileDefinition.FcMapVariableReference(
                    source, NavigationProfileDefinition.AfnVariableComponent.X));
            result.add(new NavigationProfileDefinition.FcMapVariableReference(
                    source, NavigationProfileDefinition.AfnVariableComponent.Z));
        }
        return List.copyOf(result);
    }

    /** AFN channels named like the built-in "self" and "fcmap" sources get an "AFN: " prefix. */
    public static String displayName(NavigationProfileDefinition.CoordinateVariableReference reference) {
        // Only AFN references whose channel is named exactly self or fcmap get the prefix; every
        // other reference returns its variableName unchanged.
        return reference instanceof NavigationProfileDefinition.AfnVariableReference afn
                && (afn.channelName().equals("self") || afn.channelName().equals("fcmap"))
                ? "AFN: " + reference.variableName()
                : reference.variableName();
    }
}
