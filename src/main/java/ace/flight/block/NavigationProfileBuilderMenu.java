/*
 * Server and client sides of a container screen that shows a builder block's position and a live
 * AFN probe reading, and holds two single-item frequency selectors plus the player's inventory.
 * The server instance wraps the block entity and computes each data slot value on demand from it.
 * The client instance has no block entity and reads back what the vanilla data slot sync wrote
 * into clientData. Each int occupies two consecutive data slots and each double four;
 * DataSlotCodec splits and rejoins them, so the getters decode the same way on both sides. The
 * selectors hold one-item copies of clicked stacks, and clicks on them are handled here instead of
 * by the vanilla slot logic.
 */
package ace.flight.block;

import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.compat.afn.AfnVariableSample;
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

public final class NavigationProfileBuilderMenu extends AbstractContainerMenu {

    /**
     * Menu slots 0 and 1 are the frequency selectors; when a player inventory is given, its 36
     * slots follow from index PLAYER_SLOT_START.
     */
    public static final int DEVICE_SLOT_COUNT = 2;
    public static final int PLAYER_SLOT_START = DEVICE_SLOT_COUNT;

    /**
     * Start index of each value in the data slot array. Ints take two slots and the three probe
     * components take four each, so X covers 14 to 17, Y 18 to 21 and Z 22 to 25, which is why
     * DATA_COUNT is 26.
     */
    static final int DATA_READY = 0;
    static final int DATA_X = 2;
    static final int DATA_Y = 4;
    static final int DATA_Z = 6;
    static final int DATA_AFN_INSTALLED = 8;
    static final int DATA_AFN_PROBE_REVISION = 10;
    static final int DATA_AFN_STATUS = 12;
    static final int DATA_AFN_VALUE_X = 14;
    static final int DATA_AFN_VALUE_Y = 18;
    static final int DATA_AFN_VALUE_Z = 22;

    private static final int DATA_COUNT = 26;

    @Nullable
    private final NavigationProfileBuilderBlockEntity blockEntity;
    /**
     * Raw synced values written by BuilderDataSlot.set; getDataValue reads them only when
     * blockEntity is null, that is on the client.
     */
    private final int[] clientData = new int[DATA_COUNT];
    /**
     * On the server this is the block entity's own container, so placing a selector writes
     * straight into the block entity; the client gets its own two-slot container that vanilla slot
     * sync fills.
     */
    private final Container afnProbeItems;
    /**
     * Whether the client screen is showing the AFN page; together with the synced install flag it
     * decides whether the selector and player slots are active on the client.
     */
    private boolean clientAfnPageActive;

