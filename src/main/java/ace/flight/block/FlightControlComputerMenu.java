/*
 * Exposes a flight control computer's state to its screen through a fixed block of integer data
 * slots that the container menu machinery keeps in sync. On the server the menu holds the block
 * entity, and each slot's get() computes its value live in getDataValue. Ints and floats are split
 * across two slots and doubles across four through DataSlotCodec. On the client the block entity
 * is null and received values land in clientData, so one set of readInt/readFloat/readDouble
 * getters serves both sides. The menu also drives the fixed-wing page: activation requests a
 * minimum estimate and a cruise preview, broadcastChanges polls for results before each sync, a
 * deadline substitutes unavailable placeholders, and closing the menu cancels the pending cruise
 * request.
 */
package ace.flight.block;

import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.physics.AllocationResult;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.FixedWingDemandResponse;
import ace.flight.physics.FixedWingPagePerformance;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The menu adds no item slots, only DATA_COUNT data slots, so all of its content is the numeric
 * layout defined below.
 */
public class FlightControlComputerMenu extends AbstractContainerMenu {

    /**
     * Each constant is the first of a run of slots. An int or float value spans two consecutive
     * slots (base and base + 1), which is why these offsets step by two.
     */
    static final int DATA_READY = 0;
    static final int DATA_X = 2;
    static final int DATA_Y = 4;
    static final int DATA_Z = 6;
    static final int DATA_MODE = 8;
    static final int DATA_DEBUG_TARGET = 10;
    static final int DATA_ALL_TESTS_RAN = 12;
    static final int DATA_ACT_FX = 14;
    static final int DATA_ACT_FY = 16;
    static final int DATA_ACT_FZ = 18;
    static final int DATA_ACT_TX = 20;
    static final int DATA_ACT_TY = 22;
    static final int DATA_ACT_TZ = 24;
    static final int DATA_AVG_FE = 26;
    static final int DATA_AVG_TE = 28;
    static final int DATA_DEBUG_RUN_VERSION = 30;
    static final int DATA_WORK_FX = 32;
    static final int DATA_WORK_FY = 34;
    static final int DATA_WORK_FZ = 36;
    static final int DATA_WORK_TX = 38;
    static final int DATA_WORK_TY = 40;
    static final int DATA_WORK_TZ = 42;
    static final int DATA_CTRL_COUNT = 44;
    static final int DATA_CTRL_ACTIVE_COUNT = 46;
    /**
     * The controller region holds (272 - 48) / 14 = 16 controllers. Each has 14 slots: two for the
     * active flag, then two for each of six force and torque components.
     */
    static final int CTRL_DATA_BASE = 48;
    static final int CTRL_SLOTS_PER = 14;
    static final int CTRL_DATA_END = 272;
    /**
     * Everything from here on is positioned relative to the end of the controller region, so
     * resizing that region shifts all of these indices.
     */
    static final int DATA_DEBUG_APPLY_FORCES = CTRL_DATA_END;
    static final int DATA_DEBUG_MAX_FORCE_ERR_IDX = CTRL_DATA_END + 2;
    static final int DATA_DEBUG_MAX_TORQUE_ERR_IDX = CTRL_DATA_END + 4;
    static final int DATA_DEBUG_SCALE = CTRL_DATA_END + 6;
    static final int DATA_THRUSTER_COUNT = CTRL_DATA_END + 8;
    static final int DATA_THRUSTER_ACTIVE_BITS = CTRL_DATA_END + 10;
    static final int DATA_WORK_DRY_RUN = CTRL_DATA_END + 12;
    static final int DATA_WORKING = CTRL_DATA_END + 14;
    static final int DATA_MOUNT_COUNT = CTRL_DATA_END + 16;
    static final int DATA_MOUNTED_THRUSTER_COUNT = CTRL_DATA_END + 18;
    static final int DATA_MOUNTED_ACTIVE_COUNT = CTRL_DATA_END + 20;
    static final int DATA_WORK_ACT_FX = CTRL_DATA_END + 22;
    static final int DATA_WORK_ACT_FY = CTRL_DATA_END + 24;
    static final int DATA_WORK_ACT_FZ = CTRL_DATA_END + 26;
    static final int DATA_WORK_ACT_TX = CTRL_DATA_END + 28;
    static final int DATA_WORK_ACT_TY = CTRL_DATA_END + 30;
    static final int DATA_WORK_ACT_TZ = CTRL_DATA_END + 32;
    static final int DATA_SONIC_BOOM_ENABLED = CTRL_DATA_END + 34;
    /**
     * Sonic boom speed and volume are full doubles taking four slots each, hence the jumps of
     * four: speed covers 308–311 and volume covers 312–315.
     */
    static final int DATA_SONIC_BOOM_SPEED = CTRL_DATA_END + 36;
    static final int DATA_SONIC_BOOM_VOLUME = CTRL_DATA_END + 40;
    static final int DATA_CONSIDER_GRAVITY = CTRL_DATA_END + 44;
    static final int DATA_AFN_INSTALLED = CTRL_DATA_END + 46;
    static final int DATA_ALLOCATION_PRIORITY = CTRL_DATA_END + 48;
    static final int DATA_AIRFRAME_MODE = CTRL_DATA_END + 50;
    static final int DATA_WING_STATUS = CTRL_DATA_END + 52;
    static final int DATA_WING_V1 = CTRL_DATA_END + 54;
    static final int DATA_WING_VR = CTRL_DATA_END + 56;
    static final int DATA_WING_OFFSET = CTRL_DATA_END + 58;
    static final int DATA_WING_CLIMB = CTRL_DATA_END + 60;
    static final int DATA_WING_TAKEOFF_HEIGHT = CTRL_DATA_END + 62;
    static final int DATA_WING_APPROACH_HEIGHT = CTRL_DATA_END + 64;
    static final int DATA_WING_GLIDE = CTRL_DATA_END + 66;
    static final int DATA_WING_STOP_STATUS = CTRL_DATA_END + 68;
    static final int DATA_WING_STOP_DISTANCE = CTRL_DATA_END + 70;
    static final int DATA_WING_STABILIZATION = CTRL_DATA_END + 72;
    static final int DATA_SOLVER_ITERATIONS = CTRL_DATA_END + 74;
    static final int DATA_WING_TURN_STATUS = CTRL_DATA_END + 76;
    static final int DATA_WING_TURN_RADIUS = CTRL_DATA_END + 78;
    static final int DATA_WING_TURN_BANK = CTRL_DATA_END + 80;
    static final int DATA_WORKING_DEFAULT = CTRL_DATA_END + 82;
    static final int DATA_WING_LANDING_PITCH = CTRL_DATA_END + 84;
    static final int DATA_CRUISE_HEIGHT = CTRL_DATA_END + 86;
    static final int DATA_CRUISE_STATUS = CTRL_DATA_END + 88;
    static final int DATA_CRUISE_PRESSURE = CTRL_DATA_END + 90;
    static final int DATA_CRUISE_COUNT = CTRL_DATA_END + 92;
    /**
     * Cruise bands start at 366 and hold up to four bands of CRUISE_BAND_SLOTS slots, which is 24
     * slots ending at 390.
     */
    static final int DATA_CRUISE_BANDS = CTRL_DATA_END + 94;
    /**
     * Per band: minimum (two slots), maximum (two slots), search-limited flag (two slots).
     */
    static final int CRUISE_BAND_SLOTS = 6;
    /**
     * Fixed at 390, exactly where the four cruise bands end; adding bands would overlap it.
     */
    static final int DATA_WING_PAGE_GENERATION = 390;
    static final int DATA_WING_PAGE_PENDING = DATA_WING_PAGE_GENERATION + 2;
    /**
     * The axial block holds acceleration at 394–403 and braking at 404–413. Each direction stores
     * requested centi, model, observed, planning and state, two slots apiece.
     */
    static final int DATA_AXIAL_START = DATA_WING_PAGE_PENDING + 2;
    static final int AXIAL_DIRECTION_SLOTS = 10;
    static final int DATA_AXIAL_RESPONSE = DATA_AXIAL_START + AXIAL_DIRECTION_SLOTS * 2;
    /**
     * Total slot count, 416. The constructor registers this many data slots and clientData is
     * sized to match.
     */
    static final int DATA_COUNT = DATA_AXIAL_RESPONSE + 2;

