/*
 * Exposes the frequency container screen's private parent screen through AfnEditorParent, so other
 * mixins can check which screen opened this editor.
 */
package ace.flight.neoforge.mixin.afn;

import ace.flight.neoforge.compat.afn.AfnEditorParent;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "com/createafn/client/screen/ContainerFrequencyScreen", remap = false)
public abstract class AfnContainerFrequencyScreenMixin implements AfnEditorParent {
	/**
	 * Shadowed, so the getter reads the target screen's own field.
	 */
	@Shadow @Final private Screen parentScreen;

	@Override
	public Screen cfc$getParentScreen() {
		return parentScreen;
	}
}
