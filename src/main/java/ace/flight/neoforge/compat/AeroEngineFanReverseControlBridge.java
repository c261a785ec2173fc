/*
 * Contract for renewing, releasing and querying flight-control reverse control on an engine fan,
 * plus applying reverse visual state.
 */
package ace.flight.neoforge.compat;

public interface AeroEngineFanReverseControlBridge {
    void cfc$renewFCCReverseControl(boolean reversed, boolean attemptReverse);
    void cfc$releaseFCCReverseControl();
    boolean cfc$isFCCReverseControlActive();
    boolean cfc$isFCCReverseDesired();

    void cfc$readReverseVisualState(boolean reversed, boolean shouldBeActivated);
}
