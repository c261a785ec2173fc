/*
 * Exposes the container screen's private leftPos and topPos fields through generated Mixin
 * accessors, so code can read the GUI's on-screen origin.
 */
package ace.flight.neoforge.mixin.creativetab;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int createFlightControl$getLeftPos();

    @Accessor("topPos")
    int createFlightControl$getTopPos();
}