    /**
     * Null on the client; getDataValue uses this to choose between live computation and the
     * received clientData.
     */
    private final FlightControlComputerBlockEntity blockEntity;
    /**
     * Filled only through ComputerDataSlot.set as synced values arrive, and read only when there
     * is no block entity.
     */
    private final int[] clientData = new int[DATA_COUNT];
    private boolean fixedWingPageActive;
    /**
     * Incremented on every cruise refresh and sent through DATA_WING_PAGE_GENERATION, so the
     * screen can tell a new request from an old one.
     */
    private int fixedWingPageGeneration;
    /**
     * The cruise height captured when the current request was made. It is used both to look up the
     * result and to build the unavailable placeholder.
     */
    private int fixedWingPageHeight = 128;
    private long fixedWingPageRequestedTick;
    private long fixedWingPageDeadline;
    /**
     * Identifier returned by the block entity for the outstanding cruise preview, used for both
     * lookup and cancellation.
     */
    private long cruisePageRequestId;
    private FixedWingPagePerformance fixedWingPagePerformance;
    private FixedWingCruise.Estimate fixedWingPageCruise;
    /**
     * Shared placeholder used when the performance result is missing or timed out, so getDataValue
     * never reads a null page.
     */
    private static final FixedWingPagePerformance EMPTY_WING_PAGE =
            FixedWingPagePerformance.unavailable();

    /**
     * Transitions only on a real change, so a repeated activation does not restart the requests
     * and a repeated deactivation does not cancel twice.
     */
    public void setFixedWingPageActive(boolean active) {
        if (blockEntity == null || active == fixedWingPageActive) return;
        fixedWingPageActive = active;
        // Activation starts both estimates. Deactivation cancels the cruise preview only; the
        // minimum estimate request has no cancellation here.
        if (active) refreshFixedWingPage();
        else blockEntity.cancelFixedWingCruisePreview(cruisePageRequestId);
    }

    /**
     * Does nothing unless the page is active on the server. A refresh always restarts the cruise
     * preview as well, through refreshFixedWingCruise.
     */
    public void refreshFixedWingPage() {
        if (!fixedWingPageActive || blockEntity == null) return;
        // Clearing the result makes the pending flag report bit 1 until pollFixedWingPageSnapshot
        // finds the answer for the newly recorded tick.
        fixedWingPagePerformance = null;
        // The tick is stored because the performance result is later looked up by this same tick.
        fixedWingPageRequestedTick = blockEntity.getFixedWingPreviewTick();
        blockEntity.requestFixedWingMinimumEstimate(fixedWingPageRequestedTick);
        refreshFixedWingCruise();
    }

    /**
     * Replaces any outstanding cruise request with a new one and starts a fresh timeout window.
     */
    public void refreshFixedWingCruise() {
        if (!fixedWingPageActive || blockEntity == null) return;
        // Cancels before issuing the new request, so that at most one cruise preview per menu is
        // outstanding from these calls.
        blockEntity.cancelFixedWingCruisePreview(cruisePageRequestId);
        fixedWingPageGeneration++;
        fixedWingPageCruise = null;
        fixedWingPageHeight = blockEntity.getFixedWingCruiseHeight();
        // The deadline is 200 preview ticks after the request. Once it passes,
        // pollFixedWingPageSnapshot stops waiting and fills in placeholders.
        fixedWingPageDeadline = blockEntity.getFixedWingPreviewTick() + 200L;
        cruisePageRequestId = blockEntity.requestFixedWingCruisePreview();
    }

