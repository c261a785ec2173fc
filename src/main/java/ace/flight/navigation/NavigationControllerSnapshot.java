/*
 * Captures one controller node at snapshot time: its position, link state, kind, settings, inputs
 * and local authority. The compact constructor fills in optional parts: missing capabilities
 * become NavigationControllerCapabilities.of(false), and a missing local authority becomes an
 * unclaimed snapshot built from localAuthorityRevision. It then requires the authority's revision
 * to equal localAuthorityRevision. The shorter constructors pass those same defaults through the
 * main one, so the same checks apply to every snapshot.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Snapshot of a navigation controller and its link state.
 */
public record NavigationControllerSnapshot(
        int index,
        BlockPos position,
        String blockDescriptionId,
        boolean loaded,
        boolean linkedToComputer,
        boolean contributing,
        NavigationControllerKind kind,
        NavigationControllerSettings settings,
        NavigationControllerInputs inputs,
        UUID nodeIncarnation,
        NavigationControllerCapabilities capabilities,
        long localAuthorityRevision,
        NavigationLocalAuthoritySnapshot localAuthority) {
    public NavigationControllerSnapshot {
        // Calling immutable() also dereferences position, so a null position fails here. Storing
        // the immutable form stops later changes to a mutable position passed by the caller from
        // altering the snapshot.
        position = position.immutable();
        Objects.requireNonNull(blockDescriptionId, "blockDescriptionId");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(inputs, "inputs");
        // A null nodeIncarnation is allowed and kept as is; only capabilities and local authority
        // get defaults.
        capabilities = capabilities == null
                ? NavigationControllerCapabilities.of(false)
                : capabilities;
        if (localAuthorityRevision < 0L) {
            throw new IllegalArgumentException("localAuthorityRevision must not be negative");
        }
        // Filled in after the negative-revision check, using the same revision, so a null
        // authority is replaced with an unclaimed one built from localAuthorityRevision.
        localAuthority = localAuthority == null
                ? NavigationLocalAuthoritySnapshot.unclaimed(localAuthorityRevision)
                : localAuthority;
        // A supplied authority must carry the snapshot's revision; for example, revision 4 with an
        // authority at revision 3 is rejected.
        if (localAuthority.revision() != localAuthorityRevision) {
            throw new IllegalArgumentException("local authority revision does not match snapshot");
        }
    }

    /** Constructor without node incarnation, capabilities or local authority. */
    public NavigationControllerSnapshot(
            int index,
            BlockPos position,
            String blockDescriptionId,
            boolean loaded,
            boolean linkedToComputer,
            boolean contributing,
            NavigationControllerKind kind,
            NavigationControllerSettings settings,
            NavigationControllerInputs inputs) {
        // Passes a null incarnation and revision 0, which satisfies the non-negative check; the
        // unclaimed authority is built from that same 0.
        this(
                index,
                position,
                blockDescriptionId,
                loaded,
                linkedToComputer,
                contributing,
                kind,
                settings,
                inputs,
                null,
                NavigationControllerCapabilities.of(false),
                0L,
                NavigationLocalAuthoritySnapshot.unclaimed(0L));
    }

    /**
     * Overload without a local authority; it supplies an unclaimed authority built from
     * localAuthorityRevision, so the revision match is checked against that.
     */
    public NavigationControllerSnapshot(
            int index,
            BlockPos position,
            String blockDescriptionId,
            boolean loaded,
            boolean linkedToComputer,
            boolean contributing,
            NavigationControllerKind kind,
            NavigationControllerSettings settings,
            NavigationControllerInputs inputs,
            UUID nodeIncarnation,
            NavigationControllerCapabilities capabilities,
            long localAuthorityRevision) {
        this(
                index,
                position,
                blockDescriptionId,
                loaded,
                linkedToComputer,
                contributing,
                kind,
                settings,
                inputs,
                nodeIncarnation,
                capabilities,
                localAuthorityRevision,
                NavigationLocalAuthoritySnapshot.unclaimed(localAuthorityRevision));
    }
}
