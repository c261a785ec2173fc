// Stand-in for Sable's EntityMovementExtension: only the members this mod calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

public class EntityMovementExtension {
}
