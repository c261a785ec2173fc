/*
 * Holds a commanded flap angle, kept inside a validated range, and a lease renewed by game tick;
 * effective returns the command only while the lease is live and the native angle otherwise. Each
 * field is volatile, but the fields are updated separately.
 */
package ace.flight.neoforge.compat;

/**
 * Flap angle command with a two-tick lease.  The target is always clamped to
 * the current range.
 */
public final class SynaxisFlapCommand {
	public record Range(double min, double max) {
		public Range {
			if (!Double.isFinite(min) || !Double.isFinite(max)
				|| min < -180.0 || max > 180.0 || min > max) {
				throw new IllegalArgumentException(
					"Expected -180 <= minimum <= maximum <= 180"
				);
			}
		}

		public double clamp(double angle) {
			return Math.max(min, Math.min(max, angle));
		}
	}

	public static final Range DEFAULT_RANGE = new Range(-45.0, 45.0);

	private volatile Range range = DEFAULT_RANGE;
	private volatile double target;
	private volatile long renewed = Long.MIN_VALUE;
	private volatile boolean active;

	public void target(double angle) {
		if (!Double.isFinite(angle)) return;
		target = range.clamp(angle);
	}

	public double target() {
		// Clamps again on read so the result fits the current range even if the range changed
		// after target was stored.
		return range.clamp(target);
	}

	public Range range() {
		return range;
	}

	public void range(double min, double max) {
		range = new Range(min, max);
		target = range.clamp(target);
	}

	public long leaseAgeTicks(long currentTick) {
		long last = renewed;
		// Returns -1 when the lease is inactive or the tick precedes the last renewal.
		return active && currentTick >= last ? currentTick - last : -1L;
	}

	public void activate(boolean active, long currentTick) {
		if (active) {
			renewed = currentTick;
			this.active = true;
		} else {
			clear();
		}
	}

	/**
	 * Live for ticks 0 to 2 after renewal: renewed at 100, the lease is live at 100, 101 and 102
	 * and lapses at 103.
	 */
	public boolean active(long currentTick) {
		return active
			&& currentTick >= renewed
			&& currentTick - renewed <= 2L;
	}

	public double effective(double nativeAngle, long currentTick) {
		return active(currentTick) ? target() : nativeAngle;
	}

	public void clear() {
		active = false;
		renewed = Long.MIN_VALUE;
	}
}
