// Stand-in for Synaxis's ConstraintKind: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.constraint;

/**
 * How a constraint ties two bodies: rigidly (FIXED), by a joint with free axes (GENERIC), not at
 * all (FREE), or only by switching off their contact (NO_CONTACT).
 */
public enum ConstraintKind {
    FIXED,
    GENERIC,
    FREE,
    NO_CONTACT
}
