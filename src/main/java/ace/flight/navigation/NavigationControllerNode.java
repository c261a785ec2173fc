package ace.flight.navigation;

/**
 * Implemented by navigation controllers that publish settings and input snapshots.
 */
public interface NavigationControllerNode {
    NavigationControllerKind navigationControllerKind();

    NavigationControllerSettings navigationSettingsSnapshot(long gameTime);

    /**
     * Nodes that do not override this report Unknown with a fixed reason instead of live inputs.
     */
    default NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        return new NavigationControllerInputs.Unknown("live_inputs_not_published");
    }
}
