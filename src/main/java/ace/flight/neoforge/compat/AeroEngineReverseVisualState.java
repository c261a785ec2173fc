package ace.flight.neoforge.compat;

/** Short-lived reverse animation state for an Aeronautics engine fan. */
public record AeroEngineReverseVisualState(boolean reverse, long receivedAt) {
    /**
     * Valid for ticks 0 to 30 after receipt inclusive; earlier or later times return null, e.g.
     * received at 100 answers up to tick 130.
     */
    public Boolean overrideAt(long gameTime) {
        long age = gameTime - receivedAt;
        return gameTime >= receivedAt && age >= 0L && age <= 30L ? Boolean.valueOf(reverse) : null;
    }
}
