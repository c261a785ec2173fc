package ace.flight.api;

/**
 * Marks lifting-gas volumes that can report whether their buoyancy responds instantly.
 */
public interface IFCCInstantLiftingGasBalloon {
    /**
     * Hosts answer per call, so availability can change at runtime.
     */
    boolean isFCCInstantLiftingGasResponseAvailable();
}
