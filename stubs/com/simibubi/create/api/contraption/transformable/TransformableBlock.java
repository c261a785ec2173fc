// Stand-in for Create's TransformableBlock: only the members this mod calls.
package com.simibubi.create.api.contraption.transformable;

public interface TransformableBlock {
}
