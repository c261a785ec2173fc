/*
 * Draws section header banners over the creative inventory grid and tells callers whether a slot
 * position falls on such a banner. Both methods turn the absolute section rows from
 * FlightCreativeTabSections into one of five visible rows by subtracting its current scroll row.
 * Rows are 18 pixels apart, starting 17 pixels below and 8 pixels right of the screen's origin.
 * render reads the screen's left and top position through AbstractContainerScreenAccessor, while
 * isSectionHeaderSlot takes coordinates already relative to that origin.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.creativetab.FlightCreativeTabSections;
import ace.flight.neoforge.mixin.creativetab.AbstractContainerScreenAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.resources.ResourceLocation;

/**
 * Creative tab section 标题的纯渲染层。
 *
 * <p>只负责把 {@link FlightCreativeTabSections} 已经算好的
 * “第几排是标题”映射到屏幕坐标上。</p>
 */
public final class FlightCreativeTabSectionRenderer {
    /**
     * Offset of the first grid row's top-left corner from the screen's origin.
     */
    private static final int TAB_LEFT_PADDING = 8;
    private static final int TAB_TOP_PADDING = 17;
    private static final int ROW_HEIGHT = 18;
    private static final int VISIBLE_ROWS = 5;
    /**
     * A banner covers a full row: 162 pixels wide (9 x 18) and one 18-pixel row tall.
     */
    private static final int BANNER_WIDTH = 162;
    private static final int BANNER_HEIGHT = 18;
    private static final int BANNER_PANEL = 0xFF1D2931;
    private static final int BANNER_BORDER = 0xFF5B7A86;
    private static final int TEXT_BACKGROUND = 0xA0141C23;
    private static final int TEXT_COLOR = 0xFFE8F0F8;

    private FlightCreativeTabSectionRenderer() {
    }

    public static void render(CreativeModeInventoryScreen screen, GuiGraphics graphics) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        int left = accessor.createFlightControl$getLeftPos() + TAB_LEFT_PADDING;
        int top = accessor.createFlightControl$getTopPos() + TAB_TOP_PADDING;
        Font font = Minecraft.getInstance().font;

        for (FlightCreativeTabSections.Section section : FlightCreativeTabSections.sections()) {
            // Sections without a row are skipped. A section at row 7 with current row 5 becomes
            // visible row 2 and is drawn at top + 36; results outside 0..4 are skipped.
            Integer sectionRow = FlightCreativeTabSections.rowFor(section);
            if (sectionRow == null) {
                continue;
            }

            int visibleRow = sectionRow - FlightCreativeTabSections.currentRow();
            if (visibleRow < 0 || visibleRow >= VISIBLE_ROWS) {
                continue;
            }

            drawBanner(graphics, font, section, left, top + visibleRow * ROW_HEIGHT);
        }
    }

    public static boolean isSectionHeaderSlot(int slotX, int slotY) {
        // floorDiv keeps positions above the first row negative: slotY 16 gives row -1 instead of
        // 0.
        int visibleRow = Math.floorDiv(slotY - TAB_TOP_PADDING, ROW_HEIGHT);
        if (slotX < TAB_LEFT_PADDING || slotX >= TAB_LEFT_PADDING + BANNER_WIDTH || slotY < TAB_TOP_PADDING || visibleRow < 0 || visibleRow >= VISIBLE_ROWS) {
            return false;
        }

        int rowTop = TAB_TOP_PADDING + visibleRow * ROW_HEIGHT;
        // Only a y within the first two pixels of a row counts; slotY 35 matches row 1, whose
        // rowTop is 35.
        if (slotY < rowTop || slotY > rowTop + 1) {
            return false;
        }

        // Converts back to an absolute row before asking whether a section header sits there.
        return FlightCreativeTabSections.isSectionRow(visibleRow + FlightCreativeTabSections.currentRow());
    }

    private static void drawBanner(GuiGraphics graphics, Font font, FlightCreativeTabSections.Section section, int x, int y) {
        // Draws the panel first, then 1-pixel border lines on all four edges, then the section
        // sprite over the whole banner.
        graphics.fill(x, y, x + BANNER_WIDTH, y + BANNER_HEIGHT, BANNER_PANEL);
        graphics.fill(x, y, x + BANNER_WIDTH, y + 1, BANNER_BORDER);
        graphics.fill(x, y + BANNER_HEIGHT - 1, x + BANNER_WIDTH, y + BANNER_HEIGHT, BANNER_BORDER);
        graphics.fill(x, y, x + 1, y + BANNER_HEIGHT, BANNER_BORDER);
        graphics.fill(x + BANNER_WIDTH - 1, y, x + BANNER_WIDTH, y + BANNER_HEIGHT, BANNER_BORDER);
        graphics.blitSprite(sectionSprite(section), x, y, BANNER_WIDTH, BANNER_HEIGHT);

        int textWidth = font.width(section.title());
        // The text backdrop runs from 3 pixels in to 4 pixels past the end of the title, which
        // starts at x + 6.
        graphics.fill(x + 3, y + 3, x + textWidth + 10, y + BANNER_HEIGHT - 3, TEXT_BACKGROUND);
        graphics.drawString(font, section.title(), x + 6, y + 5, TEXT_COLOR, false);
    }

    private static ResourceLocation sectionSprite(FlightCreativeTabSections.Section section) {
        // The sprite id is create_flight_control:creative_tab/ followed by the section id.
        return ResourceLocation.fromNamespaceAndPath("create_flight_control", "creative_tab/" + section.id());
    }
}
