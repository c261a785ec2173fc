/*
 * Hooks the creative item picker's scrollTo so that, before each scroll is applied, the row that
 * the scroll amount maps to is stored in FlightCreativeTabSections as the current row.
 */
package ace.flight.neoforge.mixin.creativetab;

import ace.flight.neoforge.creativetab.FlightCreativeTabSections;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.ItemPickerMenu.class)
public abstract class ItemPickerMenuMixin {
    @Shadow
    protected abstract int getRowIndexForScroll(float scrollAmount);

    @Inject(method = "scrollTo(F)V", at = @At("HEAD"))
    private void createFlightControl$trackCreativeTabRow(float scrollAmount, CallbackInfo ci) {
        // Reuses the menu's own scroll-to-row mapping, so the stored row matches the row the
        // picker shows.
        FlightCreativeTabSections.setCurrentRow(this.getRowIndexForScroll(scrollAmount));
    }
}
