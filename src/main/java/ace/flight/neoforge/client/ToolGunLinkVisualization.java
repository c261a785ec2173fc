/*
 * Client-side display of tool gun links. Input events mirror the held tool gun's selection into
 * static fields and toggle which blocks show their connections. Each client tick re-reads the
 * stack, anchors the selection, and draws outlines and lines through the shared outliner. The same
 * per-type link lookups feed the connection count used by the attack toggle and the HUD lines. All
 * state is static and shared between the input handler, the tick handler and the HUD query, so the
 * tick handler re-syncs from the stack before drawing.
 */
package ace.flight.neoforge.client;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCOpticalSensor;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.IFCCToolGunSelectionRedirect;
import ace.flight.api.WrenchContributor;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.DistanceCouplerBlock;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.FlightControlComputerBlock;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity.ControllerEntry;
import ace.flight.block.FlightControlComputerBlockEntity.FlapBearingEntry;
import ace.flight.block.FlightControlComputerBlockEntity.MountEntry;
import ace.flight.block.FlightControlComputerBlockEntity.ThrusterEntry;
import ace.flight.block.FlightControlRedstoneProxyBlock;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.ForwardIndicatorBlockEntity;
import ace.flight.block.ForwardIndicatorLinkTarget;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.fuel.ToolGunFluidTanks;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.redstone.RedstoneControllable;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder: the private constructor prevents instances, and every field is shared
 * process-wide.
 */
final class ToolGunLinkVisualization {
    /**
     * Full lifetime of a confirmation line in ticks, and also the divisor for its fade: a line
     * with 40 ticks left draws at alpha 255, one with 20 left at 20*255/40 = 127.
     */
    private static final int CONFIRM_TICKS = 40;
    /**
     * A cached coupler scan for a sensor is reused while the game time is less than 10 ticks past
     * the scan, so each sensor is rescanned at most once per 10 game ticks.
     */
    private static final long SENSOR_LINK_CACHE_TICKS = 10L;
    /**
     * Lines and highlights are only shown when both ends lie within this many blocks of each
     * other.
     */
    private static final double MAX_VIS_DISTANCE_BLOCKS = 64.0;
    /**
     * Squared so range checks can compare squared distances without a square root: 64 * 64 = 4096.
     */
    private static final double MAX_VIS_DISTANCE_SQ = MAX_VIS_DISTANCE_BLOCKS * MAX_VIS_DISTANCE_BLOCKS;
    /**
     * ARGB colours carry alpha in the top byte; 0xFF makes these fully opaque.
     */
    private static final int LINK_COLOR = 0xFF66CCFF;
    private static final int CONNECTION_HIGHLIGHT_COLOR = 0xFFFFFFFF;
    private static final int CONNECTION_SOURCE_COLOR = 0xFFFFAA00;
    /**
     * The link colour without its alpha byte, so confirmation lines can OR in a fading alpha
     * computed each tick.
     */
    private static final int LINK_RGB = 0x66CCFF;
    /**
     * Colours for proxy slots 1 to 6 in order; slot numbers are one-based, so slot n uses index n
     * - 1.
     */
    private static final int[] PROXY_SLOT_COLORS = {
        0xFF55FF55,
        0xFF55FFFF,
        0xFFFFAA00,
        0xFFFF55FF,
        0xFFFF5555,
        0xFF5555FF
    };
    private static final int TANK_COLOR = 0xFFFFAA00;
    private static final float LINE_WIDTH_THIN = 1f / 16f;
    /**
     * Widths are in block units, so 2/16 is two sixteenths of a block; the thick width is used for
     * every selection and highlight box.
     */
    private static final float LINE_WIDTH_THICK = 2f / 16f;
    /**
     * Single selected position mirrored from the stack and replaced by its anchor each tick; null
     * whenever group mode is on, a selection group is loaded, or nothing is selected.
     */
    @Nullable
    private static BlockPos clientSelectedPos = null;
    /**
     * Positions of the group being built in group mode, refilled from the stack on every sync.
     */
    private static final Set<BlockPos> clientMultiSelectedPos = new HashSet<>();
    /**
     * Anchor positions whose connections the player toggled on with attack; this outlives the tool
     * gun being put away and is cleared only by toggling or by leaving the level.
     */
    private static final Set<BlockPos> activeBlocks = new HashSet<>();
    /**
     * Fading confirmation lines, aged and drawn by the tick handler.
     */
    private static final List<ConfirmLine> confirmLines = new ArrayList<>();
    /**
     * Per-sensor results of the coupler scan, keyed by sensor position and stamped with level and
     * game time.
     */
    private static final Map<BlockPos, SensorCouplerLinks> sensorCouplerLinkCache = new HashMap<>();

    private ToolGunLinkVisualization() {}

    /**
     * Rebuilds the mirror from the stack with a fixed precedence: an empty stack clears
     * everything, group mode fills only the multi-selection, a loaded group leaves both empty, and
     * only otherwise is the single selection copied. The multi-selection is cleared first so
     * positions from an earlier group never survive a mode change.
     */
    static void syncSelectionStateFromStack(ItemStack stack) {
        clientMultiSelectedPos.clear();

        if (stack.isEmpty()) {
            clientSelectedPos = null;
            return;
        }

        if (FlightControlToolGunItem.isSelectionGroupMode(stack)) {
            clientSelectedPos = null;
            clientMultiSelectedPos.addAll(FlightControlToolGunItem.getCurrentSelectionPositions(stack));
            return;
        }

        if (FlightControlToolGunItem.hasLoadedSelectionGroup(stack)) {
            clientSelectedPos = null;
            return;
        }

        BlockPos selected = FlightControlToolGunItem.getSelected(stack);
        // Stored as an immutable position so later changes to a mutable position returned by the
        // stack cannot move the selection.
        clientSelectedPos = selected == null ? null : selected.immutable();
    }

    /**
     * Drops only the selection mirror; toggled connection displays and confirmation lines are
     * kept.
     */
    static void clearTransientSelections() {
        clientSelectedPos = null;
        clientMultiSelectedPos.clear();
    }

