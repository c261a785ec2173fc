/*
 * Works out which controllers in a network snapshot a navigation plan must bind to, and which
 * control domains it must claim. resolve uses select to pick exactly one body-velocity controller
 * and one altitude-hold controller, plus an attitude-hold controller when requested, and stops at
 * the first failure. It then builds the set of participation and axis domains for those nodes and
 * for every distance controller, adding every mouse-flight controller when attitude hold is
 * requested. The outcome is a Result that carries either a NavigationPlanBinding or a non-READY
 * status with a reason string.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class NavigationPlanRequirements {
	private NavigationPlanRequirements() {
	}

	/**
	 * Checks run in a fixed order: velocity, altitude, attitude, the vertical-velocity axis, then
	 * the extra controllers. A missing velocity controller is therefore reported before any
	 * altitude or attitude problem.
	 */
	public static Result resolve(NavigationControlNetworkSnapshot network, boolean requestAttitudeHold) {
		Objects.requireNonNull(network, "network");
		Selection velocity = select(network.controllers(), NavigationControllerKind.BODY_VELOCITY,
				Set.of(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
						NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z));
		if (!velocity.ready()) {
			return velocity.failure();
		}
		Selection altitude = select(network.controllers(), NavigationControllerKind.ALTITUDE_HOLD,
				Set.of(NavigationControlDomain.SemanticAxis.ALTITUDE));
		if (!altitude.ready()) {
			return altitude.failure();
		}
		Selection attitude = null;
		if (requestAttitudeHold) {
			// Attitude hold requests no target axes, so select checks only presence, uniqueness,
			// availability and participation for it.
			attitude = select(network.controllers(), NavigationControllerKind.ATTITUDE_HOLD, Set.of());
			if (!attitude.ready()) {
				return attitude.failure();
			}
		}
		NavigationControllerSnapshot velocityNode = velocity.node();
		NavigationControllerSnapshot altitudeNode = altitude.node();
		// When the velocity controller also supports BODY_VELOCITY_Y, the plan claims that axis
		// too, so a local claim on it fails the plan with the same reason as a blocked X or Z
		// axis.
		boolean suppressVelocityY = velocityNode.capabilities().targetAxes()
				.contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
		if (suppressVelocityY && velocityNode.localAuthority().blockingTargetAxes()
				.contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y)) {
			return Result.failed(Status.LOCAL_AUTHORITY_CONFLICT,
					"local_authority_conflict:" + NavigationControllerKind.BODY_VELOCITY);
		}

		// Domains gathered here become the binding's claimed set: participation for each bound
		// node plus the specific axes that node drives.
		Set<NavigationControlDomain> domains = new HashSet<>();
		if (suppressVelocityY) {
			domains.add(NavigationControlDomain.axis(velocityNode.index(), velocityNode.nodeIncarnation(),
					NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y));
		}
		domains.add(NavigationControlDomain.participation(velocityNode.index(), velocityNode.nodeIncarnation()));
		domains.add(NavigationControlDomain.axis(velocityNode.index(), velocityNode.nodeIncarnation(),
				NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X));
		domains.add(NavigationControlDomain.axis(velocityNode.index(), velocityNode.nodeIncarnation(),
				NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z));
		domains.add(NavigationControlDomain.participation(altitudeNode.index(), altitudeNode.nodeIncarnation()));
		domains.add(NavigationControlDomain.axis(altitudeNode.index(), altitudeNode.nodeIncarnation(),
				NavigationControlDomain.SemanticAxis.ALTITUDE));
		// These stay null without attitude hold; with it, only the attitude node's participation
		// is claimed, not any axis.
		Integer attitudeIndex = null;
		UUID attitudeIncarnation = null;
		if (attitude != null) {
			NavigationControllerSnapshot attitudeNode = attitude.node();
			attitudeIndex = attitudeNode.index();
			attitudeIncarnation = attitudeNode.nodeIncarnation();
			domains.add(NavigationControlDomain.participation(attitudeIndex, attitudeIncarnation));
		}
		// Any number of these controllers is accepted, including none, unlike select's exactly-one
		// rule. A single unavailable or locally blocked one still fails the whole plan.
		for (NavigationControllerSnapshot node : network.controllers()) {
			if (node.kind() != NavigationControllerKind.DISTANCE
					&& (!requestAttitudeHold || node.kind() != NavigationControllerKind.MOUSE_FLIGHT)) {
				continue;
			}
			if (!node.loaded() || !node.linkedToComputer() || node.nodeIncarnation() == null
					|| !node.capabilities().participation()) {
				return Result.failed(Status.UNAVAILABLE_CONTROLLER, "suppressor_unavailable:" + node.kind());
			}
			if (node.localAuthority().blocksParticipation()) {
				return Result.failed(Status.LOCAL_AUTHORITY_CONFLICT,
						"suppressor_local_authority_conflict:" + node.kind());
			}
			domains.add(NavigationControlDomain.participation(node.index(), node.nodeIncarnation()));
		}
		return Result.ready(new NavigationPlanBinding(velocityNode.index(), velocityNode.nodeIncarnation(),
				altitudeNode.index(), altitudeNode.nodeIncarnation(), attitudeIndex, attitudeIncarnation, domains));
	}

	/**
	 * Filters by kind and requires exactly one match: zero gives MISSING_CONTROLLER and two or
	 * more give AMBIGUOUS_CONTROLLER. For example, two ALTITUDE_HOLD nodes yield
	 * "ambiguous_controller:ALTITUDE_HOLD".
	 */
	private static Selection select(List<NavigationControllerSnapshot> controllers,
			NavigationControllerKind requestedKind,
			Set<NavigationControlDomain.SemanticAxis> requestedAxes) {
		List<NavigationControllerSnapshot> matches = new ArrayList<>();
		for (NavigationControllerSnapshot controller : controllers) {
			if (controller.kind() == requestedKind) {
				matches.add(controller);
			}
		}
		if (matches.isEmpty()) {
			return Selection.failed(Result.failed(Status.MISSING_CONTROLLER,
					"missing_controller:" + requestedKind));
		}
		if (matches.size() != 1) {
			return Selection.failed(Result.failed(Status.AMBIGUOUS_CONTROLLER,
					"ambiguous_controller:" + requestedKind));
		}
		NavigationControllerSnapshot node = matches.getFirst();
		// The node must be loaded, linked, have an incarnation, be able to participate and support
		// every requested axis; an empty axis set passes the last test.
		if (!node.loaded() || !node.linkedToComputer() || node.nodeIncarnation() == null
				|| !node.capabilities().participation()
				|| requestedAxes.stream().anyMatch(axis -> !node.capabilities().supports(axis))) {
			return Selection.failed(Result.failed(Status.UNAVAILABLE_CONTROLLER,
					"unavailable_controller:" + requestedKind));
		}
		NavigationLocalAuthoritySnapshot authority = node.localAuthority();
		// A conflict arises when local authority blocks participation or holds any requested
		// target axis.
		if (authority.blocksParticipation()
				|| requestedAxes.stream().anyMatch(authority.blockingTargetAxes()::contains)) {
			return Selection.failed(Result.failed(Status.LOCAL_AUTHORITY_CONFLICT,
					"local_authority_conflict:" + requestedKind));
		}
		return Selection.ready(node);
	}

	public enum Status {
		READY,
		MISSING_CONTROLLER,
		AMBIGUOUS_CONTROLLER,
		UNAVAILABLE_CONTROLLER,
		LOCAL_AUTHORITY_CONFLICT
	}

	/**
	 * The binding is present exactly when status is READY, and reason must be non-null; ready
	 * results use an empty reason.
	 */
	public record Result(Status status, String reason, NavigationPlanBinding binding) {
		public Result {
			Objects.requireNonNull(status, "status");
			reason = Objects.requireNonNull(reason, "reason");
			if ((status == Status.READY) != (binding != null)) {
				throw new IllegalArgumentException("plan requirement result mismatch");
			}
		}

		public boolean ready() {
			return this.status == Status.READY;
		}

		private static Result ready(NavigationPlanBinding binding) {
			return new Result(Status.READY, "", Objects.requireNonNull(binding, "binding"));
		}

		private static Result failed(Status status, String reason) {
			return new Result(status, reason, null);
		}
	}

	/**
	 * Holds either a chosen node or a failure Result; the factories set exactly one of them, and
	 * ready tests the node.
	 */
	private record Selection(NavigationControllerSnapshot node, Result failure) {
		private static Selection ready(NavigationControllerSnapshot node) {
			return new Selection(Objects.requireNonNull(node, "node"), null);
		}

		private static Selection failed(Result failure) {
			return new Selection(null, Objects.requireNonNull(failure, "failure"));
		}

		private boolean ready() {
			return this.node != null;
		}
	}
}
