// Stand-in for Create's SafeBlockEntityRenderer: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.renderer;

public class SafeBlockEntityRenderer<T> {
}
