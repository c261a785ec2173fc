/*
 * Mixin accessor exposing VoxelShape's private shape field, the DiscreteVoxelShape grid behind the
 * shape.
 */
package ace.flight.mixin;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VoxelShape.class)
public interface VoxelShapeAccessor {

    @Accessor("shape")
    DiscreteVoxelShape cfc$getDiscreteShape();
}
