/*
 * Backs a controller screen that has no item slots and passes the controller's state from server
 * to client only through container data slots. On the server the menu holds the block entity, and
 * each slot's value is computed from it every time the slot is read. On the client the block
 * entity is null, so synced slot values are stored in clientData and read back from it. Public
 * getters rebuild position, gains, mode and the redstone flag by joining their slot parts through
 * DataSlotCodec.
 */
package ace.flight.block;

import ace.flight.control.RotationControlMode;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class RotationControllerMenu extends AbstractContainerMenu {
    /**
     * Slot layout: each int spans two slots and each double spans four, so every constant is the
     * first slot of its value and the next constant comes right after its last part.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_KP = 8;
    private static final int DATA_KD = 12;
    private static final int DATA_MODE = 16;
    private static final int DATA_ALLOW_REDSTONE_MODE_SWITCHING = 18;
    private static final int DATA_COUNT = 20;

    private final RotationControllerBlockEntity blockEntity;
    /**
     * Filled only on the client through ControllerDataSlot.set. Every entry stays zero until the
     * server sends it.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public RotationControllerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public RotationControllerMenu(int containerId, Inventory playerInventory, RotationControllerBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.ROTATION_CONTROLLER_MENU_TYPE);
    }

    RotationControllerMenu(
            int containerId,
            Inventory playerInventory,
            RotationControllerBlockEntity blockEntity,
            MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // Registers one slot per index, so get() on the server and set() on the client both use
        // the same layout.
        for (int i = 0; i < clientData.length; i++) {
            addDataSlot(new ControllerDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public double getKp() {
        return doubleValue(DATA_KP);
    }

    public double getKd() {
        return doubleValue(DATA_KD);
    }

    public RotationControlMode getMode() {
        return RotationControlMode.fromControlIndex(intValue(DATA_MODE));
    }

    public boolean allowsRedstoneModeSwitching() {
        return intValue(DATA_ALLOW_REDSTONE_MODE_SWITCHING) != 0;
    }

    /**
     * The server always encodes 1 here, so a nonzero value means at least the ready parts have
     * arrived. Before that, every getter decodes zeros and getBlockPos gives the origin.
     */
    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Uses the synced position, so on the client this stays wrong until the position slots
        // have arrived. 64 is the square of an 8-block reach, measured to the block's centre.
        BlockPos blockPos = getBlockPos();
        return player.level().getBlockEntity(blockPos) instanceof RotationControllerBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64;
    }

    private int getDataValue(int index) {
        // A null block entity marks the client copy of the menu, which only mirrors values it has
        // received.
        if (blockEntity == null) {
            return clientData[index];
        }

        // Range checks in ascending order pick the field, and the index minus the field's base
        // gives the part number. For example, index 10 falls in 8..11, so it encodes part 2 of kp.
        if (index < DATA_X) {
            return intData(index, DATA_READY, 1);
        }
        if (index < DATA_Y) {
            return intData(index, DATA_X, blockEntity.getBlockPos().getX());
        }
        if (index < DATA_Z) {
            return intData(index, DATA_Y, blockEntity.getBlockPos().getY());
        }
        if (index < DATA_KP) {
            return intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
        }
        if (index < DATA_KD) {
            return doubleData(index, DATA_KP, blockEntity.kp);
        }
        if (index < DATA_MODE) {
            return doubleData(index, DATA_KD, blockEntity.kd);
        }
        if (index < DATA_ALLOW_REDSTONE_MODE_SWITCHING) {
            return intData(index, DATA_MODE, blockEntity.mode.controlIndex());
        }
        return intData(index, DATA_ALLOW_REDSTONE_MODE_SWITCHING, blockEntity.allowRedstoneModeSwitching ? 1 : 0);
    }

    private int intValue(int baseIndex) {
        // An int is read from its base slot and the slot after it.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(
                getDataValue(baseIndex),
                getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2),
                getDataValue(baseIndex + 3));
    }

    private static int intData(int dataIndex, int baseIndex, int value) {
        // The part number is the slot's offset from the field's base slot: 0 or 1 for ints, 0 to 3
        // for doubles.
        return DataSlotCodec.encodeIntPart(value, dataIndex - baseIndex);
    }

    private static int doubleData(int dataIndex, int baseIndex, double value) {
        return DataSlotCodec.encodeDoublePart(value, dataIndex - baseIndex);
    }

    private final class ControllerDataSlot extends DataSlot {
        private final int index;

        private ControllerDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Only the client writes here. The server's get() ignores this array and reads the
            // block entity directly.
            clientData[index] = value;
        }
    }
}