    // Resolves multi-block or redirected selections to the position that owns the links.
    private static BlockPos selectionAnchor(BlockPos pos, @Nullable BlockEntity be) {
        // The checks run in a fixed order and the first match wins, so a block entity implementing
        // several interfaces is anchored by the earliest one. A redirect returning null falls
        // through to the later checks, and a flap bearing only counts when it reports support.
        if (be instanceof IFCCToolGunSelectionRedirect redirect) {
            BlockPos anchorPos = redirect.getFCCToolGunSelectionAnchorPos();
            if (anchorPos != null) {
                return anchorPos;
            }
        }
        if (be instanceof SmartVectorThrusterBlockEntity svt) {
            return svt.getClusterControllerPosOrSelf();
        }
        if (be instanceof IFCCSwivelMount mount) {
            return mount.getFCCMountLinkAnchorPos(pos);
        }
        if (be instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()) {
            return bearing.getFCCFlapBearingLinkAnchorPos(pos);
        }
        return be instanceof IFCCThruster ext ? ext.getFCCLinkAnchorPos(pos) : pos;
    }

    /**
     * Picks the point lines attach to: the thrust centre for smart thrusters, the centre of the
     * reported selection bounds for external thrusters, mounts and supported flap bearings, and
     * otherwise the block centre, e.g. (3, 64, -2) gives (3.5, 64.5, -1.5). Thrusters are checked
     * before mounts here, while the box drawing checks mounts first.
     */
    private static Vec3 visualCentre(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SmartVectorThrusterBlockEntity svt) {
            return svt.getThrustCenterWorldPosition();
        }
        if (be instanceof IFCCThruster ext) {
            return ext.getFCCSelectionBounds(pos).getCenter();
        }
        if (be instanceof IFCCSwivelMount mount) {
            return mount.getFCCMountSelectionBounds(pos).getCenter();
        }
        if (be instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()) {
            return bearing.getFCCFlapBearingSelectionBounds(pos).getCenter();
        }
        return Vec3.atCenterOf(pos);
    }

    /**
     * A null position is never a thruster selection, so callers can pass a missing selection
     * straight in.
     */
    private static boolean isThrusterSelection(Level level, @Nullable BlockPos pos) {
        if (pos == null) {
            return false;
        }
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof SmartVectorThrusterBlockEntity || be instanceof IFCCThruster;
    }

    private static boolean isFlapSelection(Level level, @Nullable BlockPos pos) {
        return pos != null
                && level.getBlockEntity(pos) instanceof IFCCFlapBearing bearing
                && bearing.isFCCFlapBearingSupported();
    }

    private static boolean isOpticalSensorSelection(Level level, @Nullable BlockPos pos) {
        return pos != null && level.getBlockEntity(pos) instanceof IFCCOpticalSensor;
    }

    /**
     * Maps a one-based slot to its colour: slot 1 gives the first entry and slot 6 the last, while
     * 0, negative slots or 7 and above fall back to the plain link colour.
     */
    private static int proxySlotColor(int slot) {
        return slot >= 1 && slot <= PROXY_SLOT_COLORS.length
                ? PROXY_SLOT_COLORS[slot - 1]
                : LINK_COLOR;
    }

    /**
     * Outlines the block's own selection bounds, or the cluster bounds for a smart thruster, grown
     * by 0.005 on every side so the lines sit just outside the faces instead of flickering against
     * them. The key lets the outliner match this box to the same box on later ticks.
     */
    private static void renderSelectionBox(Outliner outliner, Level level, BlockPos pos, Object key, int color) {
        BlockEntity selectedBe = level.getBlockEntity(pos);
        AABB box = selectedBe instanceof SmartVectorThrusterBlockEntity svt
                ? svt.getClusterSelectionBounds().inflate(0.005)
                : selectedBe instanceof IFCCSwivelMount mount
                ? mount.getFCCMountSelectionBounds(pos).inflate(0.005)
                : selectedBe instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()
                ? bearing.getFCCFlapBearingSelectionBounds(pos).inflate(0.005)
                : selectedBe instanceof IFCCThruster ext
                ? ext.getFCCSelectionBounds(pos).inflate(0.005)
                : new AABB(pos).inflate(0.005);
        outliner.showAABB(key, box)
                .colored(color)
                .lineWidth(LINE_WIDTH_THICK);
    }

    /**
     * Walks proxy slots 1 through the maximum inclusive; empty slots and proxies out of range are
     * skipped, and each line takes its slot's colour.
     */
    private static void renderProxyLinks(Outliner outliner, Level level, RedstoneControllable rc, BlockPos fromPos, Vec3 fromCentre) {
        for (int slot = 1; slot <= rc.getMaxProxyLinks(); slot++) {
            BlockPos proxyPos = rc.getLinkedProxyPos(slot);
            if (proxyPos == null) {
                continue;
            }
            Vec3 proxyCentre = Vec3.atCenterOf(proxyPos);
            if (!withinVisualRange(level, fromCentre, proxyCentre)) {
                continue;
            }
            // The key holds both ends, so the same pair drawn from several places maps to one
            // line.
            outliner.showLine(List.of("toolgun_link", fromPos, proxyPos), fromCentre, proxyCentre)
                    .colored(proxySlotColor(slot));
        }
    }

    /**
     * Handles the attack and use inputs while a tool gun is held in either hand. Attack is
     * consumed entirely and only toggles the connection display; use updates the client's mirror
     * of the selection so drawing reacts before the stack changes. Nothing happens without a
     * player and level.
     */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;

        boolean hasToolGun = false;
        // Either hand counts here; the use branch later insists the gun is in the hand that
        // triggered the event.
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof FlightControlToolGunItem) { hasToolGun = true; break; }
        }
        if (!hasToolGun) return;

        if (event.isAttack()) {
            // Cancelled even when nothing is hit, so attacking with the tool gun never reaches
            // normal attack handling.
            event.setCanceled(true);
            HitResult attackHit = mc.hitResult;
            if (attackHit instanceof BlockHitResult abhr && abhr.getType() != HitResult.Type.MISS) {
                BlockPos hitPos = abhr.getBlockPos();
                BlockEntity hitBe = mc.level.getBlockEntity(hitPos);
                BlockPos anchorPos = selectionAnchor(hitPos, hitBe);
                // The relevance test below must look at the block that owns the links, so the
                // block entity is re-read at the anchor when it differs from the hit block.
                if (!anchorPos.equals(hitPos)) {
                    hitBe = mc.level.getBlockEntity(anchorPos);
                }

                boolean isRelevant = hitBe instanceof SmartVectorThrusterBlockEntity
                        || hitBe instanceof WrenchContributor
                        || hitBe instanceof RedstoneControllable
                        || hitBe instanceof ForwardIndicatorBlockEntity
                        || hitBe instanceof ForwardIndicatorLinkTarget
                        || hitBe instanceof FlightControlComputerBlockEntity
                        || hitBe instanceof FlightControlRedstoneProxyBlockEntity
                        || hitBe instanceof IFCCThruster
                        || hitBe instanceof IFCCSwivelMount
                        || (hitBe instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported())
                        || hitBe instanceof IFCCOpticalSensor;

                // Attack toggles the connection display for the hit block
                if (isRelevant) {
                    // Turning off always works, but turning on needs at least one connection
                    // within range; a block with none in range is not added and the toggle has no
                    // visible effect.
                    if (activeBlocks.contains(anchorPos)) {
                        activeBlocks.remove(anchorPos);
                    } else {
                        if (countVisibleConnections(mc.level, anchorPos, mc.level.getBlockEntity(anchorPos)) > 0) {
                            activeBlocks.add(anchorPos.immutable());
                        }
                    }
                }
            }
            return;
        }

        // Inputs other than attack and use are ignored.
        if (!event.isUseItem()) return;

        // Only the hand that fired the use event matters, so a gun in the off hand does nothing
        // when the main hand is used.
        ItemStack toolStack = player.getItemInHand(event.getHand());
        if (!(toolStack.getItem() instanceof FlightControlToolGunItem)) return;

        HitResult hit = mc.hitResult;
        if (!(hit instanceof BlockHitResult bhr) || bhr.getType() == HitResult.Type.MISS) return;

        Level level = mc.level;
        BlockPos hitPos = bhr.getBlockPos();
        BlockEntity hitBe = level.getBlockEntity(hitPos);
        BlockState hitState = level.getBlockState(hitPos);

        // Every classification below is made on the anchor block, so the hit position, block
        // entity and state are all replaced when the anchor differs.
        BlockPos selectedPos = selectionAnchor(hitPos, hitBe);
        if (!selectedPos.equals(hitPos)) {
            hitPos = selectedPos;
            hitBe = level.getBlockEntity(hitPos);
            hitState = level.getBlockState(hitPos);
        }

        boolean isEngine = hitState.getBlock() instanceof SmartVectorThrusterBlock;
        boolean isExternalThruster = hitBe instanceof IFCCThruster;
        boolean isSwivelMount = hitBe instanceof IFCCSwivelMount;
        boolean isFlapBearing = hitBe instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported();
        boolean isOpticalSensor = hitBe instanceof IFCCOpticalSensor;
        boolean isForwardIndicator = hitBe instanceof ForwardIndicatorBlockEntity;
        boolean isForwardTarget = hitBe instanceof ForwardIndicatorLinkTarget;
        boolean isContributor = hitBe instanceof WrenchContributor;
        boolean isRedstoneTarget = hitBe instanceof RedstoneControllable;
        boolean isComputerTarget = hitState.getBlock() instanceof FlightControlComputerBlock
                || hitBe instanceof FlapBearingLinkHost;
        boolean isProxyTarget = hitState.getBlock() instanceof FlightControlRedstoneProxyBlock
                || hitBe instanceof FlightControlRedstoneProxyBlockEntity;
        boolean isDistanceTarget = hitState.getBlock() instanceof DistanceCouplerBlock
                || hitBe instanceof DistanceCouplerBlockEntity;
        // Computers, flap link hosts, proxies and distance couplers receive links rather than
        // becoming the selection.
        boolean isLinkTarget = isComputerTarget || isProxyTarget || isDistanceTarget;
        boolean isFluidTank = ToolGunFluidTanks.isLinkable(hitBe);
        // In group mode the use click changes nothing on the client; the next tick re-syncs from
        // the stack.
        if (FlightControlToolGunItem.isSelectionGroupMode(toolStack)) {
            return;
        }
        // A loaded group survives clicks on link targets and tanks; any other block clears the
        // loaded group on the stack and is then handled as a normal click.
        if (FlightControlToolGunItem.hasLoadedSelectionGroup(toolStack)) {
            if (isLinkTarget || isFluidTank) {
                syncSelectionStateFromStack(toolStack);
                return;
            }
            FlightControlToolGunItem.clearLoadedSelectionGroup(toolStack);
            syncSelectionStateFromStack(toolStack);
        }

        // Falls back to the stack when the mirror is empty, so a selection made but not yet
        // mirrored still counts.
        BlockPos currentSelection = clientSelectedPos != null
                ? clientSelectedPos
                : FlightControlToolGunItem.getSelected(toolStack);

        // The first matching branch wins. The first four cover a click that links the current
        // selection to the hit block (a tank, a coupler for a selected sensor, a target for a
        // selected indicator, a mouse controller for a selected seat) and only re-sync without
        // changing the selection.
        if (isFluidTank && currentSelection != null) {
            syncSelectionStateFromStack(toolStack);
        } else if (isDistanceTarget
                && isOpticalSensorSelection(level, currentSelection)
                && !selectedPos.equals(currentSelection)) {
            syncSelectionStateFromStack(toolStack);
        } else if (isForwardTarget
                && isForwardIndicatorSelection(level, currentSelection)
                && !selectedPos.equals(currentSelection)) {
            syncSelectionStateFromStack(toolStack);
        } else if (MouseFlightControllerBlockEntity.resolve(hitBe) != null
                && currentSelection != null
                && level.hasChunkAt(currentSelection)
                && level.getBlockState(currentSelection).getBlock() instanceof SeatBlock) {
            syncSelectionStateFromStack(toolStack);
        } else if (isEngine || isContributor || isExternalThruster || isRedstoneTarget || isFlapBearing || isOpticalSensor || isForwardIndicator || hitState.getBlock() instanceof SeatBlock) {
            if (selectedPos.equals(currentSelection)) {
                FlightControlToolGunItem.clearSelected(toolStack);
            } else {
                FlightControlToolGunItem.setSelected(toolStack, selectedPos.immutable());
            }
            syncSelectionStateFromStack(toolStack);
        } else if (isSwivelMount) {
            if (isThrusterSelection(level, currentSelection) || isFlapSelection(level, currentSelection)) {
                if (selectedPos.equals(currentSelection)) {
                    FlightControlToolGunItem.clearSelected(toolStack);
                    syncSelectionStateFromStack(toolStack);
                } else {
                    syncSelectionStateFromStack(toolStack);
                }
            } else if (selectedPos.equals(currentSelection)) {
                FlightControlToolGunItem.clearSelected(toolStack);
                syncSelectionStateFromStack(toolStack);
            } else {
                FlightControlToolGunItem.setSelected(toolStack, selectedPos.immutable());
                syncSelectionStateFromStack(toolStack);
            }
        } else if (isLinkTarget) {
            if (currentSelection != null && !hitPos.equals(currentSelection)) {
                syncSelectionStateFromStack(toolStack);
            }
        }
    }

    /**
     * Per-tick drawing pass: ages confirmation lines, re-syncs the selection from the held gun,
     * draws selection boxes, then draws lines and highlights for each toggled block. The outliner
     * is fed on every tick; this method never removes an outline itself.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the level drops the toggled displays, confirmation lines and single selection so
        // none of them carry into another level.
        if (mc.level == null || mc.player == null) {
            activeBlocks.clear();
            confirmLines.clear();
            clientSelectedPos = null;
            return;
        }

        // Lines age before drawing, so a line with 1 tick left reaches 0 and is removed without
        // being drawn this tick.
        confirmLines.replaceAll(ConfirmLine::withOneLessTick);
        confirmLines.removeIf(line -> line.ticksLeft() <= 0);

        // The main hand is checked before the off hand, so when both hold a gun the main-hand
        // stack is used.
        ItemStack heldToolGunStack = ItemStack.EMPTY;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mc.player.getItemInHand(hand);
            if (stack.getItem() instanceof FlightControlToolGunItem) {
                heldToolGunStack = stack;
                break;
            }
        }

        // Without a gun only the selection mirror is cleared; toggled displays return when a gun
        // is held again.
        if (heldToolGunStack.isEmpty()) {
            clearTransientSelections();
            return;
        }

        Outliner outliner = Outliner.getInstance();
        Level level = mc.level;

        // Re-synced every tick so the mirror follows the stack even when it changes without a
        // click here.
        syncSelectionStateFromStack(heldToolGunStack);

        // The stack may store a non-anchor position, so it is replaced by its anchor before
        // anything is drawn.
        if (clientSelectedPos != null) {
            BlockPos anchorPos = selectionAnchor(clientSelectedPos, level.getBlockEntity(clientSelectedPos));
            clientSelectedPos = anchorPos.immutable();
        }

        // Group mode merges the stack's current positions with the mirror; a loaded group uses the
        // loaded positions instead.
        Set<BlockPos> groupSelection = new HashSet<>();
        if (FlightControlToolGunItem.isSelectionGroupMode(heldToolGunStack)) {
            groupSelection.addAll(FlightControlToolGunItem.getCurrentSelectionPositions(heldToolGunStack));
            groupSelection.addAll(clientMultiSelectedPos);
        } else if (FlightControlToolGunItem.hasLoadedSelectionGroup(heldToolGunStack)) {
            groupSelection.addAll(FlightControlToolGunItem.getLoadedSelectionPositions(heldToolGunStack));
        }

        // Every position with a blue box, used below to keep the orange and white highlights from
        // being drawn over it.
        Set<BlockPos> blueSelectionBoxes = new HashSet<>(groupSelection);
        if (clientSelectedPos != null) {
            blueSelectionBoxes.add(clientSelectedPos);
        }

        if (clientSelectedPos != null) {
            renderSelectionBox(outliner, level, clientSelectedPos, "toolgun_selection", LINK_COLOR);
        }
        for (BlockPos groupPos : groupSelection) {
            renderSelectionBox(outliner, level, groupPos, List.of("toolgun_group_selection", groupPos), LINK_COLOR);
        }

        // Confirmation lines fade out as their remaining ticks run down
        for (ConfirmLine cl : confirmLines) {
            // Alpha scales linearly with ticks left and is clamped to 0 to 255, e.g. 10 ticks
            // gives 10*255/40 = 63 and the colour 0x3F66CCFF.
            int alpha = Math.max(0, Math.min(255, (int) (cl.ticksLeft() * 255f / CONFIRM_TICKS)));
            int color = (alpha << 24) | LINK_RGB;
            outliner.showLine(cl.key(), visualCentre(level, cl.from()), visualCentre(level, cl.to()))
                    .colored(color);
        }

        // Toggled blocks that reach something are marked as sources, and the blocks they reach as
        // targets; both sets hold anchor positions.
        Set<BlockPos> connectionSourceHighlights = new HashSet<>();
        Set<BlockPos> connectionHighlights = new HashSet<>();

        // Each stored position is re-anchored because the block may have changed since it was
        // toggled. A missing block entity skips it for this tick but leaves it in the set.
        for (BlockPos storedPos : activeBlocks) {
            BlockEntity storedBe = level.getBlockEntity(storedPos);
            BlockPos pos = selectionAnchor(storedPos, storedBe);
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) continue;

            Vec3 centre = visualCentre(level, pos);
            // Collected here for highlighting only; the lines themselves are drawn below by the
            // same per-type checks.
            Set<BlockPos> visibleTargets = collectVisibleConnectionTargets(level, pos, be);
            if (!visibleTargets.isEmpty()) {
                connectionSourceHighlights.add(pos.immutable());
                connectionHighlights.addAll(visibleTargets);
            }

            // The terminal, forward target and optical sensor checks stand apart from the chain
            // below, so a block can draw these lines and also one chain branch.
            MouseFlightControllerBlockEntity terminal = MouseFlightControllerBlockEntity.resolve(be);
            if (terminal != null) {
                BlockPos seatPos = terminal.getLinkedMouseSeatPos();
                if (seatPos != null && withinVisualRange(level, centre, Vec3.atCenterOf(seatPos))) {
                    outliner.showLine(List.of("toolgun_link", pos, seatPos), centre, Vec3.atCenterOf(seatPos))
                            .colored(LINK_COLOR);
                }
            }

            if (be instanceof ForwardIndicatorLinkTarget target) {
                BlockPos indicatorPos = target.getLinkedForwardIndicatorPos();
                if (indicatorPos != null) {
                    Vec3 indicatorCentre = Vec3.atCenterOf(indicatorPos);
                    if (withinVisualRange(level, centre, indicatorCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, indicatorPos), centre, indicatorCentre)
                                .colored(LINK_COLOR);
                    }
                }
            }

            if (be instanceof IFCCOpticalSensor) {
                for (BlockPos couplerPos : linkedDistanceCouplersForSensor(level, pos, be)) {
                    Vec3 couplerCentre = Vec3.atCenterOf(couplerPos);
                    // No range test here because the scan already kept only couplers within range
                    // of the sensor.
                    outliner.showLine(List.of("toolgun_link", pos, couplerPos), centre, couplerCentre)
                            .colored(LINK_COLOR);
                }
            }

            // Only the first matching branch of this chain draws, so order matters: smart
            // thrusters are handled before the general contributor check, and the creative
            // computer before the general computer.
            if (be instanceof ForwardIndicatorBlockEntity indicator) {
                for (BlockPos targetPos : indicator.getLinkedTargetWorldPositions()) {
                    Vec3 targetCentre = Vec3.atCenterOf(targetPos);
                    if (withinVisualRange(level, centre, targetCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, targetPos), centre, targetCentre)
                                .colored(LINK_COLOR);
                    }
                }
            } else if (be instanceof SmartVectorThrusterBlockEntity svt) {
                BlockPos ccPos = svt.getLinkedComputerPos();
                if (ccPos != null) {
                    Vec3 ccCentre = Vec3.atCenterOf(ccPos);
                    if (withinVisualRange(level, centre, ccCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, ccPos), centre, ccCentre)
                                .colored(LINK_COLOR);
                    }
                }
                BlockPos tankPos = svt.getLinkedTankPos();
                if (tankPos != null) {
                    Vec3 tankCentre = Vec3.atCenterOf(tankPos);
                    if (withinVisualRange(level, centre, tankCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, tankPos), centre, tankCentre)
                                .colored(TANK_COLOR);
                    }
                }
            } else if (be instanceof WrenchContributor wc) {
                BlockPos ccPos = wc.getLinkedComputerPos();
                if (ccPos != null) {
                    Vec3 ccCentre = Vec3.atCenterOf(ccPos);
                    if (withinVisualRange(level, centre, ccCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, ccPos), centre, ccCentre)
                                .colored(LINK_COLOR);
                    }
                }
                if (be instanceof DistanceCouplerBlockEntity distanceCoupler) {
                    for (BlockPos sensorPos : distanceCoupler.getLinkedSensorWorldPositions()) {
                        Vec3 sensorCentre = Vec3.atCenterOf(sensorPos);
                        if (withinVisualRange(level, centre, sensorCentre)) {
                            outliner.showLine(List.of("toolgun_link", pos, sensorPos), centre, sensorCentre)
                                    .colored(LINK_COLOR);
                        }
                    }
                }
            } else if (be instanceof FlightControlRedstoneProxyBlockEntity proxy) {
                // Offsets are relative to the proxy; a linked group expands into its members, and
                // a single link is one offset.
                for (BlockPos offset : proxy.getLinkedOffsets()) {
                    List<BlockPos> targetOffsets = proxy.isLinkedGroup(offset)
                            ? proxy.getLinkedGroupMemberOffsets(offset)
                            : List.of(offset);
                    for (BlockPos targetOffset : targetOffsets) {
                        BlockPos targetPos = pos.offset(targetOffset);
                        Vec3 targetCentre = visualCentre(level, targetPos);
                        if (!withinVisualRange(level, centre, targetCentre)) {
                            continue;
                        }

                        BlockEntity targetBe = level.getBlockEntity(targetPos);
                        // Lines default to the slot 1 colour unless the target reports a positive
                        // slot for this proxy's id and position.
                        int slot = 1;
                        if (targetBe instanceof RedstoneControllable rc) {
                            int linkedSlot = rc.getProxySlot(proxy.getProxyId(), pos);
                            if (linkedSlot > 0) {
                                slot = linkedSlot;
                            }
                        }
                        int color = proxySlotColor(slot);
                        outliner.showLine(List.of("toolgun_link", pos, targetPos), centre, targetCentre)
                                .colored(color);
                    }
                }
            } else if (be instanceof IFCCSwivelMount mount) {
                BlockPos ccPos = mount.getFCCMountLinkedComputerPos();
                if (ccPos != null) {
                    Vec3 ccCentre = Vec3.atCenterOf(ccPos);
                    if (withinVisualRange(level, centre, ccCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, ccPos), centre, ccCentre)
                                .colored(LINK_COLOR);
                    }
                }
                for (BlockPos thrusterPos : mount.getFCCMountedThrusters()) {
                    Vec3 thrusterCentre = visualCentre(level, thrusterPos);
                    if (withinVisualRange(level, centre, thrusterCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, thrusterPos), centre, thrusterCentre)
                                .colored(LINK_COLOR);
                    }
                }
                for (BlockPos flapPos : mount.getFCCMountedFlapBearings()) {
                    Vec3 flapCentre = visualCentre(level, flapPos);
                    if (withinVisualRange(level, centre, flapCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, flapPos), centre, flapCentre)
                                .colored(LINK_COLOR);
                    }
                }
            } else if (be instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()) {
                BlockPos ccPos = bearing.getFCCFlapBearingLinkedComputerPos();
                if (ccPos != null) {
                    Vec3 ccCentre = Vec3.atCenterOf(ccPos);
                    if (withinVisualRange(level, centre, ccCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, ccPos), centre, ccCentre)
                                .colored(LINK_COLOR);
                    }
                }
            } else if (be instanceof IFCCThruster ext) {
                BlockPos ccPos = ext.getFCCLinkedComputerPos();
                if (ccPos != null) {
                    Vec3 ccCentre = Vec3.atCenterOf(ccPos);
                    if (withinVisualRange(level, centre, ccCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, ccPos), centre, ccCentre)
                                .colored(LINK_COLOR);
                    }
                }
            } else if (be instanceof CreativeFlightControlComputerBlockEntity creative) {
                // Decorative bearings and mounts of the creative computer are drawn alike as one
                // list.
                ArrayList<BlockPos> flapTargets = new ArrayList<>(creative.getDecorativeFlaps().bearingPositions());
                flapTargets.addAll(creative.getDecorativeFlaps().mountPositions());
                for (BlockPos flapTarget : flapTargets) {
                    Vec3 targetCentre = visualCentre(level, flapTarget);
                    if (withinVisualRange(level, centre, targetCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, flapTarget), centre, targetCentre)
                                .colored(LINK_COLOR);
                    }
                }
                for (BlockPos terminalPos : creative.getNavigationTerminalPositions()) {
                    Vec3 targetCentre = Vec3.atCenterOf(terminalPos);
                    if (withinVisualRange(level, centre, targetCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, terminalPos), centre, targetCentre)
                                .colored(LINK_COLOR);
                    }
                }
            } else if (be instanceof FlightControlComputerBlockEntity fcc) {
                // Computer entries store positions relative to the computer, so each is offset
                // from the computer's position.
                for (ThrusterEntry te : fcc.linkedThrusters) {
                    BlockPos thrusterPos = pos.offset(te.relativePos());
                    Vec3 thrusterCentre = visualCentre(level, thrusterPos);
                    if (withinVisualRange(level, centre, thrusterCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, thrusterPos), centre, thrusterCentre)
                                .colored(LINK_COLOR);
                    }
                }
                for (ControllerEntry ce : fcc.getLinkedControllerEntriesSnapshot()) {
                    BlockPos controllerPos = pos.offset(ce.relativePos());
                    Vec3 controllerCentre = Vec3.atCenterOf(controllerPos);
                    if (withinVisualRange(level, centre, controllerCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, controllerPos), centre, controllerCentre)
                                .colored(LINK_COLOR);
                    }
                }
                for (MountEntry me : fcc.linkedMountEntries) {
                    BlockPos mountPos = pos.offset(me.relativePos());
                    Vec3 mountCentre = visualCentre(level, mountPos);
                    if (withinVisualRange(level, centre, mountCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, mountPos), centre, mountCentre)
                                .colored(LINK_COLOR);
                    }
                }
                for (FlapBearingEntry fe : fcc.linkedFlapBearingEntries) {
                    BlockPos bearingPos = pos.offset(fe.relativePos());
                    Vec3 bearingCentre = visualCentre(level, bearingPos);
                    if (withinVisualRange(level, centre, bearingCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, bearingPos), centre, bearingCentre)
                                .colored(LINK_COLOR);
                    }
                }
                for (BlockPos weldedPos : ToolGunWeldedTargets.collect(level, pos, fcc.weldedEngines())) {
                    Vec3 targetCentre = visualCentre(level, weldedPos);
                    if (withinVisualRange(level, centre, targetCentre)) {
                        outliner.showLine(List.of("toolgun_link", pos, weldedPos), centre, targetCentre)
                                .colored(LINK_COLOR);
                    }
                }
            }

            // Proxy links are drawn for any redstone-controllable block, whichever branch above
            // matched.
            if (be instanceof RedstoneControllable rc) {
                renderProxyLinks(outliner, level, rc, pos, centre);
            }
        }

        // Toggled sources get an orange box unless their anchor already has a blue selection box.
        for (BlockPos sourcePos : connectionSourceHighlights) {
            BlockEntity sourceBe = level.getBlockEntity(sourcePos);
            BlockPos anchorPos = selectionAnchor(sourcePos, sourceBe);
            if (blueSelectionBoxes.contains(anchorPos)) {
                continue;
            }
            renderSelectionBox(outliner, level, anchorPos, List.of("toolgun_connection_source_highlight", anchorPos), CONNECTION_SOURCE_COLOR);
        }

        // Reached blocks get a white box unless already blue or orange. For example, a selected
        // computer toggled on stays blue, and the thrusters it reaches turn white.
        for (BlockPos highlightPos : connectionHighlights) {
            BlockEntity highlightBe = level.getBlockEntity(highlightPos);
            BlockPos anchorPos = selectionAnchor(highlightPos, highlightBe);
            if (blueSelectionBoxes.contains(anchorPos) || connectionSourceHighlights.contains(anchorPos)) {
                continue;
            }
            renderSelectionBox(outliner, level, anchorPos, List.of("toolgun_connection_highlight", anchorPos), CONNECTION_HIGHLIGHT_COLOR);
        }
    }

    /**
     * One HUD line naming each toggled block that still reaches at least one target. Sorting by x,
     * then y, then z gives a stable order, since iterating the hash set has none. The returned
     * list cannot be modified.
     */
    static List<Component> connectionHudLines(Level level) {
        List<BlockPos> positions = new ArrayList<>(activeBlocks);
        positions.sort(Comparator.<BlockPos>comparingInt(pos -> pos.getX())
                .thenComparingInt(pos -> pos.getY())
                .thenComparingInt(pos -> pos.getZ()));

        List<Component> lines = new ArrayList<>();
        for (BlockPos storedPos : positions) {
            BlockEntity storedBe = level.getBlockEntity(storedPos);
            BlockPos pos = selectionAnchor(storedPos, storedBe);
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) {
                continue;
            }
            if (countVisibleConnections(level, pos, be) <= 0) {
                continue;
            }
            lines.add(Component.translatable(
                    "hud.create_flight_control.tool_gun.connection",
                    level.getBlockState(pos).getBlock().getName()
            ));
        }
        return List.copyOf(lines);
    }

    /**
     * The count is the number of distinct anchor positions reached, not the number of links, so
     * two links to one anchor count once.
     */
    private static int countVisibleConnections(Level level, BlockPos pos, @Nullable BlockEntity be) {
        return collectVisibleConnectionTargets(level, pos, be).size();
    }

    /**
     * Follows the same per-type checks as the drawing pass but only gathers targets: each one is
     * range-tested from this block's visual centre and stored as its anchor, so duplicates
     * collapse. A null block entity gives an empty set.
     */
    static Set<BlockPos> collectVisibleConnectionTargets(Level level, BlockPos pos, @Nullable BlockEntity be) {
        Set<BlockPos> targets = new HashSet<>();
        if (be == null) {
            return targets;
        }

        Vec3 centre = visualCentre(level, pos);
        if (be instanceof IFCCOpticalSensor) {
            targets.addAll(linkedDistanceCouplersForSensor(level, pos, be));
        }
        MouseFlightControllerBlockEntity terminal = MouseFlightControllerBlockEntity.resolve(be);
        if (terminal != null) {
            addVisibleTarget(level, targets, centre, terminal.getLinkedMouseSeatPos());
        }
        if (be instanceof ForwardIndicatorLinkTarget target) {
            addVisibleTarget(level, targets, centre, target.getLinkedForwardIndicatorPos());
        }

        if (be instanceof ForwardIndicatorBlockEntity indicator) {
            for (BlockPos targetPos : indicator.getLinkedTargetWorldPositions()) {
                addVisibleTarget(level, targets, centre, targetPos);
            }
        } else if (be instanceof SmartVectorThrusterBlockEntity svt) {
            addVisibleTarget(level, targets, centre, svt.getLinkedComputerPos());
            addVisibleTarget(level, targets, centre, svt.getLinkedTankPos());
        } else if (be instanceof WrenchContributor wc) {
            addVisibleTarget(level, targets, centre, wc.getLinkedComputerPos());
            if (be instanceof DistanceCouplerBlockEntity distanceCoupler) {
                for (BlockPos sensorPos : distanceCoupler.getLinkedSensorWorldPositions()) {
                    addVisibleTarget(level, targets, centre, sensorPos);
                }
            }
        } else if (be instanceof FlightControlRedstoneProxyBlockEntity proxy) {
            for (BlockPos offset : proxy.getLinkedOffsets()) {
                List<BlockPos> targetOffsets = proxy.isLinkedGroup(offset)
                        ? proxy.getLinkedGroupMemberOffsets(offset)
                        : List.of(offset);
                for (BlockPos targetOffset : targetOffsets) {
                    addVisibleTarget(level, targets, centre, pos.offset(targetOffset));
                }
            }
        } else if (be instanceof IFCCSwivelMount mount) {
            addVisibleTarget(level, targets, centre, mount.getFCCMountLinkedComputerPos());
            for (BlockPos thrusterPos : mount.getFCCMountedThrusters()) {
                addVisibleTarget(level, targets, centre, thrusterPos);
            }
            for (BlockPos flapPos : mount.getFCCMountedFlapBearings()) {
                addVisibleTarget(level, targets, centre, flapPos);
            }
        } else if (be instanceof IFCCFlapBearing bearing && bearing.isFCCFlapBearingSupported()) {
            addVisibleTarget(level, targets, centre, bearing.getFCCFlapBearingLinkedComputerPos());
        } else if (be instanceof IFCCThruster ext) {
            addVisibleTarget(level, targets, centre, ext.getFCCLinkedComputerPos());
        } else if (be instanceof CreativeFlightControlComputerBlockEntity creative) {
            for (BlockPos bearingPos : creative.getDecorativeFlaps().bearingPositions()) {
                addVisibleTarget(level, targets, centre, bearingPos);
            }
            for (BlockPos mountPos : creative.getDecorativeFlaps().mountPositions()) {
                addVisibleTarget(level, targets, centre, mountPos);
            }
            for (BlockPos terminalPos : creative.getNavigationTerminalPositions()) {
                addVisibleTarget(level, targets, centre, terminalPos);
            }
        } else if (be instanceof FlightControlComputerBlockEntity fcc) {
            for (ThrusterEntry te : fcc.linkedThrusters) {
                addVisibleTarget(level, targets, centre, pos.offset(te.relativePos()));
            }
            for (ControllerEntry ce : fcc.getLinkedControllerEntriesSnapshot()) {
                addVisibleTarget(level, targets, centre, pos.offset(ce.relativePos()));
            }
            for (MountEntry me : fcc.linkedMountEntries) {
                addVisibleTarget(level, targets, centre, pos.offset(me.relativePos()));
            }
            for (FlapBearingEntry fe : fcc.linkedFlapBearingEntries) {
                addVisibleTarget(level, targets, centre, pos.offset(fe.relativePos()));
            }
            for (BlockPos weldedPos : ToolGunWeldedTargets.collect(level, pos, fcc.weldedEngines())) {
                addVisibleTarget(level, targets, centre, weldedPos);
            }
        }

        if (be instanceof RedstoneControllable rc) {
            addVisibleProxyLinks(level, targets, rc, centre);
        }
        return targets;
    }

    // Couplers link to sensors, not the reverse, so nearby loaded chunks are scanned and the result is cached briefly.
    private static Set<BlockPos> linkedDistanceCouplersForSensor(Level level, BlockPos sensorPos, BlockEntity sensorBe) {
        // A cached result is used only for the same level instance and while fresh, so changing
        // level always forces a rescan.
        long gameTime = level.getGameTime();
        SensorCouplerLinks cached = sensorCouplerLinkCache.get(sensorPos);
        if (cached != null
                && cached.level() == level
                && gameTime - cached.gameTime() < SENSOR_LINK_CACHE_TICKS) {
            return cached.couplers();
        }

        Set<BlockPos> couplers = new HashSet<>();
        Vec3 sensorCentre = visualCentre(level, sensorPos);
        // Covers every chunk that can hold a block within range along x and z. For a sensor at x =
        // 100 that is chunks (36 >> 4) = 2 to (164 >> 4) = 10; the arithmetic shift floors
        // negatives, so x = -10 gives -74 >> 4 = -5.
        int blockRadius = (int) Math.ceil(MAX_VIS_DISTANCE_BLOCKS);
        int minChunkX = (sensorPos.getX() - blockRadius) >> 4;
        int maxChunkX = (sensorPos.getX() + blockRadius) >> 4;
        int minChunkZ = (sensorPos.getZ() - blockRadius) >> 4;
        int maxChunkZ = (sensorPos.getZ() + blockRadius) >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Chunks that are not loaded are skipped, so the scan never asks for one to be
                // loaded.
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                for (BlockEntity candidate : chunk.getBlockEntities().values()) {
                    if (!(candidate instanceof DistanceCouplerBlockEntity coupler)) {
                        continue;
                    }
                    if (!distanceCouplerLinksSensor(level, coupler, sensorPos, sensorBe)) {
                        continue;
                    }
                    BlockPos couplerPos = coupler.getBlockPos();
                    if (withinVisualRange(level, sensorCentre, Vec3.atCenterOf(couplerPos))) {
                        couplers.add(couplerPos.immutable());
                    }
                }
            }
        }

        // The stored set cannot be modified, because callers receive the cached instance itself;
        // empty results are cached as well.
        Set<BlockPos> result = Set.copyOf(couplers);
        sensorCouplerLinkCache.put(sensorPos.immutable(), new SensorCouplerLinks(level, gameTime, result));
        return result;
    }

    /**
     * A coupler reaches a sensor either directly, or through a linked mount that holds the sensor,
     * either by its position or by the very same block entity object (compared by identity).
     * Linked mount positions without a mount block entity are skipped.
     */
    private static boolean distanceCouplerLinksSensor(Level level, DistanceCouplerBlockEntity coupler, BlockPos sensorPos, BlockEntity sensorBe) {
        if (coupler.isSensorLinked(sensorPos)) {
            return true;
        }
        for (BlockPos mountPos : coupler.getLinkedSensorMountWorldPositions()) {
            BlockEntity mountBe = level.getBlockEntity(mountPos);
            if (!(mountBe instanceof IFCCSwivelMount mount)) {
                continue;
            }
            if (mount.hasFCCMountedSensor(sensorPos)) {
                return true;
            }
            for (BlockPos mountedSensorPos : mount.getFCCMountedSensors()) {
                BlockEntity mountedSensor = mount.getFCCMountedSensorBlockEntity(mountedSensorPos);
                if (mountedSensor == sensorBe) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null position is never an indicator selection.
     */
    private static boolean isForwardIndicatorSelection(Level level, @Nullable BlockPos pos) {
        return pos != null && level.getBlockEntity(pos) instanceof ForwardIndicatorBlockEntity;
    }

    /**
     * Uses the same slot range as the drawing of proxy links; empty slots are dropped by the null
     * check in the target helper.
     */
    private static void addVisibleProxyLinks(Level level, Set<BlockPos> targets, RedstoneControllable rc, Vec3 fromCentre) {
        for (int slot = 1; slot <= rc.getMaxProxyLinks(); slot++) {
            addVisibleTarget(level, targets, fromCentre, rc.getLinkedProxyPos(slot));
        }
    }

    /**
     * Range is measured to the target's visual centre, and the target is stored as its anchor so
     * it lines up with the positions used for boxes and selections.
     */
    private static void addVisibleTarget(Level level, Set<BlockPos> targets, Vec3 fromCentre, @Nullable BlockPos targetPos) {
        if (targetPos == null) {
            return;
        }
        Vec3 targetCentre = visualCentre(level, targetPos);
        if (withinVisualRange(level, fromCentre, targetCentre)) {
            BlockEntity targetBe = level.getBlockEntity(targetPos);
            targets.add(selectionAnchor(targetPos, targetBe).immutable());
        }
    }

    /**
     * Compares against the squared limit, so callers never take a square root.
     */
    private static boolean withinVisualRange(Level level, Vec3 from, Vec3 to) {
        return ToolGunLinkGeometry.withinRange(level, from, to, MAX_VIS_DISTANCE_SQ);
    }

    /**
     * Immutable line record; ageing builds a new record, which is why the list is updated with
     * replaceAll.
     */
    private record ConfirmLine(BlockPos from, BlockPos to, int ticksLeft) {
        ConfirmLine withOneLessTick() {
            return new ConfirmLine(from, to, ticksLeft - 1);
        }

        /**
         * Keyed by both ends, so two live lines between the same pair share one outline.
         */
        Object key() {
            return List.of("toolgun_confirm", from, to);
        }
    }

    /**
     * One cached scan: the level it ran in, its game time, and the couplers it found.
     */
    private record SensorCouplerLinks(Level level, long gameTime, Set<BlockPos> couplers) {}
}
