/*
 * Holds the command one controller node should apply. The command is tied to the node incarnation
 * and local authority revision it was issued against, and to the source (boot nonce and
 * generation) that produced it. The compact constructor requires the source identity to be
 * all-or-nothing and any non-inheriting content to carry a positive source generation. It also
 * copies the target map so the view cannot change afterwards. Callers test a view against a live
 * node with matches, refresh its authority revision through captureRedstoneInputs when the node is
 * redstone-only, and read per-axis targets through target.
 */
package ace.flight.navigation;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Desired command for one controller node, bound to its incarnation and local authority revision.
 */
public record NavigationControllerCommandView(
        UUID nodeIncarnation,
        long localAuthorityRevision,
        UUID sourceBootNonce,
        long sourceGeneration,
        long commandRevision,
        NavigationControlCommand.Participation participation,
        Map<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> targets,
        NavigationControlCommand.Direction direction,
        PlanningContext planningContext) {
    /**
     * Owner, topology epoch and optional planning session attached to a command.
     */
    public record PlanningContext(
            NavigationLeaseIdentity.OwnerKey owner,
            long topologyEpoch,
            UUID planningSession) {
        /**
         * Two-argument form leaves planningSession null, so a context built this way carries no
         * planning session.
         */
        public PlanningContext(
                NavigationLeaseIdentity.OwnerKey owner,
                long topologyEpoch) {
            this(owner, topologyEpoch, null);
        }
    }

    /**
     * Overload for callers without a planning context; planningContext is passed as null.
     */
    public NavigationControllerCommandView(
            UUID nodeIncarnation,
            long localAuthorityRevision,
            UUID sourceBootNonce,
            long sourceGeneration,
            long commandRevision,
            NavigationControlCommand.Participation participation,
            Map<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> targets,
            NavigationControlCommand.Direction direction) {
        this(
                nodeIncarnation,
                localAuthorityRevision,
                sourceBootNonce,
                sourceGeneration,
                commandRevision,
                participation,
                targets,
                direction,
                null);
    }

    /**
     * Shortest overload: direction defaults to INHERIT and the planning context to null, so only
     * participation and targets decide whether a source is required.
     */
    public NavigationControllerCommandView(
            UUID nodeIncarnation,
            long localAuthorityRevision,
            UUID sourceBootNonce,
            long sourceGeneration,
            long commandRevision,
            NavigationControlCommand.Participation participation,
            Map<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> targets) {
        this(
                nodeIncarnation,
                localAuthorityRevision,
                sourceBootNonce,
                sourceGeneration,
                commandRevision,
                participation,
                targets,
                NavigationControlCommand.Direction.INHERIT);
    }

    /**
     * Sentinel meaning no source; the constructor requires it exactly when sourceGeneration equals
     * NO_SOURCE_GENERATION.
     */
    public static final UUID NO_SOURCE_BOOT_NONCE = new UUID(0L, 0L);
    public static final long NO_SOURCE_GENERATION = 0L;
    /**
     * Revision for a view that has never been published; it is the only negative commandRevision
     * the constructor accepts.
     */
    public static final long NO_COMMAND_REVISION = -1L;

    public NavigationControllerCommandView {
        Objects.requireNonNull(nodeIncarnation, "nodeIncarnation");
        if (localAuthorityRevision < 0L) {
            throw new IllegalArgumentException(
                    "localAuthorityRevision must not be negative");
        }
        Objects.requireNonNull(sourceBootNonce, "sourceBootNonce");
        if (sourceGeneration < 0L) {
            throw new IllegalArgumentException(
                    "sourceGeneration must not be negative");
        }
        // Nonce and generation must agree: generation 0 goes with the sentinel nonce, and a
        // positive generation with any other nonce. For example, generation 3 with the sentinel
        // nonce is rejected, and so is generation 0 with a real nonce.
        if ((sourceGeneration == 0L)
                != sourceBootNonce.equals(NO_SOURCE_BOOT_NONCE)) {
            throw new IllegalArgumentException(
                    "source boot nonce and generation must both identify a source or neither");
        }
        if (commandRevision < -1L) {
            throw new IllegalArgumentException(
                    "commandRevision must be -1 or non-negative");
        }
        Objects.requireNonNull(participation, "participation");
        Objects.requireNonNull(targets, "targets");
        Objects.requireNonNull(direction, "direction");
        // Replaces the caller's map with an unmodifiable copy, so later changes to the caller's
        // map cannot reach the view; Map.copyOf also throws on null keys or values.
        targets = Map.copyOf(targets);
        // A sourceless view may carry only inherit content: a tracking direction, a participation
        // other than INHERIT, or any target axis whose mode is not INHERIT requires a positive
        // source generation. The check runs after the copy, so it inspects the stored map.
        if (sourceGeneration == 0L
                && (direction.tracking()
                || participation != NavigationControlCommand.Participation.INHERIT
                || targets.values().stream().anyMatch(
                        command -> command.mode() != NavigationControlCommand.Axis.Mode.INHERIT))) {
            throw new IllegalArgumentException(
                    "commands require a positive sourceGeneration");
        }
    }

    /**
     * Builds a view that asks the node to inherit everything, with no source and an unpublished
     * revision. It passes the sourceless check because every part of it inherits.
     */
    public static NavigationControllerCommandView inherit(
            UUID nodeIncarnation,
            long localAuthorityRevision) {
        return new NavigationControllerCommandView(
                nodeIncarnation,
                localAuthorityRevision,
                NO_SOURCE_BOOT_NONCE,
                NO_SOURCE_GENERATION,
                NO_COMMAND_REVISION,
                NavigationControlCommand.Participation.INHERIT,
                Map.of());
    }

    /**
     * True only when both the incarnation and the authority revision equal the expected values. A
     * view issued to an earlier incarnation or an older authority revision therefore no longer
     * applies.
     */
    public boolean matches(
            UUID expectedNodeIncarnation,
            long expectedAuthorityRevision) {
        return nodeIncarnation.equals(expectedNodeIncarnation)
                && localAuthorityRevision == expectedAuthorityRevision;
    }

    /**
     * Returns this unchanged when the port belongs to another incarnation or its local authority
     * is not redstone-only. Otherwise it returns a copy that adopts the port's current authority
     * revision and keeps every other field, so a later matches call against that revision
     * succeeds.
     */
    public NavigationControllerCommandView captureRedstoneInputs(
            NavigationCommandPort port) {
        if (!nodeIncarnation.equals(port.navigationNodeIncarnation())) {
            return this;
        }
        NavigationLocalAuthoritySnapshot authority =
                port.navigationLocalAuthoritySnapshot();
        if (!authority.redstoneOnly()) {
            return this;
        }
        return new NavigationControllerCommandView(
                nodeIncarnation,
                authority.revision(),
                sourceBootNonce,
                sourceGeneration,
                commandRevision,
                participation,
                targets,
                direction,
                planningContext);
    }

    /**
     * Axes absent from the map read as Axis.INHERIT, so an empty map means every axis inherits; a
     * null axis throws.
     */
    public NavigationControlCommand.Axis target(
            NavigationControlDomain.SemanticAxis axis) {
        return targets.getOrDefault(
                Objects.requireNonNull(axis, "axis"),
                NavigationControlCommand.Axis.INHERIT);
    }

    /**
     * Reports a source only when the view carries content. With a non-tracking direction and
     * INHERIT participation, the generation counts only if some target axis has a mode other than
     * INHERIT. For example, such a view built with generation 5 whose axes are all INHERIT mode
     * returns NO_SOURCE_GENERATION.
     */
    public long effectiveSourceGeneration() {
        if (!direction.tracking()
                && participation == NavigationControlCommand.Participation.INHERIT) {
            return targets.values().stream().anyMatch(command ->
                    command.mode() != NavigationControlCommand.Axis.Mode.INHERIT)
                    ? sourceGeneration
                    : NO_SOURCE_GENERATION;
        }
        return sourceGeneration;
    }

    /**
     * Follows effectiveSourceGeneration, so the nonce is the sentinel whenever the view has no
     * effective source.
     */
    public UUID effectiveSourceBootNonce() {
        return effectiveSourceGeneration() == NO_SOURCE_GENERATION
                ? NO_SOURCE_BOOT_NONCE
                : sourceBootNonce;
    }
}
