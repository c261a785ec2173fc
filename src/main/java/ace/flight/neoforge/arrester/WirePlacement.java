/*
 * Server-side tracking of each player's half-finished wire. begin stores the chosen first anchor
 * under the player's UUID and marks the held stack's custom data with its position and dimension.
 * WireItem reads that anchor through first on the next click. first, tick, logout and clear remove
 * entries and strip the marks once a selection no longer holds.
 */
package ace.flight.neoforge.arrester;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WirePlacement {
    private record Pending(
            ItemStack stack,
            InteractionHand hand,
            String dimension,
            BlockPos first,
            UUID endpoint) {}

    /**
     * One pending selection per player UUID; entries leave only through cancel or clear.
     */
    private static final Map<UUID, Pending> pending = new HashMap<>();

    public static void begin(Player player, InteractionHand hand, BlockPos first, DeviceBE be) {
        cancel(player, false);
        // The exact stack instance is kept so valid can tell when the player swaps or moves it.
        ItemStack stack = player.getItemInHand(hand);
        String dimension = player.level().dimension().location().toString();
        pending.put(
                player.getUUID(),
                new Pending(stack, hand, dimension, first.immutable(), be.deviceIdentity()));
        // The tag is copied, edited and set back as a new component rather than changed in place.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putLong("First", first.asLong());
        tag.putString("Dimension", dimension);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static BlockPos first(Player player, InteractionHand hand) {
        Pending p = pending.get(player.getUUID());
        if (p == null) {
            // With nothing pending, stale First/Dimension marks left on the held wire are removed.
            clearTag(player.getItemInHand(hand));
            return null;
        }
        if (p.hand != hand || !valid(player, p)) {
            cancel(player, false);
            return null;
        }
        return p.first;
    }

    private static boolean valid(Player player, Pending p) {
        Level l = player.level();
        // Stacks are compared by identity, so an equal but different stack in the hand still
        // fails. The anchor must be loaded, unpaired, not a hook and carry the same device
        // identity, so an anchor broken and replaced at that spot no longer counts.
        return player.getItemInHand(p.hand) == p.stack
                && l.dimension().location().toString().equals(p.dimension)
                && l.hasChunkAt(p.first)
                && l.getBlockEntity(p.first) instanceof DeviceBE be
                && (!be.hook() && be.partner == null && be.deviceIdentity().equals(p.endpoint));
    }

    private static void clearTag(ItemStack stack) {
        if (!(stack.getItem() instanceof WireItem)) return;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Stacks with neither key are left untouched; a tag left empty removes the component
        // entirely.
        if (!tag.contains("First") && !tag.contains("Dimension")) return;
        tag.remove("First");
        tag.remove("Dimension");
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void cancel(Player player, boolean tell) {
        Pending p = pending.remove(player.getUUID());
        if (p == null) return;
        clearTag(p.stack);
        if (tell)
            player.displayClientMessage(Component.translatable("screen.create_flight_control.arrester.cancelled"), true);
    }

    public static void tick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) return;
        Pending p = pending.get(player.getUUID());
        // Checked every tick, so swapping items, changing dimension or losing the anchor cancels
        // the selection with a message.
        if (p != null && !valid(player, p)) cancel(player, true);
    }

    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        cancel(event.getEntity(), false);
    }

    public static void clear() {
        // Strips the marks from every tracked stack before forgetting them.
        for (Pending p : pending.values()) clearTag(p.stack);
        pending.clear();
    }
}
