/*
 * Shows a settings screen for an integrated sail menu with two toggles (default-enabled on/off and
 * sail/symmetric mode) plus confirm and cancel buttons. Starting values come from the menu once it
 * reports server data; init and every container tick try to load them, and until then the two
 * toggles and confirm stay inactive. Confirm sends the chosen values with the menu's container id
 * to the server and closes; cancel closes without sending.
 */
package ace.flight.neoforge.client;

import ace.flight.block.IntegratedSailMenu;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.physics.IntegratedSailMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class IntegratedSailScreen extends AdaptiveContainerScreen<IntegratedSailMenu> {
    /**
     * Set once the menu's server values have been copied in; it gates loading, button availability
     * and sending.
     */
    private boolean loadedServerData;
    private boolean defaultEnabled;
    private Button toggle;
    private Button modeToggle;
    /**
     * Shown only until the server values replace it.
     */
    private IntegratedSailMode mode = IntegratedSailMode.SAIL;
    private Button confirm;

    public IntegratedSailScreen(IntegratedSailMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 254;
        this.imageHeight = 224;
    }

    protected void init() {
        super.init();
        // Each click flips the flag and relabels the button from the new value.
        this.toggle = this.addRenderableWidget(Button.builder(this.defaultLabel(), button -> {
            this.defaultEnabled = !this.defaultEnabled;
            button.setMessage(this.defaultLabel());
        }).bounds(this.leftPos + 16, this.topPos + 32, 222, 20).build());
        this.modeToggle = this.addRenderableWidget(Button.builder(this.modeLabel(), button -> {
            // Any mode other than SAIL becomes SAIL, so a server value outside these two is
            // replaced on the first click.
            this.mode = this.mode == IntegratedSailMode.SAIL
                ? IntegratedSailMode.SYMMETRIC
                : IntegratedSailMode.SAIL;
            button.setMessage(this.modeLabel());
        }).bounds(this.leftPos + 16, this.topPos + 58, 222, 20).build());
        this.confirm = this.addRenderableWidget(Button.builder(
            Component.translatable("screen.create_flight_control.common.confirm"),
            button -> {
                // Stops placeholder values from being sent before server data arrives, even though
                // the button is normally inactive then.
                if (!this.loadedServerData) {
                    return;
                }
                PacketDistributor.sendToServer(new SetIntegratedSailSettingsPayload(
                    this.menu.containerId,
                    this.defaultEnabled,
                    this.mode.id()
                ), new CustomPacketPayload[0]);
                this.onClose();
            }
        ).bounds(this.leftPos + 16, this.topPos + this.imageHeight - 30, 104, 20).build());
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.create_flight_control.common.cancel"),
            button -> this.onClose()
        ).bounds(this.leftPos + 134, this.topPos + this.imageHeight - 30, 104, 20).build());
        // Runs after the buttons exist, because loading relabels them; the panel size set in the
        // constructor places every button.
        this.loadInitialSettings();
        this.refreshAvailability();
    }

    protected void containerTick() {
        super.containerTick();
        // Repeating each tick picks up server data that arrives after the screen opened;
        // loadInitialSettings copies it only once.
        this.loadInitialSettings();
        this.refreshAvailability();
    }

    private void loadInitialSettings() {
        if (this.loadedServerData || !this.menu.hasServerData()) {
            return;
        }
        this.defaultEnabled = this.menu.getDefaultEnabled();
        this.mode = this.menu.getMode();
        this.loadedServerData = true;
        this.toggle.setMessage(this.defaultLabel());
        this.modeToggle.setMessage(this.modeLabel());
    }

    private void refreshAvailability() {
        this.toggle.active = this.loadedServerData;
        this.modeToggle.active = this.loadedServerData;
        this.confirm.active = this.loadedServerData;
    }

    private Component modeLabel() {
        return Component.translatable(
            "screen.create_flight_control.integrated_sail.mode." + this.mode.key()
        );
    }

    private Component defaultLabel() {
        // Reuses the smart vector thruster's translation keys for the on/off text.
        return Component.translatable("screen.create_flight_control.smart_vector_thruster.default_enabled."
            + (this.defaultEnabled ? "on" : "off"));
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws a translucent light panel, a dark header strip 24 pixels high, then a dark outline
        // over the full panel.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xe0f0f0f0);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 24, 0xff303030);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xff202020);
    }

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title sits inside the header strip, drawn white without shadow at coordinates
        // relative to the panel.
        graphics.drawString(this.font, this.title, 12, 8, 0xffffff, false);
    }
}
