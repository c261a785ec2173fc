/*
 * Server and client sides of a container screen for a navigation terminal, whose slots and click
 * handling come from a NavigationRedstoneEditor. Eight data slots carry a ready flag and the
 * terminal's X, Y and Z, each int split over two slots by DataSlotCodec; the server computes them
 * from its block entity and the client stores what arrives. Clicks go to the editor first and
 * reach vanilla handling only for active slots while the editor's page is not negative. Each
 * broadcast also lets the editor send its own state.
 */
package ace.flight.block;

import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class NavigationTerminalMenu extends AbstractContainerMenu {

    /**
     * Start index of each int in the data slot array; each takes two slots, hence DATA_COUNT 8.
     */
    static final int DATA_READY = 0;
    static final int DATA_X = 2;
    static final int DATA_Y = 4;
    static final int DATA_Z = 6;

    private static final int DATA_COUNT = 8;

    @Nullable
    private final NavigationTerminalBlockEntity blockEntity;
    private final NavigationRedstoneEditor redstoneEditor;

    public NavigationRedstoneEditor redstoneEditor() {
        return this.redstoneEditor;
    }

    private final int[] clientData = new int[DATA_COUNT];

    public NavigationTerminalMenu(final int containerId, final Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public NavigationTerminalMenu(
        final int containerId,
        final Inventory playerInventory,
        @Nullable final NavigationTerminalBlockEntity blockEntity
    ) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.NAVIGATION_TERMINAL_MENU_TYPE);
    }

    NavigationTerminalMenu(
        final int containerId,
        final Inventory playerInventory,
        @Nullable final NavigationTerminalBlockEntity blockEntity,
        final MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // Built with a null block entity on the client; the slots it creates from the player
        // inventory become this menu's slots in the order it yields them.
        this.redstoneEditor = new NavigationRedstoneEditor(blockEntity);
        this.redstoneEditor.slots(playerInventory).forEach(this::addSlot);
        for (int index = 0; index < DATA_COUNT; ++index) {
            this.addDataSlot(new TerminalDataSlot(index));
        }
    }

    public boolean hasServerData() {
        return this.intValue(DATA_READY) != 0;
    }

    public BlockPos getBlockPos() {
        return new BlockPos(this.intValue(DATA_X), this.intValue(DATA_Y), this.intValue(DATA_Z));
    }

    @Nullable
    public NavigationTerminalBlockEntity getServerBlockEntity() {
        return this.blockEntity;
    }

    /**
     * Returning EMPTY ends vanilla's shift-click handling at once, so shift-clicking moves
     * nothing.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        final BlockPos pos = this.getBlockPos();
        if (
            this.blockEntity != null
                && (
                    this.blockEntity.isRemoved()
                        || player.level().getBlockEntity(pos) != this.blockEntity
                )
        ) {
            return false;
        }
        return player.level().getBlockEntity(pos) instanceof NavigationTerminalBlockEntity
            && Sable.HELPER.distanceSquaredWithSubLevels(
                player.level(),
                player.getEyePosition(),
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D
            ) <= 64.0D;
    }

    @Override
    public void broadcastChanges() {
        // The editor broadcasts after the vanilla slot and data sync has run.
        super.broadcastChanges();
        this.redstoneEditor.broadcast();
    }

    @Override
    public void clicked(final int slot, final int button, final ClickType type, final Player player) {
        // Spectators, players out of range and clicks the editor consumes stop here, checked in
        // that order, so the editor never receives a spectator's click.
        if (
            player.isSpectator()
                || !this.stillValid(player)
                || this.redstoneEditor.click(slot, button, type, this.getCarried())
        ) {
            return;
        }
        // Clicks on hidden slots are dropped; out-of-range indices, such as vanilla's negative
        // index for a click outside the window, pass on.
        if (slot >= 0 && slot < this.slots.size() && !this.slots.get(slot).isActive()) {
            return;
        }
        // A negative editor page blocks all remaining vanilla handling.
        if (this.redstoneEditor.page() < 0) {
            return;
        }
        super.clicked(slot, button, type, player);
    }

    @Override
    public boolean canDragTo(final Slot slot) {
        // Drag-splitting skips hidden slots and the editor's ghost slots.
        return slot.isActive()
            && !NavigationRedstoneEditor.ghost(slot)
            && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) {
        // Double-click collection skips the same hidden and ghost slots.
        return slot.isActive()
            && !NavigationRedstoneEditor.ghost(slot)
            && super.canTakeItemForPickAll(stack, slot);
    }

    private final class TerminalDataSlot extends DataSlot {
        private final int index;

        private TerminalDataSlot(final int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return NavigationTerminalMenu.this.getDataValue(this.index);
        }

        @Override
        public void set(final int value) {
            NavigationTerminalMenu.this.clientData[this.index] = value;
        }
    }

    /**
     * The client returns the synced raw value. The server rounds the index down to its even base
     * to pick an int and uses the odd or even offset as the part, so index 7 is part 1 of Z and
     * index 0 is part 0 of the ready value 1.
     */
    private int getDataValue(final int index) {
        if (this.blockEntity == null) {
            return this.clientData[index];
        }

        final int base = index - (index % 2);
        return DataSlotCodec.encodeIntPart(
            switch (base) {
                case DATA_READY -> 1;
                case DATA_X -> this.blockEntity.getBlockPos().getX();
                case DATA_Y -> this.blockEntity.getBlockPos().getY();
                case DATA_Z -> this.blockEntity.getBlockPos().getZ();
                default -> 0;
            },
            index - base
        );
    }

    private int intValue(final int base) {
        return DataSlotCodec.decodeInt(this.getDataValue(base), this.getDataValue(base + 1));
    }
}
