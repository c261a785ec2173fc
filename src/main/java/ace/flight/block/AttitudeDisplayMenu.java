/*
 * Carries an attitude display's position and settings to the client through 24 integer data slots.
 * On the server the menu holds the block entity, and each slot computes its part on demand from
 * the live fields. On the client the block entity is null, and slots return whatever the sync
 * wrote into clientData. Ints take two slots and doubles four, split by DataSlotCodec and put back
 * together by the getters.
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

public class AttitudeDisplayMenu extends AbstractContainerMenu {
    /**
     * Base slot indices: ints use base and base+1, doubles base to base+3. The ranges sit back to
     * back from 0 to 23, so DATA_COUNT must stay one past the last double's final slot.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_HEIGHT = 8;
    private static final int DATA_SCALE = 12;
    private static final int DATA_SHOW_GROUND_PLANE = 16;
    private static final int DATA_SHOW_AXES = 18;
    private static final int DATA_GP_HEIGHT = 20;
    private static final int DATA_COUNT = 24;

    private final AttitudeDisplayBlockEntity blockEntity;
    /**
     * Client-side copy of the synced slot values, indexed like the layout above.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public AttitudeDisplayMenu(int containerId, Inventory playerInventory) {
        // Client-side constructor: with no block entity, every read comes from clientData.
        this(containerId, playerInventory, null);
    }

    public AttitudeDisplayMenu(int containerId, Inventory playerInventory, AttitudeDisplayBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.ATTITUDE_DISPLAY_MENU_TYPE);
    }

    AttitudeDisplayMenu(int containerId, Inventory playerInventory, AttitudeDisplayBlockEntity blockEntity, MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // Slots are added in index order, so a slot's position in the menu matches its layout
        // index on both sides.
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new DisplayDataSlot(i));
        }
    }

    public boolean hasServerData() {
        // The server always reports 1 here, while a client reads 0 until the first sync arrives.
        // This lets a screen ignore the all-zero values it has before then.
        return getIntValue(DATA_READY) != 0;
    }

    public BlockPos getBlockPos() {
        return new BlockPos(getIntValue(DATA_X), getIntValue(DATA_Y), getIntValue(DATA_Z));
    }

    public double getDisplayHeight() {
        return getDoubleValue(DATA_HEIGHT);
    }

    public double getDisplayScale() {
        return getDoubleValue(DATA_SCALE);
    }

    public boolean isShowGroundPlane() {
        return getIntValue(DATA_SHOW_GROUND_PLANE) != 0;
    }

    public boolean isShowAxes() {
        return getIntValue(DATA_SHOW_AXES) != 0;
    }

    public double getGroundPlaneHeight() {
        return getDoubleValue(DATA_GP_HEIGHT);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On a client that has not synced yet, the decoded position is 0,0,0. The 64.0 limit is a
        // squared distance, which is 8 blocks from the block centre.
        BlockPos pos = getBlockPos();
        return player.level().getBlockEntity(pos) instanceof AttitudeDisplayBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    // Each value is spread over consecutive data slots; the server encodes parts, the client reads its synced copy.
    private int getDataValue(int index) {
        if (blockEntity == null) return clientData[index];
        return switch (index) {
            // index - base picks the part. For example, slot 5 falls under DATA_Y and yields part
            // 1 of the Y coordinate.
            case DATA_READY, DATA_READY + 1 -> intData(index, DATA_READY, 1);
            case DATA_X, DATA_X + 1 -> intData(index, DATA_X, blockEntity.getBlockPos().getX());
            case DATA_Y, DATA_Y + 1 -> intData(index, DATA_Y, blockEntity.getBlockPos().getY());
            case DATA_Z, DATA_Z + 1 -> intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
            case DATA_HEIGHT, DATA_HEIGHT + 1, DATA_HEIGHT + 2, DATA_HEIGHT + 3 ->  doubleData(index, DATA_HEIGHT, blockEntity.displayHeight);
            case DATA_SCALE, DATA_SCALE + 1, DATA_SCALE + 2, DATA_SCALE + 3 ->  doubleData(index, DATA_SCALE, blockEntity.displayScale);
            case DATA_SHOW_GROUND_PLANE, DATA_SHOW_GROUND_PLANE + 1 -> intData(index, DATA_SHOW_GROUND_PLANE,  blockEntity.showGroundPlane ? 1 : 0);
            case DATA_SHOW_AXES, DATA_SHOW_AXES + 1 -> intData(index, DATA_SHOW_AXES,  blockEntity.showAxes ? 1 : 0);
            case DATA_GP_HEIGHT, DATA_GP_HEIGHT + 1, DATA_GP_HEIGHT + 2, DATA_GP_HEIGHT + 3 ->  doubleData(index, DATA_GP_HEIGHT, blockEntity.groundPlaneHeight);
            // Every index from 0 to 23 is covered above, so only indices outside the layout read
            // 0.
            default -> 0;
        };
    }

    private int getIntValue(int baseIndex) {
        // The two parts are passed in slot order, matching encodeIntPart parts 0 and 1.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double getDoubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(getDataValue(baseIndex), getDataValue(baseIndex + 1), getDataValue(baseIndex + 2), getDataValue(baseIndex + 3));
    }

    private static int intData(int index, int baseIndex, int value) {
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private static int doubleData(int index, int baseIndex, double value) {
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    private final class DisplayDataSlot extends DataSlot {
        private final int index;
        DisplayDataSlot(int index) { this.index = index; }
        @Override public int get() { return getDataValue(index); }
        /**
         * Only the client copy is written. On the server, get never reads clientData, so writes
         * there have no visible effect.
         */
        @Override public void set(int value) { AttitudeDisplayMenu.this.clientData[index] = value; }
    }
}
