/*
 * Immutable record of which navigation domains are claimed locally, at a non-negative revision.
 * Participation and target axes are reported as blocking only when the snapshot is not
 * redstone-only: a redstone-only snapshot still answers claims() truthfully but blocks nothing.
 * The axis set is copied on construction.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.Set;

/** Immutable snapshot of locally claimed navigation authority. */
public record NavigationLocalAuthoritySnapshot(
    long revision,
    boolean participationClaimed,
    Set<NavigationControlDomain.SemanticAxis> claimedTargetAxes,
    boolean redstoneOnly
) {
    public NavigationLocalAuthoritySnapshot(
        long revision,
        boolean participationClaimed,
        Set<NavigationControlDomain.SemanticAxis> claimedTargetAxes
    ) {
        this(
            revision,
            participationClaimed,
            claimedTargetAxes,
            false
        );
    }

    public NavigationLocalAuthoritySnapshot {
        if (revision < 0L) {
            throw new IllegalArgumentException(
                "revision must not be negative"
            );
        }
        // The copy rejects null and null elements and stops later changes to the caller's set from
        // reaching the snapshot.
        claimedTargetAxes = Set.copyOf(
            Objects.requireNonNull(
                claimedTargetAxes,
                "claimedTargetAxes"
            )
        );
    }

    /** Redstone-only snapshots never block navigation. */
    public static NavigationLocalAuthoritySnapshot redstone(
        long revision,
        boolean participationClaimed,
        Set<NavigationControlDomain.SemanticAxis> axes
    ) {
        return new NavigationLocalAuthoritySnapshot(
            revision,
            participationClaimed,
            axes,
            true
        );
    }

    /**
     * For example, participationClaimed=true with redstoneOnly=true yields false.
     */
    public boolean blocksParticipation() {
        return !redstoneOnly && participationClaimed;
    }

    public Set<NavigationControlDomain.SemanticAxis> blockingTargetAxes() {
        return redstoneOnly ? Set.of() : claimedTargetAxes;
    }

    public boolean blocksNavigation(NavigationControlDomain domain) {
        return !redstoneOnly && claims(domain);
    }

    public static NavigationLocalAuthoritySnapshot unclaimed(
        long revision
    ) {
        return new NavigationLocalAuthoritySnapshot(
            revision,
            false,
            Set.of()
        );
    }

    /**
     * Every domain that is not Participation is cast to Axis, so any other kind of domain throws
     * ClassCastException.
     */
    public boolean claims(NavigationControlDomain domain) {
        if (domain instanceof NavigationControlDomain.Participation) {
            return participationClaimed;
        }
        return claimedTargetAxes.contains(
            ((NavigationControlDomain.Axis) domain).semanticAxis()
        );
    }
}
