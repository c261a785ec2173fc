/*
 * A container screen for editing a HUD projector's projection height, projection depth, HUD scale
 * and body-forward facing, which it sends to the server as one payload. The fields start at
 * built-in defaults and are replaced from the menu only once, on the first call (in init or a
 * later tick) where the menu reports server data; Apply stays disabled until then. Moving or
 * scrolling any of the three sliders writes straight into the matching selected* field, and the
 * four facing buttons set selectedBodyForward and relabel themselves with [x]/[ ] markers. While
 * the menu reports the forward direction as locked, every tick forces the selection to the
 * server's facing and disables those buttons.
 */
package ace.flight.neoforge.client;

import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.block.HudProjectorMenu;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.SetHudProjectorConfigPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class HudProjectorScreen extends AdaptiveContainerScreen<HudProjectorMenu> {
    private ProjectionHeightSlider projectionHeightSlider;
    private ProjectionDepthSlider projectionDepthSlider;
    private HudScaleSlider hudScaleSlider;
    private Button northButton;
    private Button eastButton;
    private Button southButton;
    private Button westButton;
    private Button applyButton;
    /**
     * Defaults shown until server data arrives; the sliders built in init read these fields for
     * their starting position.
     */
    private double selectedProjectionHeight = 2.0;
    private double selectedProjectionDepth = 0.53;
    private double selectedHudScale = 1.0;
    private BodyForwardFacing selectedBodyForward = BodyForwardFacing.NORTH;
    private boolean forwardDirectionLocked = false;
    /**
     * Set once on the first load and never cleared, so later ticks cannot overwrite the player's
     * edits; it also gates the Apply button.
     */
    private boolean loadedServerData = false;

    /**
     * Step in real units (blocks or scale) per scroll notch; each slider divides it by its own
     * RANGE to move in 0..1 slider units.
     */
    private static final double SCROLL_STEP = 0.05;

    public HudProjectorScreen(HudProjectorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 220;
        this.imageHeight = 250;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        // super.init computes leftPos/topPos, which every widget position below depends on.
        super.init();

        projectionHeightSlider = new ProjectionHeightSlider(this.leftPos + 20, this.topPos + 36, 180, 20);
        projectionDepthSlider = new ProjectionDepthSlider(this.leftPos + 20, this.topPos + 62, 180, 20);
        hudScaleSlider = new HudScaleSlider(this.leftPos + 20, this.topPos + 88, 180, 20);

        northButton = bodyForwardButton(BodyForwardFacing.NORTH, this.leftPos + 20, this.topPos + 124);
        eastButton = bodyForwardButton(BodyForwardFacing.EAST, this.leftPos + 66, this.topPos + 124);
        southButton = bodyForwardButton(BodyForwardFacing.SOUTH, this.leftPos + 112, this.topPos + 124);
        westButton = bodyForwardButton(BodyForwardFacing.WEST, this.leftPos + 158, this.topPos + 124);

        applyButton = Button.builder(
                Component.translatable("screen.create_flight_control.common.apply"),
                button -> this.apply()
        ).bounds(this.leftPos + 68, this.topPos + 222, 60, 20).build();

        Button cancelButton = Button.builder(
                Component.translatable("screen.create_flight_control.common.cancel"),
                button -> this.onClose()
        ).bounds(this.leftPos + 132, this.topPos + 222, 54, 20).build();

        addRenderableWidget(projectionHeightSlider);
        addRenderableWidget(projectionDepthSlider);
        addRenderableWidget(hudScaleSlider);
        addRenderableWidget(northButton);
        addRenderableWidget(eastButton);
        addRenderableWidget(southButton);
        addRenderableWidget(westButton);
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);

        // If the menu already has data the values load now, otherwise containerTick loads them
        // later; the two refresh calls still run when loading is skipped (e.g. init running again
        // on an open screen) so the new widgets get labels and active states.
        loadValuesFromMenuIfReady();
        refreshBodyForwardButtons();
        updateApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polled every tick because the server data can arrive after the screen opens; it returns
        // at once after the first successful load.
        loadValuesFromMenuIfReady();
        refreshForwardDirectionLockFromMenu();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Translucent light panel, then a dark 24-pixel title bar over its top, then a dark
        // outline.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xE0F0F0F0);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 24, 0xFF303030);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFF, false);

        graphics.drawString(this.font, Component.translatable("screen.create_flight_control.attitude_hold.forward"), 20, 118, 0x404040, false);
        // Attitude angles are read from the menu on every frame, so they update live; angleLabel
        // shows "--" until attitude data exists.
        graphics.drawString(this.font, angleLabel("screen.create_flight_control.hud_projector.pitch", this.menu.getPitch()), 20, 156, 0x404040, false);
        graphics.drawString(this.font, angleLabel("screen.create_flight_control.attitude_hold.yaw", this.menu.getYaw()), 20, 173, 0x404040, false);
        graphics.drawString(this.font, angleLabel("screen.create_flight_control.hud_projector.roll", this.menu.getRoll()), 20, 190, 0x404040, false);
    }

    private void apply() {
        // The facing is sent as its controlIndex; the values are the current selections, which the
        // sliders have already normalised.
        PacketDistributor.sendToServer(new SetHudProjectorConfigPayload(
                this.menu.getBlockPos(),
                selectedProjectionHeight,
                selectedProjectionDepth,
                selectedHudScale,
                selectedBodyForward.controlIndex()
        ));
        this.onClose();
    }

    private void updateApplyButton() {
        if (applyButton != null) {
            applyButton.active = loadedServerData;
        }
    }

    private void loadValuesFromMenuIfReady() {
        // Nothing to do if already loaded or if the server has not yet filled the menu.
        if (loadedServerData || !this.menu.hasServerData()) {
            return;
        }

        loadedServerData = true;
        // Menu values go through the block entity's normalise functions before they reach the
        // sliders or a later payload.
        selectedProjectionHeight = HudProjectorBlockEntity.normalizeProjectionHeight(this.menu.getProjectionHeight());
        selectedProjectionDepth = HudProjectorBlockEntity.normalizeProjectionDepth(this.menu.getProjectionDepth());
        selectedHudScale = HudProjectorBlockEntity.normalizeHudScale(this.menu.getHudScale());
        selectedBodyForward = this.menu.getBodyForwardFacing();
        forwardDirectionLocked = this.menu.isForwardDirectionLocked();

        // Guards against a call before init has built the sliders.
        if (projectionHeightSlider != null) {
            projectionHeightSlider.setHeight(selectedProjectionHeight);
        }
        if (projectionDepthSlider != null) {
            projectionDepthSlider.setDepth(selectedProjectionDepth);
        }
        if (hudScaleSlider != null) {
            hudScaleSlider.setHudScale(selectedHudScale);
        }
        refreshBodyForwardButtons();
        updateApplyButton();
    }

    private Component angleLabel(String key, double value) {
        if (!this.menu.hasAttitudeData()) {
            return Component.translatable(key).append(": --");
        }
        // Locale.ROOT keeps the decimal point a dot in every locale; e.g. 12.345 becomes "12.3°".
        return Component.translatable(key).append(": ").append(String.format(Locale.ROOT, "%.1f\u00b0", value));
    }

    private Component projectionHeightLabel(double height) {
        // The two-decimal value is passed as the translation argument, e.g. 2.0 renders as "2.00".
        return Component.translatable(
                "screen.create_flight_control.hud_projector.projection_height",
                String.format(Locale.ROOT, "%.2f", height)
        );
    }

    private Component projectionDepthLabel(double depth) {
        return Component.translatable(
                "screen.create_flight_control.hud_projector.projection_depth",
                String.format(Locale.ROOT, "%.2f", depth)
        );
    }

    private Component hudScaleLabel(double scale) {
        return Component.translatable(
                "screen.create_flight_control.hud_projector.hud_scale",
                String.format(Locale.ROOT, "%.2f", scale)
        );
    }

    // Height slider maps 0..1 onto 0.5..6.0
    private static double heightToSliderValue(double height) {
        double normalized = HudProjectorBlockEntity.normalizeProjectionHeight(height);
        double range = 5.5;
        // Example: height 2.0 gives (2.0 - 0.5) / 5.5 ≈ 0.273.
        return (normalized - 0.5) / range;
    }

    private static double sliderValueToHeight(double value) {
        double range = 5.5;
        // Inverse of heightToSliderValue: 0.273 gives 0.5 + 0.273 * 5.5 ≈ 2.0, normalised again
        // before it is stored.
        return HudProjectorBlockEntity.normalizeProjectionHeight(0.5 + value * range);
    }

    // Depth slider maps 0..1 onto -1.0..2.0
    private static double depthToSliderValue(double depth) {
        double normalized = HudProjectorBlockEntity.normalizeProjectionDepth(depth);
        double range = 3.0;
        // Example: the default depth 0.53 gives (0.53 + 1.0) / 3.0 = 0.51.
        return (normalized - -1.0) / range;
    }

    private static double sliderValueToDepth(double value) {
        double range = 3.0;
        return HudProjectorBlockEntity.normalizeProjectionDepth(-1.0 + value * range);
    }

    // Scale slider maps 0..1 onto 0.5..3.0
    private static double hudScaleToSliderValue(double scale) {
        double normalized = HudProjectorBlockEntity.normalizeHudScale(scale);
        double range = 2.5;
        // Example: the default scale 1.0 gives (1.0 - 0.5) / 2.5 = 0.2.
        return (normalized - 0.5) / range;
    }

    private static double sliderValueToHudScale(double value) {
        double range = 2.5;
        return HudProjectorBlockEntity.normalizeHudScale(0.5 + value * range);
    }

    private Button bodyForwardButton(BodyForwardFacing bodyForward, int x, int y) {
        // Built with an empty label, which refreshBodyForwardButtons fills in; a click selects
        // this facing and relabels all four buttons so only one shows [x].
        return Button.builder(
                Component.empty(),
                button -> {
                    selectedBodyForward = bodyForward;
                    refreshBodyForwardButtons();
                }
        ).bounds(x, y, 42, 20).build();
    }

    private void refreshBodyForwardButtons() {
        // All four buttons are created together in init, so checking one covers the rest; before
        // init none exist.
        if (northButton != null) {
            northButton.setMessage(bodyForwardLabel(BodyForwardFacing.NORTH));
            eastButton.setMessage(bodyForwardLabel(BodyForwardFacing.EAST));
            southButton.setMessage(bodyForwardLabel(BodyForwardFacing.SOUTH));
            westButton.setMessage(bodyForwardLabel(BodyForwardFacing.WEST));
            northButton.active = !forwardDirectionLocked;
            eastButton.active = !forwardDirectionLocked;
            southButton.active = !forwardDirectionLocked;
            westButton.active = !forwardDirectionLocked;
        }
    }

    private void refreshForwardDirectionLockFromMenu() {
        // Before the first load the lock flag and facing are still defaults, so they are ignored.
        if (!loadedServerData) {
            return;
        }

        boolean locked = this.menu.isForwardDirectionLocked();
        BodyForwardFacing serverFacing = this.menu.getBodyForwardFacing();

        if (locked) {
            // While locked, the server's facing overrides any local choice on every tick.
            selectedBodyForward = serverFacing;
        }

        // Relabels on every tick while locked so the server's facing stays visible, and once when
        // the lock is released; an unchanged unlocked state leaves the player's choice alone.
        if (forwardDirectionLocked != locked || locked) {
            forwardDirectionLocked = locked;
            refreshBodyForwardButtons();
        }
    }

    private Component bodyForwardLabel(BodyForwardFacing bodyForward) {
        // The marker shows which facing is currently selected, not the server's stored one.
        String marker = selectedBodyForward == bodyForward ? "[x] " : "[ ] ";
        return Component.literal(marker).append(Component.translatable(bodyForwardTranslationKey(bodyForward)));
    }

    private static String bodyForwardTranslationKey(BodyForwardFacing bodyForward) {
        return "screen.create_flight_control.attitude_hold.forward." + bodyForward.serializedName();
    }

    /**
     * An inner class, so it writes the enclosing screen's selectedProjectionHeight directly; the
     * constructor calls updateMessage because super is given an empty label.
     */
    private final class ProjectionHeightSlider extends AbstractSliderButton {
        private static final double RANGE = 5.5;

        private ProjectionHeightSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), heightToSliderValue(selectedProjectionHeight));
            updateMessage();
        }

        private void setHeight(double height) {
            // Round-trips through slider units so the stored height matches what the slider shows
            // after normalisation.
            this.value = heightToSliderValue(height);
            selectedProjectionHeight = sliderValueToHeight(this.value);
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) {
                // Returning false lets the scroll reach other widgets when the pointer is not over
                // this slider.
                return false;
            }

            // One notch up on the height slider adds 0.05 / 5.5 ≈ 0.0091 slider units, i.e. 0.05
            // blocks, clamped to 0..1.
            this.value = Mth.clamp(this.value + (scrollY * SCROLL_STEP / RANGE), 0.0, 1.0);
            // The field is updated first and then the label, in the same order as a drag.
            this.applyValue();
            this.updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            // The label is derived from the slider position, so it shows the normalised value.
            this.setMessage(projectionHeightLabel(sliderValueToHeight(this.value)));
        }

        @Override
        protected void applyValue() {
            selectedProjectionHeight = sliderValueToHeight(this.value);
        }
    }

    /**
     * Works like ProjectionHeightSlider over the depth range of 3.0, writing
     * selectedProjectionDepth.
     */
    private final class ProjectionDepthSlider extends AbstractSliderButton {
        private static final double RANGE = 3.0;

        private ProjectionDepthSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), depthToSliderValue(selectedProjectionDepth));
            updateMessage();
        }

        private void setDepth(double depth) {
            this.value = depthToSliderValue(depth);
            selectedProjectionDepth = sliderValueToDepth(this.value);
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) {
                return false;
            }

            this.value = Mth.clamp(this.value + (scrollY * SCROLL_STEP / RANGE), 0.0, 1.0);
            this.applyValue();
            this.updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            this.setMessage(projectionDepthLabel(sliderValueToDepth(this.value)));
        }

        @Override
        protected void applyValue() {
            selectedProjectionDepth = sliderValueToDepth(this.value);
        }
    }

    /**
     * Works like ProjectionHeightSlider over the scale range of 2.5, writing selectedHudScale.
     */
    private final class HudScaleSlider extends AbstractSliderButton {
        private static final double RANGE = 2.5;

        private HudScaleSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), hudScaleToSliderValue(selectedHudScale));
            updateMessage();
        }

        private void setHudScale(double scale) {
            this.value = hudScaleToSliderValue(scale);
            selectedHudScale = sliderValueToHudScale(this.value);
            updateMessage();
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isHovered()) {
                return false;
            }

            this.value = Mth.clamp(this.value + (scrollY * SCROLL_STEP / RANGE), 0.0, 1.0);
            this.applyValue();
            this.updateMessage();
            return true;
        }

        @Override
        protected void updateMessage() {
            this.setMessage(hudScaleLabel(sliderValueToHudScale(this.value)));
        }

        @Override
        protected void applyValue() {
            selectedHudScale = sliderValueToHudScale(this.value);
        }
    }
}