    /// Picks up pending fixed-wing page results from the block entity. Once the deadline passes, results still missing are
    /// replaced with unavailable placeholders and the cruise preview is cancelled.
    void pollFixedWingPageSnapshot() {
        if (!fixedWingPageActive || blockEntity == null) return;
        // Each result is fetched only while still null, so once it is obtained, later polls keep
        // the same result until a refresh clears it.
        if (fixedWingPagePerformance == null) {
            fixedWingPagePerformance = blockEntity.getFixedWingPagePerformance(fixedWingPageRequestedTick);
        }
        if (fixedWingPageCruise == null) {
            fixedWingPageCruise = blockEntity.getFixedWingCruisePageResult(
                    cruisePageRequestId, fixedWingPageHeight);
        }
        // The deadline check runs after the fetch attempts, so a result that arrives on the
        // deadline tick is still used instead of the placeholder.
        if (blockEntity.getFixedWingPreviewTick() >= fixedWingPageDeadline) {
            if (fixedWingPagePerformance == null) fixedWingPagePerformance = EMPTY_WING_PAGE;
            if (fixedWingPageCruise == null) {
                fixedWingPageCruise = FixedWingCruise.Estimate.unavailable(fixedWingPageHeight);
                // The preview is cancelled only when the cruise result actually timed out, not
                // when it arrived in time.
                blockEntity.cancelFixedWingCruisePreview(cruisePageRequestId);
            }
        }
    }

    @Override
    public void broadcastChanges() {
        // Polling first means any result that has just arrived is already reflected in the slot
        // values that the base class compares and sends in this same broadcast.
        pollFixedWingPageSnapshot();
        super.broadcastChanges();
    }

    @Override
    public void removed(Player player) {
        // Deactivating the page on close cancels the outstanding cruise preview, so it is not left
        // running for a closed screen.
        setFixedWingPageActive(false);
        super.removed(player);
    }

    /// Creates a client-side menu; its values arrive through the synchronized data slots.
    public FlightControlComputerMenu(int id, Inventory inv) {
        this(id, inv, null);
    }

    /// Creates the server-side menu backed by the block entity.
    public FlightControlComputerMenu(int id, Inventory inv, FlightControlComputerBlockEntity blockEntity) {
        this(id, inv, blockEntity, PlatformHooks.CONTROL_COMPUTER_MENU_TYPE);
    }

