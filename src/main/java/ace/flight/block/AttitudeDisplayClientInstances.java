/*
 * Keeps a process-wide set of display block entities held by weak keys, so an entry vanishes once
 * its entity is garbage collected even if remove is never called. snapshot returns an immutable
 * copy that callers can iterate while the set changes.
 */
package ace.flight.block;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class AttitudeDisplayClientInstances {
    private static final Set<AttitudeDisplayBlockEntity> INSTANCES = Collections.newSetFromMap(new WeakHashMap<>());

    private AttitudeDisplayClientInstances() {}

    public static void add(AttitudeDisplayBlockEntity blockEntity) {
        INSTANCES.add(blockEntity);
    }

    public static void remove(AttitudeDisplayBlockEntity blockEntity) {
        INSTANCES.remove(blockEntity);
    }

    public static Set<AttitudeDisplayBlockEntity> snapshot() {
        return Set.copyOf(INSTANCES);
    }

    public static void clear() {
        INSTANCES.clear();
    }
}
