/*
 * Backs a screen for a flight control computer's broadcast settings, with two frequency slots, the
 * player's inventory and 32 synced data slots. On the server the menu holds the host block entity,
 * and each data slot computes its value from the host. On the client the host is null, so received
 * values are stored in clientData and the getters decode them from there. Frequency slots never
 * take items from the player: clicks and quick-moves put a one-item copy into them, and clearing
 * just empties the slot.
 */
package ace.flight.block;

import ace.flight.compat.afn.AfnPositionBroadcastStatus;
import ace.flight.compat.afn.FccAfnHost;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class FlightControlComputerAfnMenu extends AbstractContainerMenu {
    /**
     * Menu slots 0 and 1 are the frequency slots, and player slots run from 2 up to 38
     * (exclusive), but only when a player inventory was given.
     */
    public static final int DEVICE_SLOT_COUNT = 2;
    public static final int PLAYER_SLOT_START = DEVICE_SLOT_COUNT;
    public static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 36;

    // Each synced value is split over several data slots: ints take 2, doubles take 4.
    static final int DATA_READY = 0;
    static final int DATA_X = 2;
    static final int DATA_Y = 4;
    static final int DATA_Z = 6;
    static final int DATA_CONFIG_REVISION = 8;
    static final int DATA_ENABLED = 10;
    static final int DATA_STATUS = 12;
    static final int DATA_HAS_POSITION = 14;
    static final int DATA_POSITION_X = 16;
    static final int DATA_POSITION_Y = 20;
    static final int DATA_POSITION_Z = 24;
    static final int DATA_INFINITE_RANGE = 28;
    static final int DATA_POSE = 30;
    /**
     * Total data slots, with the last pair at 30 and 31; for example, the X position double fills
     * slots 16 to 19.
     */
    static final int DATA_COUNT = 32;

    @Nullable
    private final FccAfnHost blockEntity;
    private final Container frequencyItems;
    /**
     * Written only through AfnDataSlot.set and read only when there is no host; it starts as all
     * zeros until the server syncs.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Without a host, the position and every status value come from synced data.
     */
    public FlightControlComputerAfnMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public FlightControlComputerAfnMenu(int containerId, Inventory playerInventory, @Nullable FccAfnHost blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.CONTROL_COMPUTER_AFN_MENU_TYPE);
    }

    FlightControlComputerAfnMenu(
            int containerId,
            Inventory playerInventory,
            @Nullable FccAfnHost blockEntity,
            MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // With no host, a local two-slot container backs the frequency slots so the slot layout
        // still matches the server's.
        this.frequencyItems = blockEntity != null ? blockEntity.getAfnFrequencyItems() : new SimpleContainer(DEVICE_SLOT_COUNT);
        this.addSlot(new AfnFrequencySlot(this.frequencyItems, 0, 93, 86));
        this.addSlot(new AfnFrequencySlot(this.frequencyItems, 1, 121, 86));

        if (playerInventory != null) {
            // Adds the main inventory, player indices 9 to 35; for row 1, column 2 that is index
            // 20, drawn at x 70, y 195.
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 9; column++) {
                    this.addSlot(new Slot(playerInventory,
                            column + row * 9 + 9,
                            34 + column * 18,
                            177 + row * 18));
                }
            }
            // Hotbar indices 0 to 8 go in a row below, at y 237.
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(playerInventory, column, 34 + column * 18, 237));
            }
        }

        // Data slots are added in order, so the menu's data slot i always carries index i of the
        // encoded layout.
        for (int i = 0; i < DATA_COUNT; i++) {
            this.addDataSlot(new AfnDataSlot(i));
        }
    }

    /**
     * The server always encodes 1 here, so the client reports true only once the ready pair has
     * been synced.
     */
    public boolean hasServerData() {
        return this.readInt(DATA_READY) != 0;
    }

    public BlockPos getBlockPos() {
        if (this.blockEntity != null) {
            return this.blockEntity.getBlockPos();
        }
        return new BlockPos(this.readInt(DATA_X),
                this.readInt(DATA_Y),
                this.readInt(DATA_Z));
    }

    public int getConfigRevision() {
        return this.readInt(DATA_CONFIG_REVISION);
    }

    public boolean isBroadcastEnabled() {
        return this.readInt(DATA_ENABLED) != 0;
    }

    public boolean isPose() {
        return this.readInt(DATA_POSE) != 0;
    }

    public boolean isInfiniteRange() {
        return this.readInt(DATA_INFINITE_RANGE) != 0;
    }

    /**
     * Any decoded ordinal outside the enum's range falls back to ERROR rather than throwing.
     */
    public AfnPositionBroadcastStatus getBroadcastStatus() {
        int ordinal = this.readInt(DATA_STATUS);
        AfnPositionBroadcastStatus[] values = AfnPositionBroadcastStatus.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AfnPositionBroadcastStatus.ERROR;
    }

    public boolean hasBroadcastPosition() {
        return this.readInt(DATA_HAS_POSITION) != 0;
    }

    public double getBroadcastPositionX() {
        return this.readDouble(DATA_POSITION_X);
    }

    public double getBroadcastPositionY() {
        return this.readDouble(DATA_POSITION_Y);
    }

    public double getBroadcastPositionZ() {
        return this.readDouble(DATA_POSITION_Z);
    }

    @Nullable
    public FccAfnHost getServerBlockEntity() {
        return this.blockEntity;
    }

    @Override
    public void clicked(int slotIndex, int button, ClickType clickType, Player player) {
        if (slotIndex >= 0 && slotIndex < DEVICE_SLOT_COUNT) {
            Slot slot = this.slots.get(slotIndex);
            if (clickType == ClickType.THROW || clickType == ClickType.CLONE) {
                return;
            }
            if (clickType == ClickType.QUICK_MOVE) {
                if (slot.hasItem()) {
                    slot.set(ItemStack.EMPTY);
                }
                return;
            }

            ItemStack carried = this.getCarried();
            if (!carried.isEmpty() && !slot.mayPlace(carried)) {
                return;
            }
            slot.set(carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
            return;
        }
        // Quick-moves from player slots are handled with a single quickMoveStack call instead of
        // the base class's click handling.
        if (clickType == ClickType.QUICK_MOVE) {
            this.quickMoveStack(player, slotIndex);
            return;
        }
        super.clicked(slotIndex, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        if (index < DEVICE_SLOT_COUNT) {
            slot.set(ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }

        ItemStack source = slot.getItem();
        if (!PlatformHooks.isAfnFrequencyStackAllowed(source)) {
            return ItemStack.EMPTY;
        }
        for (int target = 0; target < DEVICE_SLOT_COUNT; target++) {
            Slot frequencySlot = this.slots.get(target);
            if (!frequencySlot.hasItem() && frequencySlot.mayPlace(source)) {
                frequencySlot.set(source.copyWithCount(1));
                break;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client this position comes from the synced X, Y and Z pairs.
        BlockPos pos = this.getBlockPos();
        if (this.blockEntity != null) {
            // On the server, the menu closes if the host was removed, is in another level, or is
            // no longer the block entity at its position.
            if (this.blockEntity.isRemoved() || player.level() != this.blockEntity.getLevel()
                    || player.level().getBlockEntity(pos) != this.blockEntity) {
                return false;
            }
        } else if (!(player.level().getBlockEntity(pos) instanceof FccAfnHost)) {
            return false;
        }
        // 64 is 8 squared, so the player must stay within 8 blocks of the block's center.
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting never draws from frequency slots.
        return !(slot instanceof AfnFrequencySlot) && super.canTakeItemForPickAll(stack, slot);
    }

    /**
     * On the server, finds which field the index falls in and which part of it this is; for
     * example, index 17 lies in 16 to 19, so it returns part 1 of the broadcast X double. Pose is
     * checked before infinite range, but their ranges do not overlap, so the order does not change
     * the result.
     */
    private int getDataValue(int index) {
        FccAfnHost be = this.blockEntity;
        if (be == null) {
            return this.clientData[index];
        }
        if (inSlots(index, DATA_READY, 2)) {
            return intData(index, DATA_READY, 1);
        }
        if (inSlots(index, DATA_X, 2)) {
            return intData(index, DATA_X, be.getBlockPos().getX());
        }
        if (inSlots(index, DATA_Y, 2)) {
            return intData(index, DATA_Y, be.getBlockPos().getY());
        }
        if (inSlots(index, DATA_Z, 2)) {
            return intData(index, DATA_Z, be.getBlockPos().getZ());
        }
        if (inSlots(index, DATA_CONFIG_REVISION, 2)) {
            return intData(index, DATA_CONFIG_REVISION, be.getAfnBroadcastConfigRevision());
        }
        if (inSlots(index, DATA_ENABLED, 2)) {
            return intData(index, DATA_ENABLED, be.isAfnBroadcastEnabled() ? 1 : 0);
        }
        if (inSlots(index, DATA_STATUS, 2)) {
            return intData(index, DATA_STATUS, be.getAfnBroadcastStatus().ordinal());
        }
        if (inSlots(index, DATA_HAS_POSITION, 2)) {
            return intData(index, DATA_HAS_POSITION, be.hasAfnBroadcastPosition() ? 1 : 0);
        }
        if (inSlots(index, DATA_POSITION_X, 4)) {
            return doubleData(index, DATA_POSITION_X, be.getAfnBroadcastPositionX());
        }
        if (inSlots(index, DATA_POSITION_Y, 4)) {
            return doubleData(index, DATA_POSITION_Y, be.getAfnBroadcastPositionY());
        }
        if (inSlots(index, DATA_POSITION_Z, 4)) {
            return doubleData(index, DATA_POSITION_Z, be.getAfnBroadcastPositionZ());
        }
        if (inSlots(index, DATA_POSE, 2)) {
            return intData(index, DATA_POSE, be.isAfnBroadcastPose() ? 1 : 0);
        }
        if (inSlots(index, DATA_INFINITE_RANGE, 2)) {
            return intData(index, DATA_INFINITE_RANGE, be.isAfnBroadcastInfiniteRange() ? 1 : 0);
        }
        return 0;
    }

    /**
     * Reads the two consecutive parts and decodes them; this works on both sides because
     * getDataValue picks the host or clientData.
     */
    private int readInt(int baseIndex) {
        return DataSlotCodec.decodeInt(this.getDataValue(baseIndex), this.getDataValue(baseIndex + 1));
    }

    /**
     * Doubles use four consecutive parts, from baseIndex to baseIndex + 3.
     */
    private double readDouble(int baseIndex) {
        return DataSlotCodec.decodeDouble(this.getDataValue(baseIndex),
                this.getDataValue(baseIndex + 1),
                this.getDataValue(baseIndex + 2),
                this.getDataValue(baseIndex + 3));
    }

    /**
     * index - baseIndex is the part number, 0 or 1 for ints and 0 to 3 for doubles.
     */
    private static int intData(int index, int baseIndex, int value) {
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private static int doubleData(int index, int baseIndex, double value) {
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    /**
     * A half-open range, so baseIndex + count is the next field's start.
     */
    private static boolean inSlots(int index, int baseIndex, int count) {
        return index >= baseIndex && index < baseIndex + count;
    }

    /**
     * Links one encoded index to the menu. The server reads it through get so it can send changes,
     * and the client fills clientData through set.
     */
    private final class AfnDataSlot extends DataSlot {
        private final int index;

        private AfnDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return FlightControlComputerAfnMenu.this.getDataValue(this.index);
        }

        @Override
        public void set(int value) {
            FlightControlComputerAfnMenu.this.clientData[this.index] = value;
        }
    }

    /**
     * Takes only stacks that PlatformHooks allows and holds at most one item. mayPickup returns
     * false, so the player cannot take items out of it.
     */
    private static final class AfnFrequencySlot extends Slot {
        private AfnFrequencySlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return PlatformHooks.isAfnFrequencyStackAllowed(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }
    }
}
