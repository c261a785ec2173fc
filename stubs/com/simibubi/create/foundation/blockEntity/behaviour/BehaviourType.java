// Stand-in for Create's BehaviourType: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BehaviourType<T> {
}
