/*
 * Lays out the creative tab as sections on a nine-column grid: each section gets a blank header
 * row, then its items, padded to whole rows. The row index of each header is recorded for later
 * lookup. buildContents fills the display and search outputs and rebuilds that row table.
 * buildFallback sends the same items with no headers or padding. The recorded rows and a
 * separately stored current row are static state shared by every caller.
 */
package ace.flight.neoforge.creativetab;

import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.arrester.ArresterWires;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class FlightCreativeTabSections {
    /**
     * Grid width; header rows, padding and row counts all derive from it.
     */
    public static final int COLUMNS = 9;

    public static final Section CONTROL_BLOCK = new Section(
        "control_block",
        Component.translatable("itemGroup.create_flight_control.section.control_block")
    );

    private static final List<Section> SECTIONS = List.of(
        CONTROL_BLOCK
    );
    /**
     * Maps section id to header row. Each buildContents call refills it, so rowFor returns null
     * before the first build.
     */
    private static final Map<String, Integer> SECTION_ROWS = new LinkedHashMap<>();
    /**
     * Row index kept non-negative by setCurrentRow; this class only stores it and hands it back.
     */
    private static int currentRow;

    private FlightCreativeTabSections() {
    }

    /**
     * Clearing first keeps rows from an earlier build from lingering.
     */
    public static void buildContents(Consumer<ItemStack> displayItems, Consumer<ItemStack> searchItems) {
        SECTION_ROWS.clear();
        int row = 0;
        // The returned row follows this section's last item row, where a further section's header
        // would start.
        row = addSection(displayItems, searchItems, row, CONTROL_BLOCK, mainTabItems());
    }

    /**
     * Items go straight to the output with no blank slots, so no section rows are recorded here.
     */
    public static void buildFallback(CreativeModeTab.Output output) {
        List<ItemStack> mainTabItems = mainTabItems();
        output.acceptAll(mainTabItems);
    }

    public static List<Section> sections() {
        return SECTIONS;
    }

    /**
     * Null when the section was not laid out by the latest buildContents.
     */
    public static Integer rowFor(Section section) {
        return SECTION_ROWS.get(section.id());
    }

    /**
     * True only for header rows, not for a section's item rows.
     */
    public static boolean isSectionRow(int row) {
        return SECTION_ROWS.containsValue(row);
    }

    public static int currentRow() {
        return currentRow;
    }

    public static void setCurrentRow(int row) {
        currentRow = Math.max(0, row);
    }

    /**
     * Only the display output gets the header and padding; search receives just the items.
     * Example: the 34 main items give padding floorMod(-34, 9) = 2 and itemRows (34 + 8) / 9 = 4.
     * Starting at header row 0, the display gets 9 + 34 + 2 = 45 slots and the call returns 5.
     */
    private static int addSection(Consumer<ItemStack> displayItems,
                                  Consumer<ItemStack> searchItems,
                                  int headerRow,
                                  Section section,
                                  List<ItemStack> items) {
        SECTION_ROWS.put(section.id(), headerRow);
        addHeaderRow(displayItems);
        for (ItemStack item : items) {
            displayItems.accept(item);
            searchItems.accept(item);
        }
        // floorMod keeps the result in 0..8, giving 0 when the items already fill whole rows.
        int padding = Math.floorMod(-items.size(), COLUMNS);
        for (int i = 0; i < padding; i++) {
            displayItems.accept(ItemStack.EMPTY);
        }
        // Ceiling division; an empty list gives 0 item rows, leaving only the header.
        int itemRows = (items.size() + COLUMNS - 1) / COLUMNS;
        return headerRow + 1 + itemRows;
    }

    private static void addHeaderRow(Consumer<ItemStack> displayItems) {
        // A full row of empty slots reserves space for the section header.
        for (int i = 0; i < COLUMNS; i++) {
            displayItems.accept(ItemStack.EMPTY);
        }
    }

    /**
     * List order is slot order in the tab; each call builds new stacks.
     */
    private static List<ItemStack> mainTabItems() {
        return List.of(
            new ItemStack(FlightBlocksNeoForge.ATTITUDE_HOLD_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.ALTITUDE_HOLD_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.ATTITUDE_DISPLAY_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.HUD_PROJECTOR_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.FORWARD_INDICATOR_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.VELOCITY_COUPLER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.DISTANCE_COUPLER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.ROTATION_CONTROLLER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.CREATIVE_ROTATION_CONTROLLER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.ANGULAR_VELOCITY_CONTROLLER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.CONTROL_COMPUTER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.CREATIVE_CONTROL_COMPUTER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE_BUILDER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.NAVIGATION_TERMINAL_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.NAVIGATION_PROFILE_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_I_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_II_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.COPYCAT_INTEGRATED_SAIL_III_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_SMALL_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_ION_THRUSTER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_ION_THRUSTER_SMALL_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.CREATIVE_SMART_VECTOR_THRUSTER_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.CREATIVE_SMART_VECTOR_THRUSTER_SMALL_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_TOOL_GUN_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.CALCULATOR_ITEM.get()),
            new ItemStack(ArresterWires.HOOK_ITEM.get()),
            new ItemStack(ArresterWires.WIRE.get()),
            new ItemStack(FlightBlocksNeoForge.FLIGHT_CONTROL_REDSTONE_PROXY_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.AERODYNAMIC_TRAIL_CREATOR_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.CONTROL_UNIT_ITEM.get()),
            new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_NOZZLE_ITEM.get())
        );
    }

    public record Section(String id, Component title) {
    }
}
