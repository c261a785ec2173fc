/*
 * Adapts Create's redstone link handler to RedstoneOutputRuntime.Network for one server level.
 * Each add, remove and update is followed by a re-evaluation of every alive, listening member that
 * shares the actor's frequency key, so receivers see an output change without waiting for their
 * own update.
 */
package ace.flight.redstone.output;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

final class CreateRedstoneOutputNetwork implements RedstoneOutputRuntime.Network {
    private final ServerLevel level;

    CreateRedstoneOutputNetwork(ServerLevel level) { this.level = level; }
    @Override public void add(IRedstoneLinkable actor) { Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, actor); refreshListeners(actor); }
    @Override public void remove(IRedstoneLinkable actor) { Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, actor); refreshListeners(actor); }
    @Override public void update(IRedstoneLinkable actor) { Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, actor); refreshListeners(actor); }

    /**
     * Returns quietly when the level has no networks or no entry for the actor's key, for example
     * once the last member under that key is gone.
     */
    private void refreshListeners(IRedstoneLinkable actor) {
        var handler = Create.REDSTONE_LINK_NETWORK_HANDLER;
        var networks = handler.networksIn(level);
        if (networks == null) return;
        var members = networks.get(actor.getNetworkKey());
        if (members == null) return;
        // Iterate over a copy, since updating a member may change the network's member set.
        for (var member : List.copyOf(members))
            if (member.isAlive() && member.isListening()) handler.updateNetworkOf(level, member);
    }
}
