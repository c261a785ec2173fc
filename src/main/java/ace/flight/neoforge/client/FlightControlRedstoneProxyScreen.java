/*
 * Client screen for editing which linked block and redstone action each proxy face, each of up to
 * 256 numbered channels and each of up to 256 controller bindings drives. The server holds the
 * real state. The screen requests an editor snapshot and retries while the server replies that it
 * is not ready. It installs the linked blocks, revision and assignments it receives, and allows
 * editing only while no request or edit operation is pending. Edits go into a local draft array
 * laid out faces first, then channels, then bindings. A link removal or a confirm sends those
 * drafts with the snapshot's proxy id and revision, and editing stays locked until a later
 * snapshot arrives. Block, action, type and key choices open a scrollable dropdown overlay that
 * takes all mouse and key input until it closes, and the controller page can also capture raw key
 * and mouse presses to record a binding key.
 */
package ace.flight.neoforge.client;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.RequestRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.remote.ProxyControllerBinding;
import ace.flight.remote.ProxyControllerBindings;
import ace.flight.remote.RemoteInput;

import com.simibubi.create.foundation.gui.AllGuiTextures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A 450 by 350 screen with a left column of linked blocks and a right column that switches between
 * three pages. The controller page is shown when controllerPage is set, the channel page when
 * channelPage is set, and the face page when neither is set.
 */
public class FlightControlRedstoneProxyScreen extends AdaptiveContainerScreen<FlightControlRedstoneProxyMenu> {

    // ================================================================
    // Layout constants
    // ================================================================
    private static final int SCREEN_W = 450;
    private static final int SCREEN_H = 350;
    private static final int LEFT_X = 6;
    private static final int LEFT_W = 144;
    private static final int LIST_START = 24;  // below "Linked Blocks" label
    private static final int ROW_H = 18;       // height per linked block row
    /**
     * Only the first six linked entries get rows and remove buttons; the drawn list and its hover
     * test both stop at this count even when the snapshot holds more.
     */
    private static final int MAX_LINKS = 6;
    /**
     * A dropdown shows at most ten 12-pixel items, so its body is at most 10 * 12 + 2 = 122
     * pixels, counting a one-pixel border at top and bottom.
     */
    private static final int DROPDOWN_MAX_VISIBLE_ITEMS = 10;
    private static final int DROPDOWN_ITEM_H = 12;
    private static final int RIGHT_X = 158;
    private static final int RIGHT_W = SCREEN_W - RIGHT_X - 6; // 286
    private static final int SELECTOR_W = 230;
    private static final int FACE_START = 24;
    private static final int FACE_ROW_H = 37;  // row height for block/action row pairs
    /**
     * Confirm and cancel sit on this row, and the status line is drawn 11 pixels above it.
     */
    private static final int BTN_Y = 328;
    /**
     * Ticks to wait after a not-ready reply before asking again; containerTick counts down and
     * sends at 1, so 10 means the new request goes out on the tenth tick.
     */
    private static final int SNAPSHOT_RETRY_TICKS = 10;

    // ================================================================
    // Internal state
    // ================================================================
    private final FaceAssignment[] pending = new FaceAssignment[ProxyFace.values().length + 256 + 256];
    /**
     * Pairs an action-id prefix with a label key; a null prefix stands for action ids that contain
     * no dot at all, as actionMatchesGroup tests.
     */
    private record CreativeGroup(String actionPrefix, String displayKey) {}

    /**
     * The creative computer's action groups in match order. creativeGroupForAction returns the
     * first match, so the null-prefix group takes every dot-free id before any prefix group is
     * tried.
     */
    private static final CreativeGroup[] CREATIVE_GROUPS = {
        new CreativeGroup(null, "block.create_flight_control.creative_flight_control_computer"),
        new CreativeGroup("attitude.", "group.create_flight_control.creative_flight_control_computer.attitude"),
        new CreativeGroup("altitude.", "group.create_flight_control.creative_flight_control_computer.altitude"),
        new CreativeGroup("velocity.", "group.create_flight_control.creative_flight_control_computer.velocity"),
        new CreativeGroup("flight_terminal.", "group.create_flight_control.creative_flight_control_computer.flight_terminal"),
        new CreativeGroup("angular.", "group.create_flight_control.creative_flight_control_computer.angular_velocity")
    };
    /**
     * Parallel to pending, which is laid out with slots 0 to F-1 for the F faces, F to F+255 for
     * channels, and BINDING_BASE (F+256) onward for controller bindings. This array holds the
     * creative group chosen for each slot, or null when there is none yet or the target is not a
     * creative computer.
     */
    private final CreativeGroup[] pendingCreativeGroups = new CreativeGroup[pending.length];
    /**
     * Linked blocks from the last snapshot in server order; entry i is shown as #i+1, and each
     * assignment's target offset is matched against these offsets.
     */
    private List<LinkedEntry> linkedEntries = List.of();
    /**
     * Proxy position, id and revision from the server's snapshot. Once the position is set,
     * snapshots for any other position are ignored, and the id and revision are sent with every
     * edit request.
     */
    private @Nullable BlockPos authoritativeProxyPos;
    private @Nullable UUID authoritativeProxyId;
    private long authoritativeRevision;
    /**
     * True once a usable snapshot is installed; not-ready and link-limit replies leave it false.
     */
    private boolean snapshotReady;
    /**
     * Set while a snapshot request is unanswered, so neither init nor containerTick sends a second
     * one.
     */
    private boolean requestInFlight;
    /**
     * Set by a link-limit reply to stop automatic requests; cleared again only when a full or
     * updated snapshot is installed.
     */
    private boolean snapshotRequestBlocked;
    /**
     * Set while a remove or confirm awaits the server's reply; editing stays locked until a
     * snapshot arrives with any status other than APPLIED.
     */
    private boolean operationInFlight;
    /**
     * Countdown read by containerTick; zero means the next eligible tick sends a request at once.
     */
    private int snapshotRetryTicks;
    /**
     * Status text drawn above the confirm row, or null for none.
     */
    private @Nullable Component editorStatus;
    @Nullable
    private DropdownOverlay activeDropdown = null;
    private final Button[] removeButtons = new Button[MAX_LINKS];
    /**
     * One block selector and one action selector per row. The same buttons serve the face, channel
     * and binding pages: inputIndex points them at the right draft slot, and rebuildDropButtons
     * moves them into place.
     */
    private final Button[][] dropButtons = new Button[ProxyFace.values().length][2]; // [face][0=block,1=action]
    /**
     * channelCount is the draft's number of channels, 0 to 256; channelScroll is the first channel
     * shown in the five visible channel rows.
     */
    private boolean channelPage;
    private int channelCount;
    private int channelScroll;
    private Button facePageButton;
    private Button channelPageButton;
    private Button addChannelButton;
    /**
     * One delete button per visible channel row; each deletes the channel at channelScroll plus
     * its row.
     */
    private final Button[] deleteChannelButtons = new Button[5];
    private Button confirmButton;
    private Button cancelButton;

    // ================================================================
    // Constructor
    // ================================================================
    public FlightControlRedstoneProxyScreen(FlightControlRedstoneProxyMenu menu, Inventory playerInventory, Component title) {
        // Every draft slot starts as EMPTY so later code can read actionId and targetOffset
        // without null checks. The drafts are fields, so they survive init running again.
        super(menu, playerInventory, title);
        this.imageWidth = SCREEN_W;
        this.imageHeight = SCREEN_H;
        for (int i = 0; i < pending.length; i++) pending[i] = FaceAssignment.EMPTY;
    }