    /**
     * Client-side constructor: with no block entity, every displayed value comes from synced data
     * slots.
     */
    public NavigationProfileBuilderMenu(final int containerId, final Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public NavigationProfileBuilderMenu(
        final int containerId,
        final Inventory playerInventory,
        @Nullable final NavigationProfileBuilderBlockEntity blockEntity
    ) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.NAVIGATION_PROFILE_BUILDER_MENU_TYPE);
    }

    /**
     * Takes the menu type explicitly; the public constructors pass the registered type from
     * PlatformHooks.
     */
    NavigationProfileBuilderMenu(
        final int containerId,
        final Inventory playerInventory,
        @Nullable final NavigationProfileBuilderBlockEntity blockEntity,
        final MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        this.afnProbeItems = blockEntity != null
            ? blockEntity.getAfnProbeItems()
            : new SimpleContainer(DEVICE_SLOT_COUNT);

        this.addSlot(new AfnFrequencySlot(this.afnProbeItems, 0, 94, 62));
        this.addSlot(new AfnFrequencySlot(this.afnProbeItems, 1, 122, 62));

        // Main inventory indices 9 to 35 go in three rows of nine from y 181, then hotbar indices
        // 0 to 8 in one row at y 241, giving menu indices 2 to 28 and 29 to 37. With no inventory
        // only the two selector slots exist.
        if (playerInventory != null) {
            for (int row = 0; row < 3; ++row) {
                for (int column = 0; column < 9; ++column) {
                    this.addSlot(new AfnPlayerSlot(
                        playerInventory,
                        column + row * 9 + 9,
                        15 + column * 18,
                        181 + row * 18
                    ));
                }
            }

            for (int column = 0; column < 9; ++column) {
                this.addSlot(new AfnPlayerSlot(playerInventory, column, 15 + column * 18, 241));
            }
        }
        // One data slot per array entry: on the server each reads live values, on the client each
        // stores what arrives.
        for (int index = 0; index < this.clientData.length; ++index) {
            this.addDataSlot(new BuilderDataSlot(index));
        }
    }

    /**
     * On the server the ready value is always 1; on the client it reflects whatever has been
     * synced into clientData.
     */
    public boolean hasServerData() {
        return this.intValue(DATA_READY) != 0;
    }

    public BlockPos getBuilderPos() {
        return new BlockPos(this.intValue(DATA_X), this.intValue(DATA_Y), this.intValue(DATA_Z));
    }

    public BlockPos getBlockPos() {
        return this.getBuilderPos();
    }

    public boolean isAfnInstalled() {
        return this.intValue(DATA_AFN_INSTALLED) != 0;
    }

    public int getAfnProbeRevision() {
        return this.intValue(DATA_AFN_PROBE_REVISION);
    }

    /**
     * Turns the synced ordinal back into a status; an ordinal outside the enum's range reads as
     * ERROR instead of throwing.
     */
    public AfnVariableReceiveStatus getAfnProbeStatus() {
        final int ordinal = this.intValue(DATA_AFN_STATUS);
        final AfnVariableReceiveStatus[] values = AfnVariableReceiveStatus.values();
        return ordinal >= 0 && ordinal < values.length
            ? values[ordinal]
            : AfnVariableReceiveStatus.ERROR;
    }

    /**
     * Component 0, 1 or 2 picks the X, Y or Z double; any other index throws.
     */
    public double getAfnProbeComponent(final int component) {
        return switch (component) {
            case 0 -> this.doubleValue(DATA_AFN_VALUE_X);
            case 1 -> this.doubleValue(DATA_AFN_VALUE_Y);
            case 2 -> this.doubleValue(DATA_AFN_VALUE_Z);
            default ->
                throw new IndexOutOfBoundsException("AFN component outside 0..2: " + component);
        };
    }

    /**
     * Ignored on the server, where slot activity follows only the platform's AFN check.
     */
    public void setClientAfnPageActive(final boolean active) {
        if (this.blockEntity == null) {
            this.clientAfnPageActive = active;
        }
    }

    @Nullable
    public NavigationProfileBuilderBlockEntity getServerBlockEntity() {
        return this.blockEntity;
    }

    @Override
    public void clicked(
        final int slotIndex,
        final int button,
        final ClickType clickType,
        final Player player
    ) {
        // Throwing and middle-click cloning are ignored on a selector, and shift-click empties it.
        // Any other click replaces its content with a one-item copy of the carried stack, or
        // clears it when nothing is carried; the carried stack itself is left unchanged.
        if (slotIndex >= 0 && slotIndex < DEVICE_SLOT_COUNT) {
            final Slot slot = this.slots.get(slotIndex);
            if (clickType == ClickType.THROW || clickType == ClickType.CLONE) {
                return;
            }
            if (clickType == ClickType.QUICK_MOVE) {
                if (slot.hasItem()) {
                    slot.set(ItemStack.EMPTY);
                }
                return;
            }
            final ItemStack carried = this.getCarried();
            // A carried item the slot rejects leaves the selector as it was instead of clearing
            // it.
            if (!carried.isEmpty() && !slot.mayPlace(carried)) {
                return;
            }
            slot.set(carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1));
            return;
        }
        // Shift-click on a player slot runs quickMoveStack once instead of going through the
        // vanilla handling.
        if (clickType == ClickType.QUICK_MOVE) {
            this.quickMoveStack(player, slotIndex);
            return;
        }
        super.clicked(slotIndex, button, clickType, player);
    }

    /**
     * Never moves the clicked stack. A selector is cleared, and a player stack the platform
     * accepts is copied as a single item into the first empty selector that takes it, only while
     * AFN is installed. Every path returns EMPTY.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }

        final Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        if (index < DEVICE_SLOT_COUNT) {
            slot.set(ItemStack.EMPTY);
            return ItemStack.EMPTY;
        }

        if (!PlatformHooks.isAfnInstalled()) {
            return ItemStack.EMPTY;
        }
        final ItemStack source = slot.getItem();
        if (!PlatformHooks.isAfnVariableFrequencyStackAllowed(source)) {
            return ItemStack.EMPTY;
        }
        // With both selectors full nothing is placed; with slot 0 full and slot 1 empty the copy
        // goes to slot 1, and the source stack keeps its full count.
        for (int target = 0; target < DEVICE_SLOT_COUNT; ++target) {
            final Slot frequencySlot = this.slots.get(target);
            if (!frequencySlot.hasItem() && frequencySlot.mayPlace(source)) {
                frequencySlot.set(source.copyWithCount(1));
                break;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) {
        // Keeps double-click collection from pulling items out of the selectors.
        return !(slot instanceof AfnFrequencySlot)
            && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public boolean stillValid(final Player player) {
        final BlockPos pos = this.getBuilderPos();
        if (
            this.blockEntity != null
                && (
                    this.blockEntity.isRemoved()
                        || player.level().getBlockEntity(pos) != this.blockEntity
                )
        ) {
            return false;
        }
        return player.level().getBlockEntity(pos) instanceof NavigationProfileBuilderBlockEntity
            && player.distanceToSqr(
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D
            ) <= 64.0D;
    }

    /**
     * Selector slot that accepts only stacks the platform allows, holds at most one item and
     * refuses pickup, so its content changes only through the menu's clicked and quickMoveStack.
     */
    private final class AfnFrequencySlot extends Slot {

        private AfnFrequencySlot(
            final Container container,
            final int index,
            final int x,
            final int y
        ) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return PlatformHooks.isAfnVariableFrequencyStackAllowed(stack);
        }

        @Override
        public boolean mayPickup(final Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int getMaxStackSize(final ItemStack stack) {
            return 1;
        }

        @Override
        public boolean isActive() {
            // Server side follows the platform's AFN check; client side also needs the AFN page to
            // be showing and the synced install flag set.
            return blockEntity != null
                ? PlatformHooks.isAfnInstalled()
                : clientAfnPageActive && isAfnInstalled();
        }
    }

    private final class AfnPlayerSlot extends Slot {

        private AfnPlayerSlot(
            final Container container,
            final int index,
            final int x,
            final int y
        ) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            // Player inventory slots are shown under the same conditions as the selectors.
            return blockEntity != null
                ? PlatformHooks.isAfnInstalled()
                : clientAfnPageActive && isAfnInstalled();
        }
    }

    /**
     * On the client, returns the synced raw value. On the server, an index inside a probe
     * component's four-slot range encodes that component's double part by its offset; any other
     * index is rounded down to its even base to pick an int, and the offset picks the part. For
     * example index 5 has base 4, so it is part 1 of the builder's Y coordinate, while index 19 is
     * part 1 of the probe's Y component.
     */
    private int getDataValue(final int index) {
        if (this.blockEntity == null) {
            return this.clientData[index];
        }
        if (index >= DATA_AFN_VALUE_X && index < DATA_AFN_VALUE_X + 4) {
            return DataSlotCodec.encodeDoublePart(
                this.afnProbeComponent(0),
                index - DATA_AFN_VALUE_X
            );
        }
        if (index >= DATA_AFN_VALUE_Y && index < DATA_AFN_VALUE_Y + 4) {
            return DataSlotCodec.encodeDoublePart(
                this.afnProbeComponent(1),
                index - DATA_AFN_VALUE_Y
            );
        }
        if (index >= DATA_AFN_VALUE_Z && index < DATA_AFN_VALUE_Z + 4) {
            return DataSlotCodec.encodeDoublePart(
                this.afnProbeComponent(2),
                index - DATA_AFN_VALUE_Z
            );
        }
        final int base = index - (index % 2);
        return DataSlotCodec.encodeIntPart(
            switch (base) {
                case DATA_READY -> 1;
                case DATA_X -> this.blockEntity.getBlockPos().getX();
                case DATA_Y -> this.blockEntity.getBlockPos().getY();
                case DATA_Z -> this.blockEntity.getBlockPos().getZ();
                case DATA_AFN_INSTALLED -> PlatformHooks.isAfnInstalled() ? 1 : 0;
                case DATA_AFN_PROBE_REVISION -> this.blockEntity.getAfnProbeRevision();
                case DATA_AFN_STATUS -> this.blockEntity.getAfnProbeSample().status().ordinal();
                default -> 0;
            },
            index - base
        );
    }

    /**
     * A sample with fewer components than asked for reads as 0.0 for the missing ones.
     */
    private double afnProbeComponent(final int component) {
        final AfnVariableSample sample = this.blockEntity.getAfnProbeSample();
        return component < sample.components().size()
            ? sample.components().get(component)
            : 0.0D;
    }

    /**
     * Decodes the int whose two parts start at base; on the server this recomputes from the block
     * entity instead of reading synced data.
     */
    private int intValue(final int base) {
        return DataSlotCodec.decodeInt(this.getDataValue(base), this.getDataValue(base + 1));
    }

    private double doubleValue(final int base) {
        return DataSlotCodec.decodeDouble(
            this.getDataValue(base),
            this.getDataValue(base + 1),
            this.getDataValue(base + 2),
            this.getDataValue(base + 3)
        );
    }

    /**
     * Bridges one index of the data array to vanilla's data slot sync: get feeds the server side,
     * set stores what the client receives.
     */
    private final class BuilderDataSlot extends DataSlot {

        private final int index;

        private BuilderDataSlot(final int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return NavigationProfileBuilderMenu.this.getDataValue(this.index);
        }

        @Override
        public void set(final int value) {
            NavigationProfileBuilderMenu.this.clientData[this.index] = value;
        }
    }
}
