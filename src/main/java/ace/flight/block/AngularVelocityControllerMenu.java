/*
 * Exposes an angular velocity controller's position and two gains to its screen by packing them
 * into 16 synchronized integer data slots. On the server a block entity is present, and every slot
 * is computed live from it whenever the container reads it. On the client the block entity is
 * null, and ControllerDataSlot.set stores the incoming values in clientData, from which the
 * getters read. Each getter reassembles its value from consecutive slots through DataSlotCodec.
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

public class AngularVelocityControllerMenu extends AbstractContainerMenu {
    /**
     * Every int value spans two consecutive slots and every double spans four, so READY uses 0–1,
     * X/Y/Z use 2–3, 4–5 and 6–7, KP uses 8–11 and KD uses 12–15. Each constant is the first slot
     * of its value, so changing one value's width means shifting every later constant and
     * DATA_COUNT.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_KP = 8;
    private static final int DATA_KD = 12;
    private static final int DATA_COUNT = 16;

    private final AngularVelocityControllerBlockEntity blockEntity;
    /**
     * Only read when blockEntity is null. On the server, set still writes here, but getDataValue
     * never consults it.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Client-side constructor: with no block entity, every value comes from clientData as the
     * server syncs it.
     */
    public AngularVelocityControllerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public AngularVelocityControllerMenu(
            int containerId,
            Inventory playerInventory,
            AngularVelocityControllerBlockEntity blockEntity
    ) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.ANGULAR_VELOCITY_CONTROLLER_MENU_TYPE);
    }

    AngularVelocityControllerMenu(
            int containerId,
            Inventory playerInventory,
            AngularVelocityControllerBlockEntity blockEntity,
            MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // Slots are added in index order, so a slot's container position equals its layout index
        // on both sides, which the server-to-client sync relies on.
        for (int i = 0; i < this.clientData.length; i++) {
            this.addDataSlot(new ControllerDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(this.intValue(DATA_X), this.intValue(DATA_Y), this.intValue(DATA_Z));
    }

    public double getKp() {
        return this.doubleValue(DATA_KP);
    }

    public double getKd() {
        return this.doubleValue(DATA_KD);
    }

    /**
     * The server always encodes 1 in the READY slots, so a nonzero value on the client means at
     * least that value has arrived.
     */
    public boolean hasServerData() {
        return this.intValue(DATA_READY) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = this.getBlockPos();
        // A squared distance of 64 keeps the menu open within 8 blocks of the block's centre,
        // measured at the position decoded from the synced slots.
        return player.level().getBlockEntity(pos) instanceof AngularVelocityControllerBlockEntity
                && player.distanceToSqr((double) pos.getX() + 0.5, (double) pos.getY() + 0.5, (double) pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * The range checks cascade from the lowest start index, so each index falls into the first
     * value whose next neighbour starts above it. For example, index 9 fails every check up to
     * DATA_KD (12), so it yields part 9 − 8 = 1 of kp.
     */
    private int getDataValue(int index) {
        if (this.blockEntity == null) {
            return this.clientData[index];
        }
        if (index < DATA_X) {
            return intData(index, DATA_READY, 1);
        }
        if (index < DATA_Y) {
            return intData(index, DATA_X, this.blockEntity.getBlockPos().getX());
        }
        if (index < DATA_Z) {
            return intData(index, DATA_Y, this.blockEntity.getBlockPos().getY());
        }
        if (index < DATA_KP) {
            return intData(index, DATA_Z, this.blockEntity.getBlockPos().getZ());
        }
        if (index < DATA_KD) {
            return doubleData(index, DATA_KP, this.blockEntity.kp);
        }
        return doubleData(index, DATA_KD, this.blockEntity.kd);
    }

    private int intValue(int baseIndex) {
        // The base slot is passed as part 0 and the next slot as part 1, matching the order
        // intData encodes.
        return DataSlotCodec.decodeInt(this.getDataValue(baseIndex), this.getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(
                this.getDataValue(baseIndex),
                this.getDataValue(baseIndex + 1),
                this.getDataValue(baseIndex + 2),
                this.getDataValue(baseIndex + 3)
        );
    }

    private static int intData(int dataIndex, int baseIndex, int value) {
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
            return AngularVelocityControllerMenu.this.getDataValue(this.index);
        }

        @Override
        public void set(int value) {
            AngularVelocityControllerMenu.this.clientData[this.index] = value;
        }
    }
}
