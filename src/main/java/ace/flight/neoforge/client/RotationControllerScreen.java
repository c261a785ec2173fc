/*
 * Edits a rotation controller's P and D gains, its X/Y/Z control mode and a flag allowing redstone
 * mode switching. The fields take their values from the menu once it reports server data, which is
 * polled at init and on every tick; until then apply stays disabled. Apply parses both gains,
 * sends their absolute values with the mode index and flag for the menu's block position, and
 * closes. init can run again on the same screen, and once server data is loaded it keeps the typed
 * gain text across that rebuild.
 */
package ace.flight.neoforge.client;

import ace.flight.block.RotationControllerBlockEntity;
import ace.flight.block.RotationControllerMenu;
import ace.flight.control.RotationControlMode;
import ace.flight.network.SetRotationControllerConfigPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class RotationControllerScreen extends AdaptiveContainerScreen<RotationControllerMenu> {

    private EditBox kpBox;
    private EditBox kdBox;
    private Button xButton;
    private Button yButton;
    private Button zButton;
    private Button redstoneModeSwitchingButton;
    private Button applyButton;
    /**
     * Local choices that start from defaults and are overwritten once server data loads.
     */
    private RotationControlMode selectedMode = RotationControlMode.X;
    private boolean allowRedstoneModeSwitching = true;
    /**
     * Set only once; it gates apply and stops later ticks from overwriting the user's edits.
     */
    private boolean loadedServerData = false;

    public RotationControllerScreen(RotationControllerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = 220;
        imageHeight = 190;
        titleLabelX = 10;
        titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        // Captured before the boxes are replaced, because init builds new widgets each time it
        // runs.
        String previousKp = kpBox != null ? kpBox.getValue() : null;
        String previousKd = kdBox != null ? kdBox.getValue() : null;

        int inputX = leftPos + 58;
        int inputWidth = 142;

        // The filter limits typing to number characters, and the responder re-checks the apply
        // button on every change.
        kpBox = new EditBox(font, inputX, topPos + 33, inputWidth, 18, Component.literal("P gain"));
        kpBox.setMaxLength(24);
        kpBox.setFilter(RotationControllerScreen::isNumberCandidate);
        kpBox.setResponder(value -> updateApplyButton());

        kdBox = new EditBox(font, inputX, topPos + 58, inputWidth, 18, Component.literal("D gain"));
        kdBox.setMaxLength(24);
        kdBox.setFilter(RotationControllerScreen::isNumberCandidate);
        kdBox.setResponder(value -> updateApplyButton());

        xButton = modeButton(RotationControlMode.X, leftPos + 20, topPos + 88);
        yButton = modeButton(RotationControlMode.Y, leftPos + 80, topPos + 88);
        zButton = modeButton(RotationControlMode.Z, leftPos + 140, topPos + 88);

        // Flips only the local flag; nothing is sent until apply.
        redstoneModeSwitchingButton = Button.builder(Component.empty(), button -> {
            allowRedstoneModeSwitching = !allowRedstoneModeSwitching;
            refreshRedstoneModeSwitchingButton();
        }).bounds(leftPos + 20, topPos + 118, 180, 20).build();

        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
                .bounds(leftPos + 74, topPos + 162, 54, 20)
                .build();

        Button cancelButton = Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), button -> onClose())
                .bounds(leftPos + 132, topPos + 162, 54, 20)
                .build();

        addRenderableWidget(kpBox);
        addRenderableWidget(kdBox);
        addRenderableWidget(xButton);
        addRenderableWidget(yButton);
        addRenderableWidget(zButton);
        addRenderableWidget(redstoneModeSwitchingButton);
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);

        // Typed text is restored only after server data has loaded; before that,
        // loadValuesFromMenuIfReady fills the boxes.
        if (loadedServerData && previousKp != null && previousKd != null) {
            kpBox.setValue(previousKp);
            kdBox.setValue(previousKd);
        }
        refreshModeButtons();
        refreshRedstoneModeSwitchingButton();

        setInitialFocus(kpBox);

        // Must come after the widgets exist, since loading writes into the boxes and relabels the
        // buttons.
        loadValuesFromMenuIfReady();
        updateApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polled every tick because the menu's server data can arrive after the screen has opened.
        loadValuesFromMenuIfReady();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, and the P and D labels line up with the
        // boxes at offsets 33 and 58.
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        graphics.drawString(font, "P", 20, 38, 0x404040, false);
        graphics.drawString(font, "D", 20, 63, 0x404040, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.rotation_controller.mode"), 20, 82, 0x404040, false);
    }

    private void apply() {
        // Invalid text leaves the screen open and refreshes the button; Math.abs means "-2.5" is
        // sent as 2.5.
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        if (kp == null || kd == null) {
            updateApplyButton();
            return;
        }

        PacketDistributor.sendToServer(new SetRotationControllerConfigPayload(
                menu.getBlockPos(),
                Math.abs(kp),
                Math.abs(kd),
                selectedMode.controlIndex(),
                allowRedstoneModeSwitching
        ));
        onClose();
    }

    private void updateApplyButton() {
        if (applyButton != null) {
            // Enabled only after server data has loaded and while both boxes hold finite numbers.
            applyButton.active = loadedServerData
                    && parseFinite(kpBox.getValue()) != null
                    && parseFinite(kdBox.getValue()) != null;
        }
    }

    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }

        loadedServerData = true;
        // Double.toString can produce forms such as "1.0E-5", which the input filter still
        // accepts.
        kpBox.setValue(Double.toString(menu.getKp()));
        kdBox.setValue(Double.toString(menu.getKd()));
        selectedMode = menu.getMode();
        allowRedstoneModeSwitching = menu.allowsRedstoneModeSwitching();
        refreshModeButtons();
        refreshRedstoneModeSwitchingButton();
        updateApplyButton();
    }

    private Button modeButton(RotationControlMode mode, int x, int y) {
        return Button.builder(Component.empty(), button -> {
            // Choosing a mode only changes the local selection and relabels the three buttons.
            selectedMode = mode;
            refreshModeButtons();
        }).bounds(x, y, 54, 20).build();
    }

    private void refreshModeButtons() {
        // Does nothing until init has created the buttons.
        if (xButton == null) {
            return;
        }
        xButton.setMessage(modeLabel(RotationControlMode.X));
        yButton.setMessage(modeLabel(RotationControlMode.Y));
        zButton.setMessage(modeLabel(RotationControlMode.Z));
    }

    private Component modeLabel(RotationControlMode mode) {
        // The selected mode gets the "[x] " marker and the others get "[ ] ".
        String marker = selectedMode == mode ? "[x] " : "[ ] ";
        return Component.literal(marker).append(Component.translatable(RotationControllerBlockEntity.modeTranslationKey(mode)));
    }

    private void refreshRedstoneModeSwitchingButton() {
        if (redstoneModeSwitchingButton == null) {
            return;
        }

        String marker = allowRedstoneModeSwitching ? "[x] " : "[ ] ";
        redstoneModeSwitchingButton.setMessage(Component.literal(marker)
                .append(Component.translatable("screen.create_flight_control.rotation_controller.allow_redstone_mode_switching")));
    }

    /**
     * A character-level check only, so partial input such as "-", "1e" or an empty string passes;
     * parseFinite decides whether the text is a number.
     */
    private static boolean isNumberCandidate(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for unparsable text, NaN and infinities; for example "1e400" parses to Infinity
     * and yields null.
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
