/*
 * Appends compatibility help text to the client tooltips of a fixed set of flight-related items
 * from other mods, found by their registry id. Items that match but are viewed without Shift held
 * get one yellow "hold shift" hint. With Shift held, they get `lineCount` translated lines keyed
 * `<prefix>.line.1` up to `<prefix>.line.N`. Each line is styled by its position in the list. The
 * handler is registered on the client event bus through the annotation and keeps no state beyond
 * the immutable lookup table.
 */
package ace.flight.neoforge.client;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT)
public final class FlightCompatTooltipHandler {
    /**
     * Immutable map built with `Map.ofEntries`, which throws on duplicate keys, so each item id
     * may appear only once. Several ids can share one spec so those items show the same text, and
     * every line number from 1 to `lineCount` needs its own translation key.
     */
    private static final Map<ResourceLocation, TooltipSpec> TOOLTIP_SPECS = Map.ofEntries(
            Map.entry(id("control_engineering", "thrust_core"), spec("control_engineering", 7)),
            Map.entry(id("synaxis", "compact_flap"), spec("synaxis_flap", 7)),
            Map.entry(id("simulated", "swivel_bearing"), spec("swivel_mount", 6)),
            Map.entry(id("compactflap", "analog_swivel_bearing"), spec("swivel_mount", 6)),
            Map.entry(id("compactflap", "compact_swivel_flap"), spec("swivel_mount", 6)),
            Map.entry(id("compact_flap", "analog_swivel_bearing"), spec("swivel_mount", 6)),
            Map.entry(id("compact_flap", "compact_swivel_flap"), spec("swivel_mount", 6)),
            Map.entry(id("simulated", "optical_sensor"), spec("optical_sensor", 6)),
            Map.entry(id("aeronautics", "gyroscopic_propeller_bearing"), spec("gyroscopic_propeller_bearing", 7)),
            Map.entry(id("aeronautics", "propeller_bearing"), spec("aeronautics_propeller", 7)),
            Map.entry(id("aeronautics", "smart_propeller"), spec("aeronautics_propeller", 7)),
            Map.entry(id("aeronautics", "andesite_propeller"), spec("aeronautics_propeller", 7)),
            Map.entry(id("aeronautics", "wooden_propeller"), spec("aeronautics_propeller", 7)),
            Map.entry(id("aeroengineering", "engine_fan"), spec("aero_engine", 7)),
            Map.entry(id("aeroengineering", "large_engine_fan"), spec("aero_engine", 7)),
            Map.entry(id("aeroengineering", "engine_propeller"), spec("aero_engine", 7)),
            Map.entry(id("createthrusters", "thruster"), spec("gadgets_thruster", 7)),
            Map.entry(id("createthrusters", "small_thruster"), spec("gadgets_thruster", 7)),
            Map.entry(id("createthrusters", "rcs_thruster"), spec("gadgets_rcs_thruster", 7)),
            Map.entry(id("createthrusters", "creative_rcs_thruster"), spec("gadgets_rcs_thruster", 7)),
            Map.entry(id("create", "encased_fan"), spec("encased_fan", 7)),
            Map.entry(id("aeronautics", "adjustable_burner"), spec("aeronautics_lift", 6)),
            Map.entry(id("aeronautics", "steam_vent"), spec("aeronautics_lift", 6)),
            Map.entry(id("aero_reformation", "rcs_thruster"), spec("rcs_thruster", 6)),
            Map.entry(id("createpropulsion", "thruster"), spec("createpropulsion_thruster", 6)),
            Map.entry(id("createpropulsion", "creative_thruster"), spec("createpropulsion_thruster", 6)),
            Map.entry(id("createpropulsion", "ion_thruster"), spec("createpropulsion_thruster", 6)),
            Map.entry(id("createpropulsion", "vector_thruster"), spec("createpropulsion_thruster", 6)),
            Map.entry(id("createpropulsion", "liquid_vector_thruster"), spec("createpropulsion_thruster", 6)),
            Map.entry(id("createpropulsion", "creative_vector_thruster"), spec("createpropulsion_thruster", 6)),
            Map.entry(id("createpropulsion", "solid_fuel_thruster"), spec("createpropulsion_thruster", 6))
    );

    private FlightCompatTooltipHandler() {
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty stacks are skipped before the registry lookup.
        if (stack.isEmpty()) {
            return;
        }

        // Items whose registry key is not in the table get no extra lines.
        TooltipSpec spec = TOOLTIP_SPECS.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (spec == null) {
            return;
        }

        if (!Screen.hasShiftDown()) {
            event.getToolTip().add(Component.translatable("tooltip.create_flight_control.compat.hold_shift")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Loops from 1 to `lineCount` inclusive; for example, `spec("swivel_mount", 6)` produces
        // `tooltip.create_flight_control.compat.swivel_mount.line.1` through `.line.6`.
        for (int i = 1; i <= spec.lineCount(); i++) {
            event.getToolTip().add(
                    styleLine(Component.translatable(spec.keyPrefix() + ".line." + i), i));
        }
    }

    private static Component styleLine(Component line, int index) {
        return switch (index) {
            case 1, 3 -> line.copy().withStyle(ChatFormatting.DARK_GRAY);
            case 2 -> line.copy().withStyle(ChatFormatting.YELLOW);
            case 4 -> line.copy().withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
            default -> line.copy().withStyle(ChatFormatting.GRAY);
        };
    }

    /**
     * Joins the shared tooltip key prefix with `suffix`; `lineCount` is the number of lines shown
     * while Shift is held.
     */
    private static TooltipSpec spec(String suffix, int lineCount) {
        return new TooltipSpec("tooltip.create_flight_control.compat." + suffix, lineCount);
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Pairs the translation key prefix with the number of numbered lines to append.
     */
    private record TooltipSpec(String keyPrefix, int lineCount) {
    }
}
