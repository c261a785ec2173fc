/*
 * Records which profile fingerprint and end behavior a finished navigation ended with, in NBT
 * form. This lets a profile slot be checked later to see whether it still holds the same completed
 * profile. fromTag returns null instead of throwing on a malformed tag.
 */
package ace.flight.navigation;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NavigationCompletionCheckpoint(
        NavigationProfileFingerprint fingerprint,
        NavigationProfileDefinition.EndBehavior endBehavior
) {
    public static final String TAG_NAME = "navigationCompletion";

    public NavigationCompletionCheckpoint {
        Objects.requireNonNull(fingerprint);
        Objects.requireNonNull(endBehavior);
    }

    /**
     * False when the slot's fingerprint is absent or differs, or when the slot has no definition.
     * A non-route definition matches only a recorded RELEASE_CONTROL. A route must have the same
     * end behavior and a last path whose preset is not indefinite, and getLast assumes at least
     * one path.
     */
    public boolean matches(NavigationProfileSlotSnapshot slot) {
        if (slot.fingerprint().filter(fingerprint::equals).isEmpty()) return false;
        NavigationProfileDefinition definition = slot.definition().orElse(null);
        if (definition == null) return false;
        if (!definition.isWaypointRoute()) return endBehavior == NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL;
        NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
        return route.endBehavior() == endBehavior
                && !route.paths().getLast().flightPreset().indefinite();
    }

    /**
     * Writes four keys, document, revision, hash and end, the last as the enum constant name that
     * fromTag reads back with valueOf.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("document", fingerprint.documentId());
        tag.putLong("revision", fingerprint.definitionRevision());
        tag.putString("hash", fingerprint.canonicalHash());
        tag.putString("end", endBehavior.name());
        return tag;
    }

    /**
     * Returns null if any key is missing or has the wrong type. It also returns null when
     * construction throws IllegalArgumentException, as valueOf does for an unknown end name.
     */
    public static NavigationCompletionCheckpoint fromTag(CompoundTag tag) {
        if (!tag.hasUUID("document") || !tag.contains("revision", Tag.TAG_LONG)
                || !tag.contains("hash", Tag.TAG_STRING) || !tag.contains("end", Tag.TAG_STRING)) {
            return null;
        }
        try {
            return new NavigationCompletionCheckpoint(
                    new NavigationProfileFingerprint(
                            tag.getUUID("document"),
                            tag.getLong("revision"),
                            tag.getString("hash")
                    ),
                    NavigationProfileDefinition.EndBehavior.valueOf(tag.getString("end"))
            );
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
