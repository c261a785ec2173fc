/*
 * Hooks the ComputerCraft computer block entity into each physics step of its sub-level and hands
 * that step to the flight controller. The double cast through Object is needed because the mixin
 * class itself is not statically a BlockEntity.
 */
package ace.flight.computercraft.mixin;

import ace.flight.physics.FlightPhysicsController;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "dan200/computercraft/shared/computer/blocks/ComputerBlockEntity")
public abstract class ComputerBlockEntityMixin implements BlockEntitySubLevelActor {

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        FlightPhysicsController.physicsTick((BlockEntity) (Object) this, subLevel, handle, timeStep);
    }
}
