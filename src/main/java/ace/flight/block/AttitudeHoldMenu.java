/*
 * Server-side and client-side menu for the attitude hold block, carrying the block entity's
 * position, gains, mode, facing, displayed attitude and flags to the client through container data
 * slots. Each int value spans two consecutive slots and each double four, split and rejoined by
 * DataSlotCodec. On the server each slot is computed on demand from the live block entity. On the
 * client, where no block entity is passed, incoming values are stored in clientData and every
 * getter decodes from there.
 */
package ace.flight.block;

import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class AttitudeHoldMenu extends AbstractContainerMenu {
    /**
     * Offsets into the slot array. Each constant is the first slot of its field, and the next
     * field starts right after it: DATA_KP at 8 covers slots 8 to 11, so DATA_KD begins at 12.
     */
    static final int DATA_READY = 0;

    static final int DATA_X = 2;

    static final int DATA_Y = 4;

    static final int DATA_Z = 6;

    static final int DATA_KP = 8;

    static final int DATA_KD = 12;

    static final int DATA_MODE = 16;

    static final int DATA_BODY_FORWARD = 18;

    static final int DATA_ATTITUDE_READY = 20;

    static final int DATA_PITCH = 22;

    static final int DATA_YAW = 26;

    static final int DATA_ROLL = 30;

    static final int DATA_DEFAULT_ENABLED = 34;

    static final int DATA_FORWARD_DIRECTION_LOCKED = 36;

    /**
     * Total slot count, one past the second slot of DATA_FORWARD_DIRECTION_LOCKED (36 and 37). A
     * new field must start here and move this count.
     */
    static final int DATA_COUNT = 38;

    private final AttitudeHoldBlockEntity blockEntity;
    /**
     * Raw slot parts received on the client through GainDataSlot.set. They are all zero until the
     * first sync, so hasServerData reads false and getBlockPos gives the origin.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Client-side constructor: with no block entity, every getter decodes from clientData.
     */
    public AttitudeHoldMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public AttitudeHoldMenu(
        int containerId,
        Inventory playerInventory,
        AttitudeHoldBlockEntity blockEntity
    ) {
        this(
            containerId,
            playerInventory,
            blockEntity,
            PlatformHooks.ATTITUDE_HOLD_MENU_TYPE
        );
    }

    AttitudeHoldMenu(
        int containerId,
        Inventory playerInventory,
        AttitudeHoldBlockEntity blockEntity,
        MenuType<?> menuType
    ) {
        // One GainDataSlot is added per index in order, so the slot number equals the layout index
        // on both sides.
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < clientData.length; i++) {
            addDataSlot(new GainDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(getIntValue(DATA_X), getIntValue(DATA_Y), getIntValue(DATA_Z));
    }

    public double getKp() {
        return getDoubleValue(DATA_KP);
    }

    public double getKd() {
        return getDoubleValue(DATA_KD);
    }

    public AttitudeHoldMode getMode() {
        return AttitudeHoldMode.fromControlIndex(getIntValue(DATA_MODE));
    }

    public BodyForwardFacing getBodyForwardFacing() {
        return BodyForwardFacing.fromControlIndex(getIntValue(DATA_BODY_FORWARD));
    }

    public boolean hasAttitudeData() {
        return getIntValue(DATA_ATTITUDE_READY) != 0;
    }

    public boolean getDefaultEnabled() {
        return getIntValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public boolean isForwardDirectionLocked() {
        return getIntValue(DATA_FORWARD_DIRECTION_LOCKED) != 0;
    }

    public double getPitch() {
        return getDoubleValue(DATA_PITCH);
    }

    public double getYaw() {
        return getDoubleValue(DATA_YAW);
    }

    public double getRoll() {
        return getDoubleValue(DATA_ROLL);
    }

    public boolean hasServerData() {
        return getIntValue(DATA_READY) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The position comes from the block entity on the server and from synced slots on the
        // client. The menu stays open only while an attitude hold block entity is still there and
        // the squared distance to the block centre is at most 64, that is 8 blocks.
        BlockPos blockPos = getBlockPos();
        return player.level().getBlockEntity(blockPos) instanceof AttitudeHoldBlockEntity
            && player.distanceToSqr(
                blockPos.getX() + 0.5,
                blockPos.getY() + 0.5,
                blockPos.getZ() + 0.5
            ) <= 64.0;
    }

    /**
     * On the server, the case whose slot range contains the index picks the field and encodes part
     * (index minus base), so index 13 yields part 1 of kd. Values are read at call time, so
     * changes show on the next poll. Indices outside the layout give 0.
     */
    private int getDataValue(int index) {
        if (blockEntity == null) {
            return clientData[index];
        }
        return switch (index) {
            // These slots always encode 1 on the server, which is what makes hasServerData true on
            // the client once synced.
            case DATA_READY, DATA_READY + 1 -> intData(index, DATA_READY, 1);
            case DATA_X, DATA_X + 1 ->
                intData(index, DATA_X, blockEntity.getBlockPos().getX());
            case DATA_X + 2, DATA_Y + 1 ->
                intData(index, DATA_Y, blockEntity.getBlockPos().getY());
            case DATA_Z, DATA_Z + 1 ->
                intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
            case DATA_KP, DATA_KP + 1, DATA_KP + 2, DATA_KP + 3 ->
                doubleData(index, DATA_KP, blockEntity.kp);
            case DATA_KD, DATA_KD + 1, DATA_KD + 2, DATA_KD + 3 ->
                doubleData(index, DATA_KD, blockEntity.kd);
            case DATA_MODE, DATA_MODE + 1 ->
                intData(index, DATA_MODE, blockEntity.mode.controlIndex());
            case DATA_BODY_FORWARD, DATA_BODY_FORWARD + 1 ->
                intData(
                    index,
                    DATA_BODY_FORWARD,
                    blockEntity.bodyForwardFacing.controlIndex()
                );
            case DATA_ATTITUDE_READY, DATA_ATTITUDE_READY + 1 ->
                intData(
                    index,
                    DATA_ATTITUDE_READY,
                    blockEntity.hasDisplayedAttitude ? 1 : 0
                );
            case DATA_PITCH, DATA_PITCH + 1, DATA_PITCH + 2, DATA_PITCH + 3 ->
                doubleData(index, DATA_PITCH, blockEntity.displayedPitch);
            case DATA_YAW, DATA_YAW + 1, DATA_YAW + 2, DATA_YAW + 3 ->
                doubleData(index, DATA_YAW, blockEntity.displayedYaw);
            case DATA_ROLL, DATA_ROLL + 1, DATA_ROLL + 2, DATA_ROLL + 3 ->
                doubleData(index, DATA_ROLL, blockEntity.displayedRoll);
            case DATA_DEFAULT_ENABLED, DATA_DEFAULT_ENABLED + 1 ->
                intData(
                    index,
                    DATA_DEFAULT_ENABLED,
                    blockEntity.defaultEnabled ? 1 : 0
                );
            case DATA_FORWARD_DIRECTION_LOCKED, DATA_FORWARD_DIRECTION_LOCKED + 1 ->
                intData(
                    index,
                    DATA_FORWARD_DIRECTION_LOCKED,
                    blockEntity.isForwardDirectionLocked() ? 1 : 0
                );
            default -> 0;
        };
    }

    private int getIntValue(int baseIndex) {
        // baseIndex must be a field's first slot, or parts from neighbouring fields are mixed
        // together.
        return decodeIntData(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double getDoubleValue(int baseIndex) {
        return decodeDoubleData(
            getDataValue(baseIndex),
            getDataValue(baseIndex + 1),
            getDataValue(baseIndex + 2),
            getDataValue(baseIndex + 3)
        );
    }

    static int intData(int index, int baseIndex, int value) {
        // The part number is the offset from the field's first slot: 0 or 1 for ints, 0 to 3 for
        // doubles.
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    static int doubleData(int index, int baseIndex, double value) {
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    private static int decodeIntData(int part0, int part1) {
        return DataSlotCodec.decodeInt(part0, part1);
    }

    private static double decodeDoubleData(
        int part0,
        int part1,
        int part2,
        int part3
    ) {
        return DataSlotCodec.decodeDouble(part0, part1, part2, part3);
    }

    /**
     * get is polled on the server to detect and send changes, and it is recomputed each time. set
     * stores the client's incoming value. Only get consults the block entity, so a set on the
     * server side does not change what the getters return.
     */
    private final class GainDataSlot extends DataSlot {
        private final int index;

        private GainDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            clientData[index] = value;
        }
    }
}
