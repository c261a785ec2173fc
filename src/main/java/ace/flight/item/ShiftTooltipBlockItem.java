/*
 * Block item whose tooltip stays collapsed to a single "hold shift" hint until PlatformHooks
 * reports the expanded state, then lists lineCount translated lines under keyPrefix. Each line's
 * colour comes from its 1-based index through one of three palettes. A fixed list of key prefixes
 * picks the detailed standard palette, creativeStyle picks a purple palette, and anything else
 * gets the default palette. The prefix list is checked first, so a listed prefix uses the detailed
 * palette even when creativeStyle is true.
 */
package ace.flight.item;

import ace.flight.platform.PlatformHooks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public class ShiftTooltipBlockItem extends BlockItem {

    /**
     * Line n of the expanded tooltip is read from the key keyPrefix + ".line." + n, and
     * usesDetailedStandardStyle matches this exact string to choose the palette.
     */
    private final String keyPrefix;

    /**
     * Number of detail lines, counted from 1; with zero or a negative value the loop adds nothing,
     * so holding shift shows only the base tooltip.
     */
    private final int lineCount;

    /**
     * Selects the purple palette, but only when the prefix is not in the detailed list.
     */
    private final boolean creativeStyle;

    public ShiftTooltipBlockItem(
            final Block block,
            final Properties properties,
            final String keyPrefix,
            final int lineCount
    ) {
        // The four-argument form always uses non-creative styling.
        this(block, properties, keyPrefix, lineCount, false);
    }

    public ShiftTooltipBlockItem(
            final Block block,
            final Properties properties,
            final String keyPrefix,
            final int lineCount,
            final boolean creativeStyle
    ) {
        super(block, properties);
        this.keyPrefix = keyPrefix;
        this.lineCount = lineCount;
        this.creativeStyle = creativeStyle;
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final TooltipContext tooltipContext,
            final List<Component> tooltip,
            final TooltipFlag tooltipFlag
    ) {
        // The inherited text is added first, so the hint or the detail lines follow it.
        super.appendHoverText(stack, tooltipContext, tooltip, tooltipFlag);

        // When collapsed, one line is built from three translated parts, with the key name in
        // white between dark-grey text, and the early return keeps the detail lines out.
        if (!PlatformHooks.isShiftTooltipExpanded()) {
            tooltip.add(Component.translatable("tooltip.create_flight_control.hold_shift.before")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.translatable("tooltip.create_flight_control.hold_shift.key")
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.translatable("tooltip.create_flight_control.hold_shift.after")
                            .withStyle(ChatFormatting.DARK_GRAY)));
            return;
        }

        // The index starts at 1 to match the key numbering; for example, lineCount 3 with prefix P
        // adds P.line.1, P.line.2 and P.line.3 in that order.
        for (int index = 1; index <= lineCount; index++) {
            tooltip.add(styleLine(Component.translatable(keyPrefix + ".line." + index), index));
        }
    }

    /**
     * Maps a line index to a style. In every palette, indices 1, 3, 7, 12 and 18 share one style,
     * 4, 8, 13 and 19 share a bold style, and 9 to 11 are aqua. Any index without its own case,
     * including every index above 24, takes the palette's default colour.
     */
    private Component styleLine(final MutableComponent component, final int index) {
        // Detailed palette: index 2 is gold, the bold group is white, 23 is yellow, 24 is red and
        // the rest are gray. Index 17 has no case of its own here, so it falls to gray.
        if (usesDetailedStandardStyle()) {
            return switch (index) {
                case 1, 3, 7, 12, 18 -> component.withStyle(ChatFormatting.DARK_GRAY);
                case 2 -> component.withStyle(ChatFormatting.GOLD);
                case 4, 8, 13, 19 -> component.withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
                case 9, 10, 11 -> component.withStyle(ChatFormatting.AQUA);
                case 23 -> component.withStyle(ChatFormatting.YELLOW);
                case 24 -> component.withStyle(ChatFormatting.RED);
                default -> component.withStyle(ChatFormatting.GRAY);
            };
        }
        // Creative palette: dark purple for the 1/3/7/12/18 group, light purple for index 2, the
        // bold group and index 24, dark gray for 17, and yellow by default.
        if (creativeStyle) {
            return switch (index) {
                case 1, 3, 7, 12, 18 -> component.withStyle(ChatFormatting.DARK_PURPLE);
                case 2 -> component.withStyle(ChatFormatting.LIGHT_PURPLE);
                case 4, 8, 13, 19 -> component.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
                case 9, 10, 11 -> component.withStyle(ChatFormatting.AQUA);
                case 17 -> component.withStyle(ChatFormatting.DARK_GRAY);
                case 24 -> component.withStyle(ChatFormatting.LIGHT_PURPLE);
                default -> component.withStyle(ChatFormatting.YELLOW);
            };
        }
        // Default palette: it matches the detailed one for indices 1 to 3 and 9 to 11, but the
        // bold group is gray, 17 is dark gray and unlisted indices, including 23, are yellow.
        return switch (index) {
            case 1, 3, 7, 12, 18 -> component.withStyle(ChatFormatting.DARK_GRAY);
            case 2 -> component.withStyle(ChatFormatting.GOLD);
            case 4, 8, 13, 19 -> component.withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD);
            case 9, 10, 11 -> component.withStyle(ChatFormatting.AQUA);
            case 17 -> component.withStyle(ChatFormatting.DARK_GRAY);
            case 24 -> component.withStyle(ChatFormatting.RED);
            default -> component.withStyle(ChatFormatting.YELLOW);
        };
    }

    /**
     * Exact string match, so any other spelling or casing returns false; a null keyPrefix would
     * throw NullPointerException, because a switch on a null String does.
     */
    private boolean usesDetailedStandardStyle() {
        return switch (keyPrefix) {
            case "tooltip.create_flight_control.attitude_hold",
                    "tooltip.create_flight_control.altitude_hold",
                    "tooltip.create_flight_control.velocity_coupler",
                    "tooltip.create_flight_control.angular_velocity_coupler",
                    "tooltip.create_flight_control.flight_control_computer",
                    "tooltip.create_flight_control.smart_vector_thruster",
                    "tooltip.create_flight_control.smart_vector_thruster_small",
                    "tooltip.create_flight_control.smart_vector_ion_thruster",
                    "tooltip.create_flight_control.smart_vector_ion_thruster_small",
                    "tooltip.create_flight_control.creative_smart_vector_thruster",
                    "tooltip.create_flight_control.creative_smart_vector_thruster_small",
                    "tooltip.create_flight_control.flight_control_redstone_proxy" -> true;
            default -> false;
        };
    }
}
