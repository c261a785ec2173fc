/*
 * Container menu that mirrors a HUD projector's settings and live attitude to the client through
 * vanilla data slots. On the server the menu holds the block entity, and each ProjectorDataSlot
 * reads a live fragment from it. On the client the menu is built without one, and the slots only
 * store what arrives into clientData. Every int spans two consecutive slots and every double four,
 * encoded and decoded by DataSlotCodec, so the getters read the same way on both sides.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class HudProjectorMenu extends AbstractContainerMenu {
    /**
     * Slot layout: ready 0-1, X/Y/Z 2-7, height 8-11, attitude flag 12-13, pitch 14-17, roll
     * 18-21, depth 22-25, speed 26-29, yaw 30-33, facing 34-35, scale 36-39 and lock flag 40-41,
     * for 42 slots in all. A new field needs a base past 41 and a larger count.
     */
    private static final int DATA_COUNT = 42;
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_PROJECTION_HEIGHT = 8;
    private static final int DATA_ATTITUDE_READY = 12;
    private static final int DATA_PITCH = 14;
    private static final int DATA_ROLL = 18;
    private static final int DATA_PROJECTION_DEPTH = 22;
    private static final int DATA_SPEED = 26;
    private static final int DATA_YAW = 30;
    private static final int DATA_BODY_FORWARD = 34;
    private static final int DATA_HUD_SCALE = 36;
    private static final int DATA_FORWARD_DIRECTION_LOCKED = 40;

    private final HudProjectorBlockEntity blockEntity;
    /**
     * Client-side store filled by ProjectorDataSlot.set. It is not read on the server, where
     * values come straight from the block entity.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Client constructor. With no block entity every getter reads clientData, which is all zeros
     * until values arrive, so hasServerData returns false until then.
     */
    public HudProjectorMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public HudProjectorMenu(int containerId, Inventory playerInventory, HudProjectorBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.HUD_PROJECTOR_MENU_TYPE);
    }

    HudProjectorMenu(int containerId, Inventory playerInventory, HudProjectorBlockEntity blockEntity, MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < clientData.length; i++) {
            // One slot per fragment index, added in index order so server and client slot numbers
            // line up.
            addDataSlot(new ProjectorDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        // On the client this is 0,0,0 until the position fragments arrive.
        return new BlockPos(getIntValue(DATA_X), getIntValue(DATA_Y), getIntValue(DATA_Z));
    }

    public double getProjectionHeight() {
        return getDoubleValue(DATA_PROJECTION_HEIGHT);
    }

    public double getProjectionDepth() {
        return getDoubleValue(DATA_PROJECTION_DEPTH);
    }

    public double getHudScale() {
        return getDoubleValue(DATA_HUD_SCALE);
    }

    /** 当前设置的机体机头方向。 */
    public BodyForwardFacing getBodyForwardFacing() {
        return BodyForwardFacing.fromControlIndex(getIntValue(DATA_BODY_FORWARD));
    }

    public boolean hasAttitudeData() {
        return getIntValue(DATA_ATTITUDE_READY) != 0;
    }

    public double getPitch() {
        return getDoubleValue(DATA_PITCH);
    }

    public double getRoll() {
        return getDoubleValue(DATA_ROLL);
    }

    public double getYaw() {
        return getDoubleValue(DATA_YAW);
    }

    public double getSpeed() {
        return getDoubleValue(DATA_SPEED);
    }

    /**
     * 方块实体的设置是否已同步到客户端。
     */
    public boolean hasServerData() {
        return getIntValue(DATA_READY) != 0;
    }

    public boolean isForwardDirectionLocked() {
        return getIntValue(DATA_FORWARD_DIRECTION_LOCKED) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while a HUD projector still sits at the synced position and the player is within 8
        // blocks of its centre, which is a squared distance of 64.
        BlockPos blockPos = getBlockPos();
        return player.level().getBlockEntity(blockPos) instanceof HudProjectorBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5D, blockPos.getY() + 0.5D, blockPos.getZ() + 0.5D) <= 64.0D;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) {
            // Client path: returns the raw fragment as received.
            return clientData[index];
        }

        // Server path: each index falls into its field's range, and intData or doubleData picks
        // fragment index minus base. For example, index 10 yields fragment 2 of the projection
        // height. Unmapped indices return 0.
        return switch (index) {
            // The ready flag is 1 whenever a block entity is present, which the client reads as
            // the settings having arrived.
            case DATA_READY, DATA_READY + 1 -> intData(index, DATA_READY, 1);
            case DATA_X, DATA_X + 1 -> intData(index, DATA_X, blockEntity.getBlockPos().getX());
            case DATA_Y, DATA_Y + 1 -> intData(index, DATA_Y, blockEntity.getBlockPos().getY());
            case DATA_Z, DATA_Z + 1 -> intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
            case DATA_PROJECTION_HEIGHT, DATA_PROJECTION_HEIGHT + 1,
                    DATA_PROJECTION_HEIGHT + 2, DATA_PROJECTION_HEIGHT + 3
            -> doubleData(index, DATA_PROJECTION_HEIGHT, blockEntity.projectionHeight);
            case DATA_ATTITUDE_READY, DATA_ATTITUDE_READY + 1 ->
                    intData(index, DATA_ATTITUDE_READY, blockEntity.hasAttitudeData ? 1 : 0);
            case DATA_PITCH, DATA_PITCH + 1, DATA_PITCH + 2, DATA_PITCH + 3 ->
                    doubleData(index, DATA_PITCH, blockEntity.displayedPitch);
            case DATA_ROLL, DATA_ROLL + 1, DATA_ROLL + 2, DATA_ROLL + 3 ->
                    doubleData(index, DATA_ROLL, blockEntity.displayedRoll);
            case DATA_PROJECTION_DEPTH, DATA_PROJECTION_DEPTH + 1,
                    DATA_PROJECTION_DEPTH + 2, DATA_PROJECTION_DEPTH + 3 ->
                    doubleData(index, DATA_PROJECTION_DEPTH, blockEntity.projectionDepth);
            case DATA_SPEED, DATA_SPEED + 1, DATA_SPEED + 2, DATA_SPEED + 3 ->
                    doubleData(index, DATA_SPEED, blockEntity.displayedSpeed);
            case DATA_YAW, DATA_YAW + 1, DATA_YAW + 2, DATA_YAW + 3 ->
                    doubleData(index, DATA_YAW, blockEntity.displayedYaw);
            case DATA_BODY_FORWARD, DATA_BODY_FORWARD + 1 ->
                    intData(index, DATA_BODY_FORWARD, blockEntity.bodyForwardFacing.controlIndex());
            case DATA_HUD_SCALE, DATA_HUD_SCALE + 1,
                    DATA_HUD_SCALE + 2, DATA_HUD_SCALE + 3 ->
                    doubleData(index, DATA_HUD_SCALE, blockEntity.hudScale);
            case DATA_FORWARD_DIRECTION_LOCKED, DATA_FORWARD_DIRECTION_LOCKED + 1 ->
                    intData(index, DATA_FORWARD_DIRECTION_LOCKED, blockEntity.isForwardDirectionLocked() ? 1 : 0);
            default -> 0;
        };
    }

    private int getIntValue(int baseIndex) {
        // Reassembles the two fragments starting at baseIndex.
        return DataSlotCodec.decodeInt(
                getDataValue(baseIndex),
                getDataValue(baseIndex + 1)
        );
    }

    private double getDoubleValue(int baseIndex) {
        // Reassembles the four fragments starting at baseIndex, in order.
        return DataSlotCodec.decodeDouble(
                getDataValue(baseIndex),
                getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2),
                getDataValue(baseIndex + 3)
        );
    }

    private static int intData(int index, int baseIndex, int value) {
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private static int doubleData(int index, int baseIndex, double value) {
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    /**
     * Connects one fragment index to vanilla syncing. The server polls get to detect changes, and
     * set stores incoming values on the client.
     */
    private final class ProjectorDataSlot extends DataSlot {
        private final int index;

        private ProjectorDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return getDataValue(index);
        }

        @Override
        public void set(int value) {
            clientData[index] = value;
        }
    }
}
