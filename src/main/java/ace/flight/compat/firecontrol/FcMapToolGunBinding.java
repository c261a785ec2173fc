/*
 * Handles a tool-gun click on either a fire-control display block or a navigation profile builder.
 * Clicking a display toggles a captured source stored in the item's custom data. Clicking a
 * builder binds that stored source to it, or unbinds when sneaking. The work runs only on the
 * server, and each outcome is reported to the player as a translated action-bar message.
 */
package ace.flight.compat.firecontrol;

import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.FcMapSource;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class FcMapToolGunBinding {
    /**
     * Custom-data key under which the selected source is kept on the tool-gun stack between the
     * two clicks.
     */
    public static final String SELECTION_TAG = "fcmapSelection";

    private FcMapToolGunBinding() {
    }

    /**
     * The checks run in order. Unrelated blocks return PASS so other handlers can act, and a
     * missing player or one that may not build gets FAIL. The client returns SUCCESS without
     * changing anything. On the server the result is always CONSUME, even when the action failed.
     */
    public static InteractionResult use(UseOnContext context) {
        var level = context.getLevel();
        var player = context.getPlayer();
        var blockEntity = level.getBlockEntity(context.getClickedPos());
        boolean source = FireControlMapCompat.isSourceBlock(BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(context.getClickedPos()).getBlock()));
        if (!source && !(blockEntity instanceof NavigationProfileBuilderBlockEntity)) {
            return InteractionResult.PASS;
        }
        if (player == null || !player.mayBuild()) {
            return InteractionResult.FAIL;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        var stack = context.getItemInHand();
        // A working copy of the item's custom data, which is written back to the stack only when
        // the try block finishes without throwing.
        var tag = stack.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        boolean success = true;
        String key;
        try {
            if (source) {
                FcMapSource selected = FireControlMapCompat.capture(blockEntity);
                // Clicking the display that is already selected deselects it, because the freshly
                // captured source equals the stored one.
                boolean deselect = tag.contains(SELECTION_TAG)
                        && selected.equals(FcMapSource.load(tag.getCompound(SELECTION_TAG)));
                FlightControlToolGunItem.clearSelected(stack);
                // The tag is read again after clearSelected, so the edits below start from the
                // stack's data as left by that call rather than from the older copy.
                tag = stack.getOrDefault(
                        DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                if (!deselect) {
                    tag.put(SELECTION_TAG, selected.save());
                }
                key = deselect ? "deselected" : "selected";
            } else {
                var builder = (NavigationProfileBuilderBlockEntity) blockEntity;
                // Sneaking unbinds the builder whether or not a source is selected, and it also
                // drops any pending selection.
                if (player.isShiftKeyDown()) {
                    if (!builder.bindFcMapSource(null)) {
                        throw new IllegalStateException("fcmap_binding_rejected");
                    }
                    tag.remove(SELECTION_TAG);
                    key = "unlinked";
                } else if (tag.contains(SELECTION_TAG)) {
                    FcMapSource selected = FcMapSource.load(tag.getCompound(SELECTION_TAG));
                    // The stored source is re-resolved first, so a display that was moved,
                    // replaced or unloaded since selection is rejected before binding.
                    if (!FireControlMapCompat.isAvailable(serverLevel, selected)
                            || !builder.bindFcMapSource(selected)) {
                        throw new IllegalStateException("fcmap_binding_rejected");
                    }
                    tag.remove(SELECTION_TAG);
                    key = "linked";
                } else {
                    // With no selection the stack data is written back unchanged, and the player
                    // gets a red prompt to select a source first.
                    key = "select_first";
                    success = false;
                }
            }
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } catch (RuntimeException | LinkageError ignored) {
            key = "unavailable";
            success = false;
        }
        // The key chosen above is the last segment of the translation key, and the boolean
        // argument shows the message on the action bar.
        player.displayClientMessage(Component.translatable(
                "item.create_flight_control.flight_control_tool_gun.fcmap." + key)
                .withStyle(success ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        return InteractionResult.CONSUME;
    }
}
