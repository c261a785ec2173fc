/*
 * A client screen for editing a distance coupler: a default-on toggle, a distance mode that picks
 * the average, minimum or maximum of the sensor readings, proportional and derivative gains with
 * three presets, and a lower/upper target range that can be inverted. Settings come from the menu
 * once the server has sent them, are copied into the widgets by loadValuesFromMenuIfReady, and go
 * back only through apply, as one SetDistanceCouplerConfigPayload. The range widget works in
 * integer tenths of a block, converted by toRangeValue and fromRangeValue. On each tick and each
 * frame the screen reads the live block entity to list its sensors and to place a marker at the
 * current distance.
 */
package ace.flight.neoforge.client;

import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.DistanceCouplerMenu;
import ace.flight.neoforge.client.widget.RangeThresholdWidget;
import ace.flight.network.SetDistanceCouplerConfigPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class DistanceCouplerScreen extends AdaptiveContainerScreen<DistanceCouplerMenu> {
    /**
     * Preset gain pairs; refreshGainPresetButtons compares the boxes to these exactly and disables
     * the preset that is already entered.
     */
    private static final double WEAK_KP = 3.0;
    private static final double WEAK_KD = 0.0;
    private static final double MEDIUM_KP = 10.0;
    private static final double MEDIUM_KD = 2.0;
    private static final double STRONG_KP = 50.0;
    private static final double STRONG_KD = 10.0;
    // The range slider works in tenths of a block.
    private static final int RANGE_SCALE = 10;
    private static final int RANGE_MIN = 0;
    /**
     * 128 blocks at ten units per block gives 1280 as the top slider value.
     */
    private static final int RANGE_MAX = (int) Math.round(128.0 * RANGE_SCALE);
    private static final int RANGE_GAP = 1;

    private Button defaultEnabledButton;
    private Button modeButton;
    private Button weakPresetButton;
    private Button mediumPresetButton;
    private Button strongPresetButton;
    private Button applyButton;
    private EditBox kpBox;
    private EditBox kdBox;
    private RangeThresholdWidget rangeWidget;
    /**
     * Local, unsent state for the two toggle buttons; loadValuesFromMenuIfReady overwrites it once
     * with the server's values.
     */
    private boolean defaultEnabled = false;
    private DistanceCouplerBlockEntity.DistanceMode distanceMode = DistanceCouplerBlockEntity.DistanceMode.AVERAGE;
    /**
     * Stays false until the menu reports server data; until then Apply is disabled, and the first
     * load replaces whatever the fields hold.
     */
    private boolean loadedServerData = false;

    public DistanceCouplerScreen(DistanceCouplerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Panel size in GUI pixels; every widget below is placed relative to leftPos/topPos inside
        // this area.
        this.imageWidth = 270;
        this.imageHeight = 276;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        // Resizing runs init again; keep the edits already made in the previous widgets.
        boolean restoreEdits = loadedServerData && kpBox != null && kdBox != null && rangeWidget != null;
        String previousKp = restoreEdits ? kpBox.getValue() : null;
        String previousKd = restoreEdits ? kdBox.getValue() : null;
        // The old widget is kept only so that its lower, upper and inverted values can be copied
        // into the new one after it is built.
        RangeThresholdWidget previousRange = rangeWidget;

        defaultEnabledButton = Button.builder(defaultEnabledMessage(), button -> {
            defaultEnabled = !defaultEnabled;
            button.setMessage(defaultEnabledMessage());
            updateApplyButton();
        }).bounds(leftPos + 12, topPos + 35, 118, 20).build();

        modeButton = Button.builder(modeMessage(), button -> {
            distanceMode = distanceMode.next();
            button.setMessage(modeMessage());
            updateApplyButton();
        }).bounds(leftPos + 140, topPos + 35, 118, 20).build();

        kpBox = new EditBox(font, leftPos + 42, topPos + 65, 76, 18, Component.empty());
        kpBox.setMaxLength(24);
        // The filter only admits characters that can appear in a double, so text such as "-" or
        // "1e" can still be typed; parseFinite decides whether the value is usable.
        kpBox.setFilter(DistanceCouplerScreen::isNumberCandidate);
        // Every keystroke refreshes the preset buttons and the Apply state.
        kpBox.setResponder(value -> onGainEdited());

        kdBox = new EditBox(font, leftPos + 155, topPos + 65, 76, 18, Component.empty());
        kdBox.setMaxLength(24);
        kdBox.setFilter(DistanceCouplerScreen::isNumberCandidate);
        kdBox.setResponder(value -> onGainEdited());

        weakPresetButton = gainPresetButton("screen.create_flight_control.common.preset.weak",
                WEAK_KP, WEAK_KD, leftPos + 48);
        mediumPresetButton = gainPresetButton("screen.create_flight_control.common.preset.medium",
                MEDIUM_KP, MEDIUM_KD, leftPos + 107);
        strongPresetButton = gainPresetButton("screen.create_flight_control.common.preset.strong",
                STRONG_KP, STRONG_KD, leftPos + 166);

        // Slider values are shown as value/10 with one decimal, so 35 displays as "3.5"; any
        // handle change rechecks Apply.
        rangeWidget = new RangeThresholdWidget(
                leftPos + 12, topPos + 178, 246, 64,
                RANGE_MIN, RANGE_MAX, RANGE_GAP,
                20, 80, false,
                Component.translatable("screen.create_flight_control.distance_coupler.target_range"),
                Component.translatable("screen.create_flight_control.distance_coupler.lower"),
                Component.translatable("screen.create_flight_control.distance_coupler.upper"),
                Component.translatable("screen.create_flight_control.distance_coupler.invert_selection"),
                value -> Component.literal(String.format(Locale.ROOT, "%.1f", fromRangeValue(value))),
                values -> updateApplyButton()
        );

        applyButton = Button.builder(Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
                .bounds(leftPos + 71, topPos + 244, 60, 20)
                .build();
        Button cancelButton = Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), button -> onClose())
                .bounds(leftPos + 139, topPos + 244, 56, 20)
                .build();

        addRenderableWidget(defaultEnabledButton);
        addRenderableWidget(modeButton);
        addRenderableWidget(kpBox);
        addRenderableWidget(kdBox);
        addRenderableWidget(weakPresetButton);
        addRenderableWidget(mediumPresetButton);
        addRenderableWidget(strongPresetButton);
        addRenderableWidget(rangeWidget);
        addRenderableWidget(applyButton);
        addRenderableWidget(cancelButton);
        setInitialFocus(kpBox);
        // Restoring happens before the menu load; since loadedServerData is already true, that
        // load then does nothing, so the restored edits survive the resize.
        if (restoreEdits) {
            kpBox.setValue(previousKp);
            kdBox.setValue(previousKd);
            rangeWidget.setValuesSilently(previousRange.lower(), previousRange.upper(), previousRange.inverted());
        }
        // If server data has not arrived yet, this does nothing here and containerTick retries it
        // on each tick.
        loadValuesFromMenuIfReady();
        refreshGainPresetButtons();
        updateApplyButton();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        loadValuesFromMenuIfReady();
        // The marker is refreshed on ticks and in render, so it follows sensor changes even
        // between ticks.
        updateCurrentDistanceMarker();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updateCurrentDistanceMarker();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Translucent light body, a dark 24-pixel title strip, then a dark outline around the
        // whole panel.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates here are relative to the panel's top-left corner, not the whole
        // screen.
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.distance_coupler.kp"),
                14, 70, 0x404040, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.distance_coupler.kd"),
                127, 70, 0x404040, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.common.strength"),
                14, 89, 0x404040, false);
        graphics.drawString(font, Component.translatable("screen.create_flight_control.distance_coupler.sensors"),
                14, 124, 0x404040, false);
        renderSensorList(graphics, 14, 136);
    }

    private void renderSensorList(GuiGraphics graphics, int x, int y) {
        DistanceCouplerBlockEntity be = blockEntity();
        if (be == null) {
            graphics.drawString(font, Component.translatable("screen.create_flight_control.distance_coupler.no_sensors"),
                    x, y, 0x777777, false);
            return;
        }
        List<DistanceCouplerBlockEntity.SensorSnapshot> sensors = be.getSensorSnapshots();
        if (sensors.isEmpty()) {
            graphics.drawString(font, Component.translatable("screen.create_flight_control.distance_coupler.no_sensors"),
                    x, y, 0x777777, false);
            return;
        }

        int rowOffset = 0;
        // A direction mismatch adds a red warning row above the list and pushes the sensor rows 12
        // pixels down.
        if (be.lastDirectionMismatch) {
            graphics.drawString(font,
                    Component.translatable("screen.create_flight_control.distance_coupler.direction_mismatch"),
                    x, y, 0xAA2020, false);
            rowOffset = 12;
        }

        // With a mismatch only two sensor rows are drawn, so the warning plus the list still takes
        // three rows; with five sensors and no mismatch, three rows are drawn and "+2" follows.
        int rows = Math.min(be.lastDirectionMismatch ? 2 : 3, sensors.size());
        for (int i = 0; i < rows; i++) {
            DistanceCouplerBlockEntity.SensorSnapshot sensor = sensors.get(i);
            // A sensor with no direction, or with a non-finite distance, shows "-" in that column.
            String direction = sensor.direction() == null ? "-" : sensor.direction().getName();
            String distance = Double.isFinite(sensor.distance())
                    ? String.format(Locale.ROOT, "%.2f", sensor.distance())
                    : "-";
            Component line = Component.translatable(
                    "screen.create_flight_control.distance_coupler.sensor_row",
                    sensor.active()
                            ? Component.translatable("screen.create_flight_control.distance_coupler.active")
                            : Component.translatable("screen.create_flight_control.distance_coupler.inactive"),
                    direction,
                    distance
            );
            // A mismatch colours every row red; otherwise active sensors are green and inactive
            // ones grey.
            int color = be.lastDirectionMismatch ? 0xAA2020 : sensor.active() ? 0x206020 : 0x777777;
            // The text is cut to 238 pixels so that long translations stay inside the panel.
            graphics.drawString(font, font.plainSubstrByWidth(line.getString(), 238),
                    x, y + rowOffset + i * 12, color, false);
        }

        // The overflow count sits at the right end of the last drawn row, e.g. "+2" on row three.
        if (sensors.size() > rows) {
            graphics.drawString(font, Component.literal("+" + (sensors.size() - rows)),
                    x + 225, y + rowOffset + (rows - 1) * 12, 0x606060, false);
        }
    }

    private void apply() {
        // The inputs are parsed again rather than relying on the button state; on invalid input
        // the button is refreshed and the screen stays open.
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        if (kp == null || kd == null || rangeWidget == null) {
            updateApplyButton();
            return;
        }

        // Gains are sent as absolute values, so a typed -3 goes out as 3; the range goes back to
        // blocks (35 becomes 3.5) and the mode goes by its id.
        PacketDistributor.sendToServer(new SetDistanceCouplerConfigPayload(
                menu.getBlockPos(),
                defaultEnabled,
                Math.abs(kp),
                Math.abs(kd),
                fromRangeValue(rangeWidget.lower()),
                fromRangeValue(rangeWidget.upper()),
                rangeWidget.inverted(),
                distanceMode.id()
        ));
        onClose();
    }

    private void updateApplyButton() {
        if (applyButton == null) {
            return;
        }
        // Apply requires loaded server data, two finite gains and a range with upper strictly
        // above lower; for example, lower = upper = 50 disables it.
        applyButton.active = loadedServerData
                && parseFinite(kpBox.getValue()) != null
                && parseFinite(kdBox.getValue()) != null
                && rangeWidget != null
                && rangeWidget.upper() > rangeWidget.lower();
    }

    private void loadValuesFromMenuIfReady() {
        // The load runs once per screen instance, so later server updates never overwrite the
        // user's edits.
        if (loadedServerData || !menu.hasServerData()) {
            return;
        }
        loadedServerData = true;
        defaultEnabled = menu.isDefaultEnabled();
        distanceMode = menu.getDistanceMode();
        if (defaultEnabledButton != null) {
            defaultEnabledButton.setMessage(defaultEnabledMessage());
        }
        if (modeButton != null) {
            modeButton.setMessage(modeMessage());
        }
        // Setting the box values fires their responders, which already refresh the presets and
        // Apply; the explicit calls below also cover the case where the text is unchanged.
        kpBox.setValue(Double.toString(menu.getKp()));
        kdBox.setValue(Double.toString(menu.getKd()));
        if (rangeWidget != null) {
            // Distances in blocks become slider units clamped to 0..1280; for example, 12.34
            // becomes 123.
            rangeWidget.setValuesSilently(
                    toRangeValue(menu.getLowerDistance()),
                    toRangeValue(menu.getUpperDistance()),
                    menu.isRangeInverted()
            );
        }
        refreshGainPresetButtons();
        updateApplyButton();
    }

    private Button gainPresetButton(String translationKey, double kp, double kd, int x) {
        return Button.builder(Component.translatable(translationKey), button -> applyGainPreset(kp, kd))
                .bounds(x, topPos + 99, 56, 20)
                .build();
    }

    private void applyGainPreset(double kp, double kd) {
        // These setValue calls fire onGainEdited, so the Apply state is rechecked as well.
        kpBox.setValue(formatGain(kp));
        kdBox.setValue(formatGain(kd));
        refreshGainPresetButtons();
    }

    private void onGainEdited() {
        refreshGainPresetButtons();
        updateApplyButton();
    }

    private void refreshGainPresetButtons() {
        if (weakPresetButton == null) {
            return;
        }
        Double kp = parseFinite(kpBox.getValue());
        Double kd = parseFinite(kdBox.getValue());
        // A preset button is inactive only while both boxes equal its pair.
        weakPresetButton.active = !matchesPreset(kp, kd, WEAK_KP, WEAK_KD);
        mediumPresetButton.active = !matchesPreset(kp, kd, MEDIUM_KP, MEDIUM_KD);
        strongPresetButton.active = !matchesPreset(kp, kd, STRONG_KP, STRONG_KD);
    }

    private static boolean matchesPreset(Double kp, Double kd, double presetKp, double presetKd) {
        // Double.compare tells -0.0 from 0.0, so a KD typed as "-0" parses to -0.0 and does not
        // match the weak preset's 0.0.
        return kp != null
                && kd != null
                && Double.compare(kp, presetKp) == 0
                && Double.compare(kd, presetKd) == 0;
    }

    private void updateCurrentDistanceMarker() {
        if (rangeWidget == null) {
            return;
        }
        Double currentDistance = currentDisplayDistance();
        if (currentDistance == null) {
            // With no distance available, the marker is cleared instead of keeping a stale
            // position.
            rangeWidget.setMarker(null, Component.empty());
            return;
        }
        rangeWidget.setMarker(
                toRangeValue(currentDistance),
                Component.translatable("screen.create_flight_control.distance_coupler.current_distance",
                        String.format(Locale.ROOT, "%.1f", currentDistance))
        );
    }

    /**
     * Applies the selected mode to the finite sensor readings only; readings 2, 4 and infinity
     * give average 3, minimum 2 and maximum 4. With no finite reading it falls back to the block
     * entity's last distance if that is finite, and otherwise returns null.
     */
    private Double currentDisplayDistance() {
        DistanceCouplerBlockEntity be = blockEntity();
        if (be == null) {
            return null;
        }
        List<DistanceCouplerBlockEntity.SensorSnapshot> sensors = be.getSensorSnapshots();
        double sum = 0.0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int count = 0;
        for (DistanceCouplerBlockEntity.SensorSnapshot sensor : sensors) {
            double distance = sensor.distance();
            if (!Double.isFinite(distance)) {
                continue;
            }
            sum += distance;
            min = Math.min(min, distance);
            max = Math.max(max, distance);
            count++;
        }
        if (count > 0) {
            return switch (distanceMode) {
                case AVERAGE -> sum / count;
                case MAX -> max;
                case MIN -> min;
            };
        }
        return Double.isFinite(be.lastDistance) ? be.lastDistance : null;
    }

    private Component defaultEnabledMessage() {
        return Component.translatable(defaultEnabled
                ? "screen.create_flight_control.distance_coupler.default.on"
                : "screen.create_flight_control.distance_coupler.default.off");
    }

    private Component modeMessage() {
        return Component.translatable("screen.create_flight_control.distance_coupler.mode")
                .append(": ")
                .append(Component.translatable(distanceMode.translationKey()));
    }

    private DistanceCouplerBlockEntity blockEntity() {
        // Returns null when there is no client level, or when the block at the menu position is no
        // longer a coupler; callers then show "no sensors" and no marker.
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        BlockEntity be = minecraft.level.getBlockEntity(menu.getBlockPos());
        return be instanceof DistanceCouplerBlockEntity coupler ? coupler : null;
    }

    private static int toRangeValue(double value) {
        // A non-finite input maps to the bottom of the slider instead of going through rounding.
        if (!Double.isFinite(value)) {
            return RANGE_MIN;
        }
        // Rounds to the nearest tenth, then clamps: 200.0 gives 2000, clamped to 1280; -1.0 gives
        // -10, clamped to 0.
        return Math.max(RANGE_MIN, Math.min(RANGE_MAX, (int) Math.round(value * RANGE_SCALE)));
    }

    private static double fromRangeValue(int value) {
        return value / (double) RANGE_SCALE;
    }

    private static String formatGain(double value) {
        // Whole numbers print without a decimal part, so preset 10.0 shows as "10", while 2.5
        // keeps Double.toString's "2.5".
        if (Math.rint(value) == value) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return Double.toString(value);
    }

    private static boolean isNumberCandidate(String value) {
        for (char c : value.toCharArray()) {
            // Only digits, '.', signs and exponent letters pass; an empty string passes too, since
            // it has no characters to reject.
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    private static Double parseFinite(String value) {
        try {
            // An empty or partial string such as "-" throws and yields null; "1e400" parses to
            // infinity, and the finite check rejects it.
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
