/*
 * Supplies the current forward-reference snapshot; the default refresh just returns that same
 * snapshot.
 */
package ace.flight.navigation;

public interface NavigationForwardReferenceProvider {
    NavigationForwardReferenceSnapshot navigationForwardReferenceSnapshot();

    default NavigationForwardReferenceSnapshot refreshNavigationForwardReferenceSnapshot() {
        return navigationForwardReferenceSnapshot();
    }
}
