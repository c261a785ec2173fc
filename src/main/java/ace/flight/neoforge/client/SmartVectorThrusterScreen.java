/*
 * Screen for editing a thruster block's settings on the client: it holds the values the menu
 * reports in server fields and the user's edits in matching local fields. Widgets are built in
 * init() and stay inactive until loadValuesFromMenuIfReady(), which runs from init() and from
 * every container tick, finds that the menu has server data. That method copies the snapshot,
 * enables the widgets and lays them out again, because a fixed half angle removes one row and the
 * small idle angle controls add two. Slider and button callbacks change only the local fields.
 * Confirm sends one payload for each group of settings whose local value differs from the server
 * value, then closes the screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterMenu;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every nested slider keeps AbstractSliderButton's normalised value in 0..1 and converts it to the
 * setting's own units only when it reports a value or builds its label.
 */
public class SmartVectorThrusterScreen extends AdaptiveContainerScreen<SmartVectorThrusterMenu> {
    /**
     * Width of the flame colour swatch that renderBg draws; the reset button starts after the
     * swatch plus the gap.
     */
    private static final int SWATCH_W = 20;
    private static final int SWATCH_GAP = 4;

    /**
     * Y offsets from topPos for the base layout, with rows 24 px apart;
     * applyHalfAngleVisibilityAndLayout shifts most of them when rows are hidden or added.
     */
    private static final int ROW_DEFAULT_ENABLED = 28;
    private static final int ROW_FLAME_MODE = 52;
    private static final int ROW_HALF_ANGLE = 76;
    private static final int ROW_NOZZLE_ROT_SPEED = 100;
    private static final int ROW_FLAME_LENGTH = 124;
    private static final int ROW_SOUND_VOLUME = 148;
    private static final int ROW_THRUST_LIMIT = 172;
    private static final int ROW_FLAME_COLOR = 196;
    private static final int ROW_CONFIRM_CANCEL = 220;

    private Button defaultEnabledButton;
    private Button flameModeButton;
    private HalfAngleSlider halfAngleSlider;
    private NozzleRotationSpeedSlider nozzleRotationSpeedSlider;
    private SmallIdleAngleSlider smallIdleYawSlider;
    private SmallIdleAngleSlider smallIdlePitchSlider;
    private FlameLengthSlider flameLengthSlider;
    private SoundVolumeSlider soundVolumeSlider;
    private ThrustLimitSlider thrustLimitSlider;
    private Button resetFlameColorButton;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * Last known server values, used by confirm() to decide which payloads to send. They hold
     * defaults until the first load, and serverThrustLimitPn starts equal to the maximum, which
     * means no limit.
     */
    private boolean serverDefaultEnabled = true;
    private int serverHalfAngle = 0;
    private int serverFlameMode = 0;
    private int serverFlameColor = 0x40FF;
    private int serverNozzleRotSpeedDeg = 270;
    private int serverSmallIdleYawDeg = Math.round(0.0f);
    private int serverSmallIdlePitchDeg = Math.round(0.0f);
    private int serverFlameLenCenti = 100;
    private int serverSoundVolumeCenti = 100;
    private int serverMaxThrustPn = Math.round(6000.0f);
    private int serverThrustLimitPn = serverMaxThrustPn;

    /**
     * The user's pending edits. They start equal to the server defaults, so pressing Confirm
     * before any data arrives finds no difference, sends nothing and only closes the screen.
     */
    private boolean localDefaultEnabled = true;
    private int localHalfAngle = 0;
    private int localFlameMode = 0;
    private int localFlameColor = 0x40FF;
    private int localNozzleRotSpeedDeg = 270;
    private int localSmallIdleYawDeg = Math.round(0.0f);
    private int localSmallIdlePitchDeg = Math.round(0.0f);
    private int localFlameLenCenti = 100;
    private int localSoundVolumeCenti = 100;
    private int localThrustLimitPn = serverMaxThrustPn;

    /**
     * Set once and never cleared, so server values are copied into the local fields a single time
     * and later ticks or re-initialisation cannot overwrite the user's edits.
     */
    private boolean loadedServerData = false;
    /**
     * Both flags are read from the menu on each load; they decide which slider rows exist and feed
     * every Y offset and the background height.
     */
    private boolean hideHalfAngle = false;
    private boolean showSmallIdleAngles = false;
    // Suppresses slider callbacks while values are being synced from the server.
    private boolean loadingValues = false;

