/*
 * Estimates, for the acceleration (index 0) and braking (index 1) directions, how much axial
 * acceleration the vehicle really delivers, and uses that estimate to limit the model's planning
 * budget. Each physics sample goes to observe(), which measures velocity change along the forward
 * axis and resets everything when identity, environment, request or time continuity breaks. For
 * each direction it opens a window, waits out the actuator delay, low-pass filters the response
 * for one second and then records a capacity cap along with the attitude and speed it was measured
 * at. budget() later combines the model probe result with that cap, but only while sameRegime
 * still holds. Evidence older than five seconds demotes a confirmed direction back to the model.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.NavigationVehicleStateSnapshot;

import java.util.Arrays;
import java.util.Objects;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Closed-loop response store. Uncertainty may reduce the operating command; it may never authorize or increase an effect. */
public final class FixedWingDemandResponse {
	/**
	 * RESERVE keeps planning below what the model says it can achieve; RECOVERY_RATE limits how
	 * fast a measured cap may rise, per second of sampled time, while the regime stays the same.
	 */
	public static final double RESERVE = 0.9, RECOVERY_RATE = 0.25;
	public enum State { UNAVAILABLE, VERIFYING, MODEL, SETTLING, CONFIRMED, SHORTFALL }
	public record Evidence(double requested, double modelAchieved, double observed, double planning, State state, String reason) {}
	public record Snapshot(Evidence acceleration, Evidence braking, double responseSeconds) {
		public static final Snapshot UNAVAILABLE = new Snapshot(empty(2.0), empty(2.0), 0.0);
		private static Evidence empty(double requested) { return new Evidence(requested, 0.0, Double.NaN, 0.0, State.UNAVAILABLE, "unavailable"); }
	}

