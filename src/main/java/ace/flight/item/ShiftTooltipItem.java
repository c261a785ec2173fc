/*
 * Plain item with the same collapsed "hold shift" hint as the block-item variant, expanding to
 * lineCount translated lines keyed keyPrefix + ".line." + n once PlatformHooks reports the
 * expanded state. It has one fixed palette and no creative option.
 */
package ace.flight.item;

import ace.flight.platform.PlatformHooks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ShiftTooltipItem extends Item {

    /**
     * The translation keys for the detail lines are built from this prefix.
     */
    private final String keyPrefix;

    /**
     * Number of detail lines, counted from 1; a value below 1 adds none.
     */
    private final int lineCount;

    public ShiftTooltipItem(
            final Properties properties,
            final String keyPrefix,
            final int lineCount
    ) {
        super(properties);
        this.keyPrefix = keyPrefix;
        this.lineCount = lineCount;
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final TooltipContext tooltipContext,
            final List<Component> tooltip,
            final TooltipFlag tooltipFlag
    ) {
        super.appendHoverText(stack, tooltipContext, tooltip, tooltipFlag);
        // When collapsed, only the three-part hint is added, and the return skips the detail
        // lines.
        if (!PlatformHooks.isShiftTooltipExpanded()) {
            tooltip.add(
                    Component.translatable("tooltip.create_flight_control.hold_shift.before")
                            .withStyle(ChatFormatting.DARK_GRAY)
                            .append(Component.translatable("tooltip.create_flight_control.hold_shift.key")
                                    .withStyle(ChatFormatting.WHITE))
                            .append(Component.translatable("tooltip.create_flight_control.hold_shift.after")
                                    .withStyle(ChatFormatting.DARK_GRAY))
            );
            return;
        }
        for (int index = 1; index <= lineCount; index++) {
            tooltip.add(styleLine(Component.translatable(keyPrefix + ".line." + index), index));
        }
    }

    /**
     * Index 1 and 3 are dark gray, 2 is gold, 4 is white bold, 7 is red, and all others, including
     * any index above 7, are gray.
     */
    private Component styleLine(final MutableComponent component, final int index) {
        return switch (index) {
            case 1, 3 -> component.withStyle(ChatFormatting.DARK_GRAY);
            case 2 -> component.withStyle(ChatFormatting.GOLD);
            case 4 -> component.withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
            case 7 -> component.withStyle(ChatFormatting.RED);
            default -> component.withStyle(ChatFormatting.GRAY);
        };
    }
}
