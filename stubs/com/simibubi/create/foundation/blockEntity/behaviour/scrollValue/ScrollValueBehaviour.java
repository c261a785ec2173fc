// Stand-in for Create's ScrollValueBehaviour: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

public class ScrollValueBehaviour {
}
