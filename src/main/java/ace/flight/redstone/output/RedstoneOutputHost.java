package ace.flight.redstone.output;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity that owns redstone output channels edited through RedstoneOutputMenu. */
public interface RedstoneOutputHost {
    /**
     * Editors apply new channels to the component returned here, then redstoneOutputsChanged
     * follows.
     */
    RedstoneOutputComponent redstoneOutputs();

    /** The block entity that stores the outputs; the menu closes when it is replaced. */
    BlockEntity redstoneOutputBlockEntity();

    /** Called after an editor applied new channels to {@link #redstoneOutputs()}. */
    void redstoneOutputsChanged();

    boolean canEditRedstoneOutputs(Player player);
}