    /**
     * Sets the base panel size of 176 by 244; loading later changes imageHeight when rows are
     * hidden or added. The title sits inside the dark 24 px header band.
     */
    public SmartVectorThrusterScreen(SmartVectorThrusterMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 244;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    /**
     * Builds every widget at its base row and adds them in tab order. All except Confirm and
     * Cancel start inactive, so nothing can be edited before server values arrive. Both small idle
     * sliders are also hidden and share rows with the flame length and sound volume sliders until
     * the layout pass moves them. When the screen is rebuilt, for example after a resize, the new
     * widgets start inactive again, and the load call at the end fills them from the local fields
     * instead of the snapshot.
     */
    @Override
    protected void init() {
        super.init();
        defaultEnabledButton = Button.builder(defaultEnabledLabel(localDefaultEnabled), b -> toggleDefaultEnabled())
                .bounds(leftPos + 18, topPos + ROW_DEFAULT_ENABLED, 140, 20)
                .build();
        defaultEnabledButton.active = false;

        flameModeButton = Button.builder(flameModeLabel(localFlameMode), b -> cycleFlameMode())
                .bounds(leftPos + 18, topPos + ROW_FLAME_MODE, 140, 20)
                .build();
        flameModeButton.active = false;
        
        halfAngleSlider = new HalfAngleSlider(leftPos + 18, topPos + ROW_HALF_ANGLE, 140, 20, 0);
        halfAngleSlider.active = false;
        nozzleRotationSpeedSlider = new NozzleRotationSpeedSlider(
                leftPos + 18,
                topPos + ROW_NOZZLE_ROT_SPEED,
                140,
                20,
                270
        );
        nozzleRotationSpeedSlider.active = false;
        smallIdleYawSlider = new SmallIdleAngleSlider(
                leftPos + 18,
                topPos + ROW_FLAME_LENGTH,
                140,
                20,
                Math.round(0.0f),
                true
        );
        smallIdleYawSlider.active = false;
        smallIdleYawSlider.visible = false;

        smallIdlePitchSlider = new SmallIdleAngleSlider(
                leftPos + 18,
                topPos + ROW_SOUND_VOLUME,
                140,
                20,
                Math.round(0.0f),
                false
        );
        smallIdlePitchSlider.active = false;
        smallIdlePitchSlider.visible = false;
        flameLengthSlider = new FlameLengthSlider(leftPos + 18, topPos + ROW_FLAME_LENGTH, 140, 20, 100);
        flameLengthSlider.active = false;
        soundVolumeSlider = new SoundVolumeSlider(leftPos + 18, topPos + ROW_SOUND_VOLUME, 140, 20, 100);
        soundVolumeSlider.active = false;
        thrustLimitSlider = new ThrustLimitSlider(
                leftPos + 18,
                topPos + ROW_THRUST_LIMIT,
                140,
                20,
                serverMaxThrustPn,
                serverMaxThrustPn
        );
        thrustLimitSlider.active = false;

        int swatchX = leftPos + 18;
        int colorRowY = topPos + ROW_FLAME_COLOR;
        resetFlameColorButton = Button.builder(Component.translatable("screen.create_flight_control.smart_vector_thruster.flame_color.reset"), b -> resetFlameColor())
                .bounds(swatchX + SWATCH_W + SWATCH_GAP, colorRowY, 116, 20)
                .build();
        resetFlameColorButton.active = false;

        confirmButton = Button.builder(Component.translatable("screen.create_flight_control.common.confirm"), b -> confirm())
                .bounds(leftPos + 12, topPos + ROW_CONFIRM_CANCEL, 74, 20)
                .build();
        cancelButton = Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), b -> onClose())
                .bounds(leftPos + 90, topPos + ROW_CONFIRM_CANCEL, 68, 20)
                .build();

        addRenderableWidget(defaultEnabledButton);
        addRenderableWidget(flameModeButton);
        addRenderableWidget(halfAngleSlider);
        addRenderableWidget(nozzleRotationSpeedSlider);
        addRenderableWidget(smallIdleYawSlider);
        addRenderableWidget(smallIdlePitchSlider);
        addRenderableWidget(flameLengthSlider);
        addRenderableWidget(soundVolumeSlider);
        addRenderableWidget(thrustLimitSlider);
        addRenderableWidget(resetFlameColorButton);
        addRenderableWidget(confirmButton);
        addRenderableWidget(cancelButton);

