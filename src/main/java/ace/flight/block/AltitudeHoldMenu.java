/*
 * Syncs an altitude hold block entity's settings to the client through 44 integer data slots, with
 * each int spread over 2 slots and each double over 4 by DataSlotCodec. On the server the menu
 * holds the block entity, and each slot computes its encoded part from the live fields when the
 * game reads it for sync. On the client the block entity is null, so values arriving through the
 * slots' set are stored in clientData and read back from there. The getters decode the same slot
 * layout on both sides, which keeps the two in step as long as the index constants agree.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class AltitudeHoldMenu extends AbstractContainerMenu {
    /**
     * Base slot indexes: an int uses base and base + 1, and a double uses base to base + 3. For
     * example, DATA_KP takes slots 8 to 11, so DATA_KD starts at 12, and the last int at 42 ends
     * the layout at DATA_COUNT 44.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_KP = 8;
    private static final int DATA_KD = 12;
    private static final int DATA_DEFAULT_ENABLED = 16;
    private static final int DATA_MODE = 18;
    private static final int DATA_PRESET_ALTITUDE = 20;
    private static final int DATA_HAS_SET_ALTITUDE = 24;
    private static final int DATA_CAPTURE_DELAY = 26;
    private static final int DATA_PRESET_STEP = 30;
    // Server-side target and current altitude mirrored into the menu for display.
    private static final int DATA_DISPLAYED_TARGET_ALTITUDE = 34;
    private static final int DATA_DISPLAYED_ALTITUDE = 38;
    private static final int DATA_HAS_DISPLAYED_ALTITUDE = 42;
    private static final int DATA_COUNT = 44;

    private final AltitudeHoldBlockEntity blockEntity;
    /**
     * Raw slot values from the server, read only when there is no block entity.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public AltitudeHoldMenu(final int containerId, final Inventory playerInventory) {
        this(containerId, playerInventory, (AltitudeHoldBlockEntity) null);
    }

    public AltitudeHoldMenu(final int containerId, final Inventory playerInventory, final AltitudeHoldBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.ALTITUDE_HOLD_MENU_TYPE);
    }

    /**
     * Package-private so that another menu type can reuse this slot layout.
     */
    AltitudeHoldMenu(final int containerId,
                     final Inventory playerInventory,
                     final AltitudeHoldBlockEntity blockEntity,
                     final MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // Slots are added in index order, and that order is how server and client slots are paired
        // during sync.
        for (int i = 0; i < this.clientData.length; i++) {
            this.addDataSlot(new AltitudeDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        // Built from three synced ints, so on the client it reflects the last values received.
        return new BlockPos(this.getIntValue(DATA_X), this.getIntValue(DATA_Y), this.getIntValue(DATA_Z));
    }

    public double getKp() {
        return this.getDoubleValue(DATA_KP);
    }

    public double getKd() {
        return this.getDoubleValue(DATA_KD);
    }

    /**
     * The server-side slots always encode 1 here, which lets the client check whether real values
     * have been received.
     */
    public boolean hasServerData() {
        return this.getIntValue(DATA_READY) != 0;
    }

    public boolean getDefaultEnabled() {
        return this.getIntValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public int getMode() {
        return this.getIntValue(DATA_MODE);
    }

    public double getPresetAltitude() {
        return this.getDoubleValue(DATA_PRESET_ALTITUDE);
    }

    public boolean hasSetAltitude() {
        return this.getIntValue(DATA_HAS_SET_ALTITUDE) != 0;
    }

    public double getHoldCurrentCaptureDelaySeconds() {
        return this.getDoubleValue(DATA_CAPTURE_DELAY);
    }

    public double getPresetAltitudeStep() {
        return this.getDoubleValue(DATA_PRESET_STEP);
    }

    public double getDisplayedTargetAltitude() {
        return this.getDoubleValue(DATA_DISPLAYED_TARGET_ALTITUDE);
    }

    public double getDisplayedAltitude() {
        return this.getDoubleValue(DATA_DISPLAYED_ALTITUDE);
    }

    public boolean hasDisplayedAltitude() {
        return this.getIntValue(DATA_HAS_DISPLAYED_ALTITUDE) != 0;
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        // Uses the synced position: the block entity must still be there, and the player must be
        // within 8 blocks of its centre, since 8 squared is 64.
        final BlockPos pos = this.getBlockPos();
        return player.level().getBlockEntity(pos) instanceof AltitudeHoldBlockEntity
            && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }

    private int getDataValue(final int index) {
        // Client path: the raw slot value stored by AltitudeDataSlot.set is returned.
        if (this.blockEntity == null) {
            return this.clientData[index];
        }
        // Server path: each case encodes one part of a live field, with the part number index -
        // base. For example, index 9 calls doubleData(9, 8, kp) and yields part 1 of kp. Fields
        // are read on every call, so the next sync picks up any change.
        return switch (index) {
            case DATA_READY, DATA_READY + 1 -> intData(index, DATA_READY, 1);
            case DATA_X, DATA_X + 1 -> intData(index, DATA_X, this.blockEntity.getBlockPos().getX());
            case DATA_Y, DATA_Y + 1 -> intData(index, DATA_Y, this.blockEntity.getBlockPos().getY());
            case DATA_Z, DATA_Z + 1 -> intData(index, DATA_Z, this.blockEntity.getBlockPos().getZ());
            case DATA_KP, DATA_KP + 1, DATA_KP + 2, DATA_KP + 3 -> doubleData(index, DATA_KP, this.blockEntity.kp);
            case DATA_KD, DATA_KD + 1, DATA_KD + 2, DATA_KD + 3 -> doubleData(index, DATA_KD, this.blockEntity.kd);
            case DATA_DEFAULT_ENABLED, DATA_DEFAULT_ENABLED + 1 -> intData(index, DATA_DEFAULT_ENABLED, this.blockEntity.defaultEnabled ? 1 : 0);
            case DATA_MODE, DATA_MODE + 1 -> intData(index, DATA_MODE, this.blockEntity.altitudeMode);
            case DATA_PRESET_ALTITUDE, DATA_PRESET_ALTITUDE + 1, DATA_PRESET_ALTITUDE + 2, DATA_PRESET_ALTITUDE + 3 ->
                doubleData(index, DATA_PRESET_ALTITUDE, this.blockEntity.presetAltitude);
            case DATA_HAS_SET_ALTITUDE, DATA_HAS_SET_ALTITUDE + 1 ->
                intData(index, DATA_HAS_SET_ALTITUDE, this.blockEntity.hasSetAltitude ? 1 : 0);
            case DATA_CAPTURE_DELAY, DATA_CAPTURE_DELAY + 1, DATA_CAPTURE_DELAY + 2, DATA_CAPTURE_DELAY + 3 ->
                doubleData(index, DATA_CAPTURE_DELAY, this.blockEntity.holdCurrentCaptureDelaySeconds);
            case DATA_PRESET_STEP, DATA_PRESET_STEP + 1, DATA_PRESET_STEP + 2, DATA_PRESET_STEP + 3 ->
                doubleData(index, DATA_PRESET_STEP, this.blockEntity.presetAltitudeStep);
            case DATA_DISPLAYED_TARGET_ALTITUDE, DATA_DISPLAYED_TARGET_ALTITUDE + 1,
                 DATA_DISPLAYED_TARGET_ALTITUDE + 2, DATA_DISPLAYED_TARGET_ALTITUDE + 3 ->
                doubleData(index, DATA_DISPLAYED_TARGET_ALTITUDE, this.blockEntity.displayedTargetAltitude);
            case DATA_DISPLAYED_ALTITUDE, DATA_DISPLAYED_ALTITUDE + 1,
                 DATA_DISPLAYED_ALTITUDE + 2, DATA_DISPLAYED_ALTITUDE + 3 ->
                doubleData(index, DATA_DISPLAYED_ALTITUDE, this.blockEntity.displayedAltitude);
            case DATA_HAS_DISPLAYED_ALTITUDE, DATA_HAS_DISPLAYED_ALTITUDE + 1 ->
                intData(index, DATA_HAS_DISPLAYED_ALTITUDE, this.blockEntity.hasDisplayedAltitude ? 1 : 0);
            // The cases above cover indexes 0 to 43, so only an out-of-range index reaches this
            // default.
            default -> 0;
        };
    }

    private int getIntValue(final int baseIndex) {
        // Joins the two slots starting at baseIndex back into one int.
        return DataSlotCodec.decodeInt(this.getDataValue(baseIndex), this.getDataValue(baseIndex + 1));
    }

    private double getDoubleValue(final int baseIndex) {
        // Joins the four slots starting at baseIndex back into one double.
        return DataSlotCodec.decodeDouble(
            this.getDataValue(baseIndex),
            this.getDataValue(baseIndex + 1),
            this.getDataValue(baseIndex + 2),
            this.getDataValue(baseIndex + 3)
        );
    }

    private static int intData(final int index, final int baseIndex, final int value) {
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private static int doubleData(final int index, final int baseIndex, final double value) {
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    /**
     * Connects one menu data slot to its index. get returns the server-side encoded part, and set
     * stores incoming values in clientData.
     */
    private final class AltitudeDataSlot extends DataSlot {
        private final int index;

        private AltitudeDataSlot(final int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return AltitudeHoldMenu.this.getDataValue(this.index);
        }

        @Override
        public void set(final int value) {
            AltitudeHoldMenu.this.clientData[this.index] = value;
        }
    }
}
