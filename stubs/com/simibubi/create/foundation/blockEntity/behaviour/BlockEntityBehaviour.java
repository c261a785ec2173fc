// Stand-in for Create's BlockEntityBehaviour: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class BlockEntityBehaviour {
}
