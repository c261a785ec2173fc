/*
 * Syncs a thruster's reverse setting from server to client through a menu with no item slots, only
 * five integers: ready flag, x, y, z and reverse-allowed. Each integer is split across two data
 * slots. With a block entity the slots are computed live from it; the client-side constructor
 * passes null, so reads come from clientData as synced values arrive through set. stillValid
 * reuses the synced position to recheck the thruster and the player's distance.
 */
package ace.flight.block;

import ace.flight.api.IFCCThruster;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GyroscopicPropellerMenu extends AbstractContainerMenu {
    /**
     * Each constant is the first index of a pair of slots, and the odd index after it holds the
     * second part of the same int; that is why they step by 2 and DATA_COUNT is 10.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_ALLOW_REVERSE = 8;
    private static final int DATA_COUNT = 10;

    private final BlockEntity blockEntity;
    /**
     * Holds the raw per-slot parts received on the client and starts zeroed until synced values
     * arrive.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public GyroscopicPropellerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public GyroscopicPropellerMenu(int containerId, Inventory playerInventory, BlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.GYROSCOPIC_PROPELLER_MENU_TYPE);
    }

    GyroscopicPropellerMenu(int containerId, Inventory playerInventory, BlockEntity blockEntity,
                            MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;

        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new GyroDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    public boolean isReverseAllowed() {
        return intValue(DATA_ALLOW_REVERSE) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots exist, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        return player.level().getBlockEntity(pos) instanceof IFCCThruster thruster
                && thruster.supportsFCCReverseConfig()
                && thruster.isFCCLinked()
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) {
            return clientData[index];
        }

        IFCCThruster thruster = blockEntity instanceof IFCCThruster linkedThruster ? linkedThruster : null;
        // Maps an odd slot to its pair's base; for example, index 5 gives base 4 (DATA_Y) with
        // part 1, so both halves encode the same y coordinate.
        int baseIndex = index - (index % 2);
        int value = switch (baseIndex) {
            // Ready is 1 only for a thruster that supports reverse config; any other block entity
            // yields 0 for both flags.
            case DATA_READY -> thruster != null && thruster.supportsFCCReverseConfig() ? 1 : 0;
            case DATA_X -> blockEntity.getBlockPos().getX();
            case DATA_Y -> blockEntity.getBlockPos().getY();
            case DATA_Z -> blockEntity.getBlockPos().getZ();
            case DATA_ALLOW_REVERSE -> thruster != null && thruster.isFCCReverseAllowed() ? 1 : 0;
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private final class GyroDataSlot extends DataSlot {
        private final int index;

        GyroDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            // Only feeds clientData; on the server getDataValue ignores it and keeps reading the
            // block entity.
            clientData[index] = value;
        }
    }
}
