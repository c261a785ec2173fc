/*
 * Lays out five stepper rows, a hex colour field with an OK button, a default-state toggle and a
 * reset button, all placed from leftPos and topPos with rows ROW_HEIGHT apart. Each control sends
 * a numeric button id through handleInventoryButtonClick. The colour is sent as COLOR_BUTTON_BASE
 * plus its 24-bit RGB value. Labels and values are redrawn every frame from the menu's getters.
 * The toggle's label is refreshed every tick, so it follows the menu's state rather than the last
 * click.
 */
package ace.flight.neoforge.client.sonic;

import ace.flight.block.AerodynamicTrailCreatorBlockEntity;
import ace.flight.block.AerodynamicTrailCreatorMenu;
import ace.flight.neoforge.client.AdaptiveContainerScreen;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Settings of the trail creator. Every change is a menu button click that the server applies; the
 * values shown come back through the menu's data slots.
 */
public class AerodynamicTrailCreatorScreen extends AdaptiveContainerScreen<AerodynamicTrailCreatorMenu> {
    /**
     * Prefix of every translation key used on this screen; the row keys and "color", "reset",
     * "default_on" and "default_off" are appended to it.
     */
    private static final String PREFIX = "screen.create_flight_control.aerodynamic_trail_creator.";
    private static final int ROW_Y = 30;
    private static final int ROW_HEIGHT = 22;

    private EditBox colorBox;
    private Button defaultButton;

    public AerodynamicTrailCreatorScreen(AerodynamicTrailCreatorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 220;
        this.imageHeight = 196;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        // Rows: length, thickness, alpha, minimum speed, density; each with a - and + button that
        // send the block entity's button ids.
        int[][] steps = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {9, 10}};
        // Row n sits at topPos + 30 + 22n, so the density row (n = 4) is at topPos + 118; ids 8
        // and 11 are left out here because the reset and default buttons send them.
        for (int row = 0; row < steps.length; row++) {
            int y = this.topPos + ROW_Y + row * ROW_HEIGHT;
            int minus = steps[row][0], plus = steps[row][1];
            addRenderableWidget(Button.builder(Component.literal("-"), b -> click(minus))
                    .bounds(this.leftPos + 140, y, 20, 18).build());
            addRenderableWidget(Button.builder(Component.literal("+"), b -> click(plus))
                    .bounds(this.leftPos + 190, y, 20, 18).build());
        }
        // The colour row follows the last stepper row: topPos + 30 + 5 * 22 = topPos + 140.
        int colorY = this.topPos + ROW_Y + steps.length * ROW_HEIGHT;
        this.colorBox = addRenderableWidget(new EditBox(this.font, this.leftPos + 110, colorY, 70, 18,
                Component.translatable(PREFIX + "color")));
        // Seven characters is a leading '#' plus six hex digits.
        this.colorBox.setMaxLength(7);
        // Partial input such as "#1A" passes the filter while typing; applyColor ignores it until
        // there are six digits.
        this.colorBox.setFilter(value -> value.matches("#?[0-9a-fA-F]*"));
        // Filled from the menu's components in upper case: red 255, green 128, blue 0 shows
        // "#FF8000".
        this.colorBox.setValue(String.format(Locale.ROOT, "#%02X%02X%02X", menu.red(), menu.green(), menu.blue()));
        addRenderableWidget(Button.builder(Component.literal("OK"), b -> applyColor())
                .bounds(this.leftPos + 184, colorY, 26, 18).build());
        this.defaultButton = addRenderableWidget(Button.builder(defaultLabel(), b -> click(11))
                .bounds(this.leftPos + 10, colorY + ROW_HEIGHT, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(PREFIX + "reset"), b -> click(8))
                .bounds(this.leftPos + 10, colorY + 2 * ROW_HEIGHT, 200, 20).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The field is only set in init, so it is null until init has run.
        if (this.defaultButton != null) {
            this.defaultButton.setMessage(defaultLabel());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xE0F0F0F0);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 24, 0xFF303030);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFittedLabel(graphics, this.title, this.titleLabelX, this.titleLabelY, this.imageWidth - 20, 0xFFFFFF);
        String[] keys = {"length", "thickness", "alpha", "min_speed", "density"};
        String[] values = {
                tenths(menu.lengthTenths()), tenths(menu.thicknessTenths()), Integer.toString(menu.alpha()),
                tenths(menu.minSpeedTenths()), menu.densityPercent() + "%"};
        for (int row = 0; row < keys.length; row++) {
            // Label coordinates are relative to the panel; the 5-pixel offset lowers the text into
            // its 18-pixel button row.
            int y = ROW_Y + row * ROW_HEIGHT + 5;
            drawFittedLabel(graphics, Component.translatable(PREFIX + keys[row]), 10, y, 125, 0x404040);
            // The value is drawn at x 163, in the gap between the - button (140 to 160) and the +
            // button (190 to 210).
            graphics.drawString(this.font, values[row], 163, y, 0x404040, false);
        }
        drawFittedLabel(graphics, Component.translatable(PREFIX + "color"), 10, ROW_Y + keys.length * ROW_HEIGHT + 5, 95, 0x404040);
    }

    private void applyColor() {
        String text = this.colorBox.getValue();
        String hex = text.startsWith("#") ? text.substring(1) : text;
        // The filter allows only hex digits after the optional '#', so exactly six digits always
        // parse; "#00FF7F" gives 0x00FF7F = 65407 and sends COLOR_BUTTON_BASE + 65407.
        if (hex.length() != 6) {
            return;
        }
        click(AerodynamicTrailCreatorBlockEntity.COLOR_BUTTON_BASE + Integer.parseInt(hex, 16));
    }

    private void click(int buttonId) {
        // Does nothing when there is no client game mode to send the click through.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    private Component defaultLabel() {
        return Component.translatable(PREFIX + (menu.defaultEnabled() ? "default_on" : "default_off"));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot; tenths(123) gives "12.3" and tenths(-5) gives
     * "-0.5".
     */
    private static String tenths(int value) {
        return String.format(Locale.ROOT, "%.1f", value / 10.0);
    }
}
