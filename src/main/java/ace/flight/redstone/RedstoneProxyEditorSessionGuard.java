/*
 * Checks the proxy id before the revision, so an update for another proxy reports WRONG_PROXY even
 * when its revision matches. An update for the same proxy with any other revision is STALE. A null
 * id throws NullPointerException.
 */
package ace.flight.redstone;

import java.util.Objects;
import java.util.UUID;

/**
 * Decides whether an inbound editor-session update still targets the open proxy screen.
 */
public final class RedstoneProxyEditorSessionGuard {
    private RedstoneProxyEditorSessionGuard() {}

    public static Result validate(
            UUID currentProxyId,
            long currentRevision,
            UUID submittedProxyId,
            long expectedRevision) {
        Objects.requireNonNull(currentProxyId, "currentProxyId");
        Objects.requireNonNull(submittedProxyId, "submittedProxyId");
        if (!currentProxyId.equals(submittedProxyId)) {
            return Result.WRONG_PROXY;
        }
        if (currentRevision != expectedRevision) {
            return Result.STALE;
        }
        return Result.MATCH;
    }

    public enum Result {
        MATCH,
        WRONG_PROXY,
        STALE
    }
}
