/*
 * Lets an object report a parent Screen through cfc$getParentScreen.
 */
package ace.flight.neoforge.compat.afn;

import net.minecraft.client.gui.screens.Screen;

public interface AfnEditorParent {
    Screen cfc$getParentScreen();
}
