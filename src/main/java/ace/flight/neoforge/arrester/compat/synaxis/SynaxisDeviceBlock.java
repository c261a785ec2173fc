/*
 * An arrester block that also acts as a LowDragLib block-UI factory. The block entity at the
 * holder's position builds the UI, and the menu stays valid only while that position holds a
 * SynaxisDeviceBE the player can use.
 */
package ace.flight.neoforge.arrester.compat.synaxis;

import ace.flight.neoforge.arrester.DeviceBlock;

import com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Core block plus the LowDragLib BlockUI factory contract. */
public final class SynaxisDeviceBlock extends DeviceBlock implements BlockUIMenuType.BlockUI {
    public SynaxisDeviceBlock(boolean h, BlockBehaviour.Properties p) { super(h, p); }
    @Override public ModularUI createUI(BlockUIMenuType.BlockUIHolder h) {
        return ((SynaxisDeviceBE) h.player.level().getBlockEntity(h.pos)).createModularUI(h);
    }
    @Override public boolean stillValid(BlockUIMenuType.BlockUIHolder h) {
        // The pattern match returns false when the position has no block entity or one of another
        // type.
        return h.player.level().getBlockEntity(h.pos) instanceof SynaxisDeviceBE be && be.canPlayerUse(h.player);
    }
}
