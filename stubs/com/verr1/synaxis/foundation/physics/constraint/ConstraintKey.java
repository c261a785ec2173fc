// Stand-in for Synaxis's ConstraintKey: only the members this mod calls.
package com.verr1.synaxis.foundation.physics.constraint;

import java.util.Optional;

import com.verr1.synaxis.foundation.physics.WorldBlockPos;

/**
 * Names one declared constraint: the service that declared it, the block that owns it (empty for
 * constraints no block owns, such as welds) and its name there.
 */
public record ConstraintKey(String service, Optional<WorldBlockPos> blockOwner, String name) {
}
