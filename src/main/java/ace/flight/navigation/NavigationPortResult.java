/*
 * Outcome of offering navigation commands to a port: ACCEPTED, BLOCKED or FAILED, whether the port
 * participates, and a staged commit to run later. The constructor lets only ACCEPTED results
 * report participation or carry a commit other than NOOP. commitAccepted runs the staged action
 * for accepted results and throws for any other status.
 */
package ace.flight.navigation;

import java.util.Objects;

public record NavigationPortResult(NavigationPortResult.Status status, boolean participating,
		NavigationPortCommit stagedCommit) {
	public NavigationPortResult {
		Objects.requireNonNull(status, "status");
		Objects.requireNonNull(stagedCommit, "stagedCommit");
		if (status != Status.ACCEPTED && participating) {
			throw new IllegalArgumentException("only accepted results may report participation");
		}
		// The check is by reference: a non-accepted result must hold the shared NOOP instance
		// itself, and an equivalent empty lambda is rejected.
		if (status != Status.ACCEPTED && stagedCommit != NavigationPortCommit.NOOP) {
			throw new IllegalArgumentException("only accepted results may carry a staged commit");
		}
	}

	public static NavigationPortResult accepted(boolean participating) {
		return accepted(participating, NavigationPortCommit.NOOP);
	}

	public static NavigationPortResult accepted(boolean participating, NavigationPortCommit stagedCommit) {
		return new NavigationPortResult(Status.ACCEPTED, participating, stagedCommit);
	}

	public static NavigationPortResult blocked() {
		return new NavigationPortResult(Status.BLOCKED, false, NavigationPortCommit.NOOP);
	}

	public static NavigationPortResult failed() {
		return new NavigationPortResult(Status.FAILED, false, NavigationPortCommit.NOOP);
	}

	public boolean accepted() {
		return this.status == Status.ACCEPTED;
	}

	/**
	 * For BLOCKED or FAILED this throws IllegalStateException; an accepted result built without a
	 * staged action just runs NOOP.
	 */
	public void commitAccepted() {
		if (!accepted()) {
			throw new IllegalStateException("cannot commit navigation result with status " + this.status);
		}
		this.stagedCommit.commit();
	}

	public enum Status {
		ACCEPTED,
		BLOCKED,
		FAILED
	}
}
