// Stand-in for LowDragLib2's ModularUI: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

public class ModularUI {
}
