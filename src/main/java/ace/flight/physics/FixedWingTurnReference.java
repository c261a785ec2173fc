/*
 * Rates a steady level turn at the performance rotation speed. evaluate validates the inputs, then
 * compares 80 percent of the available forward acceleration with the level-flight drag. It bisects
 * the bank for the steepest angle whose drag that acceleration still covers, then asks
 * FixedWingGuidance for the turn radius at that bank. Evaluation adds a reason string and
 * intermediate values for diagnostics, while estimate returns only its Estimate. Cached keeps a
 * result for a few ticks while its inputs stay identical.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.NavigationThrustSnapshot;

import org.joml.Vector3d;

public final class FixedWingTurnReference {
	private FixedWingTurnReference() {
	}

	public enum Status {
		UNAVAILABLE,
		READY,
		POWER_DEFICIT,
		NO_RELIABLE_TURN
	}

	/**
	 * Radius and bank are zero whenever the status is not READY.
	 */
	public record Estimate(Status status, double radius, double bankDegrees) {
		public static Estimate unavailable() {
			return new Estimate(Status.UNAVAILABLE, 0.0, 0.0);
		}
	}

	/**
	 * Diagnostic fields are NaN where the evaluation stopped before computing them.
	 */
	public record Evaluation(
			Estimate estimate,
			String reason,
			double availableAcceleration,
			double levelDragAcceleration,
			double bankLimitDegrees,
			double powerBankDegrees
	) {
	}

	public record Cached(
			Estimate estimate,
			long tick,
			long topology,
			long session,
			FixedWingPerformance.Estimate performance,
			FixedWingManeuverModel.Estimate model,
			double bank
	) {
		public boolean matches(
				long currentTick,
				long currentTopology,
				long currentSession,
				FixedWingPerformance.Estimate currentPerformance,
				FixedWingManeuverModel.Estimate currentManeuver,
				double currentBank
		) {
			// Valid for 5 ticks; the performance and maneuver estimates are compared by identity
			// and the bank exactly, so an equal but newly built estimate misses.
			return currentTick >= tick && currentTick - tick < 5L
					&& topology == currentTopology && session == currentSession
					&& performance == currentPerformance && model == currentManeuver
					&& bank == currentBank;
		}
	}

	public static Estimate estimate(
			FixedWingPerformance.Estimate performance,
			FixedWingManeuverModel.Estimate maneuver,
			NavigationThrustSnapshot propulsion,
			Vector3d longitudinalAxis,
			double bankDegrees
	) {
		return evaluate(
				performance, maneuver, propulsion, longitudinalAxis, bankDegrees).estimate();
	}

	public static Evaluation evaluate(
			FixedWingPerformance.Estimate performance,
			FixedWingManeuverModel.Estimate maneuver,
			NavigationThrustSnapshot propulsion,
			Vector3d longitudinalAxis,
			double bankDegrees
	) {
		if (!performance.ready()
				|| !maneuver.ready()
				|| !Double.isFinite(bankDegrees)
				|| !Double.isFinite(performance.vr())
				|| performance.vr() <= 0.0
				|| maneuver.gravity() <= 0.0
				|| propulsion == null
				|| !propulsion.available()
				|| propulsion.directForce()
				|| Math.abs(propulsion.mass() - maneuver.mass())
						> Math.max(1.0e-6, maneuver.mass() * 0.01)) {
			// Reports the first failing check in this order; a non-finite bank, a non-positive or
			// non-finite rotation speed or non-positive gravity falls through to invalid_input.
			String reason = !performance.ready() ? "performance_unavailable"
					: !maneuver.ready() ? "maneuver_unavailable"
					: propulsion == null || !propulsion.available() ? "thrust_unavailable"
					: propulsion.directForce() ? "direct_force"
					: Math.abs(propulsion.mass() - maneuver.mass())
							> Math.max(1.0e-6, maneuver.mass() * 0.01) ? "mass_mismatch"
							: "invalid_input";
			return new Evaluation(
					Estimate.unavailable(), reason, Double.NaN, Double.NaN,
					Double.NaN, Double.NaN);
		}
		double speed = performance.vr();
		// With unbounded thrust, forwardAcceleration is asked for the demand that covers drag at
		// the requested bank after the 0.8 margin, and at least 1e-6; bounded thrust asks with 0.
		double query = propulsion.hasUnboundedThrust()
				? Math.max(1.0e-6, maneuver.drag(speed, Math.toRadians(bankDegrees))
						/ 0.8)
				: 0.0;
		double availableLongitudinal = 0.8
				* FixedWingManeuverModel.forwardAcceleration(propulsion, longitudinalAxis, maneuver, query);
		double levelDrag = maneuver.drag(speed, 0.0);
		if (!Double.isFinite(availableLongitudinal + levelDrag)) {
			return new Evaluation(
					Estimate.unavailable(), "non_finite_power",
					availableLongitudinal, levelDrag, Double.NaN, Double.NaN);
		}
		// Without enough acceleration even for level flight, no bank is searched.
		if (availableLongitudinal < levelDrag) {
			return new Evaluation(
					new Estimate(Status.POWER_DEFICIT, 0.0, 0.0), "level_power_deficit",
					availableLongitudinal, levelDrag, Double.NaN, Double.NaN);
		}
		FixedWingGuidance.Settings settings = new FixedWingGuidance.Settings(
				performance, maneuver.gravity(), bankDegrees,
				25.0);
		// Bisect for the steepest bank whose drag the available acceleration still covers.
		double low = 0.0;
		// Ten halvings of the guidance bank limit: a 60 degree limit resolves to about 0.06
		// degrees, and low stays 0 if no tested bank keeps drag within the available acceleration.
		double high = FixedWingGuidance.bankLimitRadians(settings, speed);
		double bankLimitDegrees = Math.toDegrees(high);
		for (int iteration = 0; iteration < 10; iteration++) {
			double middle = (low + high) * 0.5;
			if (maneuver.drag(speed, middle) <= availableLongitudinal) {
				low = middle;
			} else {
				high = middle;
			}
		}
		// A usable turn needs a bank of at least 0.1 degrees and some roll authority.
		if (low < Math.toRadians(0.1) || maneuver.rollAcceleration() <= 1.0e-9) {
			String reason = low < Math.toRadians(0.1)
					? "bank_below_threshold"
					: "roll_below_threshold";
			return new Evaluation(
					new Estimate(Status.NO_RELIABLE_TURN, 0.0, 0.0), reason,
					availableLongitudinal, levelDrag, bankLimitDegrees,
					Math.toDegrees(low));
		}
		double reliableBankDegrees = Math.toDegrees(low);
		FixedWingGuidance.Settings reliableSettings = new FixedWingGuidance.Settings(
				performance, maneuver.gravity(), reliableBankDegrees,
				25.0);
		// The radius comes from settings rebuilt with the reliable bank rather than the requested
		// one.
		double radius = FixedWingGuidance.turnRadius(reliableSettings, speed);
		// A non-finite or non-positive radius turns the result into UNAVAILABLE with reason
		// invalid_radius.
		boolean ready = Double.isFinite(radius) && radius > 0.0;
		return new Evaluation(
				ready
						? new Estimate(Status.READY, radius, reliableBankDegrees)
						: Estimate.unavailable(),
				ready ? "reference_available" : "invalid_radius", availableLongitudinal,
				levelDrag, bankLimitDegrees, reliableBankDegrees);
	}
}
