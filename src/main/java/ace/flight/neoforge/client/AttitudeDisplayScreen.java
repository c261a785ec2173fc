/*
 * Lets a player edit an attitude display's hologram height, scale and ground-plane height plus the
 * two visibility toggles, then sends the choice to the server. The selected fields hold the
 * working values: widgets write them as they change, init builds the widgets from them, and apply
 * packs them into a SetAttitudeDisplayConfigPayload. The menu's server data is copied into those
 * fields once, on the first init or tick after the menu reports it, and Apply stays disabled until
 * then. WheelSlider maps a real range onto the slider's 0–1 value and adds mouse-wheel stepping.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeDisplayMenu;
import ace.flight.network.SetAttitudeDisplayConfigPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AttitudeDisplayScreen extends AdaptiveContainerScreen<AttitudeDisplayMenu> {
    /**
     * Real-unit change per wheel notch; WheelSlider divides it by the range, so on the 0.50–3.00
     * height slider one notch moves the normalized value by 0.05 / 2.5 = 0.02.
     */
    private static final double HEIGHT_SCROLL_STEP = 0.05;
    private static final double SCALE_SCROLL_STEP = 0.05;

    private static final int W = 220;
    private static final int H = 170;
    private static final int SLIDER_W = 180;

    private WheelSlider heightSlider;
    private WheelSlider scaleSlider;
    private WheelSlider groundPlaneHeightSlider;
    private Button groundPlaneButton;
    private Button axesButton;
    private Button applyButton;

    /**
     * Working values shown before the server's values load; these are also the fields apply sends.
     */
    private double selectedHeight = 1.25;
    private double selectedScale = 1.0;
    private double selectedGroundPlaneHeight = 0.0;
    private boolean selectedGroundPlane = true;
    private boolean selectedAxes = true;
    /**
     * Latch set once the menu's values are copied in; it stops later ticks from overwriting the
     * user's edits and gates the Apply button.
     */
    private boolean loadedServerData = false;

    public AttitudeDisplayScreen(
            AttitudeDisplayMenu menu,
            Inventory playerInventory,
            Component title
    ) {
        super(menu, playerInventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();

        // Each slider starts from its matching selected field, so if init runs again, such as on a
        // resize, the user's choices survive.
        heightSlider = new WheelSlider(leftPos + 20, topPos + 36, SLIDER_W, 20, 0.50, 3.00, HEIGHT_SCROLL_STEP, selectedHeight) {
            @Override
            protected void onValueChanged(double realValue) {
                selectedHeight = realValue;
            }

            @Override
            protected Component formatValue(double realValue) {
                return Component.translatable(
                        "screen.create_flight_control.attitude_display.hologram_height",
                        String.format(Locale.ROOT, "%.2f", realValue)
                );
            }
        };

        scaleSlider = new WheelSlider(leftPos + 20, topPos + 62, SLIDER_W, 20, 0.25, 4.00, SCALE_SCROLL_STEP, selectedScale) {
            @Override
            protected void onValueChanged(double realValue) {
                selectedScale = realValue;
            }

            @Override
            protected Component formatValue(double realValue) {
                return Component.translatable(
                        "screen.create_flight_control.attitude_display.hologram_scale",
                        String.format(Locale.ROOT, "%.2f", realValue)
                );
            }
        };

        // Ground-plane height runs from -1.00 to 1.00 and reuses the height step, giving 0.05 /
        // 2.0 = 0.025 per notch; a start value of 0.0 sits at the midpoint 0.5.
        groundPlaneHeightSlider = new WheelSlider(leftPos + 20, topPos + 88, SLIDER_W, 20, -1.00, 1.00, HEIGHT_SCROLL_STEP,
                selectedGroundPlaneHeight) {
            @Override
            protected void onValueChanged(double realValue) {
                selectedGroundPlaneHeight = realValue;
            }

            @Override
            protected Component formatValue(double realValue) {
                return Component.translatable(
                        "screen.create_flight_control.attitude_display.ground_plane_height",
                        String.format(Locale.ROOT, "%.2f", realValue)
                );
            }
        };

        // Toggling also enables or disables the ground-plane height slider to match.
        groundPlaneButton = Button.builder(groundPlaneLabel(), b -> {
                            selectedGroundPlane = !selectedGroundPlane;
                            b.setMessage(groundPlaneLabel());
                            updateGroundPlaneHeightSlider();
                        })
                .bounds(leftPos + 20, topPos + 114, 85, 20)
                .build();

        axesButton = Button.builder(axesLabel(), b -> {
                            selectedAxes = !selectedAxes;
                            b.setMessage(axesLabel());
                        })
                .bounds(leftPos + 20 + 90 + 5, topPos + 114, 85, 20)
                .build();

        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), b -> apply())
                .bounds(leftPos + 54, topPos + 142, 60, 20)
                .build();

        Button cancelButton = Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), b -> onClose())
                .bounds(leftPos + 118, topPos + 142, 54, 20)
                .build();

        addRenderableWidget(heightSlider);
        addRenderableWidget(scaleSlider);
        addRenderableWidget(groundPlaneHeightSlider);
        addRenderableWidget(groundPlaneButton);
        addRenderableWidget(axesButton);
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);

        // If the menu already has server data it is loaded now; otherwise Apply is disabled here
        // and containerTick keeps checking.
        loadValuesFromMenuIfReady();
        updateApplyButton();
        updateGroundPlaneHeightSlider();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polls every tick until the menu's data shows up; after the first load this returns
        // immediately.
        loadValuesFromMenuIfReady();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Panel fill, then a 24-pixel header band behind the title, then an outline around the
        // whole panel.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title is drawn, at panel-relative coordinates; no inventory label is shown.
        graphics.drawString(font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFF, false);
    }

    private void apply() {
        // Sends the selected values for the menu's block position; the empty array fills the
        // extra-payloads varargs.
        PacketDistributor.sendToServer(new SetAttitudeDisplayConfigPayload(
                menu.getBlockPos(),
                selectedHeight,
                selectedScale,
                selectedGroundPlaneHeight,
                selectedGroundPlane,
                selectedAxes
        ), new CustomPacketPayload[0]);
        // Closes right after sending; this screen waits for no reply.
        onClose();
    }

    private void updateApplyButton() {
        if (applyButton != null) {
            // Apply cannot be pressed before real values load, so the defaults cannot be sent in
            // place of the stored settings.
            applyButton.active = loadedServerData;
        }
    }

    private void loadValuesFromMenuIfReady() {
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }

        loadedServerData = true;
        // Menu values pass through the block entity's normalizers; the two height normalizers are
        // the same ones the renderer applies.
        selectedHeight = AttitudeDisplayBlockEntity.normalizeDisplayHeight(menu.getDisplayHeight());
        selectedScale = AttitudeDisplayBlockEntity.normalizeDisplayScale(menu.getDisplayScale());
        selectedGroundPlaneHeight = AttitudeDisplayBlockEntity.normalizeGroundPlaneHeight(menu.getGroundPlaneHeight());
        selectedGroundPlane = menu.isShowGroundPlane();
        selectedAxes = menu.isShowAxes();

        if (heightSlider != null) {
            // setRealValue fires onValueChanged, so each selected field is rewritten with the
            // slider's clamped reading; a value above the slider's max is stored as the max.
            heightSlider.setRealValue(selectedHeight);
        }

        if (scaleSlider != null) {
            scaleSlider.setRealValue(selectedScale);
        }

        if (groundPlaneHeightSlider != null) {
            groundPlaneHeightSlider.setRealValue(selectedGroundPlaneHeight);
        }

        if (groundPlaneButton != null) {
            groundPlaneButton.setMessage(groundPlaneLabel());
        }

        if (axesButton != null) {
            axesButton.setMessage(axesLabel());
        }

        updateApplyButton();
        updateGroundPlaneHeightSlider();
    }

    private void updateGroundPlaneHeightSlider() {
        if (groundPlaneHeightSlider != null) {
            // Ground-plane height can only be edited while the ground plane is shown.
            groundPlaneHeightSlider.active = selectedGroundPlane;
        }
    }

    private Component groundPlaneLabel() {
        // The check mark is literal text; only the label after it is translated.
        String mark = selectedGroundPlane ? "[x] " : "[ ] ";
        return Component.literal(mark).append(Component.translatable("screen.create_flight_control.attitude_display.show_ground_plane"));
    }

    private Component axesLabel() {
        String mark = selectedAxes ? "[x] " : "[ ] ";
        return Component.literal(mark).append(Component.translatable("screen.create_flight_control.attitude_display.show_body_axes"));
    }

    /**
     * Slider whose base value stays within 0–1 while subclasses see real values in [min, max];
     * every change, whether by drag, wheel or setRealValue, goes through applyValue to
     * onValueChanged and refreshes the message.
     */
    private abstract static class WheelSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final double scrollStep;

        WheelSlider(int x, int y, int width, int height, double min, double max, double scrollStep, double initialRealValue) {
            // The base constructor receives the already-normalized start value.
            super(x, y, width, height, Component.empty(), toNormalized(min, max, initialRealValue));
            this.min = min;
            this.max = max;
            this.scrollStep = scrollStep;
            // Called after min and max are set, so the first label formats the correct real value.
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // An unhovered slider ignores the wheel and returns false, leaving the event for other
            // widgets.
            if (!isHovered()) {
                return false;
            }

            // Converts the real step to normalized units; on the 0.25–4.00 scale slider it is 0.05
            // / 3.75 ≈ 0.0133, so one notch up from a scale of 1.00 (normalized 0.2) gives 0.2133,
            // which reads as 1.05.
            double step = scrollStep / (max - min);
            // scrollY is signed, so scrolling down lowers the value; the clamp pins it at either
            // end.
            value = Mth.clamp(value + scrollY * step, 0.0, 1.0);
            applyValue();
            updateMessage();
            return true;
        }

        void setRealValue(double realValue) {
            value = toNormalized(min, max, realValue);
            applyValue();
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(formatValue(toReal()));
        }

        @Override
        protected void applyValue() {
            onValueChanged(toReal());
        }

        protected abstract void onValueChanged(double realValue);

        protected abstract Component formatValue(double realValue);

        private double toReal() {
            // The clamp keeps rounding in the multiply from pushing the result past min or max.
            return Mth.clamp(min + value * (max - min), min, max);
        }

        private static double toNormalized(double min, double max, double real) {
            // An empty or inverted range maps every value to 0 instead of dividing by zero or a
            // negative span.
            if (max <= min) {
                return 0.0;
            }
            // For example, a height of 1.25 on the 0.50–3.00 slider gives 0.75 / 2.5 = 0.3.
            return Mth.clamp((real - min) / (max - min), 0.0, 1.0);
        }
    }
}
