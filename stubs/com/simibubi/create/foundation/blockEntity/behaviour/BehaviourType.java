// Stand-in for Create's BehaviourType: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

/**
 * Identity key of a kind of behaviour on a smart block entity.
 */
public class BehaviourType<T extends BlockEntityBehaviour> {
}
