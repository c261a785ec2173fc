/*
 * A slotless container menu that mirrors one coupler's settings to the client through 30 integer
 * data slots. The server copy holds the block entity, and each slot's get() encodes one part of a
 * live field on demand. The client copy has a null block entity, and set() stores the synced parts
 * in clientData. Ints take two slots and doubles take four, split and rejoined through
 * DataSlotCodec. The public getters share one read path, so both sides decode the same way.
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

public class DistanceCouplerMenu extends AbstractContainerMenu {

    /**
     * Each constant is the first slot of a value: ints use base and base+1, doubles use base to
     * base+3. For example, KP covers 10–13 and KD covers 14–17. MODE ends at slot 29, so
     * DATA_COUNT is 30.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;
    private static final int DATA_KP = 10;
    private static final int DATA_KD = 14;
    private static final int DATA_LOWER = 18;
    private static final int DATA_UPPER = 22;
    private static final int DATA_INVERTED = 26;
    private static final int DATA_MODE = 28;
    private static final int DATA_COUNT = 30;

    private final DistanceCouplerBlockEntity blockEntity;
    /**
     * Client-side buffer, filled only through CouplerDataSlot.set; all values stay 0 until the
     * server syncs them.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public DistanceCouplerMenu(int containerId, Inventory playerInventory) {
        // The client constructor has no block entity, so every read comes from clientData.
        this(containerId, playerInventory, null);
    }

    public DistanceCouplerMenu(int containerId, Inventory playerInventory, DistanceCouplerBlockEntity blockEntity) {
        // The server constructor binds the live block entity and the platform's registered menu
        // type.
        this(containerId, playerInventory, blockEntity, PlatformHooks.DISTANCE_COUPLER_MENU_TYPE);
    }

    DistanceCouplerMenu(int containerId, Inventory playerInventory,
                        DistanceCouplerBlockEntity blockEntity, MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            // One slot per index, added in order, so slot i carries data index i.
            addDataSlot(new CouplerDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        // The position is rebuilt from synced data, which lets the client know which block it is
        // viewing.
        return new BlockPos(getIntValue(DATA_X), getIntValue(DATA_Y), getIntValue(DATA_Z));
    }

    /**
     * The server always encodes 1 here, so on the client a 0 means the synced values have not
     * arrived yet.
     */
    public boolean hasServerData() { return getIntValue(DATA_READY) != 0; }
    public boolean isDefaultEnabled() { return getIntValue(DATA_DEFAULT_ENABLED) != 0; }
    public double getKp() { return getDoubleValue(DATA_KP); }
    public double getKd() { return getDoubleValue(DATA_KD); }
    public double getLowerDistance() { return getDoubleValue(DATA_LOWER); }
    public double getUpperDistance() { return getDoubleValue(DATA_UPPER); }
    public boolean isRangeInverted() { return getIntValue(DATA_INVERTED) != 0; }
    public DistanceCouplerBlockEntity.DistanceMode getDistanceMode() {
        return DistanceCouplerBlockEntity.DistanceMode.byId(getIntValue(DATA_MODE));
    }

    /**
     * With no item slots, shift-clicking never moves anything.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // The menu stays open only while a coupler still exists at the synced position and the
        // player is within 8 blocks (64 is 8 squared) of its centre.
        return player.level().getBlockEntity(pos) instanceof DistanceCouplerBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    private int getDataValue(int index) {
        // A null block entity marks the client copy, which reads only what the server has sent.
        if (blockEntity == null) return clientData[index];
        return switch (index) {
            // Values are read fresh from the block entity on every call. index minus base selects
            // which encoded part this slot carries.
            case DATA_READY, DATA_READY + 1 -> intData(index, DATA_READY, 1);
            case DATA_X, DATA_X + 1 -> intData(index, DATA_X, blockEntity.getBlockPos().getX());
            case DATA_Y, DATA_Y + 1 -> intData(index, DATA_Y, blockEntity.getBlockPos().getY());
            case DATA_Z, DATA_Z + 1 -> intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
            case DATA_DEFAULT_ENABLED, DATA_DEFAULT_ENABLED + 1 ->
                    intData(index, DATA_DEFAULT_ENABLED, blockEntity.defaultEnabled ? 1 : 0);
            case DATA_KP, DATA_KP + 1, DATA_KP + 2, DATA_KP + 3 -> doubleData(index, DATA_KP, blockEntity.kp);
            case DATA_KD, DATA_KD + 1, DATA_KD + 2, DATA_KD + 3 -> doubleData(index, DATA_KD, blockEntity.kd);
            case DATA_LOWER, DATA_LOWER + 1, DATA_LOWER + 2, DATA_LOWER + 3 ->
                    doubleData(index, DATA_LOWER, blockEntity.lowerDistance);
            case DATA_UPPER, DATA_UPPER + 1, DATA_UPPER + 2, DATA_UPPER + 3 ->
                    doubleData(index, DATA_UPPER, blockEntity.upperDistance);
            case DATA_INVERTED, DATA_INVERTED + 1 ->
                    intData(index, DATA_INVERTED, blockEntity.invertedRange ? 1 : 0);
            case DATA_MODE, DATA_MODE + 1 ->
                    intData(index, DATA_MODE, blockEntity.distanceMode.id());
            // Every index from 0 to 29 is mapped, so this branch is reached only for indices
            // outside that range.
            default -> 0;
        };
    }

    private int getIntValue(int baseIndex) {
        // Joins the two synced halves at baseIndex and baseIndex+1 back into one int.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double getDoubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(getDataValue(baseIndex), getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2), getDataValue(baseIndex + 3));
    }

    private static int intData(int index, int baseIndex, int value) {
        // index minus baseIndex gives the part number, 0 or 1, for an int value.
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private static int doubleData(int index, int baseIndex, double value) {
        // index minus baseIndex gives the part number, 0 to 3, for a double value.
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    /**
     * Bridges the menu's data sync: get() feeds the server's change detection from live values,
     * and set() records incoming values on the client.
     */
    private final class CouplerDataSlot extends DataSlot {
        private final int index;

        CouplerDataSlot(int index) {
            this.index = index;
        }

        @Override public int get() { return getDataValue(index); }
        @Override public void set(int value) { clientData[index] = value; }
    }
}
