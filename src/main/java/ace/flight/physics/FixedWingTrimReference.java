/*
 * Holds a verified fixed-wing trim solution, the Key of inputs it was verified against and the
 * tick of that check. revalidate rechecks the solution through FixedWingPerformance while the key
 * still matches. revalidateForFlight tries that first, then searches new trim speeds scaled from
 * the previous ground estimate and marks such results with minimumSearchRequired. cached exposes
 * the solution's estimate stamped with the verified tick.
 */
package ace.flight.physics;

import java.util.List;

import org.joml.Vector3d;

public record FixedWingTrimReference(
		FixedWingPerformance.Solution solution,
		FixedWingTrimReference.Key key,
		long verifiedTick,
		boolean minimumSearchRequired
) {
    /**
     * Defaults minimumSearchRequired to false.
     */
    public FixedWingTrimReference(FixedWingPerformance.Solution solution, Key key, long verifiedTick) {
        this(solution, key, verifiedTick, false);
    }
	// Identifies the inputs a trim solution was verified against.
	public record Key(long revision,
					  long sailRevision,
					  long topology,
					  long session,
					  double mass,
					  double gravity,
							  Vector3d forward,
							  java.util.List<String> effectors) {
		/**
		 * Forward and effectors are copied, and the forward accessor returns a copy, so callers
		 * cannot change a stored key.
		 */
		public Key {
			forward = new Vector3d(forward);
			effectors = java.util.List.copyOf(effectors);
		}

		@Override
		public Vector3d forward() {
			return new Vector3d(forward);
		}

		/**
		 * Revisions, topology, session and the ordered effector list must match exactly, forward
		 * must lie within 1e-9, and mass and gravity must pass close; a null key never matches.
		 */
		public boolean compatible(Key current) {
			return current != null
					&& revision == current.revision
					&& sailRevision == current.sailRevision
					&& topology == current.topology
					&& session == current.session
					&& effectors.equals(current.effectors)
					&& forward.distance(current.forward) < 1.0e-9
				&& close(mass, current.mass)
				&& close(gravity, current.gravity);
		}

		/**
		 * The tolerance scales with the left value: for mass 1000 it is 0.1, so 1000.05 matches
		 * and 1000.2 does not; NaN or infinite values never match.
		 */
		private static boolean close(double left, double right) {
			return Double.isFinite(left)
					&& Double.isFinite(right)
					&& Math.abs(left - right) <= Math.max(1.0e-6, Math.abs(left) * 1.0e-4);
		}
	}

	public FixedWingTrimReference revalidate(
			Key current,
			long tick,
			List<FixedWingPerformance.Wing> wings,
			List<FixedWingPerformance.AngleRange> rudders,
			FixedWingPerformance.FlapModel flaps,
			double mass,
			FixedWingPerformance.PassiveModel passive
	) {
		// Never revalidate for a tick older than the verified one.
		if (tick < this.verifiedTick || !key.compatible(current)) {
			return null;
		}
		FixedWingPerformance.Refresh refreshed = FixedWingPerformance.revalidate(
				solution, wings, rudders, flaps, current.forward(), mass, passive);
		return refreshed == null
				? null
				: new FixedWingTrimReference(refreshed.solution(), current, tick, minimumSearchRequired);
	}

	public FixedWingTrimReference revalidateForFlight(
			Key current,
			long tick,
			List<FixedWingPerformance.Wing> wings,
			List<FixedWingPerformance.AngleRange> rudders,
			FixedWingPerformance.FlapModel flaps,
			double mass,
			FixedWingPerformance.PassiveModel passive,
			double airborneSpeed
	) {
		return revalidateForFlight(current, tick, wings, rudders, flaps, mass, passive, airborneSpeed, false);
	}

	public FixedWingTrimReference revalidateForFlight(
			Key current,
			long tick,
			List<FixedWingPerformance.Wing> wings,
			List<FixedWingPerformance.AngleRange> rudders,
			FixedWingPerformance.FlapModel flaps,
			double mass,
			FixedWingPerformance.PassiveModel passive,
			double airborneSpeed,
			boolean failureRecovery
	) {
		// The same tick and key gate as revalidate, applied before the fallback search as well.
		if (tick < this.verifiedTick || !key.compatible(current)) {
			return null;
		}
		FixedWingTrimReference conventional = revalidate(current, tick, wings, rudders, flaps, mass, passive);
		if (conventional != null) {
			return conventional;
		}
		FixedWingPerformance.Estimate ground = solution.estimate();
		// The flight fallback needs a usable previous ground estimate and speed.
		if (!ground.ready()
				|| !Double.isFinite(ground.v1())
				|| ground.v1() <= 0.0
				|| !Double.isFinite(ground.vr())
				|| ground.vr() < 1.2 * ground.v1()
				|| !Double.isFinite(airborneSpeed)
				|| airborneSpeed < 0.0
		) {
			return null;
		}
		// Try the lowest rotation speed above the previous one first, then the highest the checked speed allows.
		double checkedSpeed = failureRecovery
				? Math.max(airborneSpeed, ground.vr() * 1.05 * 1.05)
				: airborneSpeed;
		// The 1.05 margin keeps rotation below the checked speed, capped at 512; with v1 20, vr 30
		// and airborne speed 40, maximumRotation is about 38.1 and lower is 31.5.
		double maximumRotation = Math.min(
				512.0,
				checkedSpeed / 1.05);
		if (maximumRotation <= ground.vr()
				|| !FixedWingPerformance.trimsAtFlightSpeed(
						checkedSpeed, wings, rudders, flaps, current.forward(), mass, passive)) {
			return null;
		}
		double lower = Math.min(
				maximumRotation,
				ground.vr() * 1.05);
		// Both stage speeds scale by the same ratio; since vr is at least 1.2 times v1, second
		// equals rotation, so the example tries 21 and 31.5, then about 25.4 and 38.1.
		for (double rotation : new double[]{ lower, maximumRotation }) {
			double ratio = rotation / ground.vr();
			double first = ground.v1() * ratio;
			double second = Math.max(
					rotation,
					first * 1.2);
			FixedWingPerformance.Solution flight = FixedWingPerformance.trimAtSpeeds(
					first, second, wings, rudders, flaps, current.forward(), mass, passive);
			if (flight != null) {
				// Results from this search are flagged with minimumSearchRequired.
				return new FixedWingTrimReference(flight, current, tick, true);
			}
			// With failureRecovery and airborne speed 0, the checked speed is 33.075, both
			// candidates are 31.5, and one attempt is made.
			if (lower == maximumRotation) {
				break;
			}
		}
		return null;
	}

	/**
	 * The estimate is stamped with the tick of the last successful verification.
	 */
	public FixedWingPerformance.CachedEstimate cached() {
		return new FixedWingPerformance.CachedEstimate(solution.estimate(), verifiedTick);
	}
}
