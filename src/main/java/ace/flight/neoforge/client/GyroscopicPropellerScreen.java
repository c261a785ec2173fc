/*
 * Provides a small settings screen for one gyroscopic propeller: a toggle for whether reversing is
 * allowed, Apply, and Cancel. Apply sends the chosen flag to the server with the menu's block
 * position and closes the screen; Cancel closes without sending. The toggle stays inactive until
 * the menu reports server data. loadValuesFromMenuIfReady runs on init and on every container
 * tick, but it copies the server value only once, so later ticks never overwrite the player's
 * edits.
 */
package ace.flight.neoforge.client;

import ace.flight.block.GyroscopicPropellerMenu;
import ace.flight.network.SetGyroscopicPropellerConfigPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class GyroscopicPropellerScreen extends AdaptiveContainerScreen<GyroscopicPropellerMenu> {

    private Button reverseButton;
    /**
     * Becomes true once the server value is copied, and is never reset. It gates both the toggle
     * and any further loading.
     */
    private boolean loadedServerData = false;
    /**
     * Starts true, but the player cannot change it until it has been replaced by the server value.
     */
    private boolean allowReverse = true;

    public GyroscopicPropellerScreen(GyroscopicPropellerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The panel size drives the background fill, the outline and the title width limit.
        this.imageWidth = 200;
        this.imageHeight = 118;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();

        this.reverseButton = addRenderableWidget(Button.builder(reverseLabel(), b -> toggleReverse())
                .bounds(this.leftPos + 20, this.topPos + 42, 160, 20)
                .build());
        // If init runs again after the data has arrived, the rebuilt button is active at once and
        // its label already shows the edited flag.
        this.reverseButton.active = loadedServerData;

        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"), b -> apply())
                .bounds(this.leftPos + 36, this.topPos + 86, 60, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), b -> onClose())
                .bounds(this.leftPos + 104, this.topPos + 86, 54, 20)
                .build());

        // Covers the case where the server data is already present when the screen opens.
        loadValuesFromMenuIfReady();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Server data can arrive after the screen opens, so the menu is polled each tick until it
        // does.
        loadValuesFromMenuIfReady();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Runs after super.render so tooltips appear above the widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A mostly opaque light body, then a solid dark 24-pixel title bar over its top, then a
        // dark outline.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xE0F0F0F0);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 24, 0xFF303030);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Reserves 20 pixels of the width, matching the 10-pixel title inset on each side.
        drawFittedLabel(graphics, this.title, this.titleLabelX, this.titleLabelY, this.imageWidth - 20, 0xFFFFFF);
        graphics.drawString(this.font,
                Component.translatable("screen.create_flight_control.gyroscopic_propeller.reverse_hint"),
                20, 30, 0x404040, false);
    }

    private void toggleReverse() {
        // Mirrors the button's inactive state, so the unloaded default is never flipped.
        if (!loadedServerData) {
            return;
        }
        this.allowReverse = !this.allowReverse;
        if (this.reverseButton != null) {
            this.reverseButton.setMessage(reverseLabel());
        }
    }

    private Component reverseLabel() {
        return Component.translatable(this.allowReverse
                ? "screen.create_flight_control.gyroscopic_propeller.reverse.on"
                : "screen.create_flight_control.gyroscopic_propeller.reverse.off");
    }

    private void apply() {
        // Sends whatever allowReverse currently holds, together with the menu's block position.
        PacketDistributor.sendToServer(new SetGyroscopicPropellerConfigPayload(this.menu.getBlockPos(), this.allowReverse));
        onClose();
    }

    private void loadValuesFromMenuIfReady() {
        // Returns early once the value is loaded or while the menu still has no server data.
        if (loadedServerData || !this.menu.hasServerData()) {
            return;
        }
        this.loadedServerData = true;
        this.allowReverse = this.menu.isReverseAllowed();
        if (this.reverseButton != null) {
            this.reverseButton.setMessage(reverseLabel());
            this.reverseButton.active = true;
        }
    }
}
