/*
 * Shows ten integer settings of a trail creator block entity to the client through container data
 * slots, and passes button clicks from the client back to the block entity. On the server the menu
 * wraps the block entity's own ContainerData, so the game's slot sync copies its live values to
 * the client. On the client there is no block entity, so a local ten-slot SimpleContainerData
 * receives the synced values. Each getter reads a fixed slot index, and slots 8 and 9 count as
 * true when nonzero.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class AerodynamicTrailCreatorMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final AerodynamicTrailCreatorBlockEntity blockEntity;

    /**
     * Client-side constructor: the buffer is not read, and the null block entity makes the menu
     * use local slots, which start at zero until the server syncs them.
     */
    public AerodynamicTrailCreatorMenu(final int containerId, final Inventory inventory, final RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory, (AerodynamicTrailCreatorBlockEntity)null);
    }

    public AerodynamicTrailCreatorMenu(final int containerId, final Inventory inventory, final AerodynamicTrailCreatorBlockEntity blockEntity) {
        super(PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        if (blockEntity != null) {
            this.access = ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos());
            this.data = blockEntity.data();
        } else {
            this.access = ContainerLevelAccess.NULL;
            this.data = new SimpleContainerData(10);
        }
        // Throws if the data has fewer than ten slots, since the getters read indexes 0 to 9.
        this.checkContainerDataCount(this.data, 10);
        this.addDataSlots(this.data);
    }

    public int lengthTenths() {
        return this.data.get(0);
    }

    public int thicknessTenths() {
        return this.data.get(1);
    }

    public int red() {
        return this.data.get(2);
    }

    public int green() {
        return this.data.get(3);
    }

    public int blue() {
        return this.data.get(4);
    }

    public int alpha() {
        return this.data.get(5);
    }

    public int minSpeedTenths() {
        return this.data.get(6);
    }

    public int densityPercent() {
        return this.data.get(7);
    }

    public boolean defaultEnabled() {
        return this.data.get(8) != 0;
    }

    public boolean active() {
        return this.data.get(9) != 0;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int buttonId) {
        // The client copy has no block entity, so it rejects every click, and negative ids are
        // rejected on both sides.
        if (this.blockEntity == null || buttonId < 0) {
            return false;
        }

        // Color buttons use their own id range; all other ids must be in the plain settings range.
        final boolean colorButton = buttonId >= 16777216
            && buttonId <= 33554431;
        // Accepted ids are 0 to 5095 and 16777216 to 33554431. For example, 5096 is rejected and
        // 16777216 goes to the block entity.
        if (!colorButton && buttonId > 5095) {
            return false;
        }

        this.blockEntity.adjustFromButton(buttonId);
        // Sends the changed slot values to viewing clients now, instead of waiting for the next
        // regular sync.
        this.broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        // The menu is invalid while the block reference is still null; otherwise the vanilla check
        // tests the block and the player's distance at the stored position.
        return PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BLOCK != null
            && stillValid(this.access, player, PlatformHooks.AERODYNAMIC_TRAIL_CREATOR_BLOCK);
    }
}
