/*
 * A screen for editing the P and D gains of an angular velocity controller. The boxes are filled
 * once from the menu when server data arrives, which is checked in init and on every container
 * tick. Apply is enabled only after that, and only while both boxes parse to finite numbers. Apply
 * sends absolute values with the block position, then closes the screen; Cancel just closes it.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AngularVelocityControllerMenu;
import ace.flight.network.SetAngularVelocityControllerGainsPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AngularVelocityControllerScreen extends AdaptiveContainerScreen<AngularVelocityControllerMenu> {
    private EditBox kpBox;
    private EditBox kdBox;
    private Button applyButton;
    /**
     * This is set once, so later ticks never overwrite what the player has typed.
     */
    private boolean loadedServerData = false;

    public AngularVelocityControllerScreen(
        AngularVelocityControllerMenu menu,
        Inventory playerInventory,
        Component title
    ) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 122;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        String previousKp = this.kpBox != null ? this.kpBox.getValue() : null;
        String previousKd = this.kdBox != null ? this.kdBox.getValue() : null;

        int inputX = this.leftPos + 44;
        int inputWidth = 112;

        this.kpBox = new EditBox(this.font, inputX, this.topPos + 33, inputWidth, 18, Component.literal("P gain"));
        this.kpBox.setMaxLength(24);
        // The filter rejects any character other than a digit, '.', a sign, 'e' or 'E'. Text such
        // as "1e" still passes it, so parseFinite does the real check.
        this.kpBox.setFilter(AngularVelocityControllerScreen::isNumberCandidate);
        this.kpBox.setResponder(value -> this.updateApplyButton());

        this.kdBox = new EditBox(this.font, inputX, this.topPos + 58, inputWidth, 18, Component.literal("D gain"));
        this.kdBox.setMaxLength(24);
        this.kdBox.setFilter(AngularVelocityControllerScreen::isNumberCandidate);
        this.kdBox.setResponder(value -> this.updateApplyButton());

        this.applyButton = Button.builder(
            Component.translatable("screen.create_flight_control.common.apply"),
            button -> this.apply()
        )
            .bounds(this.leftPos + 44, this.topPos + 88, 54, 20)
            .build();

        Button cancelButton = Button.builder(
            Component.translatable("screen.create_flight_control.common.cancel"),
            button -> this.onClose()
        )
            .bounds(this.leftPos + 102, this.topPos + 88, 54, 20)
            .build();

        this.addRenderableWidget(this.kpBox);
        this.addRenderableWidget(this.kdBox);
        this.addRenderableWidget(this.applyButton);
        this.addRenderableWidget(cancelButton);
        this.setInitialFocus(this.kpBox);
        // A resize runs init again; the new boxes keep the text of the ones they replace.
        if (this.loadedServerData && previousKp != null && previousKd != null) {
            this.kpBox.setValue(previousKp);
            this.kdBox.setValue(previousKd);
        }

        this.loadValuesFromMenuIfReady();
        this.updateApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        this.loadValuesFromMenuIfReady();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A translucent panel with a dark 24-pixel header bar and an outline.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xE0F0F0F0);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 24, 0xFF303030);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // These coordinates are relative to the panel, since container screens draw labels
        // translated to leftPos and topPos.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFF, false);
        graphics.drawString(this.font, "P", 20, 38, 0x404040, false);
        graphics.drawString(this.font, "D", 20, 63, 0x404040, false);
    }

    private void apply() {
        // The values are parsed again here; if either fails, the button is refreshed and the
        // screen stays open.
        Double kp = parseFinite(this.kpBox.getValue());
        Double kd = parseFinite(this.kdBox.getValue());
        if (kp == null || kd == null) {
            this.updateApplyButton();
            return;
        }

        // Negative entries are sent as positive, e.g. -2.5 is sent as 2.5.
        PacketDistributor.sendToServer(new SetAngularVelocityControllerGainsPayload(
            this.menu.getBlockPos(),
            Math.abs(kp),
            Math.abs(kd)
        ));
        this.onClose();
    }

    private void updateApplyButton() {
        if (this.applyButton == null) {
            return;
        }
        this.applyButton.active = this.loadedServerData
            && parseFinite(this.kpBox.getValue()) != null
            && parseFinite(this.kdBox.getValue()) != null;
    }

    private void loadValuesFromMenuIfReady() {
        if (this.loadedServerData || !this.menu.hasServerData()) {
            return;
        }

        this.loadedServerData = true;
        // Double.toString can give forms like "1.0E-4", and all of their characters pass the
        // filter.
        this.kpBox.setValue(Double.toString(this.menu.getKp()));
        this.kdBox.setValue(Double.toString(this.menu.getKd()));
        this.updateApplyButton();
    }

    /**
     * An empty string returns true, so a box can be cleared; Apply stays disabled until it holds a
     * number.
     */
    private static boolean isNumberCandidate(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (
                !Character.isDigit(c)
                    && c != '.'
                    && c != '-'
                    && c != '+'
                    && c != 'e'
                    && c != 'E'
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overflowing input such as "1e999" parses to Infinity and returns null, as does anything that
     * does not parse.
     */
    private static Double parseFinite(String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
