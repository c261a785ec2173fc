package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Identifies one revision of a navigation profile document by its id, definition revision and
 * canonical hash; two fingerprints are equal only when all three match.
 */
public record NavigationProfileFingerprint(
        UUID documentId,
        long definitionRevision,
        String canonicalHash
) {
    /**
     * Lowercase hex only, exactly 64 characters; an uppercase or shorter hash is rejected, not
     * normalised.
     */
    private static final Pattern CANONICAL_HASH_PATTERN = Pattern.compile("[0-9a-f]{64}");

    public NavigationProfileFingerprint {
        Objects.requireNonNull(documentId, "documentId");
        // Revision zero is accepted; only negative revisions are refused.
        if (definitionRevision < 0L) {
            throw new IllegalArgumentException("negative_definition_revision");
        }
        Objects.requireNonNull(canonicalHash, "canonicalHash");
        if (!CANONICAL_HASH_PATTERN.matcher(canonicalHash).matches()) {
            throw new IllegalArgumentException("invalid_canonical_hash_format");
        }
    }
}
