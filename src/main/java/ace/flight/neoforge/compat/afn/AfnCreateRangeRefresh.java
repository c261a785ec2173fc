/*
 * Makes Create's redstone link handler re-evaluate the link nodes at one controller position.
 * refresh builds the frequency pair from two item stacks and finds that pair's network in the
 * given level. It then hands the network to refreshAt, which keeps only live nodes at the
 * controller position and passes each to the supplied callback.
 */
package ace.flight.neoforge.compat.afn;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Set;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

final class AfnCreateRangeRefresh {
    private AfnCreateRangeRefresh() {
    }

    static void refresh(ServerLevel overworld, BlockPos controllerPos, ItemStack first, ItemStack second) {
        final RedstoneLinkNetworkHandler handler = Create.REDSTONE_LINK_NETWORK_HANDLER;
        final Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey = Couple.create(
            RedstoneLinkNetworkHandler.Frequency.of(first),
            RedstoneLinkNetworkHandler.Frequency.of(second)
        );
        final var levelNetworks = handler.networksIn(overworld);
        // A level with no networks, or with none for this frequency pair, makes the call a quiet
        // no-op.
        final Set<IRedstoneLinkable> network = levelNetworks == null ? null : levelNetworks.get(frequencyKey);
        if (network != null) {
            refreshAt(network, controllerPos, node -> handler.updateNetworkOf(overworld, node));
        }
    }

    static void refreshAt(
        Set<IRedstoneLinkable> network,
        BlockPos controllerPos,
        Consumer<IRedstoneLinkable> refresh
    ) {
        // Iterates over a snapshot, so the callback may change the network set without disturbing
        // this loop. Dead nodes and nodes at other positions are skipped.
        for (final IRedstoneLinkable node : Set.copyOf(network)) {
            if (node.isAlive() && controllerPos.equals(node.getLocation())) {
                refresh.accept(node);
            }
        }
    }
}
