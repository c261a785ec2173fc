package ace.flight.navigation;

/** Thrown when fixed-wing trim is unavailable. */
public final class FixedWingReferenceUnavailableException
        extends IllegalStateException {
    public FixedWingReferenceUnavailableException() {
        // The message is a fixed machine-readable code.
        super("fixed_wing_trim_unavailable");
    }
}
