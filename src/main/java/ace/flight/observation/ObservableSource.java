package ace.flight.observation;

/**
 * A Flight Control target whose observations can be sampled.
 */
public interface ObservableSource {
    /** Captures the current observation snapshot. */
    ObservableSchema.Snapshot captureObservations();
}
