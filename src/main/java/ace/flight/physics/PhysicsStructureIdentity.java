package ace.flight.physics;

import java.util.UUID;

/**
 * The UUID of a physics structure (a Sable sub-level), read from its getUniqueId(), and its
 * display form for log lines. Sub-levels are passed as Object, as AttitudeTargetUtil resolves them.
 */
public final class PhysicsStructureIdentity {
    private PhysicsStructureIdentity() {
    }

    /**
     * Null when the structure is null or exposes no UUID.
     */
    public static UUID getUuid(Object structure) {
        if (structure == null) return null;
        try {
            // Reflection on the runtime class, so any object with a public no-argument getUniqueId
            // works.
            Object id = structure.getClass().getMethod("getUniqueId").invoke(structure);
            return id instanceof UUID uuid ? uuid : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String display(Object structure) {
        UUID id = getUuid(structure);
        return id == null ? "unknown" : id.toString();
    }
}