	/**
	 * Each array has one slot per direction, index 0 for acceleration and 1 for braking; an
	 * infinite cap means no measured limit exists yet.
	 */
	private final double[] windowDelay = new double[2], windowLag = new double[2], filtered = new double[2], seconds = new double[2], cap = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY},
			observed = new double[]{Double.NaN, Double.NaN}, excitation = new double[]{Double.NaN, Double.NaN}, previousExcitation = new double[]{Double.NaN, Double.NaN},
			response = new double[]{Double.NaN, Double.NaN}, testedRequest = new double[]{Double.NaN, Double.NaN}, windowRequest = new double[]{Double.NaN, Double.NaN}, windowSpeed = new double[]{Double.NaN, Double.NaN},
			evidenceTime = new double[]{Double.NaN, Double.NaN}, evidenceSpeed = new double[]{Double.NaN, Double.NaN};
	private final String[] windowReason = {"initial", "initial"};
	private final boolean[] sampling = new boolean[2];
	private final Vector3d[] evidenceAxis = new Vector3d[2], evidenceUp = new Vector3d[2];
	private NavigationVehicleStateSnapshot previous;
	private Vector3d previousAxis, previousUp, windowWind;
	private String intervalReason = "initial";
	private Object environmentKey;
	private long topology = -1L, session = -1L, revision = -1L;
	private double previousRequest, previousDelay, intervalRequest = Double.NaN, intervalMeasured = Double.NaN;
	private boolean previousActive, modelKnown;
	private FixedWingAxialDemand demand;

	public record Observation(double excitation, double acceptedAxialRequest, double referenceSpeed, double ageSeconds, boolean revalidationRequired,
			double response, double testedRequest, double settledSeconds, double intervalRequest, double intervalMeasured, String intervalReason,
			boolean applicable, double settlingRemaining, String windowReason) {}

	private double currentSpeed() { return previous == null ? Double.NaN : previous.worldSpeed(); }
	/**
	 * Evidence applies only when the current forward axis is within 5 degrees of the axis at
	 * capture, up is within 10 degrees, speed is within max(2, 20% of capture speed), and the
	 * tested request reached 80% of the current excitation; at capture speed 30 the speed band is
	 * ±6, and at 5 it is ±2.
	 */
	private boolean sameRegime(int i) {
		return previous != null && evidenceAxis[i] != null && previousAxis != null && Double.isFinite(excitation[i]) && testedRequest[i] >= 0.8 * excitation[i] && previousAxis.dot(evidenceAxis[i]) >= Math.cos(Math.toRadians(5.0)) &&
				previousUp != null && evidenceUp[i] != null && previousUp.dot(evidenceUp[i]) >= Math.cos(Math.toRadians(10.0)) && Math.abs(currentSpeed() - evidenceSpeed[i]) <= Math.max(2.0, evidenceSpeed[i] * 0.20);
	}
	public Observation observation(int i) {
		// Seconds since the evidence was captured; NaN when there is no sample or no evidence, and
		// a NaN age never counts as older than 5 s.
		double age = previous == null || !Double.isFinite(evidenceTime[i]) ? Double.NaN : previous.physicsTimeSeconds() - evidenceTime[i];
		boolean applicable = Double.isFinite(cap[i]) && sameRegime(i);
		// Revalidation is needed only once a finite cap exists and it is over 5 s old or no longer
		// applies.
		return new Observation(excitation[i], previousRequest, evidenceSpeed[i], age, Double.isFinite(cap[i]) && (age > 5.0 || !applicable), response[i], testedRequest[i], seconds[i],
				intervalRequest, intervalMeasured, intervalReason, applicable, Math.max(0.0, windowDelay[i] - seconds[i]), windowReason[i]);
	}
	private void clearWindow(int i) {
		filtered[i] = seconds[i] = 0.0; sampling[i] = false; windowRequest[i] = windowSpeed[i] = Double.NaN; windowLag[i] = windowDelay[i] = 0.0;
	}
	/**
	 * Excitation is the smaller of demand and certified achieved capacity, for example requested 3
	 * and achieved 2 gives 2; an uncertified or non-positive direction gives NaN, which
	 * disqualifies its windows.
	 */
	private void model(FixedWingAxialDemand requested, FixedWingDemandProbe.Result result) {
		modelKnown = true;
		for (int i = 0; i < 2; i++) {
			var direction = i == 0 ? result.acceleration() : result.braking();
			excitation[i] = direction.certified() && direction.achieved() > 0.0
					? Math.min(i == 0 ? requested.acceleration() : requested.braking(), direction.achieved()) : Double.NaN;
		}
	}
	/**
	 * reset() writes "reset" as the reason, so the specific reason is written after it.
	 */
	private void invalidate(String reason) { reset(); intervalReason = reason; Arrays.fill(windowReason, reason); }
	/**
	 * Topology, session and revision survive a reset so the next observe() can still compare
	 * against them.
	 */
	public void reset() {
		previous = null; windowWind = previousAxis = previousUp = null; environmentKey = null; previousActive = modelKnown = false;
		intervalReason = "reset"; intervalRequest = intervalMeasured = Double.NaN; demand = null;
		for (int i = 0; i < 2; i++) {
			filtered[i] = seconds[i] = 0.0; cap[i] = Double.POSITIVE_INFINITY; observed[i] = evidenceSpeed[i] = evidenceTime[i] = previousExcitation[i] = excitation[i] = response[i] = testedRequest[i] = windowRequest[i] = windowSpeed[i] = Double.NaN;
			evidenceAxis[i] = evidenceUp[i] = null; sampling[i] = false; windowDelay[i] = windowLag[i] = 0.0; windowReason[i] = "reset";
		}
	}
	/**
	 * Convenience form that declares still air under a fixed environment key.
	 */
	public void observe(NavigationVehicleStateSnapshot vehicle, Vector3d forwardBody, double acceptedAxialRequest, boolean active, FixedWingAxialDemand requested,
			long currentTopology, long currentSession, long currentRevision, double responseSeconds) { observe(vehicle, forwardBody, acceptedAxialRequest, active, requested, currentTopology, currentSession, currentRevision, responseSeconds, new Vector3d(), "declared_zero_wind"); }
	public void observe(NavigationVehicleStateSnapshot vehicle, Vector3d forwardBody, double acceptedAxialRequest, boolean active, FixedWingAxialDemand requested,
			long currentTopology, long currentSession, long currentRevision, double responseSeconds, Vector3d windWorld, Object currentEnvironmentKey) { observe(vehicle, forwardBody, acceptedAxialRequest, active, requested, currentTopology, currentSession, currentRevision, responseSeconds, windWorld, currentEnvironmentKey, null); }
	public void observe(NavigationVehicleStateSnapshot vehicle, Vector3d forwardBody, double acceptedAxialRequest, boolean active, FixedWingAxialDemand requested,
			long currentTopology, long currentSession, long currentRevision, double responseSeconds, Vector3d windWorld, Object currentEnvironmentKey, FixedWingDemandProbe.Result currentModel) {
		// Any unusable sample wipes all windows and caps.
		if (!active || vehicle == null || !vehicle.available() || windWorld == null || !windWorld.isFinite()) { invalidate("inactive_or_missing_sample"); return; }
		// More than 0.1 of wind drift or a changed environment key discards evidence; invalidate
		// nulls windowWind so the next line captures a fresh reference.
		if (windowWind != null && (windowWind.distance(windWorld) > 0.1 || !Objects.equals(environmentKey, currentEnvironmentKey))) invalidate("environment_changed");
		// Only the wind assignment is conditional; the environment key is stored on every call.
		if (windowWind == null) windowWind = new Vector3d(windWorld); environmentKey = currentEnvironmentKey;
		// demand is null after a reset, so the first sample skips the request comparison.
		if (topology != currentTopology || session != currentSession || revision != currentRevision || demand != null && !requested.equals(demand) ||
				previous != null && (!vehicle.structureId().equals(previous.structureId()) || !vehicle.dimensionId().equals(previous.dimensionId()))) invalidate("identity_or_request_changed");
		// Without any model result, raw demand stands in for excitation.
		topology = currentTopology; session = currentSession; revision = currentRevision; demand = requested; if (currentModel != null) model(requested, currentModel); if (!modelKnown) { excitation[0] = requested.acceleration(); excitation[1] = requested.braking(); }
		// World-space forward axis and body-up vector, used to project acceleration and to test
		// attitude continuity.
		Vector3d axis = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(forwardBody)).normalize();
		Vector3d up = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(0.0, 1.0, 0.0));
		double dt = previous == null ? 0.0 : vehicle.physicsTimeSeconds() - previous.physicsTimeSeconds();
		// A repeated physics timestamp is ignored entirely, leaving the previous sample in place.
		if (previous != null && dt == 0.0) return;
		// A gap over 0.25 s, or a negative or non-finite gap, resets state; demand is restored
		// because reset nulls it, and the sample becomes the new baseline.
		if (previous != null && (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25)) { invalidate("physics_time_gap"); demand = requested; dt = 0.0; }
		if (previous != null && dt > 0.0) {
			Vector3d delta = new Vector3d(vehicle.worldVelocityX() - previous.worldVelocityX(), vehicle.worldVelocityY() - previous.worldVelocityY(), vehicle.worldVelocityZ() - previous.worldVelocityZ());
			Vector3d midAxis = new Vector3d(axis).add(previousAxis).normalize();
			// Velocity change is projected on the average of the old and new forward axes; for
			// example 0.1 along the axis over 0.05 s gives 2. The interval is attributed to the
			// request in force at its start.
			double aggregate = delta.dot(midAxis) / dt; intervalRequest = previousRequest; intervalMeasured = aggregate;
			// The Δv rate limit is max(4, twice the larger demand), so demands of 3 and 5 allow up
			// to 10.
			boolean continuous = axis.dot(previousAxis) >= Math.cos(Math.toRadians(5.0)) && up.dot(previousUp) >= Math.cos(Math.toRadians(10.0)) && previousActive && delta.length() / dt <= Math.max(4.0, 2.0 * Math.max(requested.acceleration(), requested.braking()));
			intervalReason = continuous ? "following_request" : "discontinuous_motion";
			for (int i = 0; i < 2; i++) {
				// A positive request accelerates and a negative one brakes, so the sign turns the
				// request into a magnitude for direction i; threshold is 10% of demand clamped to
				// [0.04, 0.5], for example demand 2 gives 0.2 and demand 10 gives 0.5.
				double demandedMagnitude = i == 0 ? requested.acceleration() : requested.braking(), sign = i == 0 ? 1.0 : -1.0, commandedMagnitude = sign * previousRequest,
						threshold = Math.max(0.04, Math.min(0.5, demandedMagnitude * 0.10));
				boolean qualified = continuous && Double.isFinite(previousExcitation[i]) && commandedMagnitude >= Math.max(threshold, 0.8 * previousExcitation[i]);
				// Response is reported for any continuous interval with a command above 0.04, even
				// when it does not qualify for a window.
				response[i] = continuous && commandedMagnitude > 0.04 ? Math.max(0.0, sign * aggregate) : Double.NaN;
				if (!qualified) { clearWindow(i); windowReason[i] = !continuous ? intervalReason : !Double.isFinite(previousExcitation[i]) ? "model_unverified" : "insufficient_request"; continue; }
				double sampleSpeed = vehicle.worldSpeed();
				// A window restarts when the command drops by more than max(0.04, 25% of the
				// window minimum); with a minimum of 2 and a command of 1.4, the drop of 0.6
				// exceeds 0.5.
				if (Double.isFinite(windowRequest[i]) && (windowRequest[i] - commandedMagnitude > Math.max(0.04, windowRequest[i] * 0.25) || windowRequest[i] < 0.8 * previousExcitation[i])) clearWindow(i);
				// A window also restarts if the actuator delay grew by more than max(0.1, 25% of
				// its last value).
				if (Double.isFinite(windowRequest[i]) && previousDelay - windowLag[i] > Math.max(0.1, windowLag[i] * 0.25)) clearWindow(i);
				// The settling delay is fixed at the value in force when the window opens.
				if (!Double.isFinite(windowRequest[i])) { windowRequest[i] = commandedMagnitude; windowSpeed[i] = sampleSpeed; windowDelay[i] = previousDelay; }
				windowLag[i] = previousDelay;
				// The window keeps its weakest command, so testedRequest reflects the least that
				// was ever asked.
				windowRequest[i] = Math.min(windowRequest[i], commandedMagnitude); sampling[i] = true; seconds[i] += dt; windowReason[i] = seconds[i] <= windowDelay[i] ? "executed_actuator_settling" : "collecting_response";
				if (seconds[i] <= windowDelay[i]) continue;
				double latest = Math.max(0.0, sign * aggregate), tau = 0.25;
				// First-order low-pass with a 0.25 s time constant, gain 1 − e^(−dt/τ); dt 0.05
				// gives about 0.181. filtered restarts at 0 in each window.
				filtered[i] += (latest - filtered[i]) * -Math.expm1(-dt / tau);
				// After the delay plus one second, each sample sets the cap to 90% of the filtered
				// response; within the same regime a higher candidate raises the cap by at most
				// RECOVERY_RATE·dt, for example cap 1.0, candidate 1.5 and dt 0.05 gives 1.0125,
				// while lower candidates or a new regime replace the cap at once.
				if (seconds[i] + 1.0e-9 >= windowDelay[i] + 1.0) { boolean local = sameRegime(i); double candidate = 0.9 * filtered[i]; cap[i] = local && !(candidate < cap[i]) ? Math.min(candidate, cap[i] + RECOVERY_RATE * dt) : candidate; observed[i] = filtered[i]; testedRequest[i] = windowRequest[i]; evidenceTime[i] = vehicle.physicsTimeSeconds(); evidenceSpeed[i] = sampleSpeed; evidenceAxis[i] = new Vector3d(axis); evidenceUp[i] = new Vector3d(up); windowReason[i] = "settled_capacity_response"; intervalReason = "settled_capacity_response"; }
			}
		}
		// A non-finite delay becomes infinite, so later windows never finish settling; excitation
		// is copied so the next interval qualifies against the value in force at its start.
		previous = vehicle; previousAxis = axis; previousUp = up; previousRequest = acceptedAxialRequest; previousActive = active; previousDelay = Double.isFinite(responseSeconds) ? Math.max(0.0, responseSeconds) : Double.POSITIVE_INFINITY; System.arraycopy(excitation, 0, previousExcitation, 0, 2);
		// Recaptures wind after a time-gap reset has cleared it.
		if (windowWind == null) windowWind = new Vector3d(windWorld); environmentKey = currentEnvironmentKey;
	}
	/**
	 * Refreshes excitation from the probe before building evidence, so sameRegime sees the current
	 * model.
	 */
	public Snapshot budget(FixedWingAxialDemand requested, FixedWingDemandProbe.Result result, double responseSeconds) {
		model(requested, result);
		return new Snapshot(evidence(0, requested.acceleration(), result.acceleration()), evidence(1, requested.braking(), result.braking()), responseSeconds);
	}
	private Evidence evidence(int i, double demand, FixedWingDemandProbe.Direction model) {
		// Planning is the lowest of demand, 90% of achieved and an applicable cap; for example
		// demand 3, achieved 2.5 and cap 1.8 gives 1.8. An uncertified model plans zero.
		double planning = model.certified() ? Math.min(demand, Math.min(RESERVE * model.achieved(), sameRegime(i) ? cap[i] : Double.POSITIVE_INFINITY)) : 0.0;
		// SHORTFALL means the measured cap is below 90% of what the model and demand together
		// expect.
		State state = !model.certified() || model.achieved() <= 0.0 ? State.VERIFYING
				: !Double.isFinite(cap[i]) || !sameRegime(i) ? (sampling[i] ? State.SETTLING : State.MODEL)
				: (cap[i] < RESERVE * Math.min(demand, model.achieved()) ? State.SHORTFALL : State.CONFIRMED);
		// A confirmed state already implies sameRegime, so this demotion happens only when the
		// evidence has aged past 5 s.
		Observation observation = observation(i); if (state == State.CONFIRMED && observation.revalidationRequired()) state = State.MODEL;
		return new Evidence(demand, model.achieved(), observed[i], planning, state, observation.revalidationRequired() ? "response_revalidation_required" : model.reason());
	}
}