    /**
     * Shared by both public constructors. Every data slot delegates to getDataValue or clientData
     * through its index.
     */
    FlightControlComputerMenu(int id, Inventory inv, FlightControlComputerBlockEntity blockEntity, MenuType<?> type) {
        super(type, id);
        this.blockEntity = blockEntity;

        // Slot i is exactly data index i, which is what lets readInt read index and index + 1 as a
        // pair.
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new ComputerDataSlot(i));
        }
    }

    /**
     * On the server, slot DATA_READY always encodes 1. On the client it reads 0 until the first
     * sync arrives, which lets the screen wait for real data.
     */
    public boolean hasServerData() { return readInt(DATA_READY) != 0; }

    /**
     * The server uses the block entity's own position; the client rebuilds it from the three
     * synced coordinate ints.
     */
    public BlockPos getBlockPos() {
        return blockEntity != null
                ? blockEntity.getBlockPos()
                : new BlockPos(readInt(DATA_X), readInt(DATA_Y), readInt(DATA_Z));
    }
    /**
     * The raw synced int is passed through FccSolverIterations.normalize before it is returned.
     */
    public int getSolverIterations() {
        return FccSolverIterations.normalize(readInt(DATA_SOLVER_ITERATIONS));
    }
    public int getMode() { return readInt(DATA_MODE); }
    public int getDebugTarget() { return readInt(DATA_DEBUG_TARGET); }
    public boolean allTestsRan() { return readInt(DATA_ALL_TESTS_RAN) != 0; }
    public int getDebugRunVersion() { return readInt(DATA_DEBUG_RUN_VERSION); }
    public boolean getDebugApplyForces() { return readInt(DATA_DEBUG_APPLY_FORCES) != 0; }

    public int getDebugMaxForceErrIdx() { return readInt(DATA_DEBUG_MAX_FORCE_ERR_IDX); }

    public int getDebugMaxTorqueErrIdx() { return readInt(DATA_DEBUG_MAX_TORQUE_ERR_IDX); }

    /**
     * The slot is filled from the block entity's debugSumMaxThrust bits and narrowed to float
     * precision by storedDoubleData.
     */
    public double getDebugScale() { return readFloat(DATA_DEBUG_SCALE); }

    public int getThrusterCount() { return readInt(DATA_THRUSTER_COUNT); }
    public int getThrusterActiveBits() { return readInt(DATA_THRUSTER_ACTIVE_BITS); }

    public int getMountCount() { return readInt(DATA_MOUNT_COUNT); }

    public int getMountedThrusterCount() { return readInt(DATA_MOUNTED_THRUSTER_COUNT); }

    public int getMountedActiveCount() { return readInt(DATA_MOUNTED_ACTIVE_COUNT); }

    public boolean getWorkDryRun() { return readInt(DATA_WORK_DRY_RUN) != 0; }
    public boolean isWorkingDefaultEnabled() { return readInt(DATA_WORKING_DEFAULT) != 0; }

    public boolean isWorking() { return readInt(DATA_WORKING) != 0; }

    /// Whether the computer takes gravity into account.
    public boolean isConsideringGravity() { return readInt(DATA_CONSIDER_GRAVITY) != 0; }

    public boolean isAfnInstalled() { return readInt(DATA_AFN_INSTALLED) != 0; }

    public FlightControlComputerBlockEntity getServerBlockEntity() { return blockEntity; }

    public double getActualFX() { return readFloat(DATA_ACT_FX); }

    public double getActualFY() { return readFloat(DATA_ACT_FY); }

    public double getActualFZ() { return readFloat(DATA_ACT_FZ); }

    public double getActualTX() { return readFloat(DATA_ACT_TX); }

    public double getActualTY() { return readFloat(DATA_ACT_TY); }

    public double getActualTZ() { return readFloat(DATA_ACT_TZ); }

    public double getAvgForceError() { return readFloat(DATA_AVG_FE); }

    public double getAvgTorqueError() { return readFloat(DATA_AVG_TE); }

    public double getWorkFX() { return readFloat(DATA_WORK_FX); }
    public double getWorkFY() { return readFloat(DATA_WORK_FY); }
    public double getWorkFZ() { return readFloat(DATA_WORK_FZ); }
    public double getWorkTX() { return readFloat(DATA_WORK_TX); }
    public double getWorkTY() { return readFloat(DATA_WORK_TY); }
    public double getWorkTZ() { return readFloat(DATA_WORK_TZ); }

    /**
     * These six values come from the block entity's last allocation result via getWorkActual,
     * which substitutes 0 for missing or non-finite entries.
     */
    public double getWorkActualFX() { return readFloat(DATA_WORK_ACT_FX); }
    public double getWorkActualFY() { return readFloat(DATA_WORK_ACT_FY); }
    public double getWorkActualFZ() { return readFloat(DATA_WORK_ACT_FZ); }
    public double getWorkActualTX() { return readFloat(DATA_WORK_ACT_TX); }
    public double getWorkActualTY() { return readFloat(DATA_WORK_ACT_TY); }
    public double getWorkActualTZ() { return readFloat(DATA_WORK_ACT_TZ); }
    public boolean isSonicBoomEnabled() { return readInt(DATA_SONIC_BOOM_ENABLED) != 0; }
    /**
     * Uses readDouble because these two values are sent as full doubles across four slots, unlike
     * the float-precision values elsewhere.
     */
    public double getSonicBoomSpeedThreshold() { return readDouble(DATA_SONIC_BOOM_SPEED); }
    public double getSonicBoomVolumeMultiplier() { return readDouble(DATA_SONIC_BOOM_VOLUME); }
    public int getCtrlCount() { return readInt(DATA_CTRL_COUNT); }
    public int getCtrlActiveCount() { return readInt(DATA_CTRL_ACTIVE_COUNT); }
    /**
     * Reads the controller's active flag from the first two of its 14 slots. For example,
     * controller 2 starts at 48 + 2 * 14 = 76.
     */
    public boolean isCtrlActive(int i) { return readInt(ctrlBase(i)) != 0; }
    public double getCtrlFX(int i) { return readCtrlFloat(i, 0); }
    public double getCtrlFY(int i) { return readCtrlFloat(i, 1); }
    public double getCtrlFZ(int i) { return readCtrlFloat(i, 2); }
    public double getCtrlTX(int i) { return readCtrlFloat(i, 3); }
    public double getCtrlTY(int i) { return readCtrlFloat(i, 4); }
    public double getCtrlTZ(int i) { return readCtrlFloat(i, 5); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    public int getAllocationPriorityId() { return readInt(DATA_ALLOCATION_PRIORITY); }

    public int getAirframeModeId() { return readInt(DATA_AIRFRAME_MODE); }

    public int getWingTakeoffHeight() { return readInt(DATA_WING_TAKEOFF_HEIGHT); }

    public int getWingApproachHeight() { return readInt(DATA_WING_APPROACH_HEIGHT); }

    public int getWingStopStatus() { return readInt(DATA_WING_STOP_STATUS); }

    public double getWingStopDistance() { return readFloat(DATA_WING_STOP_DISTANCE); }

    public int getWingStabilizationDistance() { return readInt(DATA_WING_STABILIZATION); }

    public int getWingGlideDegrees() { return readInt(DATA_WING_GLIDE); }

    public int getWingLandingPitchDegrees() { return readInt(DATA_WING_LANDING_PITCH); }

    public int getWingClimbDegrees() { return readInt(DATA_WING_CLIMB); }

    public int getWingStatus() { return readInt(DATA_WING_STATUS); }

    public double getWingV1() { return readFloat(DATA_WING_V1); }

    public double getWingVR() { return readFloat(DATA_WING_VR); }

    public int getWingTurnStatus() { return readInt(DATA_WING_TURN_STATUS); }

    public double getWingTurnRadius() { return readFloat(DATA_WING_TURN_RADIUS); }

    public double getWingTurnBankDegrees() { return readFloat(DATA_WING_TURN_BANK); }

    public double getWingOffset() { return readFloat(DATA_WING_OFFSET); }

    public int getCruiseHeight() { return readInt(DATA_CRUISE_HEIGHT); }

    public int getCruiseStatus() { return readInt(DATA_CRUISE_STATUS); }

    public double getCruisePressure() { return readFloat(DATA_CRUISE_PRESSURE); }

    /**
     * Clamps the synced count to 0..4, matching the four bands the layout has room for.
     */
    public int getCruiseBandCount() {
        return Math.max(0, Math.min(4, readInt(DATA_CRUISE_COUNT)));
    }

    /**
     * Bands are addressed as DATA_CRUISE_BANDS + index * 6. Index 1, for example, reads its
     * minimum at 372 and 373.
     */
    public double getCruiseMinimum(int index) {
        return readFloat(DATA_CRUISE_BANDS + index * CRUISE_BAND_SLOTS);
    }

    public double getCruiseMaximum(int index) {
        return readFloat(DATA_CRUISE_BANDS + index * CRUISE_BAND_SLOTS + 2);
    }

    /**
     * The flag sits at offset 4 within the band, after the two float values.
     */
    public boolean isCruiseSearchLimited(int index) {
        return readInt(DATA_CRUISE_BANDS + index * CRUISE_BAND_SLOTS + 4) != 0;
    }
    public int getWingPageGeneration() { return readInt(DATA_WING_PAGE_GENERATION); }

    public int getWingPagePendingFlags() { return readInt(DATA_WING_PAGE_PENDING); }

    /**
     * Braking values sit one whole direction, 10 slots, after the acceleration values.
     */
    private int axialBase(boolean braking) {
        return DATA_AXIAL_START + (braking ? AXIAL_DIRECTION_SLOTS : 0);
    }

    /**
     * The int at offset 0 of the direction is filled from the axial demand's acceleration or
     * braking centi value.
     */
    public int getAxialRequestedCenti(boolean braking) {
        return readInt(axialBase(braking));
    }

    public double getAxialModel(boolean braking) {
        return readFloat(axialBase(braking) + 2);
    }

    public double getAxialObserved(boolean braking) {
        return readFloat(axialBase(braking) + 4);
    }

    public double getAxialPlanning(boolean braking) {
        return readFloat(axialBase(braking) + 6);
    }

    public int getAxialState(boolean braking) {
        return readInt(axialBase(braking) + 8);
    }

    public double getAxialResponse() {
        return readFloat(DATA_AXIAL_RESPONSE);
    }

    /**
     * On the client the position comes from synced slots and any computer block entity there
     * passes. On the server it must be the exact same instance. A squared distance of at most 64
     * keeps the player within 8 blocks of the block's center.
     */
    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        return player.level().getBlockEntity(pos) instanceof FlightControlComputerBlockEntity be
                && (blockEntity == null || be == blockEntity)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * Maps each slot index to its current encoded part. The server checks ranges in a fixed order;
     * sub-slots not matched by any range read as 0.
     */
    private int getDataValue(int index) {
        // Without a block entity this simply returns whatever the sync delivered.
        if (blockEntity == null) return clientData[index];
        // The axial range is checked first because it is the highest block of indices. Each call
        // fetches a fresh evidence snapshot for the part it needs.
        if (index >= DATA_AXIAL_START) {
            FixedWingDemandResponse.Snapshot response = blockEntity.getFixedWingDemandEvidence();
            if (index >= DATA_AXIAL_RESPONSE) {
                return floatData(index, DATA_AXIAL_RESPONSE, response.responseSeconds());
            }
            // Example: index 407 is at or above 404, so it is braking with base 404. It falls past
            // the 404–405 requested pair and lands in 406–407, the model value, as part 1.
            boolean braking = index >= DATA_AXIAL_START + AXIAL_DIRECTION_SLOTS;
            int base = axialBase(braking);
            FixedWingAxialDemand demand = blockEntity.getFixedWingAxialDemand();
            FixedWingDemandResponse.Evidence evidence = braking ? response.braking() : response.acceleration();
            // Each step advances base by two and tests the next pair, so the order here has to
            // match the field order that the axial getters read.
            if (inSlots(index,base,2)) return intData(index,base,braking?demand.brakingCenti():demand.accelerationCenti());
            base += 2;
            if (inSlots(index,base,2)) return floatData(index,base,evidence.modelAchieved());
            base += 2;
            if (inSlots(index,base,2)) return floatData(index,base,evidence.observed());
            base += 2;
            if (inSlots(index,base,2)) return floatData(index,base,evidence.planning());
            base += 2;
            // Offsets 8 and 9 carry the evidence state as its enum ordinal.
            return intData(index,base,evidence.state().ordinal());
        }
        if (inSlots(index, DATA_CRUISE_HEIGHT, 2)) {
            return intData(index, DATA_CRUISE_HEIGHT, blockEntity.getFixedWingCruiseHeight());
        }
        // The generation and pending indices (390–393) are higher than DATA_CRUISE_STATUS, so they
        // must be matched before the cruise branch below. Otherwise they would be read as band
        // data.
        if (inSlots(index, DATA_WING_PAGE_GENERATION, 2)) {
            return intData(index, DATA_WING_PAGE_GENERATION, fixedWingPageGeneration);
        }
        // Bit 1 means the performance result is still outstanding and bit 2 means the cruise
        // result is; both missing gives 3. An inactive page always reports 0.
        if (inSlots(index, DATA_WING_PAGE_PENDING, 2)) {
            int pending = fixedWingPageActive
                    ? (fixedWingPagePerformance == null ? 1 : 0) | (fixedWingPageCruise == null ? 2 : 0)
                    : 0;
            return intData(index, DATA_WING_PAGE_PENDING, pending);
        }
        // Until a cruise result exists, an unavailable estimate at the captured height supplies
        // the status, pressure and empty bands.
        if (index >= DATA_CRUISE_STATUS) {
            FixedWingCruise.Estimate estimate = fixedWingPageCruise == null
                    ? FixedWingCruise.Estimate.unavailable(fixedWingPageHeight) : fixedWingPageCruise;
            if (inSlots(index, DATA_CRUISE_STATUS, 2)) {
                return intData(index, DATA_CRUISE_STATUS, estimate.status().ordinal());
            }
            if (inSlots(index, DATA_CRUISE_PRESSURE, 2)) {
                return floatData(index, DATA_CRUISE_PRESSURE, estimate.pressure());
            }
            if (inSlots(index, DATA_CRUISE_COUNT, 2)) {
                return intData(index, DATA_CRUISE_COUNT, estimate.bands().size());
            }
            // Example: index 375 gives band (375 - 366) / 6 = 1 with base 372, so it falls in
            // 374–375, the maximum, as part 1.
            int band = (index - DATA_CRUISE_BANDS) / CRUISE_BAND_SLOTS;
            int base = DATA_CRUISE_BANDS + band * CRUISE_BAND_SLOTS;
            // Bands beyond what the estimate holds encode as zero minimum, zero maximum and not
            // limited, so unused band slots stay at zero.
            FixedWingCruise.Band value = band < estimate.bands().size()
                    ? estimate.bands().get(band) : new FixedWingCruise.Band(0, 0, false);
            if (inSlots(index, base, 2)) return floatData(index, base, value.minimum());
            if (inSlots(index, base + 2, 2)) return floatData(index, base + 2, value.maximum());
            // Whatever is left of the six-slot band, offsets 4 and 5, is the search-limited flag.
            return intData(index, base + 4, value.searchLimited() ? 1 : 0);
        }
        // The placeholder stands in until the performance result arrives, so turn, stopping and
        // takeoff values read as unavailable rather than failing.
        FixedWingPagePerformance wing = fixedWingPagePerformance == null
                ? EMPTY_WING_PAGE : fixedWingPagePerformance;
        if (inSlots(index, DATA_WING_TURN_STATUS, 2)) {
            return intData(index, DATA_WING_TURN_STATUS, wing.turn().status().ordinal());
        }
        if (inSlots(index, DATA_WING_TURN_RADIUS, 2)) {
            return floatData(index, DATA_WING_TURN_RADIUS, wing.turn().radius());
        }
        if (inSlots(index, DATA_WING_TURN_BANK, 2)) {
            return floatData(index, DATA_WING_TURN_BANK, wing.turn().bankDegrees());
        }
        if (inSlots(index, DATA_WING_STABILIZATION, 2)) {
            return intData(index, DATA_WING_STABILIZATION, blockEntity.getFixedWingStabilizationDistance());
        }
        if (inSlots(index, DATA_WING_STOP_STATUS, 2)) {
            return intData(index, DATA_WING_STOP_STATUS, wing.stopping().status().ordinal());
        }
        if (inSlots(index, DATA_WING_STOP_DISTANCE, 2)) {
            return floatData(index, DATA_WING_STOP_DISTANCE, wing.stopping().distance());
        }
        if (inSlots(index, DATA_WING_GLIDE, 2)) {
            return intData(index, DATA_WING_GLIDE, blockEntity.getFixedWingGlideDegrees());
        }
        if (inSlots(index, DATA_WING_LANDING_PITCH, 2)) {
            return intData(index, DATA_WING_LANDING_PITCH, blockEntity.getFixedWingLandingPitchDegrees());
        }
        if (inSlots(index, DATA_WING_TAKEOFF_HEIGHT, 2)) {
            return intData(index, DATA_WING_TAKEOFF_HEIGHT, blockEntity.getFixedWingFlightHeights().takeoff());
        }
        if (inSlots(index, DATA_WING_APPROACH_HEIGHT, 2)) {
            return intData(index, DATA_WING_APPROACH_HEIGHT, blockEntity.getFixedWingFlightHeights().approach());
        }
        if (inSlots(index, DATA_WING_CLIMB, 2)) {
            return intData(index, DATA_WING_CLIMB, blockEntity.getFixedWingClimbDegrees());
        }
        if (inSlots(index, DATA_WING_STATUS, 2)) {
            return intData(index, DATA_WING_STATUS, wing.performance().status().ordinal());
        }
        if (inSlots(index, DATA_WING_V1, 2)) {
            return floatData(index, DATA_WING_V1, wing.performance().v1());
        }
        if (inSlots(index, DATA_WING_VR, 2)) {
            return floatData(index, DATA_WING_VR, wing.performance().vr());
        }
        if (inSlots(index, DATA_WING_OFFSET, 2)) {
            return floatData(index, DATA_WING_OFFSET, wing.performance().liftCenterOffset());
        }
        if (inSlots(index, DATA_AIRFRAME_MODE, 2)) {
            return intData(index, DATA_AIRFRAME_MODE, blockEntity.getAirframeMode().ordinal());
        }
        if (inSlots(index, DATA_SOLVER_ITERATIONS, 2)) {
            return intData(index, DATA_SOLVER_ITERATIONS, blockEntity.getSolverIterations());
        }
        if (inSlots(index, DATA_ALLOCATION_PRIORITY, 2)) {
            return intData(index, DATA_ALLOCATION_PRIORITY, blockEntity.getAllocationPriority().ordinal());
        }
        // Each slot in the 16-controller range is decoded from the block entity's compact snapshot
        // by getControllerDataValue.
        if (index >= CTRL_DATA_BASE && index < CTRL_DATA_END) return getControllerDataValue(index);
        // This is the only place that writes a nonzero ready flag, so hasServerData turns true
        // once the client has received this slot.
        if (inSlots(index, DATA_READY, 2)) return intData(index, DATA_READY, 1);
        if (inSlots(index, DATA_X, 2)) return intData(index, DATA_X, blockEntity.getBlockPos().getX());
        if (inSlots(index, DATA_Y, 2)) return intData(index, DATA_Y, blockEntity.getBlockPos().getY());
        if (inSlots(index, DATA_Z, 2)) return intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
        if (inSlots(index, DATA_MODE, 2)) return intData(index, DATA_MODE, blockEntity.mode);
        if (inSlots(index, DATA_DEBUG_TARGET, 2)) return intData(index, DATA_DEBUG_TARGET, blockEntity.debugTargetIndex);
        if (inSlots(index, DATA_ALL_TESTS_RAN, 2)) return intData(index, DATA_ALL_TESTS_RAN, blockEntity.allTestsRan ? 1 : 0);
        // These fields hold raw double bits. storedDoubleData reinterprets them and sends them at
        // float precision.
        if (inSlots(index, DATA_ACT_FX, 2)) return storedDoubleData(index, DATA_ACT_FX, blockEntity.debugActualFX);
        if (inSlots(index, DATA_ACT_FY, 2)) return storedDoubleData(index, DATA_ACT_FY, blockEntity.debugActualFY);
        if (inSlots(index, DATA_ACT_FZ, 2)) return storedDoubleData(index, DATA_ACT_FZ, blockEntity.debugActualFZ);
        if (inSlots(index, DATA_ACT_TX, 2)) return storedDoubleData(index, DATA_ACT_TX, blockEntity.debugActualTX);
        if (inSlots(index, DATA_ACT_TY, 2)) return storedDoubleData(index, DATA_ACT_TY, blockEntity.debugActualTY);
        if (inSlots(index, DATA_ACT_TZ, 2)) return storedDoubleData(index, DATA_ACT_TZ, blockEntity.debugActualTZ);
        if (inSlots(index, DATA_AVG_FE, 2)) return storedDoubleData(index, DATA_AVG_FE, blockEntity.debugAvgForceError);
        if (inSlots(index, DATA_AVG_TE, 2)) return storedDoubleData(index, DATA_AVG_TE, blockEntity.debugAvgTorqueError);
        if (inSlots(index, DATA_DEBUG_RUN_VERSION, 2)) return intData(index, DATA_DEBUG_RUN_VERSION, blockEntity.debugRunVersion);
        if (inSlots(index, DATA_WORK_FX, 2)) return storedDoubleData(index, DATA_WORK_FX, blockEntity.workTargetFX);
        if (inSlots(index, DATA_WORK_FY, 2)) return storedDoubleData(index, DATA_WORK_FY, blockEntity.workTargetFY);
        if (inSlots(index, DATA_WORK_FZ, 2)) return storedDoubleData(index, DATA_WORK_FZ, blockEntity.workTargetFZ);
        if (inSlots(index, DATA_WORK_TX, 2)) return storedDoubleData(index, DATA_WORK_TX, blockEntity.workTargetTX);
        if (inSlots(index, DATA_WORK_TY, 2)) return storedDoubleData(index, DATA_WORK_TY, blockEntity.workTargetTY);
        if (inSlots(index, DATA_WORK_TZ, 2)) return storedDoubleData(index, DATA_WORK_TZ, blockEntity.workTargetTZ);
        if (inSlots(index, DATA_CTRL_COUNT, 2)) return intData(index, DATA_CTRL_COUNT, blockEntity.ctrlCount);
        if (inSlots(index, DATA_CTRL_ACTIVE_COUNT, 2)) return intData(index, DATA_CTRL_ACTIVE_COUNT, blockEntity.ctrlDisplayActiveCount);
        if (inSlots(index, DATA_DEBUG_APPLY_FORCES, 2)) return intData(index, DATA_DEBUG_APPLY_FORCES, blockEntity.debugApplyForces ? 1 : 0);
        if (inSlots(index, DATA_DEBUG_MAX_FORCE_ERR_IDX, 2)) return intData(index, DATA_DEBUG_MAX_FORCE_ERR_IDX, blockEntity.debugMaxForceErrIdx);
        if (inSlots(index, DATA_DEBUG_MAX_TORQUE_ERR_IDX, 2)) return intData(index, DATA_DEBUG_MAX_TORQUE_ERR_IDX, blockEntity.debugMaxTorqueErrIdx);
        if (inSlots(index, DATA_DEBUG_SCALE, 2)) return storedDoubleData(index, DATA_DEBUG_SCALE, blockEntity.debugSumMaxThrust);
        if (inSlots(index, DATA_THRUSTER_COUNT, 2)) return intData(index, DATA_THRUSTER_COUNT, blockEntity.getLinkedEngineCountForDisplay());
        if (inSlots(index, DATA_THRUSTER_ACTIVE_BITS, 2)) return intData(index, DATA_THRUSTER_ACTIVE_BITS, blockEntity.getThrusterActiveBitsForDisplay());
        if (inSlots(index, DATA_WORK_DRY_RUN, 2)) return intData(index, DATA_WORK_DRY_RUN, blockEntity.workDryRun ? 1 : 0);
        if (inSlots(index, DATA_WORKING_DEFAULT, 2)) return intData(index, DATA_WORKING_DEFAULT, blockEntity.isWorkingDefaultEnabled() ? 1 : 0);
        if (inSlots(index, DATA_WORKING, 2)) return intData(index, DATA_WORKING, blockEntity.working ? 1 : 0);
        if (inSlots(index, DATA_MOUNT_COUNT, 2)) return intData(index, DATA_MOUNT_COUNT, blockEntity.getLinkedMountCountForDisplay());
        if (inSlots(index, DATA_MOUNTED_THRUSTER_COUNT, 2)) return intData(index, DATA_MOUNTED_THRUSTER_COUNT, blockEntity.getMountedThrusterCountForDisplay());
        if (inSlots(index, DATA_MOUNTED_ACTIVE_COUNT, 2)) return intData(index, DATA_MOUNTED_ACTIVE_COUNT, blockEntity.getActiveMountedThrusterCountForDisplay());
        if (inSlots(index, DATA_WORK_ACT_FX, 2)) return floatData(index, DATA_WORK_ACT_FX, getWorkActual(false, 0));
        if (inSlots(index, DATA_WORK_ACT_FY, 2)) return floatData(index, DATA_WORK_ACT_FY, getWorkActual(false, 1));
        if (inSlots(index, DATA_WORK_ACT_FZ, 2)) return floatData(index, DATA_WORK_ACT_FZ, getWorkActual(false, 2));
        if (inSlots(index, DATA_WORK_ACT_TX, 2)) return floatData(index, DATA_WORK_ACT_TX, getWorkActual(true, 0));
        if (inSlots(index, DATA_WORK_ACT_TY, 2)) return floatData(index, DATA_WORK_ACT_TY, getWorkActual(true, 1));
        if (inSlots(index, DATA_WORK_ACT_TZ, 2)) return floatData(index, DATA_WORK_ACT_TZ, getWorkActual(true, 2));
        if (inSlots(index, DATA_SONIC_BOOM_ENABLED, 2)) return intData(index, DATA_SONIC_BOOM_ENABLED, blockEntity.sonicBoomEnabled ? 1 : 0);
        // The two doubles use four slots each, so inSlots is called with a width of 4 and
        // doubleData picks one of four parts.
        if (inSlots(index, DATA_SONIC_BOOM_SPEED, 4)) return doubleData(index, DATA_SONIC_BOOM_SPEED, blockEntity.sonicBoomSpeedThreshold);
        if (inSlots(index, DATA_SONIC_BOOM_VOLUME, 4)) return doubleData(index, DATA_SONIC_BOOM_VOLUME, blockEntity.sonicBoomVolumeMultiplier);
        if (inSlots(index, DATA_CONSIDER_GRAVITY, 2)) return intData(index, DATA_CONSIDER_GRAVITY, blockEntity.considerGravity ? 1 : 0);
        if (inSlots(index, DATA_AFN_INSTALLED, 2)) return intData(index, DATA_AFN_INSTALLED, PlatformHooks.isAfnInstalled() ? 1 : 0);
        // Indices not matched above, including any unused sub-slots, read as 0.
        return 0;
    }

    /**
     * Maps a menu index to the block entity's snapshot. For example, field 81 gives local 33,
     * controller 2 and subField 5, so component (5 - 2) / 2 = 1, data base 80 and snapshot entry
     * 14 + 1 + 1 = 16, sent as part 1.
     */
    private int getControllerDataValue(int field) {
        int local = field - CTRL_DATA_BASE;
        int controllerIndex = local / CTRL_SLOTS_PER;
        int subField = local % CTRL_SLOTS_PER;
        int menuBase = ctrlBase(controllerIndex);
        // Each controller occupies seven entries in the block entity's snapshot: the active flag and six components.
        int snapshotBase = controllerIndex * 7;
        // Sub-slots 0 and 1 both encode the active flag, which is any nonzero snapshot value.
        if (subField < 2) {
            boolean active = blockEntity.getCtrlDataAt(snapshotBase) != 0L;
            return intData(field, menuBase, active ? 1 : 0);
        }
        // Sub-slots 2–13 pair up into six components in the order FX, FY, FZ, TX, TY, TZ, matching
        // the offsets that readCtrlFloat uses.
        int component = (subField - 2) / 2;
        int dataBase = menuBase + 2 + component * 2;
        long bits = blockEntity.getCtrlDataAt(snapshotBase + 1 + component);
        return storedDoubleData(field, dataBase, bits);
    }

    /**
     * Component i is 0, 1 or 2, and the torque flag picks between the force and torque arrays of
     * the last allocation result.
     */
    private double getWorkActual(boolean torque, int i) {
        AllocationResult r = blockEntity.getLastResult();
        // With no result yet, or with a missing, short or non-finite array entry, the value reads
        // as 0.0 rather than failing.
        if (r == null) return 0.0;
        double[] v = torque ? r.actualTorque() : r.actualForce();
        if (v == null || i < 0 || i >= v.length) return 0.0;
        double x = v[i];
        return Double.isFinite(x) ? x : 0.0;
    }

    /**
     * Both halves go through getDataValue, so on the server they come from one computation each
     * and on the client from clientData.
     */
    private int readInt(int index) {
        return DataSlotCodec.decodeInt(getDataValue(index), getDataValue(index + 1));
    }

    private double readFloat(int index) {
        return DataSlotCodec.decodeFloat(getDataValue(index), getDataValue(index + 1));
    }
    /**
     * Reassembles a double from four consecutive slots, the width used only by the sonic boom
     * values.
     */
    private double readDouble(int index) {
        return DataSlotCodec.decodeDouble(
                getDataValue(index), getDataValue(index + 1),
                getDataValue(index + 2), getDataValue(index + 3));
    }

    /**
     * Skips the two active-flag slots and steps two slots per component.
     */
    private double readCtrlFloat(int controllerIndex, int component) {
        int index = ctrlBase(controllerIndex) + 2 + component * 2;
        return readFloat(index);
    }

    /**
     * field - base selects which part of the encoded value this slot carries, such as 0 or 1 for
     * an int.
     */
    static int intData(int field, int base, int value) {
        return DataSlotCodec.encodeIntPart(value, field - base);
    }

    static int floatData(int field, int base, double value) {
        return DataSlotCodec.encodeFloatPart((float) value, field - base);
    }

    /**
     * Here field - base ranges over 0..3, one part for each of the double's four slots.
     */
    static int doubleData(int field, int base, double value) {
        return DataSlotCodec.encodeDoublePart(value, field - base);
    }

    /**
     * The long is reinterpreted as double bits, then cast to float by floatData, so full double
     * precision does not reach the client.
     */
    private static int storedDoubleData(int field, int base, long bits) {
        return floatData(field, base, Double.longBitsToDouble(bits));
    }

    /**
     * Controller n starts 14 slots after controller n - 1; controller 0 starts at 48.
     */
    private static int ctrlBase(int controllerIndex) {
        return CTRL_DATA_BASE + controllerIndex * CTRL_SLOTS_PER;
    }

    /**
     * The range is half-open, from base up to but not including base + slots.
     */
    private static boolean inSlots(int field, int base, int slots) {
        return field >= base && field < base + slots;
    }

    /**
     * Binds one data index to the menu. The menu sync reads get() on the server and calls set() on
     * the client.
     */
    private final class ComputerDataSlot extends DataSlot {
        private final int index;

        private ComputerDataSlot(int index) {
            this.index = index;
        }

        /**
         * On the server this recomputes from live block entity state on every call.
         */
        @Override
        public int get() {
            return getDataValue(index);
        }

        /**
         * Stores the received part so that the client-side readInt, readFloat and readDouble can
         * reassemble it.
         */
        @Override
        public void set(int value) {
            clientData[index] = value;
        }
    }
}
