package ace.flight.navigation;

/** Infers a stopped simulation from gaps between main and physics activity. */
public final class NavigationSimulationPauseTracker {
	private long lastMainActivityNanos = Long.MIN_VALUE;
	private long lastPhysicsActivityNanos = Long.MIN_VALUE;

	public long observeMain(long nowNanos, long minimumStoppedNanos) {
		return observe(false, nowNanos, minimumStoppedNanos, false);
	}

	public long observePhysics(long nowNanos, long minimumStoppedNanos) {
		return observePhysics(nowNanos, minimumStoppedNanos, false);
	}

	public long observePhysics(long nowNanos, long minimumStoppedNanos, boolean simulationPaused) {
		return observe(true, nowNanos, minimumStoppedNanos, simulationPaused);
	}

	/**
	 * Returns how many nanoseconds to treat as stopped time, or 0 when no pause is seen. The limit
	 * on the threshold keeps the gap comparisons within range.
	 */
	private long observe(boolean physics, long nowNanos, long minimumStoppedNanos, boolean simulationPaused) {
		if (minimumStoppedNanos <= 0L || minimumStoppedNanos > Long.MAX_VALUE / 2L) {
			throw new IllegalArgumentException("minimumStoppedNanos must be in (0, Long.MAX_VALUE / 2]");
		}

		long previousPhysicsActivityNanos = lastPhysicsActivityNanos;
		long compensationNanos = 0L;
		// Nothing is compensated until both main and physics activity have been seen once.
		if (lastMainActivityNanos != Long.MIN_VALUE && lastPhysicsActivityNanos != Long.MIN_VALUE) {
			long mainGap = nowNanos - lastMainActivityNanos;
			long physicsGap = nowNanos - lastPhysicsActivityNanos;
			if (mainGap >= minimumStoppedNanos && physicsGap >= minimumStoppedNanos) {
				// Both sides were idle: count the shared stopped interval once.
				compensationNanos = Math.min(mainGap, physicsGap);
			}
		}
		// A physics callback reporting a pause compensates at least the gap
		// since the previous physics activity.
		if (physics && simulationPaused && previousPhysicsActivityNanos != Long.MIN_VALUE) {
			long pausedPhysicsGap = nowNanos - previousPhysicsActivityNanos;
			if (pausedPhysicsGap > 0L)
				compensationNanos = Math.max(compensationNanos, pausedPhysicsGap);
		}
		// Only the side that reported is stamped, so the other side's gap keeps growing.
		if (physics) lastPhysicsActivityNanos = nowNanos;
		else lastMainActivityNanos = nowNanos;
		return compensationNanos;
	}
}
