// Stand-in for Create's RedstoneLinkNetworkHandler: only the members this mod calls.
package com.simibubi.create.content.redstone.link;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.simibubi.create.infrastructure.config.AllConfigs;
import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * Redstone link networks per level, keyed by frequency pair. Updating a member gives every
 * listener in range the strongest strength transmitted in range of it.
 */
public class RedstoneLinkNetworkHandler {
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections = new WeakHashMap<>();

    public Map<Couple<Frequency>, Set<IRedstoneLinkable>> networksIn(LevelAccessor level) {
        // A level that has never had a network gives null in this stub, unlike Create, which logs
        // a warning and returns a new empty map.
        return connections.get(level);
    }

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        return connections.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(level, actor);
        network.remove(actor);
        if (network.isEmpty()) {
            connections.get(level).remove(actor.getNetworkKey());
            return;
        }
        updateNetworkOf(level, actor);
    }

    public void updateNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(level, actor);
        int power = 0;
        for (IRedstoneLinkable other : Set.copyOf(network)) {
            if (!other.isAlive()) {
                network.remove(other);
                continue;
            }
            if (withinRange(actor, other)) power = Math.max(power, other.getTransmittedStrength());
        }
        for (IRedstoneLinkable other : Set.copyOf(network)) {
            if (other.isListening() && withinRange(actor, other)) other.setReceivedStrength(power);
        }
    }

    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        if (from == to) return true;
        int range = AllConfigs.server().logistics.linkRange.get();
        return from.getLocation().closerThan(to.getLocation(), range);
    }

    /**
     * One frequency: an item and its components (the count does not matter).
     */
    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;

        private Frequency(ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(ItemStack stack) {
            return stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1));
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof Frequency frequency
                    && ItemStack.isSameItemSameComponents(stack, frequency.stack);
        }

        @Override
        public int hashCode() {
            return stack.isEmpty() ? 0 : stack.getItem().hashCode();
        }
    }
}
