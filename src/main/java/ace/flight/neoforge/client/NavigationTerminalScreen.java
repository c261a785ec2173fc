/*
 * Client screen for the navigation terminal container, with three pages: a main status page, an
 * AFN channel page and a redstone rule editor. It holds the latest server snapshot payload and
 * polls for a new one every 20 ticks while no request or config change is pending. Replies arrive
 * through applyServerSnapshot, which clears those pending flags. Config changes carry the
 * snapshot's config revision, and further edits stay blocked until a non-READY reply comes back.
 * Redstone edits go out as numeric action codes, and containerTick follows the menu's redstone
 * editor version to sync threshold fields and the apply result. init recreates every widget on
 * each page change, and updateWidgets recomputes their visibility and active state on every tick.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationTerminalMenu;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationTaskDiagnosticText;
import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.navigation.redstone.NavigationRedstoneSnapshot;
import ace.flight.network.EditNavigationRedstonePayload;
import ace.flight.network.RequestNavigationTerminalSnapshotPayload;
import ace.flight.network.SetNavigationTerminalConfigPayload;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NavigationTerminalScreen extends AdaptiveContainerScreen<NavigationTerminalMenu> {
    /**
     * Prefix for every translation key this screen builds; suffixes such as page names or
     * lower-cased enum names are appended to it.
     */
    private static final String KEY = "screen.create_flight_control.navigation_terminal.";
    private static final int PANEL_WIDTH = 304;
    private static final int PANEL_HEIGHT = 268;
    private static final int PANEL_COLOR = 0xf0222222;
    private static final int PANEL_INNER_COLOR = 0xff2c2c2c;
    private static final int HEADER_COLOR = 0xff3a3131;
    private static final int SEPARATOR_COLOR = 0xff5c5050;
    private static final int TITLE_COLOR = 0xfff0d8d8;
    private static final int LABEL_COLOR = 0xffd8d8d8;
    private static final int VALUE_COLOR = 0xffffffff;
    private static final int GOOD_COLOR = 0xff55ff55;
    private static final int WARN_COLOR = 0xffffaa55;
    /**
     * Ticks to wait after a reply, or after a request is sent, before the next poll goes out.
     */
    private static final int SNAPSHOT_REFRESH_TICKS = 20;

    /**
     * Selects which labels and widgets are shown; REDSTONE also makes init use a 400-pixel-tall
     * panel instead of PANEL_HEIGHT.
     */
    private enum Page {
        MAIN,
        AFN,
        REDSTONE
    }

    private final List<Button> channelButtons = new ArrayList<>();
    private Page page = Page.MAIN;
    private int rulePage;
    /**
     * Starts at -1 so that the first containerTick syncs the threshold fields against the editor's
     * version, unless that version is also -1.
     */
    private int redstoneVersion = -1;
    /**
     * Set while threshold fields are filled in by code, so that their responders do not send those
     * values back as edits.
     */
    private boolean rebuildingRedstone;
    /**
     * Forces the next version change to overwrite focused threshold fields too; it is set after
     * add, delete and revert, because those change which rule sits in each field.
     */
    private boolean refreshRedstoneFields;
    /**
     * True from the moment Apply is sent until an editor snapshot shows a conflict or a newer
     * revision; while true, page switching and editing are disabled.
     */
    private boolean redstoneApplying;
    private boolean redstoneApplied;
    /**
     * Editor revision recorded when Apply was pressed; a later snapshot with a higher revision
     * counts as the apply having landed.
     */
    private long redstoneApplyRevision;
    private final List<AbstractWidget> redstoneWidgets = new ArrayList<>();
    private final List<EditBox> thresholdFields = new ArrayList<>();
    private final List<Button> waypointButtons = new ArrayList<>();
    private final List<Button> deleteButtons = new ArrayList<>();
    private Button addRuleButton;
    private Button applyRedstoneButton;
    private Button previousRulesButton;
    private Button nextRulesButton;
    private Button afnPageButton;
    private Button redstonePageButton;
    private Button defaultButton;
    private Button autoInfiniteButton;
    /**
     * Null until the first reply arrives; most handlers return early while it is null.
     */
    private SyncNavigationTerminalSnapshotPayload snapshot;
    private boolean requestInFlight;
    private boolean operationInFlight;
    private int refreshTicks;
    /**
     * Status key suffix shown under the main and AFN pages; it is empty when there is nothing to
     * report.
     */
    private String operationReason = "";

    public NavigationTerminalScreen(NavigationTerminalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
        this.titleLabelX = 0;
        this.titleLabelY = 0;
    }

    @Override
    protected void init() {
        // This must come before super.init, so the layout computed there sees the taller redstone
        // page.
        this.imageHeight = this.page == Page.REDSTONE ? 400 : PANEL_HEIGHT;
        super.init();
        // init runs again on every rebuildWidgets call, so the lists are emptied first. Otherwise
        // updateWidgets, which works by index, would keep driving the discarded buttons.
        this.channelButtons.clear();
        this.redstoneWidgets.clear();
        this.thresholdFields.clear();
        this.waypointButtons.clear();
        this.deleteButtons.clear();
        this.afnPageButton = Button.builder(
                        Component.translatable(KEY + "page.afn"),
                        button -> switchPage(this.page == Page.AFN ? Page.MAIN : Page.AFN))
                .bounds(this.leftPos + 174, this.topPos + 2, 62, 16)
                .build();
        this.redstonePageButton = Button.builder(
                        Component.translatable(KEY + "page.redstone"),
                        button -> switchPage(this.page == Page.REDSTONE ? Page.MAIN : Page.REDSTONE))
                .bounds(this.leftPos + 242, this.topPos + 2, 56, 16)
                .build();
        this.defaultButton = Button.builder(Component.empty(), button -> toggleDefaultEnabled())
                .bounds(this.leftPos + 52, this.topPos + 82, 200, 20)
                .build();
        this.autoInfiniteButton = afnButton(this.topPos + 31, button -> toggleAutoInfiniteRange());
        this.addRenderableWidget(this.afnPageButton);
        this.addRenderableWidget(this.redstonePageButton);
        this.addRenderableWidget(this.defaultButton);
        this.addRenderableWidget(this.autoInfiniteButton);
        // There are always eight channel buttons, 22 pixels apart from y 53; updateWidgets hides
        // those beyond the snapshot's channel list, so channels past the eighth get no button.
        for (int index = 0; index < 8; index++) {
            int channelIndex = index;
            Button button = afnButton(
                    this.topPos + 53 + index * 22,
                    ignored -> toggleChannel(channelIndex));
            this.channelButtons.add(button);
            this.addRenderableWidget(button);
        }
        // The redstone widgets and page buttons must exist before updateWidgets runs, because it
        // dereferences all of them.
        initRedstoneWidgets();
        updateWidgets();
        requestSnapshot();
        // Sends redstone action code 0 for the editor's current session each time the screen is
        // (re)initialised; codes 0 and 1 leave redstoneApplied untouched.
        redstoneAction(0, 0, 0);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A changed editor version is the only trigger for syncing fields and resolving a pending
        // apply.
        if (this.redstoneVersion != this.menu.redstoneEditor().version()) {
            this.redstoneVersion = this.menu.redstoneEditor().version();
            NavigationRedstoneSnapshot view = this.menu.redstoneEditor().snapshot();
            // While an apply is pending, it resolves on the first snapshot that shows a conflict
            // or a newer revision. For example, Apply pressed at revision 4 and a snapshot at
            // revision 5 with no conflict set applied true. Any version change with no apply
            // pending clears the applied message.
            if (this.redstoneApplying) {
                if (view.conflict() || view.revision() > this.redstoneApplyRevision) {
                    this.redstoneApplied = !view.conflict();
                    this.redstoneApplying = false;
                }
            } else {
                this.redstoneApplied = false;
            }
            this.rebuildingRedstone = true;
            // Each field maps to row 5 + rulePage*3 + index; on page 1 the third field shows row
            // 10. Focused fields are skipped so typing is not overwritten, unless
            // refreshRedstoneFields forces it.
            for (int index = 0; index < this.thresholdFields.size(); index++) {
                int row = 5 + this.rulePage * 3 + index;
                if (row < view.rules().size() && (this.refreshRedstoneFields
                        || !this.thresholdFields.get(index).isFocused())) {
                    this.thresholdFields.get(index).setValue(Integer.toString(
                            view.rules().get(row).threshold()));
                }
            }
            this.refreshRedstoneFields = false;
            this.rebuildingRedstone = false;
        }
        // The countdown pauses while a request or an operation is outstanding. Because
        // refreshTicks is reset to 20 on send and on reply, the next poll goes out on the 21st
        // idle tick.
        if (!this.requestInFlight && !this.operationInFlight) {
            if (this.refreshTicks <= 0) {
                requestSnapshot();
            } else {
                this.refreshTicks--;
            }
        }
        // Runs every tick, so button states follow editor version, snapshot and page changes
        // without explicit calls.
        updateWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Both hover helpers run inside the adaptive coordinate space and compare the mouse
        // against leftPos and topPos; renderAfnTooltip instead converts the mouse coordinates
        // itself.
        renderInAdaptiveSpace(graphics, mouseX, mouseY, this::renderTaskDiagnosticTooltip);
        renderInAdaptiveSpace(graphics, mouseX, mouseY, this::renderRedstoneHelp);
        renderAfnTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + PANEL_WIDTH,
                this.topPos + this.imageHeight, PANEL_COLOR);
        graphics.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + PANEL_WIDTH - 1,
                this.topPos + this.imageHeight - 1, PANEL_INNER_COLOR);
        graphics.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + PANEL_WIDTH - 1,
                this.topPos + 20, HEADER_COLOR);
        // On the redstone page, each active slot gets a one-pixel border and a dark fill. Ghost
        // slots get a red border at even indexes and a blue one at odd indexes; all other slots
        // get a grey border.
        if (this.page == Page.REDSTONE) {
            for (Slot slot : this.menu.slots) {
                if (!slot.isActive()) {
                    continue;
                }
                int border = NavigationRedstoneEditor.ghost(slot)
                        ? slot.index % 2 == 0 ? 0xffad5555 : 0xff557fad : 0xff777777;
                graphics.fill(this.leftPos + slot.x - 1, this.topPos + slot.y - 1,
                        this.leftPos + slot.x + 17, this.topPos + slot.y + 17, border);
                graphics.fill(this.leftPos + slot.x, this.topPos + slot.y,
                        this.leftPos + slot.x + 16, this.topPos + slot.y + 16, 0xff202020);
            }
        }
        // Horizontal separator 26 pixels above the panel's bottom edge, which follows the current
        // imageHeight.
        graphics.fill(this.leftPos + 10, this.topPos + this.imageHeight - 26,
                this.leftPos + PANEL_WIDTH - 10, this.topPos + this.imageHeight - 25,
                SEPARATOR_COLOR);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        Component heading = this.page == Page.MAIN ? this.title
                : Component.translatable(KEY + (this.page == Page.AFN ? "afn.title"
                        : "redstone.title"));
        // When the AFN page button is shown, the heading is centred at x 88, in the space left of
        // the buttons starting at 174; otherwise it is centred at 132. Width is 2*center-16, so
        // 160 or 248. For example, a 200-pixel title with center 88 is clipped to 160 and starts
        // at x 8.
        int headingCenter = this.afnPageButton.visible ? 88 : 132;
        int headingWidth = headingCenter * 2 - 16;
        drawFittedLabel(graphics, heading, headingCenter
                        - Math.min(this.font.width(heading), headingWidth) / 2, 6, headingWidth,
                TITLE_COLOR);
        // Until the first snapshot arrives, only a loading line is drawn, since every page reads
        // snapshot fields.
        if (this.snapshot == null) {
            graphics.drawCenteredString(this.font,
                    Component.translatable(KEY + "loading"), 152, 109, WARN_COLOR);
            return;
        }
        if (this.page == Page.MAIN) {
            renderMainLabels(graphics);
        } else if (this.page == Page.AFN) {
            renderAfnLabels(graphics);
        } else {
            renderRedstoneLabels(graphics);
            // The redstone page returns here, so operationReason is never shown over its widgets.
            return;
        }
        if (!this.operationReason.isEmpty()) {
            // For REJECTED replies the reason is the server-supplied string, appended to the
            // status key.
            Component status = Component.translatable(KEY + "status." + this.operationReason);
            drawWrappedLabel(graphics, status, 14, 246, 276, 2, WARN_COLOR);
        }
    }

    private void renderMainLabels(GuiGraphics graphics) {
        drawWrappedLabel(graphics,
                Component.translatable(KEY + "main.hint"), 14, 30, 276, 4, LABEL_COLOR);
        graphics.drawCenteredString(this.font, Component.translatable(KEY
                        + (this.snapshot.effectiveEnabled()
                        ? "effective.enabled" : "effective.disabled")), 152, 116,
                this.snapshot.effectiveEnabled() ? GOOD_COLOR : WARN_COLOR);
        graphics.drawCenteredString(this.font, Component.translatable(KEY + "task",
                Component.translatable(KEY + "task." + this.snapshot.taskPhase()
                        .name().toLowerCase(Locale.ROOT))),
                152, 137, LABEL_COLOR);
        graphics.drawCenteredString(this.font, Component.translatable(KEY + "profile",
                Component.translatable(KEY + "profile." + this.snapshot.profileStatus()
                        .name().toLowerCase(Locale.ROOT))),
                152, 154, LABEL_COLOR);
        // The attitude lines and the task diagnostic both start at y 174, so attitude is drawn
        // only when no diagnostic is shown and the mode string is non-empty.
        if (!hasTaskDiagnostic() && !this.snapshot.attitudeStatus().mode().isEmpty()) {
            NavigationAttitudeStatus attitude = this.snapshot.attitudeStatus();
            drawDiagnosticLines(graphics, Component.translatable(KEY + "attitude_mode",
                            Component.translatable("screen.create_flight_control."
                                    + "navigation_profile_builder.attitude_control."
                                    + attitude.mode())),
                    174, 2, LABEL_COLOR);
            // A controller index of 0 is shown as unbound; any other index is shown as the bound
            // controller number.
            drawDiagnosticLines(graphics, attitude.controllerIndex() == 0
                            ? Component.translatable(KEY + "attitude_unbound")
                            : Component.translatable(KEY + "attitude_controller",
                            attitude.controllerIndex()),
                    198, 1, LABEL_COLOR);
            if (!attitude.suppressedControllers().isEmpty()) {
                drawDiagnosticLines(graphics, Component.translatable(KEY
                                + "attitude_suppressed", attitude.suppressedControllers().toString()),
                        213, 2, LABEL_COLOR);
            }
        }
        if (hasTaskDiagnostic()) {
            drawDiagnosticLines(graphics, Component.translatable(KEY + "block_reason_title"),
                    174, 1, WARN_COLOR);
            drawDiagnosticLines(graphics, NavigationTaskDiagnosticText.summary(
                    this.snapshot.blockReason(), this.snapshot.taskDetail()), 187, 3, WARN_COLOR);
        }
    }

    private boolean hasTaskDiagnostic() {
        return this.snapshot != null && this.page == Page.MAIN
                && NavigationTaskDiagnosticText.visible(this.snapshot.taskPhase(),
                this.snapshot.blockReason());
    }

    /**
     * Wraps text to 276 pixels and draws at most maxLines lines, 10 pixels apart. When lines are
     * cut, the last drawn line is scissored to end before x 280 and an ellipsis is drawn at 281.
     * For example, 5 wrapped lines with maxLines 3 give two plain lines and a clipped third with
     * the ellipsis.
     */
    private void drawDiagnosticLines(GuiGraphics graphics, Component text, int y,
                                     int maxLines, int color) {
        List<FormattedCharSequence> lines = this.font.split(text, 276);
        for (int index = 0; index < Math.min(maxLines, lines.size()); index++) {
            if (index == maxLines - 1 && lines.size() > maxLines) {
                // The scissor takes absolute coordinates (leftPos/topPos added), while drawString
                // here uses panel-relative ones.
                enableLogicalScissor(graphics, this.leftPos + 14, this.topPos + y,
                        this.leftPos + PANEL_WIDTH - 24, this.topPos + y + 10);
                graphics.drawString(this.font, lines.get(index), 14, y, color, false);
                disableLogicalScissor(graphics);
                graphics.drawString(this.font, "\u2026", 281, y, color, false);
            } else {
                graphics.drawString(this.font, lines.get(index), 14, y, color, false);
            }
            y += 10;
        }
    }

    /**
     * Hovering x 14–290, y 172–240 of the panel shows the full, unclipped diagnostic summary in
     * gold followed by its code in gray, since the panel text may be cut off with an ellipsis.
     */
    private void renderTaskDiagnosticTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!hasTaskDiagnostic() || mouseX < this.leftPos + 14
                || mouseX >= this.leftPos + PANEL_WIDTH - 14 || mouseY < this.topPos + 172
                || mouseY >= this.topPos + 240) {
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(this.font.split(NavigationTaskDiagnosticText.summary(
                this.snapshot.blockReason(), this.snapshot.taskDetail())
                .copy().withStyle(ChatFormatting.GOLD), 276));
        lines.addAll(this.font.split(NavigationTaskDiagnosticText.code(
                this.snapshot.blockReason(), this.snapshot.taskDetail())
                .copy().withStyle(ChatFormatting.GRAY), 276));
        graphics.renderTooltip(this.font, lines, mouseX, mouseY);
    }

    private void renderAfnLabels(GuiGraphics graphics) {
        if (!this.snapshot.afnInstalled()) {
            graphics.drawCenteredString(this.font, Component.translatable(KEY
                    + "afn.not_installed"), 152, 103, WARN_COLOR);
            return;
        }
        if (this.snapshot.afnChannels().isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable(KEY + "afn.no_channels"), 152, 103, LABEL_COLOR);
            return;
        }
        Component remote = Component.translatable(KEY + "afn.remote."
                + this.snapshot.remoteStatus().name().toLowerCase(Locale.ROOT));
        // Remote status is green for ACTIVE and LOCAL_ONLY and orange for every other status.
        drawBoundedLabel(graphics, remote, 14, 233, 276,
                this.snapshot.remoteStatus() == AfnVariableRemoteStatus.ACTIVE
                        || this.snapshot.remoteStatus()
                        == AfnVariableRemoteStatus.LOCAL_ONLY ? GOOD_COLOR : WARN_COLOR);
    }

    private void switchPage(Page target) {
        // Page changes are refused until a snapshot exists and while a config operation or a
        // redstone apply is pending. Pressing the current page's own button requests MAIN.
        if (this.snapshot == null || this.operationInFlight || this.redstoneApplying) {
            return;
        }
        if (target == Page.AFN && !this.snapshot.afnInstalled()) {
            return;
        }
        // An editor version of 0 keeps the redstone page closed; the redstone page button is
        // likewise inactive at that version.
        if (target == Page.REDSTONE && this.menu.redstoneEditor().version() == 0) {
            return;
        }
        this.page = target;
        // Both the local editor and the server are told the visible rule page, or -1 when leaving
        // the redstone page. rebuildWidgets then reruns init, which also resizes the panel.
        this.menu.redstoneEditor().clientPage(this.page == Page.REDSTONE ? this.rulePage : -1);
        redstoneAction(1, 0,
                this.page == Page.REDSTONE ? this.rulePage : -1);
        rebuildWidgets();
    }

    private void toggleDefaultEnabled() {
        if (this.snapshot == null || this.operationInFlight) {
            return;
        }
        // The change carries the snapshot's configRevision, and the button stays disabled until a
        // non-READY reply clears operationInFlight; a STALE reply shows the stale status.
        this.operationInFlight = true;
        PacketDistributor.sendToServer(SetNavigationTerminalConfigPayload.defaultEnabled(
                this.menu.containerId, this.snapshot.configRevision(),
                !this.snapshot.defaultEnabled()));
        updateWidgets();
    }

    private void toggleChannel(int index) {
        if (this.snapshot == null || this.operationInFlight || index < 0
                || index >= this.snapshot.afnChannels().size()) {
            return;
        }
        SyncNavigationTerminalSnapshotPayload.AfnChannel channel =
                this.snapshot.afnChannels().get(index);
        // Only turning infinite range on asks for confirmation; turning it off is sent at once.
        // The channel is captured from the snapshot at click time.
        boolean enable = !channel.infiniteRange();
        if (enable) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                // Reopening this screen runs init again, which rebuilds widgets and requests a new
                // snapshot before the toggle is sent.
                minecraft.setScreen(this);
                if (confirmed) {
                    sendChannelToggle(channel, true);
                }
            }, Component.translatable(KEY + "afn.confirm.title"),
                    Component.translatable(KEY + "afn.confirm.message", channel.name())));
            return;
        }
        sendChannelToggle(channel, false);
    }

    private void toggleAutoInfiniteRange() {
        if (this.snapshot == null || this.operationInFlight) {
            return;
        }
        boolean enable = !this.snapshot.autoAfnInfiniteRange();
        if (enable) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                minecraft.setScreen(this);
                if (confirmed) {
                    sendAutoInfiniteRange(true);
                }
            }, Component.translatable(KEY + "afn.auto.confirm.title"),
                    Component.translatable(KEY + "afn.auto.confirm.message")));
            return;
        }
        sendAutoInfiniteRange(false);
    }

    private void sendAutoInfiniteRange(boolean enabled) {
        // The checks are repeated here because a confirm dialog may have been open while the
        // snapshot or the in-flight state changed.
        if (this.snapshot == null || this.operationInFlight) {
            return;
        }
        this.operationInFlight = true;
        PacketDistributor.sendToServer(SetNavigationTerminalConfigPayload.afnAutoInfiniteRange(
                this.menu.containerId, this.snapshot.configRevision(), enabled));
        updateWidgets();
    }

    private void sendChannelToggle(SyncNavigationTerminalSnapshotPayload.AfnChannel channel,
                                   boolean enabled) {
        if (this.snapshot == null || this.operationInFlight) {
            return;
        }
        this.operationInFlight = true;
        PacketDistributor.sendToServer(new SetNavigationTerminalConfigPayload(
                this.menu.containerId, this.snapshot.configRevision(),
                SetNavigationTerminalConfigPayload.Operation.AFN_INFINITE_RANGE,
                channel.id(), enabled));
        updateWidgets();
    }

    private void requestSnapshot() {
        // requestInFlight stops containerTick from polling again until applyServerSnapshot
        // receives the reply.
        this.requestInFlight = true;
        this.refreshTicks = SNAPSHOT_REFRESH_TICKS;
        PacketDistributor.sendToServer(new RequestNavigationTerminalSnapshotPayload(
                this.menu.containerId));
    }

    public void applyServerSnapshot(SyncNavigationTerminalSnapshotPayload payload) {
        // Replies addressed to another container id are dropped, so a late packet for an earlier
        // menu cannot overwrite this screen's state.
        if (payload == null || payload.containerId() != this.menu.containerId) {
            return;
        }
        this.snapshot = payload;
        this.requestInFlight = false;
        // READY marks a plain poll reply; every other status answers a config operation and
        // releases the operation lock.
        boolean operationResponse =
                payload.status() != SyncNavigationTerminalSnapshotPayload.Status.READY;
        if (operationResponse) {
            this.operationInFlight = false;
        }
        this.refreshTicks = SNAPSHOT_REFRESH_TICKS;
        // A poll reply that arrives while an operation is pending still refreshes the data, but
        // keeps the old status text until the operation's own reply comes.
        if (!operationResponse && this.operationInFlight) {
            updateWidgets();
            return;
        }
        this.operationReason = switch (payload.status()) {
            case READY, APPLIED -> "";
            case REJECTED -> payload.reason();
            case STALE -> "stale";
            case NOT_READY -> "not_ready";
        };
        updateWidgets();
    }

    private void updateWidgets() {
        boolean interactive = this.snapshot != null && !this.operationInFlight;
        // The AFN page button is shown only when AFN is installed, and is pressable only when the
        // screen is interactive and no apply is pending.
        this.afnPageButton.visible = this.snapshot != null && this.snapshot.afnInstalled();
        this.afnPageButton.active = interactive
                && this.afnPageButton.visible && !this.redstoneApplying;
        this.afnPageButton.setMessage(Component.translatable(KEY
                + (this.page == Page.AFN ? "page.main" : "page.afn")));
        this.redstonePageButton.visible = true;
        this.redstonePageButton.active = interactive
                && this.menu.redstoneEditor().version() > 0
                && !this.redstoneApplying;
        this.redstonePageButton.setMessage(Component.translatable(KEY
                + (this.page == Page.REDSTONE ? "page.main" : "page.redstone")));
        updateRedstoneWidgets();
        this.defaultButton.visible = this.page == Page.MAIN;
        this.defaultButton.active = interactive;
        if (this.snapshot != null) {
            this.defaultButton.setMessage(Component.translatable(KEY
                    + (this.snapshot.defaultEnabled()
                    ? "default.enabled" : "default.disabled")));
        }
        this.autoInfiniteButton.visible = this.page == Page.AFN;
        // Auto infinite range can be changed while AFN is operational, or while it is already on,
        // so it can still be switched off when AFN is not operational.
        this.autoInfiniteButton.active = interactive && this.snapshot != null
                && (this.snapshot.afnOperational() || this.snapshot.autoAfnInfiniteRange());
        if (this.snapshot != null) {
            this.autoInfiniteButton.setMessage(Component.translatable(KEY
                    + (afnAuthorizationPending() ? "afn.auto.pending"
                    : this.snapshot.autoAfnInfiniteRange() ? "afn.auto.enabled" : "afn.auto.disabled")));
        }
        for (int index = 0; index < this.channelButtons.size(); index++) {
            Button button = this.channelButtons.get(index);
            boolean visible = this.page == Page.AFN && this.snapshot != null
                    && index < this.snapshot.afnChannels().size();
            button.visible = visible;
            // The snapshot is non-null here whenever visible is true, which the && chain checks
            // first. Manual toggles are locked while auto mode is on, and need an operational AFN
            // unless the channel is already infinite and is being turned off.
            button.active = visible && interactive
                    && !this.snapshot.autoAfnInfiniteRange()
                    && (this.snapshot.afnOperational()
                    || this.snapshot.afnChannels().get(index).infiniteRange());
            if (visible) {
                SyncNavigationTerminalSnapshotPayload.AfnChannel channel =
                        this.snapshot.afnChannels().get(index);
                button.setMessage(Component.translatable(KEY + "afn.channel",
                        channel.name(), Component.translatable(KEY + "afn.kind."
                                + channel.valueKind().name().toLowerCase(Locale.ROOT)),
                        Component.translatable(KEY + (channel.infiniteRange()
                                ? "afn.infinite" : "afn.local")),
                        Component.translatable(KEY + (channel.authenticationReady()
                                ? "afn.auth.ready" : "afn.auth.missing"))));
            }
        }
    }

    private void renderAfnTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.page != Page.AFN || this.snapshot == null) {
            return;
        }
        int logicalX = adaptiveMouseX(mouseX);
        int logicalY = adaptiveMouseY(mouseY);
        // Index -1 stands for the auto button, checked before the eight channel buttons. The
        // tooltip repeats the full message that afnButton may truncate, wrapped to min(340, screen
        // width - 16), but never below 1.
        for (int index = -1; index < this.channelButtons.size(); index++) {
            Button button = index < 0 ? this.autoInfiniteButton : this.channelButtons.get(index);
            if (button.visible && button.isMouseOver(logicalX, logicalY)) {
                graphics.renderTooltip(this.font,
                        this.font.split(button.getMessage(),
                                Math.max(1, Math.min(PANEL_WIDTH + 36, this.width - 16))),
                        mouseX, mouseY);
                return;
            }
        }
    }

    private boolean afnAuthorizationPending() {
        return this.snapshot != null && this.snapshot.afnOperational()
                && this.snapshot.autoAfnInfiniteRange()
                && this.snapshot.afnChannels().stream().anyMatch(channel -> channel.referenced()
                && channel.authenticationReady() && !channel.infiniteRange());
    }

    /**
     * Builds a 272x19 AFN row button whose label is drawn as a plain string, cut to the button
     * width minus 8 with a "..." suffix, and centred; text styling is dropped by getString.
     */
    private Button afnButton(int y, Button.OnPress onPress) {
        return Button.builder(Component.empty(), onPress)
                .bounds(this.leftPos + 16, y, 272, 19)
                .build(builder -> new Button(builder) {
                    @Override
                    public void renderString(GuiGraphics graphics, Font font, int color) {
                        String label = getMessage().getString();
                        int available = getWidth() - 8;
                        if (font.width(label) > available) {
                            label = font.plainSubstrByWidth(label,
                                    available - font.width("...")) + "...";
                        }
                        graphics.drawCenteredString(font, label,
                                getX() + getWidth() / 2,
                                getY() + (getHeight() - font.lineHeight) / 2, color);
                    }
                });
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // On the redstone page, a focused, visible edit box gets every key except 256 (GLFW
        // Escape) and the event is consumed, so keys like the inventory key do not close the
        // screen while typing.
        if (this.page == Page.REDSTONE && keyCode != 256
                && this.getFocused() instanceof EditBox field
                && field.isVisible() && field.isFocused()) {
            field.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Codes as sent by this screen: 0 on init, 1 on page change, 2 add, 3 delete, 4 waypoint, 5
     * threshold, 6 apply, 7 revert. Apply records the current revision for containerTick to
     * compare against. Every code other than 0 and 1 clears the applied message.
     */
    private void redstoneAction(int action, int row, int value) {
        if (action == 6) {
            this.redstoneApplying = true;
            this.redstoneApplyRevision = this.menu.redstoneEditor().snapshot().revision();
        } else if (action != 1
                && action != 0) {
            this.redstoneApplied = false;
        }
        PacketDistributor.sendToServer(new EditNavigationRedstonePayload(this.menu.containerId,
                this.menu.redstoneEditor().snapshot().session(), action, row, value));
    }

    /**
     * Every button made here goes into redstoneWidgets, so updateRedstoneWidgets shows, hides and
     * enables them as a group.
     */
    private Button redstoneButton(Component label, int x, int y, int w, Runnable action) {
        Button button = Button.builder(label, ignored -> action.run())
                .bounds(this.leftPos + x, this.topPos + y, w, 18).build();
        this.redstoneWidgets.add(button);
        this.addRenderableWidget(button);
        return button;
    }

    private void changeRulePage(int next) {
        // Clamped to pages 0–8; five fixed rows plus nine pages of three give 32 rows, the same
        // cap updateRedstoneWidgets puts on adding rules.
        this.rulePage = Math.max(0, Math.min(8, next));
        this.menu.redstoneEditor().clientPage(this.rulePage);
        redstoneAction(1, 0, this.rulePage);
        rebuildWidgets();
    }

    private void initRedstoneWidgets() {
        this.addRuleButton = redstoneButton(Component.translatable(KEY + "redstone.add"), 12, 150, 116,
                () -> {
                    int count = this.menu.redstoneEditor().snapshot().rules().size();
                    // Jumps to the page where the new rule will appear: with 11 rules, the new row
                    // 11 lands on page (11-5)/3 = 2, which shows rows 11–13. Fewer than five rules
                    // give page 0. The page change rebuilds the widgets before action 2 is sent.
                    changeRulePage((count - 5) / 3);
                    this.refreshRedstoneFields = true;
                    redstoneAction(2, 0, 0);
                });
        this.previousRulesButton = redstoneButton(Component.literal("<"), 204, 150, 20,
                () -> changeRulePage(this.rulePage - 1));
        this.nextRulesButton = redstoneButton(Component.literal(">"), 268, 150, 20,
                () -> changeRulePage(this.rulePage + 1));
        this.rebuildingRedstone = true;
        // The first five rules are fixed conditions; the rest are paged three at a time.
        for (int index = 0; index < 3; index++) {
            int visible = index;
            int y = 176 + index * 28;
            Button waypoint = redstoneButton(Component.empty(), 12, y, 44,
                    () -> {
                        int row = 5 + this.rulePage * 3 + visible;
                        var rules = this.menu.redstoneEditor().snapshot().rules();
                        if (row < rules.size()) {
                            // Cycles the waypoint through 1 to 9: 3 becomes 4, and 9 (or 0)
                            // becomes 1.
                            redstoneAction(4, row,
                                    rules.get(row).waypoint() % 9 + 1);
                        }
                    });
            waypoint.setTooltip(Tooltip.create(Component.translatable(
                    KEY + "redstone.waypoint_hint")));
            this.waypointButtons.add(waypoint);
            EditBox threshold = new EditBox(this.font, this.leftPos + 126, this.topPos + y,
                    28, 18, Component.translatable(KEY + "redstone.threshold"));
            // With a two-character limit and a digits-only filter, a threshold is always empty or
            // in 0–99. Rows past the list start at 99 but stay hidden.
            threshold.setMaxLength(2);
            threshold.setFilter(text -> text.isEmpty() || text.matches("[0-9]{1,2}"));
            int row = 5 + this.rulePage * 3 + index;
            var rules = this.menu.redstoneEditor().snapshot().rules();
            threshold.setValue(Integer.toString(row < rules.size() ? rules.get(row).threshold() : 99));
            threshold.setResponder(text -> {
                // Empty text sends nothing, and the row is recomputed from the current rulePage
                // when the edit happens.
                if (!this.rebuildingRedstone && !text.isEmpty()) {
                    redstoneAction(5,
                            5 + this.rulePage * 3 + visible,
                            Integer.parseInt(text));
                }
            });
            threshold.setTooltip(Tooltip.create(Component.translatable(
                    KEY + "redstone.threshold_hint")));
            this.thresholdFields.add(threshold);
            this.redstoneWidgets.add(threshold);
            this.addRenderableWidget(threshold);
            this.deleteButtons.add(redstoneButton(Component.literal("\u00d7"), 182, y, 20, () -> {
                // Deleting shifts the rows after it, so every field is refreshed even if focused.
                this.refreshRedstoneFields = true;
                redstoneAction(3,
                        5 + this.rulePage * 3 + visible,
                        0);
            }));
        }
        this.rebuildingRedstone = false;
        this.applyRedstoneButton = redstoneButton(Component.translatable(KEY + "redstone.apply"),
                162, 374, 126, () -> redstoneAction(6, 0, 0));
        redstoneButton(Component.translatable(KEY + "redstone.revert"),
                12, 374, 126, () -> {
                    this.refreshRedstoneFields = true;
                    redstoneAction(7, 0, 0);
                });
    }

    private void updateRedstoneWidgets() {
        // Returns until initRedstoneWidgets has created the redstone buttons.
        if (this.applyRedstoneButton == null) {
            return;
        }
        var editor = this.menu.redstoneEditor();
        var view = editor.snapshot();
        boolean show = this.page == Page.REDSTONE;
        // Editing needs a loaded editor (version above 0), no conflict and no pending apply.
        boolean editable = editor.version() > 0 && !view.conflict() && !this.redstoneApplying;
        for (var widget : this.redstoneWidgets) {
            widget.visible = show;
            widget.active = editable;
        }
        // The last widget registered is the revert button, so it stays usable during a conflict or
        // a pending apply, as long as the editor is loaded.
        this.redstoneWidgets.getLast().active = editor.version() > 0;
        this.addRuleButton.active = editable && view.rules().size() < 32;
        this.previousRulesButton.active = this.rulePage > 0;
        // Next is enabled when a row exists past this page: with 9 rules on page 0, 5 + 3 = 8 < 9.
        // Both arrows ignore editable.
        this.nextRulesButton.active = 5
                + (this.rulePage + 1) * 3 < view.rules().size();
        for (int index = 0; index < 3; index++) {
            int row = 5 + this.rulePage * 3 + index;
            boolean visible = show && row < view.rules().size();
            this.waypointButtons.get(index).visible = visible;
            this.deleteButtons.get(index).visible = visible;
            this.thresholdFields.get(index).visible = visible;
            if (visible) {
                this.waypointButtons.get(index).setMessage(Component.translatable(
                        KEY + "redstone.waypoint",
                        view.rules().get(row).waypoint()));
                // Apply is disabled while any visible threshold field is empty, because an empty
                // field has sent no value for its rule.
                if (this.thresholdFields.get(index).getValue().isEmpty()) {
                    this.applyRedstoneButton.active = false;
                }
            }
        }
    }

    private void renderRedstoneHelp(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.page != Page.REDSTONE) {
            return;
        }
        // Over the slot columns x 248–288, the hovered row's slot is row*2 plus 1 for the right
        // half; row 3 at x 275 gives slot 7. The hint shows only when that slot is empty, and the
        // hit band y-1 to y+17 covers the slot border.
        if (mouseX >= this.leftPos + 248 && mouseX < this.leftPos + 288) {
            for (int row = 0; row < this.menu.redstoneEditor().snapshot().rules().size(); row++) {
                int y = this.topPos + NavigationRedstoneEditor.rowY(row);
                if (!this.menu.redstoneEditor().visible(row)
                        || mouseY < y - 1 || mouseY >= y + 17) {
                    continue;
                }
                int slot = row * 2 + (mouseX >= this.leftPos + 270 ? 1 : 0);
                if (!this.menu.getSlot(slot).hasItem()) {
                    graphics.renderTooltip(this.font, this.font.split(Component.translatable(
                            KEY + "redstone.frequency_hint"), 240), mouseX, mouseY);
                }
                return;
            }
        }
        // Shows the pulse hint when the mouse is over the fixed region x 12–236, y 34–104.
        if (mouseX >= this.leftPos + 12 && mouseX < this.leftPos + 236
                && mouseY >= this.topPos + 34 && mouseY < this.topPos + 104) {
            graphics.renderTooltip(this.font, this.font.split(Component.translatable(
                    KEY + "redstone.pulse_hint"), 240), mouseX, mouseY);
        }
    }

    private void renderRedstoneLabels(GuiGraphics graphics) {
        var view = this.menu.redstoneEditor().snapshot();
        for (int row = 0; row < view.rules().size(); row++) {
            if (!this.menu.redstoneEditor().visible(row)) {
                continue;
            }
            int y = NavigationRedstoneEditor.rowY(row);
            if (row < 5) {
                MutableComponent label = Component.translatable(
                        KEY + "redstone.condition."
                                + view.rules().get(row).kind().name().toLowerCase(Locale.ROOT));
                List<FormattedCharSequence> lines = this.font.split(label, 224);
                for (int index = 0; index < Math.min(2, lines.size()); index++) {
                    graphics.drawString(this.font, lines.get(index), 12,
                            y + (lines.size() > 1 ? -1 : 4) + index * 10, LABEL_COLOR, false);
                }
            } else {
                // Paged rows get a progress label before the threshold field (x 126–154) and a
                // percent sign just after it.
                graphics.drawString(this.font,
                        Component.translatable(KEY + "redstone.progress"),
                        61, y + 3, LABEL_COLOR, false);
                graphics.drawString(this.font, "%", 158, y + 3, LABEL_COLOR, false);
            }
        }
        // Page counter, for example 11 rules gives (11-3)/3 = 2, shown as "1/2" on page 0; it
        // never shows a total below 1.
        graphics.drawCenteredString(this.font, this.rulePage + 1 + "/"
                + Math.max(1, (view.rules().size() - 3) / 3), 245, 155, LABEL_COLOR);
        graphics.drawString(this.font, this.playerInventoryTitle, 72, 270, LABEL_COLOR, false);
        // A conflict is shown in orange and takes precedence; otherwise the line shows either the
        // applied message or the draft hint.
        graphics.drawCenteredString(this.font, Component.translatable(KEY
                        + (view.conflict() ? "redstone.conflict"
                        : this.redstoneApplied ? "redstone.applied" : "redstone.draft_hint")),
                152, 361, view.conflict() ? WARN_COLOR : LABEL_COLOR);
    }
}