    // ================================================================
    // Init
    // ================================================================
    @Override
    protected void init() {
        super.init(); // sets leftPos, topPos
        // Every widget is created again below, so a dropdown from an earlier layout is dropped
        // rather than reused; drafts in pending and bindingDraft are kept.
        activeDropdown = null;

        int gx = leftPos, gy = topPos;
        ProxyFace[] faces = ProxyFace.values();

        // Remove buttons for linked blocks (left panel)
        for (int i = 0; i < MAX_LINKS; i++) {
            // Each of the six remove buttons maps to the linked entry with the same list index.
            int idx = i;
            int rowY = gy + LIST_START + i * ROW_H;
            // The X sits at the right end of its linked row and is 14 pixels wide, which is why
            // the full-name hover test stops 14 pixels short of the panel edge.
            removeButtons[i] = Button.builder(Component.literal("X").withStyle(ChatFormatting.RED),
                    btn -> onRemove(idx))
                    .pos(gx + LEFT_X + LEFT_W - 14, rowY)
                    .size(14, 12).build();
            addRenderableWidget(removeButtons[i]);
        }

        // Page controls
        facePageButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.redstone_proxy.face_input"),
                button -> switchPage(false)).pos(gx + RIGHT_X, gy + 6).size(132, 14).build());
        channelPageButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.redstone_proxy.channel_input"),
                button -> switchPage(true)).pos(gx + RIGHT_X + 136, gy + 6).size(148, 14).build());
        addChannelButton = addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.redstone_proxy.add_channel"),
                button -> addChannel()).pos(gx + RIGHT_X, gy + 210).size(100, 12).build());
        // Added after the page buttons because it narrows them to 92 pixels and moves the channel
        // button when controller bindings are available.
        initBindingWidgets(gx, gy);

        // Dropdown buttons + delete buttons for face rows
        for (int fi = 0; fi < faces.length; fi++) {
            // The lambdas call inputIndex at click time instead of keeping a fixed slot. The same
            // button therefore edits a face, a channel or a binding, depending on the current page
            // and scroll.
            int faceIdx = fi;
            int rowY = gy + FACE_START + fi * FACE_ROW_H;
            // Block dropdown selector
            dropButtons[fi][0] = Button.builder(blockLabel(inputIndex(fi)),
                    btn -> openBlockDropdown(inputIndex(faceIdx), btn))
                    .pos(gx + RIGHT_X + 2, rowY + 11).size(SELECTOR_W, 12).build();
            addRenderableWidget(dropButtons[fi][0]);
            // Action dropdown selector
            dropButtons[fi][1] = Button.builder(actionLabel(inputIndex(fi)),
                    btn -> openActionDropdown(inputIndex(faceIdx), btn))
                    .pos(gx + RIGHT_X + 2, rowY + 24).size(SELECTOR_W, 12).build();
            addRenderableWidget(dropButtons[fi][1]);
            // Delete buttons are created for each face row but shown only on the channel page, and
            // each deletes the absolute channel channelScroll + row.
            deleteChannelButtons[fi] = addRenderableWidget(Button.builder(Component.literal("X").withStyle(ChatFormatting.RED),
                    button -> deleteChannel(channelScroll + faceIdx))
                    .pos(gx + RIGHT_X + RIGHT_W - 15, rowY + 1).size(14, 12).build());
        }

        // Confirm / Cancel
        confirmButton = Button.builder(Component.translatable("screen.create_flight_control.redstone_proxy.confirm"),
                btn -> onConfirm()).pos(gx + SCREEN_W / 2 - 76, gy + BTN_Y).size(72, 16).build();
        addRenderableWidget(confirmButton);
        cancelButton = Button.builder(Component.translatable("screen.create_flight_control.redstone_proxy.cancel"),
                btn -> onCancel()).pos(gx + SCREEN_W / 2 + 4, gy + BTN_Y).size(72, 16).build();
        addRenderableWidget(cancelButton);

        // Labels and enabled states are computed only after every widget exists, because both
        // methods touch all of them.
        rebuildDropButtons();
        updateEditorControls();
        // A resize runs init again; these guards stop it from sending another request while one is
        // pending or after a link-limit reply.
        if (!snapshotReady && !requestInFlight && !snapshotRequestBlocked) requestSnapshot();
    }

    // Retries the snapshot request until the server answers, then keeps the widgets in sync.
    @Override
    protected void containerTick() {
        super.containerTick();
        // Automatic requests go out only when nothing is pending and the server has not blocked
        // the editor. The counter is decremented down to 1, and then a request is sent, which
        // resets it to 0.
        if (!snapshotReady && !requestInFlight && !snapshotRequestBlocked && !operationInFlight) {
            if (snapshotRetryTicks <= 1) requestSnapshot();
            else snapshotRetryTicks--;
        }
        // Runs every tick so button states follow flag changes from incoming snapshots, and labels
        // follow changes in the client's copy of the linked block entities.
        updateEditorControls();
        if (snapshotReady) rebuildDropButtons();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Normal rendering and slot tooltips come first; the full-label tooltip is drawn over
        // them.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        // Hit tests use the adaptive (logical) coordinates, while the tooltip is drawn at the raw
        // mouse position.
        Component hoveredLabel = hoveredFullLabel(adaptiveMouseX(mouseX), adaptiveMouseY(mouseY));
        if (hoveredLabel != null) {
            g.pose().pushPose();
            try {
                // Raised to z 800, above the dropdown overlay, which draws between 700 and 740, so
                // the tooltip stays visible over an open list.
                g.pose().translate(0, 0, 800);
                // Wraps at the smaller of 320 and the screen width minus 24, and never below 1;
                // for example, a screen 300 wide wraps at 276.
                g.renderTooltip(font, font.split(hoveredLabel,
                        Math.max(1, Math.min(320, width - 24))), mouseX, mouseY);
            } finally {
                g.pose().popPose();
            }
        }
    }

    private @Nullable Component hoveredFullLabel(int mouseX, int mouseY) {
        // An open dropdown hides every other tooltip: hovering one of its items shows the
        // untruncated label, and hovering anywhere else shows nothing.
        if (activeDropdown != null) {
            int index = activeDropdown.indexAt(mouseX, mouseY);
            return index >= 0 ? Component.literal(activeDropdown.labels.get(index)) : null;
        }
        // On the channel page, the two slot frames drawn at x 400 and 422 of each visible channel
        // row, which span from one pixel left of 400 to 438, show a hint over an 18-pixel band
        // starting 15 pixels below the row top.
        if (channelPage && menu.viewSynchronized() && mouseX >= leftPos + 400 - 1
                && mouseX < leftPos + 400 + 39) {
            for (int row = 0; row < Math.min(5, channelCount - channelScroll); row++) {
                int y = topPos + FACE_START + row * FACE_ROW_H + 15;
                if (mouseY >= y && mouseY < y + 18) {
                    return Component.translatable("screen.create_flight_control.redstone_proxy.wireless_hint");
                }
            }
        }
        // On the controller page, the type button shows the controller kind and whether it is
        // connected, and the key button shows the key name with usage help.
        if (controllerPage) {
            for (int row = 0; row < BINDING_ROWS; row++) {
                int index = bindingScroll + row;
                if (index >= bindingDraft.size()) break;
                ProxyControllerBinding binding = bindingDraft.get(index);
                if (bindingButtons[row][0] != null && bindingButtons[row][0].isMouseOver(mouseX, mouseY)) {
                    // Type 0 is labelled advanced and any other type wireless. Connection is
                    // tested with bit type of connectedControllers, since << binds tighter than &.
                    return remoteText(binding.type() == 0 ? "advanced" : "wireless").copy()
                            .append(" / ")
                            .append(remoteText((connectedControllers & 1 << binding.type()) != 0 ? "connected" : "missing_hub"));
                }
                if (bindingButtons[row][1] != null && bindingButtons[row][1].isMouseOver(mouseX, mouseY)) {
                    return ControllerBindingKeys.name(binding.type(), binding.key()).copy()
                            .append(" / ")
                            .append(remoteText("key_help"));
                }
            }
        }
        // A selector may show its label cut short, so a visible one repeats the label in full as a
        // tooltip.
        for (Button[] buttons : dropButtons) {
            for (Button button : buttons) {
                if (button != null && button.visible && button.isMouseOver(mouseX, mouseY)) {
                    return button.getMessage();
                }
            }
        }
        // Linked block rows may be truncated, so the full name is shown on hover.
        if (mouseX >= leftPos + LEFT_X && mouseX < leftPos + LEFT_X + LEFT_W - 14) {
            // The row comes from the offset below the list start. For example, 60 pixels below
            // topPos gives 36 / 18 = row 2 and 36 % 18 = 0, which is inside the 16-pixel drawn
            // band, so the tooltip reads #3.
            int row = (mouseY - topPos - LIST_START) / ROW_H;
            if (mouseY >= topPos + LIST_START && row < Math.min(linkedEntries.size(), MAX_LINKS)
                    && (mouseY - topPos - LIST_START) % ROW_H < 16) {
                return Component.literal("#" + (row + 1) + " ").append(linkedDisplayName(row));
            }
        }
        return null;
    }

    /**
     * Returns the label unchanged when it fits. Otherwise it keeps as much of the label as fits
     * beside the three-dot suffix and appends the suffix. When the budget is narrower than the
     * suffix, only the suffix remains.
     */
    private String fitLabel(String label, int availableWidth) {
        if (font.width(label) <= availableWidth) return label;
        String suffix = "...";
        return font.plainSubstrByWidth(label, Math.max(0, availableWidth - font.width(suffix)))
                + suffix;
    }

    // ================================================================
    // renderBg — dark panel + inventory below
    // ================================================================
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Everything except slots and widgets is drawn here in absolute screen coordinates,
        // including the text that renderLabels would normally draw.
        int gx = leftPos, gy = topPos;

        // ---- GUI panel ----
        g.fill(gx, gy, gx + SCREEN_W, gy + SCREEN_H, 0xD0000000);
        g.fill(gx + 1, gy + 1, gx + SCREEN_W - 1, gy + SCREEN_H - 1, 0xFF222222);

        // ---- Separator line ----
        int sepX = gx + RIGHT_X - 6;
        // Vertical divider, 6 pixels left of the right column.
        g.fill(sepX, gy + 6, sepX + 1, gy + SCREEN_H - 6, 0xFF555555);

        // ---- Left panel: Linked Blocks ----
        g.fill(gx + LEFT_X, gy + 6, gx + LEFT_X + LEFT_W, gy + 20, 0xFF333333);
        g.drawString(font, Component.translatable("screen.create_flight_control.redstone_proxy.linked_blocks"),
                gx + LEFT_X + 2, gy + 10, 0xFFFFFF);

        // ---- Render linked block rows ----
        renderLinkedBlocks(g, gx, gy);
        // The controller page replaces the face rows; renderFaceRows also draws the channel page,
        // with channel labels and slot frames.
        if (controllerPage) {
            renderBindingRows(g, gx, gy);
        } else {
            renderFaceRows(g, gx, gy);
        }
        if (channelPage) {
            // The counter shows channelCount out of 256, the same cap that addChannel enforces.
            g.drawString(font, Component.translatable("screen.create_flight_control.redstone_proxy.channel_count",
                    channelCount, 256), gx + RIGHT_X + 106, gy + 212, 0xCCCCCC);
            // A scrollbar is drawn only when there are more channels than the five visible rows.
            // The track is 5 * 37 = 185 pixels and the thumb 185 * 5 / channelCount, at least 8.
            // For example, 10 channels give a 92-pixel thumb, which at the maximum scroll of 5
            // sits (185 - 92) * 5 / 5 = 93 pixels down, touching the bottom.
            if (channelCount > 5) {
                int rows = 5;
                int height = rows * FACE_ROW_H;
                int thumb = Math.max(8, height * rows / channelCount);
                int y = gy + FACE_START + (height - thumb) * channelScroll / (channelCount - rows);
                g.fill(gx + SCREEN_W - 5, gy + FACE_START, gx + SCREEN_W - 3, gy + FACE_START + height, 0xFF444444);
                g.fill(gx + SCREEN_W - 5, y, gx + SCREEN_W - 3, y + thumb, 0xFFAAAAAA);
            }
        }

        // ---- Player inventory slot backgrounds ----
        int invX = gx + 141;
        // Slot frames are drawn one pixel up and left of each slot. The three main rows step by 18
        // and the hotbar row sits at 58, which leaves a 4-pixel gap after the 54-pixel main block.
        int invY = gy + 235;
        g.drawString(font, playerInventoryTitle, invX, invY - 12, 0xCCCCCC);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                int y = invY + (row == 3 ? 58 : row * 18);
                AllGuiTextures.JEI_SLOT.render(g, invX + col * 18 - 1, y - 1);
            }
        }
        if (editorStatus != null) {
            g.drawCenteredString(font, editorStatus, gx + SCREEN_W / 2, gy + BTN_Y - 11, 0xFFFFFF);
        }
    }

    private void renderLinkedBlocks(GuiGraphics g, int gx, int gy) {
        // At most six rows are drawn, even when the snapshot lists more entries.
        for (int i = 0; i < linkedEntries.size() && i < MAX_LINKS; i++) {
            int rowY = gy + LIST_START + i * ROW_H;
            // Row background
            g.fill(gx + LEFT_X, rowY, gx + LEFT_X + LEFT_W, rowY + ROW_H - 2, 0xFF1A1A1A);
            // Block index (# prefix in gold)
            String prefix = "#" + (i + 1) + " ";
            int prefixW = font.width(prefix);
            g.drawString(font, prefix, gx + LEFT_X + 2, rowY + 3, 0xFFAA00);
            // The name gets the panel width minus 20, clearing the 14-pixel remove button, minus
            // the prefix width; longer names end in dots and are shown in full on hover.
            String name = fitLabel(linkedDisplayName(i).getString(), LEFT_W - 20 - prefixW);
            g.drawString(font, name, gx + LEFT_X + 2 + prefixW, rowY + 3, 0xCCCCCC);
        }
        // The empty-list hint waits for a snapshot, so it is not shown while loading.
        if (snapshotReady && linkedEntries.isEmpty()) {
            g.drawString(font, Component.translatable("screen.create_flight_control.redstone_proxy.no_linked"),
                    gx + LEFT_X + 2, gy + LIST_START + 3, 0x777777);
        }
    }

    private void renderFaceRows(GuiGraphics g, int gx, int gy) {
        // The channel page shows up to five rows from channelScroll; for example, 7 channels at
        // scroll 2 give 5 rows labelled 3 to 7. The face page shows one row per face.
        int rows = channelPage ? Math.min(5, channelCount - channelScroll) : ProxyFace.values().length;
        for (int row = 0; row < rows; row++) {
            int rowY = gy + FACE_START + row * FACE_ROW_H;
            g.fill(gx + RIGHT_X, rowY, gx + RIGHT_X + RIGHT_W - 2, rowY + FACE_ROW_H - 1, 0xFF1A1A1A);
            Component label = channelPage
                    ? Component.translatable("screen.create_flight_control.redstone_proxy.channel_row", channelScroll + row + 1)
                    : Component.translatable(ProxyFace.values()[row].translationKey()).withStyle(ProxyFace.values()[row].color);
            g.drawString(font, label, gx + RIGHT_X + 2, rowY + 2, 0xFFFFFF);
            // Two slot frames per channel row, drawn at x 400 and 422, the same area that
            // hoveredFullLabel tests for the hint.
            if (channelPage) {
                for (int part = 0; part < 2; part++) {
                    AllGuiTextures.JEI_SLOT.render(g, gx + 400 + part * 22 - 1, rowY + 15);
                }
            }
        }
        if (channelPage && channelCount == 0) {
            g.drawWordWrap(font, Component.translatable("screen.create_flight_control.redstone_proxy.no_channels"),
                    gx + RIGHT_X + 4, gy + FACE_START + 4, RIGHT_W - 10, 0x999999);
        }
    }

    // ================================================================
    // renderLabels — no slot labels needed
    // ================================================================
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // All labels are drawn in renderBg
    }

    // ================================================================
    // Dropdown builders
    // ================================================================
    private void openBlockDropdown(int faceIdx, Button anchor) {
        // Labels and callbacks are parallel lists: item i runs callback i. Item 0 clears the
        // slot's target, its action and its creative group.
        if (!canEdit()) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();

        // "None" option
        labels.add(Component.translatable("screen.create_flight_control.redstone_proxy.none").getString());
        callbacks.add(() -> {
            pending[faceIdx] = FaceAssignment.EMPTY;
            pendingCreativeGroups[faceIdx] = null;
            rebuildDropButtons();
        });

        // Each linked entry adds one item numbered by its list position. A creative computer
        // instead adds one item per creative group, which later narrows its action list.
        for (int i = 0; i < linkedEntries.size(); i++) {
            BlockPos off = linkedEntries.get(i).offset();
            String prefix = "#" + (i + 1) + " ";
            // The block entity is looked up at proxy position plus offset in the client level; any
            // other kind of block entity, or none, takes the plain item path below.
            BlockEntity targetBe = linkedBlockEntity(off);
            if (targetBe instanceof CreativeFlightControlComputerBlockEntity) {
                for (CreativeGroup group : CREATIVE_GROUPS) {
                    String groupName = Component.translatable(group.displayKey()).getString();
                    labels.add(prefix + groupName);
                    callbacks.add(() -> {
                        FaceAssignment cur = pending[faceIdx];
                        String curAction = cur != null ? cur.actionId() : "";
                        // Switching to a group keeps the current action only when the target stays
                        // the same and the action belongs to the new group. For example, choosing
                        // the altitude group while an attitude action is set clears the action.
                        String newAction = cur != null && cur.targetOffset() != null
                                && cur.targetOffset().equals(off)
                                && actionMatchesGroup(curAction, group)
                                ? curAction
                                : "";
                        pending[faceIdx] = new FaceAssignment(off, newAction);
                        pendingCreativeGroups[faceIdx] = group;
                        rebuildDropButtons();
                    });
                }
                continue;
            }

            String blockName = linkedDisplayName(i).getString();
            labels.add(prefix + blockName);
            // Choosing the same block again keeps its action; choosing a different block clears
            // the action, so no action id from the previous block carries over.
            callbacks.add(() -> {
                FaceAssignment cur = pending[faceIdx];
                String newAction = cur.targetOffset() != null && cur.targetOffset().equals(off) ? cur.actionId() : "";
                pending[faceIdx] = new FaceAssignment(off, newAction);
                pendingCreativeGroups[faceIdx] = null;
                rebuildDropButtons();
            });
        }
        openDropdown(anchor, labels, callbacks, null);
    }

    private void openActionDropdown(int faceIdx, Button anchor) {
        if (!canEdit()) return;
        // The action list depends on the slot's current target; with no target, only the None item
        // is offered.
        FaceAssignment cur = pending[faceIdx];
        BlockPos targetOff = cur.targetOffset();

        List<String> labels = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();
        List<Boolean> enabled = new ArrayList<>();

        // "None" option
        labels.add(Component.translatable("screen.create_flight_control.redstone_proxy.none").getString());
        // None keeps the target and clears only the action.
        callbacks.add(() -> {
            pending[faceIdx] = new FaceAssignment(pending[faceIdx].targetOffset(), "");
            rebuildDropButtons();
        });
        enabled.add(true);

        // Fetch available actions from the target block
        if (targetOff != null && minecraft != null && minecraft.level != null) {
            // Actions come from the proxy block entity's view of the linked entry when the proxy's
            // id matches the snapshot; otherwise they come from the block entity at the offset.
            FlightControlRedstoneProxyBlockEntity proxyBe = getProxyBe();
            RedstoneControllable rc = proxyBe != null
                    ? proxyBe.firstControllableInLinkedEntry(targetOff)
                    : linkedRedstoneControllable(targetOff);
            if (rc != null) {
                CreativeGroup selectedCreativeGroup = selectedCreativeGroup(faceIdx, targetOff, rc);
                for (var action : rc.getRedstoneActions()) {
                    // For a creative computer, only actions in the slot's group are listed, and
                    // nothing besides None is listed when no group is known.
                    if (rc instanceof CreativeFlightControlComputerBlockEntity
                            && (selectedCreativeGroup == null || !actionMatchesGroup(action.id(), selectedCreativeGroup))) continue;
                    String actionId = action.id();
                    // Append signal type tag
                    String typeSuffix = " " + Component.translatable(signalTypeKey(action.signalType())).getString();
                    String namePart = actionDisplayName(rc, action, targetDisplayIndex(targetOff), selectedCreativeGroup).getString();
                    labels.add(namePart + typeSuffix);
                    callbacks.add(() -> {
                        pending[faceIdx] = new FaceAssignment(pending[faceIdx].targetOffset(), actionId);
                        if (rc instanceof CreativeFlightControlComputerBlockEntity) {
                            // The group follows the chosen action, so a creative computer's block
                            // label switches to that action's group.
                            pendingCreativeGroups[faceIdx] = creativeGroupForAction(actionId);
                        }
                        rebuildDropButtons();
                    });
                    enabled.add(true);
                }
            }
        }
        // Every item here is marked enabled; DropdownOverlay greys out any item whose flag is
        // false.
        openDropdown(anchor, labels, callbacks, enabled);
    }

    private void openDropdown(Button anchor, List<String> labels, List<Runnable> callbacks, @Nullable List<Boolean> enabled) {
        // The width starts at the anchor's width and grows to fit the longest label plus 10,
        // capped at 450 - 12 = 438. x is pulled left so the list's right edge stays 6 pixels
        // inside the panel.
        int desiredWidth = anchor.getWidth();
        for (String label : labels) desiredWidth = Math.max(desiredWidth, font.width(label) + 10);
        int dropdownWidth = Math.min(SCREEN_W - LEFT_X * 2, desiredWidth);
        int dropdownX = Math.min(anchor.getX(), leftPos + SCREEN_W - 6 - dropdownWidth);
        showDropdown(new DropdownOverlay(dropdownX, dropdownY(anchor, labels.size()),
                dropdownWidth, labels, callbacks, enabled));
    }

    /**
     * The list opens below the anchor when it fits above the panel bottom, and above the anchor
     * otherwise. For example, an anchor 12 high at topPos + 300 with ten or more items needs 122
     * pixels; 312 + 122 exceeds 350, so the list starts at topPos + 178.
     */
    private int dropdownY(Button anchor, int itemCount) {
        int visibleItems = Math.min(itemCount, DROPDOWN_MAX_VISIBLE_ITEMS);
        int dropH = visibleItems * DROPDOWN_ITEM_H + 2;
        int belowY = anchor.getY() + anchor.getHeight();
        int screenBot = topPos + SCREEN_H;
        return belowY + dropH <= screenBot ? belowY : anchor.getY() - dropH;
    }

    // ================================================================
    // Button label helpers
    // ================================================================
    private Component blockLabel(int faceIdx) {
        // Shows a gray None when unassigned, and ? before a snapshot arrives or when the target
        // offset is no longer linked. A creative computer target shows its selected group instead
        // of the block name.
        FaceAssignment a = pending[faceIdx];
        if (a == null || a.targetOffset() == null) {
            return Component.translatable("screen.create_flight_control.redstone_proxy.none").withStyle(ChatFormatting.DARK_GRAY);
        }
        if (!snapshotReady) return Component.literal("?");
        for (int i = 0; i < linkedEntries.size(); i++) {
            if (linkedEntries.get(i).offset().equals(a.targetOffset())) {
                String prefix = "#" + (i + 1) + " ";
                BlockEntity targetBe = linkedBlockEntity(a.targetOffset());
                CreativeGroup group = targetBe instanceof CreativeFlightControlComputerBlockEntity
                        ? selectedCreativeGroup(faceIdx, a.targetOffset(),
                                (RedstoneControllable) targetBe)
                        : null;
                Component label = group != null ? Component.translatable(group.displayKey())
                        : linkedDisplayName(i);
                return Component.literal(prefix).withStyle(ChatFormatting.GOLD)
                        .append(label.copy().withStyle(ChatFormatting.WHITE));
            }
        }
        return Component.literal("?");
    }

    private Component actionLabel(int faceIdx) {
        // Shows a gray None without a target or action. A matching action shows its display name
        // and a signal type tag in green, yellow or light purple; an id the target does not offer
        // falls back to the raw id.
        FaceAssignment a = pending[faceIdx];
        if (a == null || a.targetOffset() == null || a.actionId() == null || a.actionId().isEmpty()) {
            return Component.translatable("screen.create_flight_control.redstone_proxy.none").withStyle(ChatFormatting.DARK_GRAY);
        }
        if (minecraft == null || minecraft.level == null) return Component.literal("?");
        RedstoneControllable rc = linkedRedstoneControllable(a.targetOffset());
        if (rc != null) {
            CreativeGroup selectedCreativeGroup = selectedCreativeGroup(faceIdx, a.targetOffset(), rc);
            for (var action : rc.getRedstoneActions()) {
                if (action.id().equals(a.actionId())) {
                    var typeColor = signalTypeColor(action.signalType());
                    var typeComp = Component.translatable(signalTypeKey(action.signalType())).withStyle(typeColor);
                    return actionDisplayName(rc, action, targetDisplayIndex(a.targetOffset()), selectedCreativeGroup)
                            .copy().append(Component.literal(" ")).append(typeComp);
                }
            }
        }
        return Component.literal(a.actionId());
    }

    /**
     * Refreshes the binding buttons first, then moves and relabels the shared selectors.
     * Controller rows are 43 pixels tall, with 280-wide selectors at 15 and 28; other pages use
     * 37-pixel rows with 230-wide selectors at 11 and 24.
     */
    private void rebuildDropButtons() {
        updateBindingControls(canEdit());
        for (int fi = 0; fi < ProxyFace.values().length; fi++) {
            // Rows with no binding behind them are skipped here; updateEditorControls hides them.
            if (controllerPage && (fi >= BINDING_ROWS || bindingScroll + fi >= bindingDraft.size())) continue;
            int y = topPos + FACE_START + fi * (controllerPage ? BINDING_ROW_H : FACE_ROW_H);
            if (dropButtons[fi][0] != null) {
                dropButtons[fi][0].setY(y + (controllerPage ? 15 : 11));
                dropButtons[fi][0].setWidth(controllerPage ? RIGHT_W - 6 : SELECTOR_W);
                dropButtons[fi][1].setY(y + (controllerPage ? 28 : 24));
                dropButtons[fi][1].setWidth(controllerPage ? RIGHT_W - 6 : SELECTOR_W);
            }
            if (dropButtons[fi][0] != null) {
                dropButtons[fi][0].setMessage(blockLabel(inputIndex(fi)));
            }
            if (dropButtons[fi][1] != null) {
                dropButtons[fi][1].setMessage(actionLabel(inputIndex(fi)));
            }
        }
    }

    /**
     * 1-based position of the offset among the linked entries, used as the number in action
     * display names; a null or unknown offset gives 1.
     */
    private int targetDisplayIndex(@Nullable BlockPos targetOffset) {
        if (targetOffset == null) return 1;
        for (int i = 0; i < linkedEntries.size(); i++) {
            if (targetOffset.equals(linkedEntries.get(i).offset())) return i + 1;
        }
        return 1;
    }

    /**
     * Offsets are relative to the proxy, and the snapshot's position is preferred over the menu's.
     */
    private @Nullable BlockEntity linkedBlockEntity(@Nullable BlockPos targetOffset) {
        if (targetOffset == null || minecraft == null || minecraft.level == null) return null;
        return minecraft.level.getBlockEntity(editorProxyPos().offset(targetOffset));
    }

    /**
     * Prefers what the proxy block entity reports for the linked entry, then falls back to the
     * block entity at the offset if it is controllable.
     */
    private @Nullable RedstoneControllable linkedRedstoneControllable(@Nullable BlockPos targetOffset) {
        FlightControlRedstoneProxyBlockEntity proxy = getProxyBe();
        if (proxy != null) {
            RedstoneControllable controllable = proxy.firstControllableInLinkedEntry(targetOffset);
            if (controllable != null) return controllable;
        }
        BlockEntity be = linkedBlockEntity(targetOffset);
        return be instanceof RedstoneControllable controllable ? controllable : null;
    }

    /**
     * Returns a group only while the slot still targets the given creative computer offset. When
     * no group is stored yet, it is derived from the slot's action id and cached, so an id
     * starting with velocity. fills in the velocity group.
     */
    private @Nullable CreativeGroup selectedCreativeGroup(
            int faceIdx, @Nullable BlockPos targetOffset, RedstoneControllable target) {
        if (!(target instanceof CreativeFlightControlComputerBlockEntity)) return null;
        FaceAssignment assignment = pending[faceIdx];
        if (assignment == null || assignment.targetOffset() == null
                || !assignment.targetOffset().equals(targetOffset)) return null;
        CreativeGroup group = pendingCreativeGroups[faceIdx];
        if (group == null) {
            group = creativeGroupForAction(assignment.actionId());
            pendingCreativeGroups[faceIdx] = group;
        }
        return group;
    }

    /**
     * Translation key for the tag appended to action names and shown on binding mode buttons.
     */
    private static String signalTypeKey(RedstoneSignalType type) {
        return switch (type) {
            case ON_OFF -> "screen.create_flight_control.redstone_proxy.signal_type.on_off";
            case PULSE -> "screen.create_flight_control.redstone_proxy.signal_type.pulse";
            case LEVEL -> "screen.create_flight_control.redstone_proxy.signal_type.level";
        };
    }

    /**
     * Tag colours used in action labels.
     */
    private static ChatFormatting signalTypeColor(RedstoneSignalType type) {
        return switch (type) {
            case ON_OFF -> ChatFormatting.GREEN;
            case PULSE -> ChatFormatting.YELLOW;
            case LEVEL -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    /**
     * When the action belongs to the selected creative group, the block label already names that
     * group, so the computer's ungrouped action name is used. Otherwise the target names the
     * action together with the linked-block number.
     */
    private Component actionDisplayName(
            RedstoneControllable target,
            RedstoneAction action,
            int targetIndex,
            @Nullable CreativeGroup selectedCreativeGroup) {
        if (target instanceof CreativeFlightControlComputerBlockEntity creative
                && selectedCreativeGroup != null
                && actionMatchesGroup(action.id(), selectedCreativeGroup))
            return creative.getUngroupedRedstoneActionDisplayName(action.id());
        return target.getRedstoneActionDisplayName(action.id(), targetIndex);
    }

    /**
     * A null or empty id has no group, and neither does an id with a dot but an unknown prefix.
     */
    private static @Nullable CreativeGroup creativeGroupForAction(@Nullable String actionId) {
        if (actionId == null || actionId.isEmpty()) return null;
        for (CreativeGroup group : CREATIVE_GROUPS) {
            if (actionMatchesGroup(actionId, group)) return group;
        }
        return null;
    }

    /**
     * An id with no dot belongs only to the null-prefix group; an id such as attitude.x matches
     * the attitude group by prefix.
     */
    private static boolean actionMatchesGroup(@Nullable String actionId, CreativeGroup group) {
        if (actionId == null) return false;
        String prefix = group.actionPrefix();
        return prefix == null ? !actionId.contains(".") : actionId.startsWith(prefix);
    }

    // ================================================================
    // Button callbacks
    // ================================================================
    private void onRemove(int listIndex) {
        // Only entries known from the snapshot can be removed. The request carries the proxy id
        // and revision the edit was based on, and editing stays locked until the reply.
        if (!canEdit() || listIndex < 0 || listIndex >= linkedEntries.size()) return;
        BlockPos removedOff = linkedEntries.get(listIndex).offset();
        beginServerOperation();
        PacketDistributor.sendToServer(new RemoveRedstoneProxyLinkPayload(
                menu.containerId,
                authoritativeProxyId,
                authoritativeRevision,
                removedOff));
    }

    private void onConfirm() {
        if (!canEdit()) return;
        beginServerOperation();
        // Faces go as the first F slots, channels as the next channelCount slots, and bindings
        // with their assignments merged from the binding slots. For example, with 3 channels only
        // slots F to F+2 of the channel range are sent.
        PacketDistributor.sendToServer(new SetRedstoneProxyMappingsPayload(menu.containerId, authoritativeProxyId,
                authoritativeRevision,
                Arrays.copyOf(pending, ProxyFace.values().length),
                List.copyOf(Arrays.asList(pending).subList(ProxyFace.values().length, ProxyFace.values().length + channelCount)),
                currentBindings()));
    }

    /**
     * Cancel closes the screen without sending, which discards the drafts.
     */
    private void onCancel() { onClose(); }

    public void applyServerSnapshot(SyncRedstoneProxyEditorSnapshotPayload payload) {
        // A reply is dropped if it is for another container, or for a position other than the
        // menu's (when the menu has server data) or the pinned one, or, once a snapshot is
        // installed, for another proxy id.
        if (payload == null || payload.containerId() != menu.containerId) return;
        if (menu.hasServerData() && !payload.proxyPos().equals(menu.getBlockPos())) return;
        if (authoritativeProxyPos != null && !authoritativeProxyPos.equals(payload.proxyPos())) return;
        SyncRedstoneProxyEditorSnapshotPayload.Status status = payload.status();
        if (snapshotReady && !payload.proxyId().equals(authoritativeProxyId)) return;
        // Any accepted reply ends the pending request, whatever its status.
        requestInFlight = false;
        // Not ready: editing stays locked and another request is scheduled after
        // SNAPSHOT_RETRY_TICKS ticks.
        if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.NOT_READY) {
            snapshotReady = false; snapshotRequestBlocked = false; operationInFlight = false;
            snapshotRetryTicks = SNAPSHOT_RETRY_TICKS;
            editorStatus = Component.translatable("screen.create_flight_control.redstone_proxy.status.loading")
                    .withStyle(ChatFormatting.GRAY);
            closeDropdown(); updateEditorControls();
            return;
        }
        // Too many links: the proxy identity is pinned but no rows are installed, and this screen
        // stops sending requests on its own.
        if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.LINK_LIMIT_EXCEEDED) {
            authoritativeProxyPos = payload.proxyPos().immutable();
            authoritativeProxyId = payload.proxyId();
            authoritativeRevision = payload.revision();
            snapshotReady = false; snapshotRequestBlocked = true; operationInFlight = false;
            snapshotRetryTicks = 0;
            editorStatus = Component.translatable("screen.create_flight_control.redstone_proxy.status.link_limit_exceeded")
                    .withStyle(ChatFormatting.RED);
            closeDropdown(); updateEditorControls();
            return;
        }
        // UPDATED merges the server's links into the current drafts; every other status replaces
        // the drafts with the server's assignments.
        if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.UPDATED) {
            installUpdatedSnapshot(payload); operationInFlight = false; editorStatus = null;
        } else {
            installFullSnapshot(payload);
            // Stale and invalid replies still install the server's state and then show a warning.
            // APPLIED keeps operationInFlight set, so editing stays locked until a later snapshot.
            if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.STALE) {
                operationInFlight = false;
                editorStatus = Component.translatable("screen.create_flight_control.redstone_proxy.status.stale")
                        .withStyle(ChatFormatting.YELLOW);
            } else if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.INVALID) {
                operationInFlight = false;
                editorStatus = Component.translatable("screen.create_flight_control.redstone_proxy.status.invalid")
                        .withStyle(ChatFormatting.RED);
            } else if (status == SyncRedstoneProxyEditorSnapshotPayload.Status.APPLIED) {
                operationInFlight = true; editorStatus = null;
            } else { operationInFlight = false; editorStatus = null; }
        }
        snapshotRetryTicks = 0;
        // Dropdowns opened against the old data are closed before labels and button states are
        // recomputed.
        closeDropdown(); rebuildDropButtons(); updateEditorControls();
    }

    /**
     * A full replace. Binding drafts, face, channel and binding slots, and every creative group
     * are rebuilt from the payload, slots it does not cover are reset to EMPTY, and the scroll is
     * then read back from the menu.
     */
    private void installFullSnapshot(SyncRedstoneProxyEditorSnapshotPayload payload) {
        installSnapshotMetadata(payload);
        captureRow = -1;
        bindingDraft.clear();
        bindingDraft.addAll(payload.controllerBindings());
        // Keeps the scroll position only while the list is long enough; for example, scroll 3 with
        // 5 bindings becomes 1.
        bindingScroll = Math.min(bindingScroll, Math.max(0, bindingDraft.size() - BINDING_ROWS));
        Arrays.fill(pending, FaceAssignment.EMPTY);
        Arrays.fill(pendingCreativeGroups, null);
        FaceAssignment[] assignments = payload.assignments();
        // Face slots take the payload's assignments, and assignmentAt turns a missing or null
        // entry into EMPTY.
        for (int i = 0; i < assignments.length; i++) pending[i] = assignmentAt(assignments, i);
        channelCount = payload.channelAssignments().size();
        for (int i = 0; i < channelCount; i++) pending[ProxyFace.values().length + i] = payload.channelAssignments().get(i);
        for (int i = 0; i < bindingDraft.size(); i++) pending[BINDING_BASE + i] = bindingDraft.get(i).assignment();
        for (int i = 0; i < pending.length; i++) pendingCreativeGroups[i] = creativeGroupForAction(pending[i].actionId());
        menu.installChannelCount(channelCount);
        channelScroll = menu.channelView();
    }

    /**
     * A partial merge keeps local drafts but drops any draft that points at an offset no longer
     * linked. Such face slots revert to the server's assignment, while channel and binding slots
     * become EMPTY.
     */
    private void installUpdatedSnapshot(SyncRedstoneProxyEditorSnapshotPayload payload) {
        Set<BlockPos> retainedOffsets = new HashSet<>();
        for (LinkedEntry entry : payload.linkedEntries()) retainedOffsets.add(entry.offset());
        FaceAssignment[] assignments = payload.assignments();
        for (int i = 0; i < pending.length; i++) {
            FaceAssignment draft = pending[i] != null ? pending[i] : FaceAssignment.EMPTY;
            pending[i] = draft;
            BlockPos draftTarget = draft.targetOffset();
            if (draftTarget != null && !retainedOffsets.contains(draftTarget)) {
                pending[i] = i < ProxyFace.values().length ? assignmentAt(assignments, i)
                        : FaceAssignment.EMPTY;
            }
            pendingCreativeGroups[i] = creativeGroupForAction(pending[i].actionId());
        }
        installSnapshotMetadata(payload);
    }

    /**
     * Records the proxy identity, revision, controller bit masks and linked list, and marks the
     * snapshot usable.
     */
    private void installSnapshotMetadata(SyncRedstoneProxyEditorSnapshotPayload payload) {
        authoritativeProxyPos = payload.proxyPos().immutable();
        authoritativeProxyId = payload.proxyId();
        authoritativeRevision = payload.revision();
        controllerTypes = payload.controllerTypes();
        connectedControllers = payload.connectedControllers();
        linkedEntries = List.copyOf(payload.linkedEntries());
        snapshotReady = true;
        snapshotRequestBlocked = false;
    }

    /**
     * Reads an entry and returns EMPTY for a null array, an out-of-range index or a null entry.
     */
    private static FaceAssignment assignmentAt(FaceAssignment[] assignments, int index) {
        return assignments == null || index < 0 || index >= assignments.length || assignments[index] == null
                ? FaceAssignment.EMPTY : assignments[index];
    }

    /**
     * Marks the request in flight before sending, so controls lock and duplicate requests are
     * suppressed until the reply.
     */
    private void requestSnapshot() {
        requestInFlight = true; snapshotRetryTicks = 0;
        editorStatus = Component.translatable("screen.create_flight_control.redstone_proxy.status.loading")
                .withStyle(ChatFormatting.GRAY);
        updateEditorControls();
        PacketDistributor.sendToServer(new RequestRedstoneProxyEditorSnapshotPayload(menu.containerId));
    }

    /**
     * Locks editing and closes any dropdown before an edit request goes out; the reply snapshot
     * decides when editing resumes.
     */
    private void beginServerOperation() {
        operationInFlight = true;
        editorStatus = Component.translatable("screen.create_flight_control.redstone_proxy.status.loading")
                .withStyle(ChatFormatting.GRAY);
        closeDropdown(); updateEditorControls();
    }

    /**
     * Editing needs a usable snapshot with a known position and id, and nothing pending.
     */
    private boolean canEdit() {
        return snapshotReady && authoritativeProxyPos != null && authoritativeProxyId != null
                && !requestInFlight && !operationInFlight;
    }

    /**
     * Derives every widget state from the flags. Frequency slots are editable only on the channel
     * page with no dropdown open, and each page button is active only while its page is not
     * showing.
     */
    private void updateEditorControls() {
        boolean editable = canEdit();
        menu.setChannelPage(channelPage);
        menu.setFrequenciesEditable(editable && channelPage && activeDropdown == null);
        if (facePageButton != null) facePageButton.active = editable && (channelPage || controllerPage);
        updateBindingControls(editable);
        if (channelPageButton != null) channelPageButton.active = editable && !channelPage;
        if (addChannelButton != null) {
            addChannelButton.visible = channelPage;
            addChannelButton.active = editable && channelCount < 256;
        }
        for (int row = 0; row < deleteChannelButtons.length; row++) {
            if (deleteChannelButtons[row] == null) continue;
            deleteChannelButtons[row].visible = channelPage && channelScroll + row < channelCount;
            deleteChannelButtons[row].active = editable;
        }
        if (confirmButton != null) confirmButton.active = editable;
        for (int row = 0; row < dropButtons.length; row++) {
            for (Button button : dropButtons[row]) if (button != null) {
                button.active = editable;
                // Selectors show on the controller page for rows that have a binding, on the
                // channel page for rows that have a channel, and always on the face page.
                button.visible = controllerPage ? row < BINDING_ROWS && bindingScroll + row < bindingDraft.size()
                        : !channelPage || channelScroll + row < channelCount;
            }
        }
        for (int i = 0; i < removeButtons.length; i++) if (removeButtons[i] != null) {
            // Remove buttons show only for linked rows and stay inactive while editing is locked.
            removeButtons[i].visible = snapshotReady && i < linkedEntries.size();
            removeButtons[i].active = editable;
        }
    }

    /**
     * Falls back to the menu's position until a snapshot pins one.
     */
    private BlockPos editorProxyPos() {
        return authoritativeProxyPos != null ? authoritativeProxyPos : menu.getBlockPos();
    }

    /**
     * Swivel-mounted entries wrap the block name in a swivel-mount label.
     */
    private Component linkedDisplayName(int index) {
        if (index < 0 || index >= linkedEntries.size()) return Component.literal("?");
        LinkedEntry entry = linkedEntries.get(index);
        Component targetName = Component.translatable(entry.descriptionId());
        return entry.swivelMount()
                ? Component.translatable(
                        "group.create_flight_control.redstone_proxy.swivel_mounted_thruster",
                        targetName)
                : targetName;
    }

    /**
     * Only one dropdown exists at a time, and frequency slots are locked while it is open.
     */
    private void showDropdown(DropdownOverlay dropdown) {
        closeDropdown();
        activeDropdown = addRenderableWidget(dropdown);
        menu.setFrequenciesEditable(false);
    }

    /**
     * Restores frequency editing only when the channel page is showing and editing is allowed.
     */
    private void closeDropdown() {
        if (activeDropdown != null) removeWidget(activeDropdown);
        activeDropdown = null;
        menu.setFrequenciesEditable(canEdit() && channelPage);
    }

    /**
     * Maps a visible row to its draft slot. For example, channel-page row 1 at scroll 4 is slot F
     * + 5, and controller-page row 2 at binding scroll 3 is BINDING_BASE + 5.
     */
    private int inputIndex(int row) {
        return controllerPage ? BINDING_BASE + bindingScroll + row
                : channelPage ? ProxyFace.values().length + channelScroll + row : row;
    }

    /**
     * Leaving for the face or channel page also ends any key capture.
     */
    private void switchPage(boolean channels) {
        closeDropdown(); controllerPage = false; captureRow = -1;
        channelPage = channels; rebuildDropButtons(); updateEditorControls();
    }

    /**
     * Sends a container button click with the given id after handing the menu the current channel
     * count and scroll. Callers use 0 to add a channel, 1 + index to delete one and 512 + scroll
     * to scroll.
     */
    private void sendMenuButton(int button) {
        if (minecraft != null && minecraft.gameMode != null) {
            menu.prepareClientButton(button, channelCount, channelScroll);
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    /**
     * Clamps to 0 through count minus 5; for example, 8 channels allow scrolls 0 to 3. An
     * unchanged value sends nothing.
     */
    private void setChannelScroll(int next) {
        next = Math.clamp(next, 0, Math.max(0, channelCount - 5));
        if (channelScroll == next) return;
        closeDropdown(); channelScroll = next;
        sendMenuButton(512 + next); rebuildDropButtons(); updateEditorControls();
    }

    /**
     * Appends an empty channel slot and scrolls to the end; for example, adding the seventh
     * channel sets scroll to 2, showing channels 3 to 7.
     */
    private void addChannel() {
        if (!canEdit() || channelCount >= 256) return;
        int index = ProxyFace.values().length + channelCount++;
        pending[index] = FaceAssignment.EMPTY;
        pendingCreativeGroups[index] = null;
        sendMenuButton(0);
        setChannelScroll(Math.max(0, channelCount - 5));
        rebuildDropButtons(); updateEditorControls();
    }

    /**
     * Removes one channel by shifting later slots down. For example, with 4 channels, deleting
     * index 1 moves indices 2 and 3 to 1 and 2, clears slot 3 and leaves 3 channels; the scroll is
     * then clamped to the shorter list.
     */
    private void deleteChannel(int row) {
        if (!canEdit() || row < 0 || row >= channelCount) return;
        int index = ProxyFace.values().length + row;
        for (int i = index; i < ProxyFace.values().length + channelCount - 1; i++) {
            pending[i] = pending[i + 1];
            pendingCreativeGroups[i] = pendingCreativeGroups[i + 1];
        }
        pending[ProxyFace.values().length + --channelCount] = FaceAssignment.EMPTY;
        pendingCreativeGroups[ProxyFace.values().length + channelCount] = null;
        channelScroll = Math.min(channelScroll, Math.max(0, channelCount - 5));
        closeDropdown(); sendMenuButton(1 + row);
        rebuildDropButtons(); updateEditorControls();
    }

    // ================================================================
    // Mouse input
    // ================================================================
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While a binding key is being captured, every click is recorded as input and never
        // reaches the widgets.
        if (captureRow >= 0) return captureBindingInput(true, button);
        // Right-clicking a binding's key button opens a list of keys to choose from, as an
        // alternative to capturing.
        if (controllerPage && button == 1 && activeDropdown == null) {
            int x = adaptiveMouseX(mouseX), y = adaptiveMouseY(mouseY);
            for (int row = 0; row < BINDING_ROWS; row++) {
                if (bindingButtons[row][1] != null && bindingButtons[row][1].visible
                        && bindingButtons[row][1].isMouseOver(x, y)) {
                    openBindingKeys(bindingScroll + row, bindingButtons[row][1]);
                    return true;
                }
            }
        }
        // An open dropdown takes every click: an enabled item under the mouse runs its callback,
        // and the list closes either way.
        if (activeDropdown != null) {
            int logicalMouseX = adaptiveMouseX(mouseX), logicalMouseY = adaptiveMouseY(mouseY);
            if (activeDropdown.selectAt(logicalMouseX, logicalMouseY)) {
                closeDropdown();
                return true;
            }
            closeDropdown(); return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // During capture the wheel binds only for advanced bindings; a wireless capture ignores it
        // but still takes the scroll.
        if (captureRow >= 0) {
            if (bindingDraft.get(captureRow).type() == 0) {
                String key = ControllerBindingKeys.advanced("MOUSE_WHEEL", 0, scrollY);
                if (!key.isEmpty()) setBindingKey(captureRow, key);
            }
            return true;
        }
        // A hovered dropdown scrolls itself; an open dropdown takes the scroll even at its ends or
        // when the mouse is off the list.
        if (activeDropdown != null) {
            int logicalMouseX = adaptiveMouseX(mouseX), logicalMouseY = adaptiveMouseY(mouseY);
            if (activeDropdown.mouseScrolled(logicalMouseX, logicalMouseY, scrollY)) return true;
        }
        if (activeDropdown != null) return true;
        int x = adaptiveMouseX(mouseX), y = adaptiveMouseY(mouseY);
        // The wheel over the right column scrolls bindings one row at a time, clamped so the last
        // view stays full.
        if (controllerPage && canEdit() && x >= leftPos + RIGHT_X && x < leftPos + SCREEN_W
                && y >= topPos + FACE_START && y < topPos + FACE_START + 5 * FACE_ROW_H && scrollY != 0) {
            bindingScroll = Math.clamp(bindingScroll + (scrollY > 0 ? -1 : 1), 0,
                    Math.max(0, bindingDraft.size() - BINDING_ROWS));
            rebuildDropButtons(); updateEditorControls(); return true;
        }
        // Channels scroll the same way, through setChannelScroll, which also tells the server the
        // new scroll.
        if (channelPage && canEdit() && x >= leftPos + RIGHT_X && x < leftPos + SCREEN_W
                && y >= topPos + FACE_START && y < topPos + FACE_START + 5 * FACE_ROW_H
                && scrollY != 0) {
            setChannelScroll(channelScroll + (scrollY > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Returns the proxy block entity at the editor position only when its id matches the
     * snapshot's, so a different proxy at that position is not used.
     */
    @Nullable
    private FlightControlRedstoneProxyBlockEntity getProxyBe() {
        if (!snapshotReady || minecraft == null || minecraft.level == null) return null;
        BlockPos pos = editorProxyPos();
        BlockEntity be = minecraft.level.getBlockEntity(pos);
        if (!(be instanceof FlightControlRedstoneProxyBlockEntity proxy)) return null;
        return authoritativeProxyId != null && authoritativeProxyId.equals(proxy.getProxyId()) ? proxy : null;
    }

    // ================================================================
    // Dropdown overlay — scrollable popup list drawn above other widgets
    // ================================================================
    private class DropdownOverlay extends AbstractWidget {
        /**
         * Its own position and width, used for drawing and hit tests; the widget's height is fixed
         * at construction from the item count.
         */
        private final int x, y, w;
        private final List<String> labels;
        private final List<Runnable> callbacks;
        private final @Nullable List<Boolean> enabled;
        /**
         * hoveredIdx is refreshed on each render and reused by selectAt; scrollOffset is the index
         * of the first visible item.
         */
        private int hoveredIdx = -1;
        private int scrollOffset;

        DropdownOverlay(int x, int y, int w, List<String> labels, List<Runnable> callbacks) {
            this(x, y, w, labels, callbacks, null);
        }

        DropdownOverlay(int x, int y, int w, List<String> labels, List<Runnable> callbacks,
                                 @Nullable List<Boolean> enabled) {
            // Height is visible items * 12 + 2; for example, 4 items give 50.
            super(x, y, w, Math.min(labels.size(), DROPDOWN_MAX_VISIBLE_ITEMS) * DROPDOWN_ITEM_H + 2, Component.empty());
            this.x = x; this.y = y; this.w = w;
            this.labels = labels; this.callbacks = callbacks; this.enabled = enabled;
        }

        /**
         * Items without an explicit flag count as enabled.
         */
        private boolean isEnabled(int i) { return enabled == null || i >= enabled.size() || enabled.get(i); }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
            // Layered by depth: the panel at z 700, text 20 above it and the scrollbar 20 above
            // that. Flushes between layers make each batch draw before the next.
            int visibleItems = visibleItemCount();
            int totalH = visibleItems * DROPDOWN_ITEM_H + 2;
            // Render the dropdown panel raised in Z so it passes over
            // sibling button widgets.
            g.flush();
            g.pose().pushPose();
            g.pose().translate(0, 0, 700);
            try {
                g.fill(x - 1, y - 1, x + w + 1, y + totalH + 1, 0xFF111111);
                g.fill(x, y, x + w, y + totalH, 0xFF2A2A2A);
                hoveredIdx = indexAt(mx, my);
                g.flush();
                for (int visible = 0; visible < visibleItems; visible++) {
                    int i = scrollOffset + visible;
                    int iy = y + visible * DROPDOWN_ITEM_H + 1;
                    // Only hovered items that are enabled get the highlight behind their text.
                    if (i == hoveredIdx && isEnabled(i)) g.fill(x, iy, x + w, iy + DROPDOWN_ITEM_H, 0xFF4A4A8A);
                }
                g.flush();
                g.pose().translate(0, 0, 20);
                for (int visible = 0; visible < visibleItems; visible++) {
                    int i = scrollOffset + visible;
                    int iy = y + visible * DROPDOWN_ITEM_H + 1;
                    boolean itemEnabled = isEnabled(i);
                    int textColor = itemEnabled ? 0xEEEEEE : 0x555555;
                    // Labels are cut to leave 10 pixels on the right, where the scrollbar sits.
                    g.drawString(font, fitLabel(labels.get(i), w - 10), x + 2, iy + 2, textColor);
                }
                g.flush();
                g.pose().translate(0, 0, 20);
                renderScrollBar(g, visibleItems, totalH);
            } finally {
                g.pose().popPose();
                g.flush();
            }
        }

        /**
         * The list produces no narration.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

        boolean selectAt(int mx, int my) {
            if (!contains(mx, my)) return false;
            // Prefers the item highlighted at the last render, falling back to a fresh hit test.
            int i = hoveredIdx >= 0 ? hoveredIdx : indexAt(mx, my);
            if (i < 0) return false;
            // Disabled items do nothing here, and the caller closes the list either way.
            if (i >= 0 && i < labels.size() && isEnabled(i)) { callbacks.get(i).run(); return true; }
            return false;
        }

        /**
         * Moves one item per scroll event, whatever its amount; returns false when the list fits
         * or is already at the end in that direction.
         */
        boolean mouseScrolled(int mx, int my, double scrollY) {
            if (!contains(mx, my) || labels.size() <= visibleItemCount()) return false;
            int delta = scrollY > 0 ? -1 : 1;
            int next = Math.max(0, Math.min(maxScrollOffset(), scrollOffset + delta));
            if (next == scrollOffset) return false;
            scrollOffset = next;
            return true;
        }

        private int visibleItemCount() {
            return Math.min(labels.size(), DROPDOWN_MAX_VISIBLE_ITEMS);
        }

        /**
         * For example, 15 items with 10 visible allow offsets 0 to 5.
         */
        private int maxScrollOffset() {
            return Math.max(0, labels.size() - visibleItemCount());
        }

        private boolean contains(int mx, int my) {
            int totalH = visibleItemCount() * DROPDOWN_ITEM_H + 2;
            return mx >= x && mx < x + w && my >= y && my < y + totalH;
        }

        /**
         * The first pixel is the border, so visible item k covers pixels 12k+1 to 12k+12 below the
         * top. For example, y + 25 gives relY 24, visible row 2 and item scrollOffset + 2.
         */
        private int indexAt(int mx, int my) {
            if (!contains(mx, my)) return -1;
            int relY = my - y - 1;
            if (relY < 0) return -1;
            int visible = relY / DROPDOWN_ITEM_H;
            return visible >= 0 && visible < visibleItemCount() ? scrollOffset + visible : -1;
        }

        /**
         * For example, 15 items with 10 visible give a 118-pixel track, a 78-pixel thumb and 40
         * pixels of travel, so at offset 5 the thumb sits 40 pixels below the track top.
         */
        private void renderScrollBar(GuiGraphics g, int visibleItems, int totalH) {
            if (labels.size() <= visibleItems) return;
            int barX = x + w - 4;
            int trackTop = y + 2;
            int trackBottom = y + totalH - 2;
            int trackH = Math.max(1, trackBottom - trackTop);
            int thumbH = Math.max(6, trackH * visibleItems / labels.size());
            int maxOffset = maxScrollOffset();
            int travel = Math.max(0, trackH - thumbH);
            int thumbTop = trackTop + (maxOffset == 0 ? 0 : travel * scrollOffset / maxOffset);
            g.fill(barX, trackTop, barX + 2, trackBottom, 0xFF181818);
            g.fill(barX, thumbTop, barX + 2, thumbTop + thumbH, 0xFF888888);
        }
    }
    /**
     * Binding slots start after the faces and the 256 channel slots; with the list capped at 256,
     * they end at the last slot of pending.
     */
    private static final int BINDING_BASE = ProxyFace.values().length + 256;
    private static final int BINDING_ROWS = 4;
    /**
     * Binding rows are 6 pixels taller than face rows, to fit the row of binding buttons above the
     * two selectors.
     */
    private static final int BINDING_ROW_H = FACE_ROW_H + 6;
    private final List<ProxyControllerBinding> bindingDraft = new ArrayList<>();
    private boolean controllerPage;
    private int bindingScroll;
    /**
     * Bit masks where bit 0 is type 0 (advanced) and bit 1 is type 1 (wireless); controllerTypes
     * gives the kinds that can be chosen and connectedControllers those that are connected.
     */
    private int controllerTypes;
    private int connectedControllers;
    private Button controllerPageButton;
    private Button addBindingButton;
    /**
     * Per row: type selector, key button, hold/toggle button and delete button.
     */
    private final Button[][] bindingButtons = new Button[BINDING_ROWS][4];
    /**
     * Absolute index of the binding awaiting key input, or -1 when nothing is being captured.
     */
    private int captureRow = -1;
    /**
     * Keys pressed during a wireless capture, in press order and at most two; heldCaptureKeys
     * tracks which are still held down.
     */
    private final LinkedHashSet<String> captureKeys = new LinkedHashSet<>();
    private final Set<String> heldCaptureKeys = new HashSet<>();

    private void initBindingWidgets(int gx, int gy) {
        // When bindings are available, the face and channel buttons shrink to 92 pixels so the
        // controller button fits at offset 192.
        boolean available = ProxyControllerBindings.available();
        if (available) {
            facePageButton.setWidth(92);
            channelPageButton.setX(gx + RIGHT_X + 96);
            channelPageButton.setWidth(92);
        }
        controllerPageButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.create_flight_control.remote.open"), button -> {
                            closeDropdown(); captureRow = -1; controllerPage = true; channelPage = false;
                            rebuildDropButtons(); updateEditorControls();
                        }).pos(gx + RIGHT_X + 192, gy + 6).size(92, 14).build());
        controllerPageButton.visible = available;

        addBindingButton = addRenderableWidget(Button.builder(remoteText("add_binding"), button -> {
            // A new binding uses the first allowed type, preferring type 0, starts unbound with an
            // empty slot, and scrolls the list to its end.
            if (!canEdit() || bindingDraft.size() >= 256
                    || controllerTypes == 0) return;
            int type = (controllerTypes & 1) != 0 ? 0 : 1;
            bindingDraft.add(new ProxyControllerBinding(type, "", false, FaceAssignment.EMPTY));
            pending[BINDING_BASE + bindingDraft.size() - 1] = FaceAssignment.EMPTY;
            bindingScroll = Math.max(0, bindingDraft.size() - BINDING_ROWS);
            captureRow = -1; rebuildDropButtons(); updateEditorControls();
        }).pos(gx + RIGHT_X, gy + 210).size(100, 12).build());

        for (int row = 0; row < BINDING_ROWS; row++) {
            int visible = row, y = gy + FACE_START + row * BINDING_ROW_H;
            bindingButtons[row][0] = addRenderableWidget(Button.builder(Component.empty(),
                    button -> openControllerType(bindingScroll + visible, button))
                    .pos(gx + RIGHT_X + 2, y + 1).size(66, 12).build());
            // Clicking the key button starts capture for that binding; the next key or click
            // decides the key.
            bindingButtons[row][1] = addRenderableWidget(Button.builder(Component.empty(), button -> {
                captureRow = bindingScroll + visible; captureKeys.clear();
                heldCaptureKeys.clear(); closeDropdown(); rebuildDropButtons();
            }).pos(gx + RIGHT_X + 72, y + 1).size(136, 12).build());
            // Flips hold and toggle; updateBindingControls turns toggle back off for pulse or
            // level actions.
            bindingButtons[row][2] = addRenderableWidget(Button.builder(Component.empty(), button -> {
                int index = bindingScroll + visible;
                ProxyControllerBinding old = bindingDraft.get(index);
                bindingDraft.set(index, new ProxyControllerBinding(old.type(), old.key(),
                        !old.toggle(), old.assignment()));
                rebuildDropButtons();
            }).pos(gx + RIGHT_X + 212, y + 1).size(54, 12).build());
            bindingButtons[row][3] = addRenderableWidget(Button.builder(
                    Component.literal("X").withStyle(ChatFormatting.RED), button -> {
                // Deleting shifts later binding slots down in step with bindingDraft and clears
                // the freed slot. For example, removing binding 1 of 3 moves slot 2 to slot 1,
                // then clears slot 2.
                int index = bindingScroll + visible;
                bindingDraft.remove(index);
                for (int i = index; i < bindingDraft.size(); i++) {
                    pending[BINDING_BASE + i] = pending[BINDING_BASE + i + 1];
                    pendingCreativeGroups[BINDING_BASE + i] = pendingCreativeGroups[BINDING_BASE + i + 1];
                }
                pending[BINDING_BASE + bindingDraft.size()] = FaceAssignment.EMPTY;
                pendingCreativeGroups[BINDING_BASE + bindingDraft.size()] = null;
                bindingScroll = Math.min(bindingScroll, Math.max(0, bindingDraft.size() - BINDING_ROWS));
                captureRow = -1; closeDropdown(); rebuildDropButtons(); updateEditorControls();
            }).pos(gx + RIGHT_X + RIGHT_W - 15, y + 1).size(14, 12).build());
        }
    }

    private Component remoteText(String name) {
        return Component.translatable("gui.create_flight_control.remote." + name);
    }

    /**
     * Bindings to send: each draft entry with its assignment replaced by its binding slot's
     * assignment, because the selectors edit pending rather than bindingDraft.
     */
    private List<ProxyControllerBinding> currentBindings() {
        List<ProxyControllerBinding> result = new ArrayList<>();
        for (int i = 0; i < bindingDraft.size(); i++) {
            ProxyControllerBinding old = bindingDraft.get(i);
            result.add(old.withAssignment(pending[BINDING_BASE + i]));
        }
        return List.copyOf(result);
    }

    /**
     * Signal type of the binding's assigned action, or null when unassigned, when the target is
     * unknown, or when the target no longer offers that action.
     */
    private @Nullable RedstoneSignalType bindingSignalType(int index) {
        FaceAssignment assignment = pending[BINDING_BASE + index];
        if (!assignment.hasAssignment()) return null;
        RedstoneControllable target = linkedRedstoneControllable(assignment.targetOffset());
        if (target == null) return null;
        for (RedstoneAction action : target.getRedstoneActions()) {
            if (action.id().equals(assignment.actionId())) return action.signalType();
        }
        return null;
    }

    /**
     * Lists only types whose bit is set in controllerTypes; switching type clears the key and
     * keeps toggle and assignment.
     */
    private void openControllerType(int index, Button anchor) {
        if (!canEdit() || index >= bindingDraft.size()) return;
        List<String> labels = new ArrayList<>(); List<Runnable> callbacks = new ArrayList<>();
        for (int type = 0; type <= 1; type++) if ((controllerTypes & 1 << type) != 0) {
            final int selected = type;
            labels.add(remoteText(type == 0 ? "advanced" : "wireless").getString());
            callbacks.add(() -> {
                ProxyControllerBinding old = bindingDraft.get(index);
                bindingDraft.set(index, new ProxyControllerBinding(selected, "", old.toggle(), old.assignment()));
                captureRow = -1; rebuildDropButtons(); updateEditorControls();
            });
        }
        openDropdown(anchor, labels, callbacks, null);
    }

    /**
     * Storing a key also ends capture and clears both capture sets.
     */
    private void setBindingKey(int index, String key) {
        if (index < 0 || index >= bindingDraft.size()) return;
        ProxyControllerBinding old = bindingDraft.get(index);
        bindingDraft.set(index, new ProxyControllerBinding(old.type(), key, old.toggle(), old.assignment()));
        captureRow = -1; captureKeys.clear(); heldCaptureKeys.clear(); rebuildDropButtons();
    }

    /**
     * The key picker opens only for connected controller types, and its list starts with an empty
     * key. Advanced bindings offer RemoteInput's advanced keys; wireless bindings offer each key
     * code up to GLFW_KEY_MENU that RemoteInput accepts, plus mouse buttons 0 to 7.
     */
    private void openBindingKeys(int index, Button anchor) {
        if (!canEdit() || index >= bindingDraft.size()) return;
        ProxyControllerBinding binding = bindingDraft.get(index);
        if ((connectedControllers & 1 << binding.type()) == 0) return;
        List<String> keys = new ArrayList<>();
        keys.add("");
        if (binding.type() == 0) keys.addAll(RemoteInput.ADVANCED_KEYS);
        else {
            for (int code = 0; code <= GLFW.GLFW_KEY_MENU; code++) {
                if (RemoteInput.wirelessKey("key_" + code)) keys.add("key_" + code);
            }
            for (int code = 0; code < 8; code++) keys.add("mouse_" + code);
        }
        List<String> labels = new ArrayList<>(); List<Runnable> callbacks = new ArrayList<>();
        for (String key : keys) {
            labels.add(ControllerBindingKeys.name(binding.type(), key).getString());
            callbacks.add(() -> setBindingKey(index, key));
        }
        openDropdown(anchor, labels, callbacks, null);
    }

    /**
     * Recomputes binding labels and states, and may also rewrite bindingDraft by turning toggle
     * off when the assigned action is pulse or level.
     */
    private void updateBindingControls(boolean editable) {
        if (controllerPageButton != null) {
            controllerPageButton.visible = ProxyControllerBindings.available();
            controllerPageButton.active = editable && !controllerPage;
        }
        if (addBindingButton != null) {
            addBindingButton.visible = controllerPage;
            addBindingButton.active = editable && controllerTypes != 0
                    && bindingDraft.size() < 256;
        }
        for (int row = 0; row < BINDING_ROWS; row++) {
            int index = bindingScroll + row;
            boolean visible = controllerPage && index < bindingDraft.size();
            for (Button button : bindingButtons[row]) if (button != null) {
                button.visible = visible; button.active = visible && editable;
            }
            if (!visible || bindingButtons[row][0] == null) continue;
            ProxyControllerBinding binding = bindingDraft.get(index);
            boolean connected = (connectedControllers & 1 << binding.type()) != 0;
            bindingButtons[row][0].active = editable && controllerTypes != 0;
            bindingButtons[row][0].setMessage(Component.literal(fitLabel(
                            remoteText(binding.type() == 0 ? "advanced" : "wireless").getString(), 60))
                    .withStyle(connected ? ChatFormatting.WHITE : ChatFormatting.GRAY));
            // The row being captured shows the capture prompt instead of its key name.
            bindingButtons[row][1].setMessage(Component.literal(fitLabel(index == captureRow
                    ? remoteText("capture").getString()
                    : ControllerBindingKeys.name(binding.type(), binding.key()).getString(), 130)));
            bindingButtons[row][1].active = editable && connected;

            // The mode reads --- without a known signal type, hold or toggle for on/off actions,
            // and the signal type name otherwise; only on/off actions can be switched.
            RedstoneSignalType signalType = bindingSignalType(index);
            if (binding.toggle() && signalType != null && signalType != RedstoneSignalType.ON_OFF) {
                binding = new ProxyControllerBinding(binding.type(), binding.key(), false, binding.assignment());
                bindingDraft.set(index, binding);
            }
            Component mode = signalType == null ? Component.literal("---")
                    : signalType == RedstoneSignalType.ON_OFF
                            ? remoteText(binding.toggle() ? "toggle" : "hold")
                            : Component.translatable(signalTypeKey(signalType));
            bindingButtons[row][2].setMessage(Component.literal(fitLabel(mode.getString(), 48)));
            bindingButtons[row][2].setTooltip(Tooltip.create(remoteText(signalType == RedstoneSignalType.PULSE
                    ? "pulse_help" : signalType == RedstoneSignalType.LEVEL ? "level_help" : "mode_help")));
            bindingButtons[row][2].active = editable && signalType == RedstoneSignalType.ON_OFF;
        }
    }

    /**
     * Draws row backgrounds, help text when the list is empty, the count out of 256, and a
     * scrollbar when there are more than four bindings; for example, 8 bindings give a 172-pixel
     * track and an 86-pixel thumb.
     */
    private void renderBindingRows(GuiGraphics g, int gx, int gy) {
        int rows = Math.min(BINDING_ROWS, bindingDraft.size() - bindingScroll);
        for (int row = 0; row < rows; row++) {
            int y = gy + FACE_START + row * BINDING_ROW_H;
            g.fill(gx + RIGHT_X, y, gx + RIGHT_X + RIGHT_W - 2, y + BINDING_ROW_H - 1, 0xFF1A1A1A);
        }
        if (bindingDraft.isEmpty()) {
            g.drawWordWrap(font, remoteText("proxy_help"), gx + RIGHT_X + 4, gy + FACE_START + 4,
                    RIGHT_W - 10, 0x999999);
        }
        g.drawString(font, Component.literal(bindingDraft.size() + " / 256"), gx + RIGHT_X + 106, gy + 212, 0xCCCCCC);
        if (bindingDraft.size() > BINDING_ROWS) {
            int height = BINDING_ROWS * BINDING_ROW_H, thumb = Math.max(8, height * BINDING_ROWS / bindingDraft.size());
            int y = gy + FACE_START + (height - thumb) * bindingScroll / (bindingDraft.size() - BINDING_ROWS);
            g.fill(gx + SCREEN_W - 5, gy + FACE_START, gx + SCREEN_W - 3, gy + FACE_START + height, 0xFF444444);
            g.fill(gx + SCREEN_W - 5, y, gx + SCREEN_W - 3, y + thumb, 0xFFAAAAAA);
        }
    }

    /**
     * Advanced bindings store the first recognised press directly. Wireless bindings collect up to
     * two accepted keys, which releaseBindingInput joins once all are released. Every call
     * consumes the event.
     */
    private boolean captureBindingInput(boolean mouse, int code) {
        ProxyControllerBinding binding = bindingDraft.get(captureRow);
        if (binding.type() == 0) {
            String key = ControllerBindingKeys.advanced(mouse ? "MOUSE_BUTTON" : "KEYBOARD_KEY", code, 0);
            if (!key.isEmpty()) setBindingKey(captureRow, key);
        } else {
            String key = (mouse ? "mouse_" : "key_") + code;
            if (RemoteInput.wirelessKey(key) && captureKeys.size() < 2) {
                captureKeys.add(key); heldCaptureKeys.add(key);
            }
        }
        return true;
    }

    /**
     * Only wireless captures react to releases. For example, pressing accepted codes a then b and
     * releasing both stores key_a+key_b in press order.
     */
    private boolean releaseBindingInput(boolean mouse, int code) {
        if (captureRow < 0 || bindingDraft.get(captureRow).type() != 1) return false;
        heldCaptureKeys.remove((mouse ? "mouse_" : "key_") + code);
        if (heldCaptureKeys.isEmpty() && !captureKeys.isEmpty()) {
            setBindingKey(captureRow, String.join("+", captureKeys));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // During capture, Escape cancels, Delete or Backspace clears the key, and any other key is
        // captured.
        if (captureRow >= 0) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { captureRow = -1; rebuildDropButtons(); return true; }
            if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) {
                setBindingKey(captureRow, ""); return true;
            }
            return captureBindingInput(false, key);
        }
        // With a dropdown open all keys are taken, and Escape only closes the list, so the screen
        // itself stays open.
        if (activeDropdown != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) closeDropdown();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }
    /**
     * Key releases go to a wireless capture first, and reach normal handling only when none is
     * running.
     */
    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        return releaseBindingInput(false, key) || super.keyReleased(key, scan, modifiers);
    }
    /**
     * Mouse releases follow the same order, so releasing a captured mouse button can finish a
     * wireless key combination.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return releaseBindingInput(true, button) || super.mouseReleased(mouseX, mouseY, button);
    }

}
