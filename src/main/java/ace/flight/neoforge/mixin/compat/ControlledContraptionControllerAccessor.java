/*
 * Lets code outside Create call getController on a ControlledContraptionEntity by casting the
 * entity to this interface; the cfc$ prefix keeps the generated method from clashing with others.
 */
package ace.flight.neoforge.mixin.compat;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Opaque accessor for Create's contraption controller provider interface. */
@Mixin(value = ControlledContraptionEntity.class, remap = false)
public interface ControlledContraptionControllerAccessor {
    @Invoker("getController")
    IControlContraption cfc$getController();
}
