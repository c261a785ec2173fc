/*
 * Container menu for an integrated sail block entity. It sends the sail's position,
 * default-enabled flag and mode to the client through data slots, and it carries settings changes
 * back to the block entity. The server-side instance reads live values from the block entity. The
 * client-side instance has no block entity and keeps whatever the slots receive in clientData.
 * Each value spans two consecutive slots that DataSlotCodec splits and rejoins, so every DATA_
 * constant is the even first slot of its pair. Writes go through applySettings, which checks the
 * player and the position before changing the block entity and rebroadcasting.
 */
package ace.flight.block;

import ace.flight.physics.IntegratedSailMode;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class IntegratedSailMenu extends AbstractContainerMenu {
    private static final int DATA_X = 0;
    private static final int DATA_Y = 2;
    private static final int DATA_Z = 4;
    private static final int DATA_ENABLED = 6;
    private static final int DATA_MODE = 8;
    private static final int DATA_READY = 10;

    private final IntegratedSailBlockEntity blockEntity;
    /**
     * Six values of two slots each; indexes 0..11 follow the DATA_ layout.
     */
    private final int[] clientData = new int[12];

    public IntegratedSailMenu(int id, Inventory inventory) {
        // Client-side constructor: with no block entity, every read comes from clientData.
        this(id, inventory, null);
    }

    public IntegratedSailMenu(int id, Inventory inventory, IntegratedSailBlockEntity blockEntity) {
        super(PlatformHooks.INTEGRATED_SAIL_MENU_TYPE, id);
        this.blockEntity = blockEntity;
        // Registers one slot per clientData entry, so the slot order equals the index used by
        // data() and by the synced client array.
        for (int i = 0; i < clientData.length; i++) {
            int index = i;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return data(index);
                }

                @Override
                public void set(int value) {
                    clientData[index] = value;
                }
            });
        }
    }

    private int data(int index) {
        if (blockEntity == null) {
            return clientData[index];
        }
        // Rounds down to the even start of the pair: index 5 gives base 4 (Z) and part 1.
        int base = index - index % 2;
        int value = switch (base) {
            case DATA_X -> blockEntity.getBlockPos().getX();
            case DATA_Y -> blockEntity.getBlockPos().getY();
            case DATA_Z -> blockEntity.getBlockPos().getZ();
            case DATA_ENABLED -> blockEntity.getDefaultEnabled() ? 1 : 0;
            case DATA_MODE -> blockEntity.getMode().id();
            // The server always reports 1, so hasServerData on the client becomes true once the
            // synced ready pair arrives.
            case DATA_READY -> 1;
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(value, index - base);
    }

    private int value(int index) {
        // Rejoins the int whose first slot is index from its two parts.
        return DataSlotCodec.decodeInt(data(index), data(index + 1));
    }

    public boolean hasServerData() {
        return value(DATA_READY) != 0;
    }

    public boolean getDefaultEnabled() {
        return value(DATA_ENABLED) != 0;
    }

    public IntegratedSailMode getMode() {
        return IntegratedSailMode.fromId(value(DATA_MODE));
    }

    public BlockPos getBlockPos() {
        return new BlockPos(value(DATA_X), value(DATA_Y), value(DATA_Z));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client menu that has not yet received synced data has no position to check, so it
        // stays open.
        if (blockEntity == null && !hasServerData()) {
            return true;
        }
        BlockPos pos = getBlockPos();
        BlockEntity current = player.level().getBlockEntity(pos);
        // Requires a sail block entity at the synced position that is not removed, is the same
        // instance on the server, and has the player within 8 blocks (64 squared) of its center.
        return current instanceof IntegratedSailBlockEntity
            && !current.isRemoved()
            && (blockEntity == null || current == blockEntity)
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    public void applyDefaultEnabled(Player player, boolean enabled) {
        if (blockEntity != null) {
            // Keeps the current mode; does nothing on the client, where blockEntity is null.
            applySettings(player, enabled, blockEntity.getMode().id());
        }
    }

    public void applySettings(Player player, boolean enabled, int mode) {
        // Unknown mode ids are rejected before any player or position check.
        if (!IntegratedSailMode.valid(mode)) {
            return;
        }
        // The player must have this menu open, still pass stillValid, be allowed to build, not be
        // a spectator and be allowed to interact at the sail's position.
        if (blockEntity == null
            || player.containerMenu != this
            || !stillValid(player)
            || !player.mayBuild()
            || player.isSpectator()
            || !player.level().mayInteract(player, getBlockPos())) {
            return;
        }
        blockEntity.setSettings(enabled, IntegratedSailMode.fromId(mode));
        // Pushes the changed slot values to the viewing client.
        broadcastChanges();
    }
}