        loadValuesFromMenuIfReady();
    }

    /**
     * Polls every tick because the menu's server data can arrive after the screen opens; once the
     * widgets are active the call returns straight away.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesFromMenuIfReady();
    }

    /**
     * Tooltips are drawn after super.render so they appear over the widgets.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Draws a translucent light panel, a dark header band and an outline, then the colour swatch
     * in the flame colour row. The swatch's Y comes from rowFlameColor(), so it follows the same
     * shift as the reset button.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);

        int swatchX = leftPos + 18;
        int swatchY = topPos + rowFlameColor();
        // Forces the alpha byte to 0xFF and keeps only the RGB bits, so the swatch is always
        // opaque; for example 0x40FF becomes 0xFF0040FF.
        int fill = 0xFF000000 | (localFlameColor & 0x00FFFFFF);
        graphics.fill(swatchX, swatchY, swatchX + SWATCH_W, swatchY + 20, fill);
        graphics.renderOutline(swatchX, swatchY, SWATCH_W, 20, 0xFF202020);
    }

    /**
     * Label coordinates are relative to the panel; the title is fitted into the panel width minus
     * 20 px of margin.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFittedLabel(graphics, title, titleLabelX, titleLabelY, imageWidth - 20, 0xFFFFFF);
    }

    /**
     * Button callbacks change only local state and the button's label; nothing is sent until
     * Confirm.
     */
    private void toggleDefaultEnabled() {
        localDefaultEnabled = !localDefaultEnabled;
        defaultEnabledButton.setMessage(defaultEnabledLabel(localDefaultEnabled));
    }

    /**
     * Alternates between modes 0 and 1; flameModeLabel shows 0 as particle and any other value as
     * cone.
     */
    private void cycleFlameMode() {
        localFlameMode = (localFlameMode + 1) % 2;
        flameModeButton.setMessage(flameModeLabel(localFlameMode));
    }

    /**
     * Slider callbacks ignore the values that setDegrees and similar setters push while
     * loadingValues is set, so only user drags and scrolls change the local fields.
     */
    private void onHalfAngleChanged(int degrees) {
        if (loadingValues) {
            return;
        }
        localHalfAngle = degrees;
    }

    private void onNozzleRotationSpeedChanged(int degreesPerSecond) {
        if (loadingValues) {
            return;
        }
        localNozzleRotSpeedDeg = degreesPerSecond;
    }

    private void onSmallIdleYawChanged(int degrees) {
        if (loadingValues) {
            return;
        }
        localSmallIdleYawDeg = degrees;
    }

    private void onSmallIdlePitchChanged(int degrees) {
        if (loadingValues) {
            return;
        }
        localSmallIdlePitchDeg = degrees;
    }

    private void onFlameLengthChanged(int centi) {
        if (loadingValues) {
            return;
        }
        localFlameLenCenti = centi;
    }

    private void onSoundVolumeChanged(int centi) {
        if (loadingValues) {
            return;
        }
        localSoundVolumeCenti = centi;
    }

    private void onThrustLimitChanged(int thrustPn) {
        if (loadingValues) {
            return;
        }
        localThrustLimitPn = thrustPn;
    }

    /**
     * Puts back the same colour the fields start with; the swatch shows the change on the next
     * frame and it is sent only on Confirm.
     */
    private void resetFlameColor() {
        localFlameColor = 0x40FF;
    }

    /**
     * Compares each local value with the server value and sends only the settings that changed,
     * all keyed by the menu's block position.
     */
    private void confirm() {
        if (localDefaultEnabled != serverDefaultEnabled) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterDefaultEnabledPayload(menu.getBlockPos(), localDefaultEnabled));
        }
        // The half angle is sent only when the menu allows editing it, so a fixed half angle is
        // never overwritten.
        if (!hideHalfAngle && localHalfAngle != serverHalfAngle) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterHalfAnglePayload(menu.getBlockPos(), localHalfAngle));
        }
        if (localFlameMode != serverFlameMode) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterFlameModePayload(menu.getBlockPos(), localFlameMode));
        }
        if (localFlameColor != serverFlameColor) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterFlameColorPayload(menu.getBlockPos(), localFlameColor));
        }
        if (localNozzleRotSpeedDeg != serverNozzleRotSpeedDeg) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterNozzleRotationSpeedPayload(menu.getBlockPos(), localNozzleRotSpeedDeg));
        }
        // Yaw and pitch travel in one payload, so a change to either sends both, and only when the
        // small idle controls are shown.
        if (showSmallIdleAngles && (localSmallIdleYawDeg != serverSmallIdleYawDeg || localSmallIdlePitchDeg != serverSmallIdlePitchDeg)) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterSmallIdleAnglesPayload(menu.getBlockPos(), localSmallIdleYawDeg, localSmallIdlePitchDeg));
        }
        // Flame length and sound volume are stored in hundredths and sent as floats, for example
        // 150 becomes 1.5f.
        if (localFlameLenCenti != serverFlameLenCenti) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterFlameLengthPayload(menu.getBlockPos(), localFlameLenCenti / 100.0f));
        }
        if (localSoundVolumeCenti != serverSoundVolumeCenti) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterSoundVolumePayload(menu.getBlockPos(), localSoundVolumeCenti / 100.0f));
        }
        // The limit is edited as an absolute thrust but sent as a fraction of the maximum, for
        // example 3000 of 6000 becomes 0.5f.
        if (localThrustLimitPn != serverThrustLimitPn) {
            PacketDistributor.sendToServer(new SetSmartVectorThrusterThrustLimitPayload(
                    menu.getBlockPos(),
                    thrustLimitMultiplierFromPn(localThrustLimitPn, serverMaxThrustPn)
            ));
        }
        // Closes the screen whether or not any payload was sent.
        onClose();
    }

    /**
     * Copies the snapshot once, after menu.hasServerData() turns true. It fixes the layout first,
     * then copies the snapshot into both the server and local fields, and then moves the widgets.
     * Recreated widgets, which start inactive, are given the layout and local values again.
     */
    private void loadValuesFromMenuIfReady() {
        // Before the first load this waits for menu.hasServerData(). Afterwards it returns while
        // the default-enabled button is active, so it only runs again when init() has built fresh
        // inactive widgets.
        if (loadedServerData ? defaultEnabledButton.active : !menu.hasServerData()) {
            return;
        }
        // Read before the flag is set so the snapshot is copied only once; rebuilt widgets get the
        // user's local edits back instead of the server values.
        boolean firstLoad = !loadedServerData;
        loadedServerData = true;
        // Layout flags are read on every pass so rebuilt widgets are moved and hidden to match the
        // menu.
        hideHalfAngle = menu.hasFixedHalfAngle();
        showSmallIdleAngles = menu.hasSmallIdleAngleControls();
        applyHalfAngleVisibilityAndLayout();

        if (firstLoad) {
            serverDefaultEnabled = menu.getDefaultEnabled();
            serverHalfAngle = menu.getHalfAngleDeg();
            serverFlameMode = menu.getFlameModeIndex();
            serverFlameColor = menu.getFlameColor();
            serverNozzleRotSpeedDeg = menu.getNozzleRotationSpeedDegPerSec();
            serverSmallIdleYawDeg = menu.getSmallIdleYawDeg();
            serverSmallIdlePitchDeg = menu.getSmallIdlePitchDeg();
            serverFlameLenCenti = menu.getFlameLengthMultiplierCenti();
            serverSoundVolumeCenti = menu.getSoundVolumeCenti();
            serverMaxThrustPn = menu.getMaxThrustPn();
            // The menu reports the limit as a percentage of the maximum; it is stored as an
            // absolute thrust so it matches the slider's units, for example 50 of 6000 gives 3000.
            serverThrustLimitPn = thrustPnFromCenti(menu.getThrustLimitMultiplierCenti(), serverMaxThrustPn);

            localDefaultEnabled = serverDefaultEnabled;
            localHalfAngle = serverHalfAngle;
            localFlameMode = serverFlameMode;
            localFlameColor = serverFlameColor;
            localNozzleRotSpeedDeg = serverNozzleRotSpeedDeg;
            localSmallIdleYawDeg = serverSmallIdleYawDeg;
            localSmallIdlePitchDeg = serverSmallIdlePitchDeg;
            localFlameLenCenti = serverFlameLenCenti;
            localSoundVolumeCenti = serverSoundVolumeCenti;
            localThrustLimitPn = serverThrustLimitPn;
        }

        defaultEnabledButton.setMessage(defaultEnabledLabel(localDefaultEnabled));
        defaultEnabledButton.active = true;
        flameModeButton.setMessage(flameModeLabel(localFlameMode));
        flameModeButton.active = true;

        // Setting slider values calls updateMessage and can lead back to the change callbacks, so
        // the guard is held until all sliders are filled.
        loadingValues = true;
        // Hidden sliders are left inactive; their local values stay as loaded and confirm() skips
        // them.
        if (!hideHalfAngle) {
            halfAngleSlider.setDegrees(localHalfAngle);
            halfAngleSlider.active = true;
        }
        nozzleRotationSpeedSlider.setDegreesPerSecond(localNozzleRotSpeedDeg);
        nozzleRotationSpeedSlider.active = true;
        if (showSmallIdleAngles) {
            smallIdleYawSlider.setDegrees(localSmallIdleYawDeg);
            smallIdleYawSlider.active = true;
            smallIdlePitchSlider.setDegrees(localSmallIdlePitchDeg);
            smallIdlePitchSlider.active = true;
        }
        flameLengthSlider.setCenti(localFlameLenCenti);
        flameLengthSlider.active = true;
        soundVolumeSlider.setCenti(localSoundVolumeCenti);
        soundVolumeSlider.active = true;
        // The maximum must be set before the thrust, because setThrustPn normalises against the
        // slider's current maximum. In the other order, 3000 with a new maximum of 6000 could be
        // scaled against the default maximum instead.
        thrustLimitSlider.setMaxThrustPn(serverMaxThrustPn);
        thrustLimitSlider.setThrustPn(localThrustLimitPn);
        thrustLimitSlider.active = true;
        loadingValues = false;
        resetFlameColorButton.active = true;
    }

    /**
     * A fixed half angle moves every row below it up by 24 px. Small idle angles put yaw and pitch
     * in the flame length and sound volume rows and push those rows and everything below down by
     * 48 px. With both flags set the panel is 244 - 24 + 48 = 268 px tall and flame length sits at
     * 124 - 24 + 48 = 148. Widgets above the half angle row never move.
     */
    private void applyHalfAngleVisibilityAndLayout() {
        int compact = hideHalfAngle ? 24 : 0;
        int smallIdleExtra = showSmallIdleAngles ? 48 : 0;
        this.imageHeight = 244 - compact + smallIdleExtra;
        halfAngleSlider.visible = !hideHalfAngle;
        // Activation also needs loadedServerData, so a layout pass never enables a slider before
        // values have been loaded into it.
        halfAngleSlider.active = !hideHalfAngle && loadedServerData;
        smallIdleYawSlider.visible = showSmallIdleAngles;
        smallIdleYawSlider.active = showSmallIdleAngles && loadedServerData;
        smallIdlePitchSlider.visible = showSmallIdleAngles;
        smallIdlePitchSlider.active = showSmallIdleAngles && loadedServerData;
        nozzleRotationSpeedSlider.setY(topPos + ROW_NOZZLE_ROT_SPEED - compact);
        smallIdleYawSlider.setY(topPos + ROW_FLAME_LENGTH - compact);
        smallIdlePitchSlider.setY(topPos + ROW_SOUND_VOLUME - compact);
        flameLengthSlider.setY(topPos + ROW_FLAME_LENGTH - compact + smallIdleExtra);
        soundVolumeSlider.setY(topPos + ROW_SOUND_VOLUME - compact + smallIdleExtra);
        thrustLimitSlider.setY(topPos + ROW_THRUST_LIMIT - compact + smallIdleExtra);
        resetFlameColorButton.setY(topPos + ROW_FLAME_COLOR - compact + smallIdleExtra);
        confirmButton.setY(topPos + ROW_CONFIRM_CANCEL - compact + smallIdleExtra);
        cancelButton.setY(topPos + ROW_CONFIRM_CANCEL - compact + smallIdleExtra);
    }

    /**
     * Must apply the same shifts as the reset button in applyHalfAngleVisibilityAndLayout so the
     * swatch stays on the reset button's row.
     */
    private int rowFlameColor() {
        return ROW_FLAME_COLOR - (hideHalfAngle ? 24 : 0) + (showSmallIdleAngles ? 48 : 0);
    }

    /**
     * Converts a percentage of the maximum into absolute thrust. The percentage is clamped to
     * 0..100 and the maximum is at least 1; for example 33 with a maximum of 6000 gives 1980.
     */
    private static int thrustPnFromCenti(int centi, int maxThrustPn) {
        int max = Math.max(1, maxThrustPn);
        int clampedCenti = Math.max(0, Math.min(100, centi));
        return Math.max(0, Math.min(max, Math.round(max * (clampedCenti / 100.0f))));
    }

    /**
     * Reverse of thrustPnFromCenti, returning a fraction in 0..1. The maximum of at least 1 avoids
     * dividing by zero, and the thrust is clamped to 0..max first; for example 1980 of 6000 gives
     * 0.33.
     */
    private static float thrustLimitMultiplierFromPn(int thrustPn, int maxThrustPn) {
        int max = Math.max(1, maxThrustPn);
        int clampedThrust = Math.max(0, Math.min(max, thrustPn));
        return Mth.clamp(clampedThrust / (float) max, 0.0f, 1.0f);
    }

    private static Component defaultEnabledLabel(boolean enabled) {
        return Component.translatable(enabled
                ? "screen.create_flight_control.smart_vector_thruster.default_enabled.on"
                : "screen.create_flight_control.smart_vector_thruster.default_enabled.off");
    }

    private static Component flameModeLabel(int mode) {
        return Component.translatable(mode == 0
                ? "screen.create_flight_control.smart_vector_thruster.flame_mode.particle"
                : "screen.create_flight_control.smart_vector_thruster.flame_mode.cone");
    }

    /**
     * Maps the normalised value linearly onto 0..40 degrees; each change reports the rounded
     * degree to onHalfAngleChanged.
     */
    private final class HalfAngleSlider extends AbstractSliderButton {
        private static final int MIN_DEG = 0;
        private static final int MAX_DEG = 40;

        /**
         * The label and the starting position both come from the same initial degree, clamped into
         * range by toNorm for the position.
         */
        HalfAngleSlider(int x, int y, int width, int height, int initialDegrees) {
            super(x, y, width, height, angleLabel(initialDegrees), toNorm(initialDegrees));
        }

        /**
         * Assigns the value directly instead of through the drag path, so applyValue is not
         * called; loadValuesFromMenuIfReady uses this to fill the slider.
         */
        void setDegrees(int degrees) {
            this.value = toNorm(degrees);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(angleLabel(toDeg()));
        }

        @Override
        protected void applyValue() {
            onHalfAngleChanged(toDeg());
        }

        /**
         * Scrolling works only while the pointer is over the slider; returning false otherwise
         * lets other widgets handle the wheel. A step of 0.025 over a 40 degree range is one
         * degree per notch, and the value is clamped to the ends.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            double step = 0.025D;
            this.value = Mth.clamp(this.value + scrollY * step, 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        /**
         * Rounds to the nearest degree, for example a value of 0.5 gives 20.
         */
        private int toDeg() {
            return (int) Math.round(MIN_DEG + this.value * (MAX_DEG - MIN_DEG));
        }

        private static double toNorm(int degrees) {
            return Mth.clamp((degrees - MIN_DEG) / (double) (MAX_DEG - MIN_DEG), 0.0D, 1.0D);
        }

        private static Component angleLabel(int degrees) {
            return Component.translatable("screen.create_flight_control.smart_vector_thruster.half_angle", degrees);
        }
    }

    /**
     * Works like the half angle slider over 30..720 degrees per second, but each value also passes
     * through the block entity's clamp, so the label and the callback show the clamped speed.
     */
    private final class NozzleRotationSpeedSlider extends AbstractSliderButton {
        private static final int WHEEL_STEP_DEG = 10;
        private static final int MIN_DEG_S = 30;
        private static final int MAX_DEG_S = 720;

        NozzleRotationSpeedSlider(int x, int y, int width, int height, int initialDegreesPerSecond) {
            super(x, y, width, height, nozzleRotSpeedLabel(clamp(initialDegreesPerSecond)), toNorm(initialDegreesPerSecond));
        }

        void setDegreesPerSecond(int degreesPerSecond) {
            this.value = toNorm(degreesPerSecond);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(nozzleRotSpeedLabel(toDegreesPerSecond()));
        }

        @Override
        protected void applyValue() {
            onNozzleRotationSpeedChanged(toDegreesPerSecond());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            // One wheel notch moves 10 of the 690 degrees per second in the range.
            double step = 10.0D / (MAX_DEG_S - MIN_DEG_S);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        private int toDegreesPerSecond() {
            return clamp((int) Math.round(MIN_DEG_S + this.value * (MAX_DEG_S - MIN_DEG_S)));
        }

        /**
         * Clamps first so an input outside the range still maps to an end of the slider.
         */
        private static double toNorm(int degreesPerSecond) {
            int clamped = clamp(degreesPerSecond);
            return Mth.clamp((clamped - MIN_DEG_S) / (double) (MAX_DEG_S - MIN_DEG_S), 0.0D, 1.0D);
        }

        private static int clamp(int degreesPerSecond) {
            return SmartVectorThrusterBlockEntity.clampNozzleRotationSpeedDegPerSec(degreesPerSecond);
        }

        private static Component nozzleRotSpeedLabel(int degreesPerSecond) {
            return Component.translatable(
                    "screen.create_flight_control.smart_vector_thruster.nozzle_rotation_speed",
                    degreesPerSecond
            );
        }
    }

    /**
     * One class serves both idle angles: yaw spans -180..180 and pitch spans -90..90. The flag
     * chooses the range, the label and which callback receives the value.
     */
    private final class SmallIdleAngleSlider extends AbstractSliderButton {
        private final boolean yaw;

        SmallIdleAngleSlider(int x, int y, int width, int height, int initialDegrees, boolean yaw) {
            // The constructor passes yaw to static helpers because the field is not yet assigned
            // while super() runs.
            super(x, y, width, height, smallIdleAngleLabel(yaw, clamp(initialDegrees, yaw)), toNorm(initialDegrees, yaw));
            this.yaw = yaw;
        }

        void setDegrees(int degrees) {
            this.value = toNorm(degrees, yaw);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(smallIdleAngleLabel(yaw, toDegrees()));
        }

        @Override
        protected void applyValue() {
            if (yaw) {
                onSmallIdleYawChanged(toDegrees());
            } else {
                onSmallIdlePitchChanged(toDegrees());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            int min = min(yaw);
            int max = max(yaw);
            // One notch is one degree, because the step is the reciprocal of the span: 1/360 for
            // yaw, 1/180 for pitch.
            double step = 1.0D / (max - min);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        /**
         * Degrees go through the block entity's clamp and are rounded to a whole number, for both
         * the label and the callback.
         */
        private int toDegrees() {
            int min = min(yaw);
            int max = max(yaw);
            return clamp((int) Math.round(min + this.value * (max - min)), yaw);
        }

        private static double toNorm(int degrees, boolean yaw) {
            int min = min(yaw);
            int max = max(yaw);
            return Mth.clamp((clamp(degrees, yaw) - min) / (double) (max - min), 0.0D, 1.0D);
        }

        private static int clamp(int degrees, boolean yaw) {
            return yaw
                    ? Math.round(SmartVectorThrusterBlockEntity.clampSmallIdleYawDeg(degrees))
                    : Math.round(SmartVectorThrusterBlockEntity.clampSmallIdlePitchDeg(degrees));
        }

        private static int min(boolean yaw) {
            return yaw ? -180 : -90;
        }

        private static int max(boolean yaw) {
            return yaw ? 180 : 90;
        }

        private static Component smallIdleAngleLabel(boolean yaw, int degrees) {
            return Component.translatable(yaw
                    ? "screen.create_flight_control.smart_vector_thruster.small_idle_yaw"
                    : "screen.create_flight_control.smart_vector_thruster.small_idle_pitch", degrees);
        }
    }

    /**
     * Edits the flame length multiplier in hundredths from 0 to 300, shown as a decimal, so 100
     * reads as 1.00; each wheel notch moves 0.01.
     */
    private final class FlameLengthSlider extends AbstractSliderButton {
        private static final int MIN_CENTI = 0;
        private static final int MAX_CENTI = 300;

        FlameLengthSlider(int x, int y, int width, int height, int initialCenti) {
            super(x, y, width, height, flameLenLabel(initialCenti), toNorm(initialCenti));
        }

        void setCenti(int centi) {
            this.value = toNorm(centi);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(flameLenLabel(toCenti()));
        }

        @Override
        protected void applyValue() {
            onFlameLengthChanged(toCenti());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            double step = 1.0D / (MAX_CENTI - MIN_CENTI);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        private int toCenti() {
            return (int) Math.round(MIN_CENTI + this.value * (MAX_CENTI - MIN_CENTI));
        }

        private static double toNorm(int centi) {
            return Mth.clamp((centi - MIN_CENTI) / (double) (MAX_CENTI - MIN_CENTI), 0.0D, 1.0D);
        }

        private static Component flameLenLabel(int centi) {
            // The label formats the value with two decimals, for example 125 becomes 1.25, using
            // the default locale's decimal separator.
            return Component.translatable("screen.create_flight_control.smart_vector_thruster.flame_length_mult", String.format("%.2f", centi / 100.0f));
        }
    }

    /**
     * Same scheme as the flame length slider with a range of 0..500 hundredths. The value is
     * clamped again when converted back, so rounding cannot leave the range.
     */
    private final class SoundVolumeSlider extends AbstractSliderButton {
        private static final int MIN_CENTI = 0;
        private static final int MAX_CENTI = 500;

        SoundVolumeSlider(int x, int y, int width, int height, int initialCenti) {
            super(x, y, width, height, soundVolumeLabel(initialCenti), toNorm(initialCenti));
        }

        void setCenti(int centi) {
            this.value = toNorm(centi);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(soundVolumeLabel(toCenti()));
        }

        @Override
        protected void applyValue() {
            onSoundVolumeChanged(toCenti());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            double step = 1.0D / (MAX_CENTI - MIN_CENTI);
            this.value = Mth.clamp(this.value + scrollY * step, 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        private int toCenti() {
            return Mth.clamp((int) Math.round(MIN_CENTI + this.value * (MAX_CENTI - MIN_CENTI)), MIN_CENTI, MAX_CENTI);
        }

        private static double toNorm(int centi) {
            return Mth.clamp((centi - MIN_CENTI) / (double) (MAX_CENTI - MIN_CENTI), 0.0D, 1.0D);
        }

        private static Component soundVolumeLabel(int centi) {
            return Component.translatable("screen.create_flight_control.smart_vector_thruster.sound_volume", String.format("%.2f", centi / 100.0f));
        }
    }

    /**
     * Edits an absolute thrust limit from zero to a maximum that can change when server data
     * loads. The maximum is kept at 1 or more so normalising never divides by zero.
     */
    private final class ThrustLimitSlider extends AbstractSliderButton {
        private static final int WHEEL_STEPS = 100;

        private int maxThrustPn;

        ThrustLimitSlider(int x, int y, int width, int height, int initialThrustPn, int maxThrustPn) {
            // The constructor uses the maxThrustPn parameter rather than the field, which is only
            // assigned after super() returns.
            super(x, y, width, height, thrustLimLabel(clampThrustPn(initialThrustPn, maxThrustPn)), toNorm(initialThrustPn, maxThrustPn));
            this.maxThrustPn = normalizeMax(maxThrustPn);
        }

        /**
         * Keeps the normalised position and relabels it against the new maximum. Callers must set
         * the thrust afterwards to place the slider at an absolute value.
         */
        void setMaxThrustPn(int maxThrustPn) {
            this.maxThrustPn = normalizeMax(maxThrustPn);
            this.value = Mth.clamp(this.value, 0.0D, 1.0D);
            updateMessage();
        }

        void setThrustPn(int thrustPn) {
            this.value = toNorm(thrustPn, maxThrustPn);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(thrustLimLabel(toThrustPn()));
        }

        @Override
        protected void applyValue() {
            onThrustLimitChanged(toThrustPn());
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!isHovered()) {
                return false;
            }
            // Each notch moves one hundredth of the range, which is 60 with a maximum of 6000.
            double step = 1.0D / WHEEL_STEPS;
            this.value = Mth.clamp(this.value + scrollY * step, 0.0D, 1.0D);
            applyValue();
            updateMessage();
            return true;
        }

        /**
         * Scales the value by the current maximum and clamps it, for example 0.25 of 6000 gives
         * 1500.
         */
        private int toThrustPn() {
            return clampThrustPn((int) Math.round(this.value * this.maxThrustPn), this.maxThrustPn);
        }

        private static double toNorm(int thrustPn, int maxThrustPn) {
            int max = normalizeMax(maxThrustPn);
            return Mth.clamp(clampThrustPn(thrustPn, max) / (double) max, 0.0D, 1.0D);
        }

        private static int normalizeMax(int maxThrustPn) {
            return Math.max(1, maxThrustPn);
        }

        private static int clampThrustPn(int thrustPn, int maxThrustPn) {
            int max = normalizeMax(maxThrustPn);
            return Math.max(0, Math.min(max, thrustPn));
        }

        private static Component thrustLimLabel(int thrustPn) {
            return Component.translatable("screen.create_flight_control.smart_vector_thruster.thrust_limit", thrustPn);
        }
    }

}
