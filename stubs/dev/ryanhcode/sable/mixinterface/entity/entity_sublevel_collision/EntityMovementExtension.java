// Stand-in for Sable's EntityMovementExtension: only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.SubLevel;

/**
 * What an entity knows about the sub-level it stands on.
 */
public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();

    UUID sable$getLastTrackingSubLevelID();
}
