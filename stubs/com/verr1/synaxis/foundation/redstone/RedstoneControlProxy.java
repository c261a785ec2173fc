// Stand-in for Synaxis's RedstoneControlProxy: only the members this mod calls.
package com.verr1.synaxis.foundation.redstone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import com.verr1.synaxis.foundation.state.StateKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/**
 * Boolean inputs of a block driven by redstone: each slot has channels, each channel a set of
 * block sides it listens on; the slot's value combines its channels' signals by the slot's policy.
 */
public final class RedstoneControlProxy {
    private final Level level;
    private final BlockPos pos;
    private final List<Slot> slots;

    private RedstoneControlProxy(Level level, BlockPos pos, List<Slot> slots) {
        this.level = level;
        this.pos = pos;
        this.slots = Collections.unmodifiableList(slots);
    }

    public List<Slot> slots() {
        return slots;
    }

    /** Wireless links are not rebuilt: channels listen on block sides only. */
    public void syncWirelessLinks() {
    }

    /** Reads every channel's sides and hands each slot its combined value. */
    public void refreshDirectInputs() {
        if (level == null) return;
        for (Slot slot : slots) {
            int combined = 0;
            for (Channel channel : slot.channels) {
                if (!channel.side.enabled) continue;
                int strongest = 0;
                for (Direction side : Direction.values()) {
                    if (!channel.side.mask.contains(side)) continue;
                    strongest = Math.max(strongest, level.getSignal(pos.relative(side), side));
                }
                combined = slot.policy == RedstoneGroupPolicy.SUM ? combined + strongest : Math.max(combined, strongest);
            }
            slot.setValue(combined > 0);
        }
    }

    public void writePersistent(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag redstone = new CompoundTag();
        for (Slot slot : slots) {
            ListTag channels = new ListTag();
            for (Channel channel : slot.channels) {
                CompoundTag entry = new CompoundTag();
                entry.putBoolean("Enabled", channel.side.enabled);
                entry.putInt("Sides", channel.side.mask.bits());
                channels.add(entry);
            }
            redstone.put(slot.name, channels);
        }
        tag.put("synaxis_redstone", redstone);
    }

    public void readPersistent(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag redstone = tag.getCompound("synaxis_redstone");
        for (Slot slot : slots) {
            slot.channels.clear();
            for (Tag item : redstone.getList(slot.name, Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) item;
                Channel channel = slot.addChannel();
                if (channel == null) break;
                channel.side.setEnabled(entry.getBoolean("Enabled"));
                channel.side.setSideMask(new RedstoneSideMask(entry.getInt("Sides")));
            }
        }
    }

    /** One boolean input. */
    public static final class Slot {
        public static final int MAX_CHANNELS = 6;

        private final String name;
        private final StateKey<Boolean> key;
        private final Consumer<Boolean> sink;
        private final List<Channel> channels = new ArrayList<>();
        private String label;
        private RedstoneGroupPolicy policy;

        Slot(String name, StateKey<Boolean> key, Consumer<Boolean> sink) {
            this.name = name;
            this.key = key;
            this.sink = sink;
            this.label = name;
        }

        public String name() {
            return name;
        }

        public StateKey<Boolean> key() {
            return key;
        }

        public String label() {
            return label;
        }

        public List<Channel> channels() {
            return channels;
        }

        /** A new (disabled, no sides) channel, or null when the slot is full. */
        public Channel addChannel() {
            if (channels.size() >= MAX_CHANNELS) return null;
            Channel channel = new Channel();
            channels.add(channel);
            return channel;
        }

        void setValue(boolean value) {
            sink.accept(value);
        }
    }

    /** One listening channel of a slot. */
    public static final class Channel {
        private final SideConfig side = new SideConfig();

        public SideConfig side() {
            return side;
        }
    }

    /** Whether a channel listens and on which sides. */
    public static final class SideConfig {
        private boolean enabled;
        private RedstoneSideMask mask = new RedstoneSideMask(0);

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setSideMask(RedstoneSideMask mask) {
            this.mask = mask;
        }

        public boolean enabled() {
            return enabled;
        }

        public RedstoneSideMask sideMask() {
            return mask;
        }
    }

    /** Declares slots. */
    public static final class Builder {
        private final List<Slot> slots = new ArrayList<>();

        public SlotBuilder booleanSlot(String name, StateKey<Boolean> key, Consumer<Boolean> sink) {
            Slot slot = new Slot(name, key, sink);
            slots.add(slot);
            return new SlotBuilder(slot);
        }

        public RedstoneControlProxy build(Level level, BlockPos pos) {
            return new RedstoneControlProxy(level, pos, new ArrayList<>(slots));
        }
    }

    /** Settings of one slot. */
    public static final class SlotBuilder {
        private final Slot slot;

        SlotBuilder(Slot slot) {
            this.slot = slot;
        }

        public SlotBuilder label(String label) {
            slot.label = label;
            return this;
        }

        public SlotBuilder policy(RedstoneGroupPolicy policy) {
            slot.policy = policy;
            return this;
        }
    }
}
