/*
 * Refits the frequency screen's panel after its own viewport update, but only when the screen
 * implements AfnEditorParent and its parent is the navigation profile builder screen.
 * AfnEditorViewport.fit computes a scale and panel origin from the current width and height, and
 * these replace the values the target just calculated.
 */
package ace.flight.neoforge.mixin.afn;

import ace.flight.neoforge.client.NavigationProfileBuilderScreen;
import ace.flight.neoforge.compat.afn.AfnEditorParent;
import ace.flight.neoforge.compat.afn.AfnEditorViewport;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/createafn/client/screen/FrequencyScreen", remap = false)
public abstract class AfnFrequencyScreenViewportMixin extends Screen {
	@Shadow private float contentScale;
	@Shadow private int panelLeft;
	@Shadow private int panelTop;

	protected AfnFrequencyScreenViewportMixin(Component title) {
		super(title);
	}

	// Refit the editor panel when it is opened from the navigation profile builder
	@Inject(method = "updateViewport()V", at = @At("TAIL"), require = 1)
	private void cfc$fitBuilderEditor(CallbackInfo ci) {
		// Screens without the interface, or with any other parent, keep the target's own layout
		// untouched.
		if (!(this instanceof AfnEditorParent editor) || !(editor.cfc$getParentScreen() instanceof NavigationProfileBuilderScreen)) return;
		AfnEditorViewport viewport = AfnEditorViewport.fit(width, height);
		// Injecting at TAIL makes these writes the last ones in updateViewport, so the target's
		// layout code cannot overwrite them.
		contentScale = viewport.scale();
		panelLeft = viewport.left();
		panelTop = viewport.top();
	}
}
