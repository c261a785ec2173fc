// Stand-in for Sable's SubLevelHoldingChunk: only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A world chunk that holds unloaded sub-levels, listed by pointer.
 */
public class SubLevelHoldingChunk {
    private final Set<SavedSubLevelPointer> subLevelPointers = new LinkedHashSet<>();

    public Set<SavedSubLevelPointer> getSubLevelPointers() {
        return subLevelPointers;
    }
}
