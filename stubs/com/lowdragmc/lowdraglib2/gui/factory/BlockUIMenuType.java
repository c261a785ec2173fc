// Stand-in for LowDragLib2's BlockUIMenuType: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.factory;

public interface BlockUIMenuType {
    public interface BlockUI {
    }
    public static class BlockUIHolder {
    }
}
