/*
 * Reads the creative screen's static selectedTab field through a static Mixin accessor; the
 * AssertionError body is replaced when the mixin applies and never runs.
 */
package ace.flight.neoforge.mixin.creativetab;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeModeInventoryScreenAccessor {
    @Accessor("selectedTab")
    static CreativeModeTab createFlightControl$getSelectedTab() {
        throw new AssertionError();
    }
}
