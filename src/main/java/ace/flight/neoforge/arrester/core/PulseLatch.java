package ace.flight.neoforge.arrester.core;

/** Powered edge detector that treats the first observation as a baseline for all faces. */
public final class PulseLatch {
    private boolean initialized, toggleHigh, releaseHigh;

    public record Edges(boolean toggle, boolean release) {}

    /**
     * The first sample after creation or reset reports no edges, so an input already powered does
     * not fire.
     */
    public Edges sample(boolean toggleHigh, boolean releaseHigh) {
        Edges result = new Edges(initialized && toggleHigh && !this.toggleHigh,
                initialized && releaseHigh && !this.releaseHigh);
        this.toggleHigh = toggleHigh;
        this.releaseHigh = releaseHigh;
        initialized = true;
        return result;
    }

    public void reset() {
        initialized = false;
    }
}
