/*
 * Pairs an action outcome with a task snapshot, which is required even when the action was
 * rejected or the view stale.
 */
package ace.flight.navigation;

import java.util.Objects;

public record NavigationTaskActionResult(Status status, NavigationTaskSnapshot snapshot) {
	public enum Status {
		ACCEPTED,
		INVALID_TRANSITION,
		STALE_VIEW;
	}

	public NavigationTaskActionResult {
		Objects.requireNonNull(status, "status");
		Objects.requireNonNull(snapshot, "snapshot");
	}

	public boolean accepted() {
		return status == Status.ACCEPTED;
	}
}
