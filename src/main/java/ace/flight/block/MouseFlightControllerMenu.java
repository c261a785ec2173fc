/*
 * Container menu for the mouse flight controller. It sends the controller's position, flags,
 * body-forward index and 28 tuning doubles to the client through 128 data slots. On the server it
 * holds the block entity, and value() computes each slot from live fields. On the client it has no
 * block entity, so ControllerDataSlot stores incoming values in clientData and value() returns
 * them. An int takes two slots and a double four, encoded and decoded by DataSlotCodec, so the
 * getters rejoin parts from consecutive slots. The menu has no item slots, so quick-moving always
 * yields an empty stack.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class MouseFlightControllerMenu extends AbstractContainerMenu {
    /**
     * Slot layout: ready 0-1, X 2-3, Y 4-5, Z 6-7, default enabled 8-9, body forward 10-11, then
     * the doubles.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;
    private static final int DATA_BODY_FORWARD = 10;
    private static final int DATA_DOUBLE_BASE = 12;
    private static final int DOUBLE_COUNT = 28;
    /**
     * 12 + 28 * 4 = 124, so the doubles fill slots 12..123 and this flag takes 124-125.
     */
    private static final int DATA_FORWARD_DIRECTION_LOCKED = DATA_DOUBLE_BASE + DOUBLE_COUNT * 4;
    private static final int DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY = DATA_FORWARD_DIRECTION_LOCKED + 2;
    /**
     * 126 + 2 = 128 slots in all.
     */
    private static final int DATA_COUNT = DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY + 2;

    private final MouseFlightControllerBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];

    public MouseFlightControllerMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public MouseFlightControllerMenu(int containerId, Inventory inventory, MouseFlightControllerBlockEntity blockEntity) {
        super(PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < clientData.length; i++) {
            addDataSlot(new ControllerDataSlot(i));
        }
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean isDefaultEnabled() {
        return intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public int getBodyForwardIndex() {
        return intValue(DATA_BODY_FORWARD);
    }

    public boolean isForwardDirectionLocked() {
        return intValue(DATA_FORWARD_DIRECTION_LOCKED) != 0;
    }

    public boolean isRedstoneMaxAngularVelocitySynchronized() {
        return intValue(DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY) != 0;
    }

    /**
     * index runs 0..27 in the order of the switch in doubleData; for example, index 1 reads slots
     * 16..19.
     */
    public double getConfigDouble(int index) {
        int slot = DATA_DOUBLE_BASE + index * 4;
        return DataSlotCodec.decodeDouble(value(slot), value(slot + 1), value(slot + 2), value(slot + 3));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // There is no separate case for a client menu that has not yet received data; it checks
        // whatever position the slots currently decode to.
        BlockPos pos = getBlockPos();
        // Requires a controller that resolves at the synced position, the same instance as the
        // held one when on the server, and the player within 8 blocks (64 squared) of the block
        // center.
        return MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(pos)) != null
            && (blockEntity == null
            || MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(pos)) == blockEntity)
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(value(baseIndex), value(baseIndex + 1));
    }

    private int value(int dataIndex) {
        if (blockEntity == null) {
            return clientData[dataIndex];
        }
        // Tests the ranges in layout order; each branch handles the pair that starts at its
        // constant, so dataIndex minus that constant is part 0 or 1.
        if (dataIndex < DATA_X) {
            // The server always reports 1 here, marking the values as server-sourced.
            return intData(dataIndex, DATA_READY, 1);
        }
        if (dataIndex < DATA_Y) {
            return intData(dataIndex, DATA_X, blockEntity.getBlockPos().getX());
        }
        if (dataIndex < DATA_Z) {
            return intData(dataIndex, DATA_Y, blockEntity.getBlockPos().getY());
        }
        if (dataIndex < DATA_DEFAULT_ENABLED) {
            return intData(dataIndex, DATA_Z, blockEntity.getBlockPos().getZ());
        }
        if (dataIndex < DATA_BODY_FORWARD) {
            return intData(dataIndex, DATA_DEFAULT_ENABLED, blockEntity.defaultEnabled ? 1 : 0);
        }
        if (dataIndex < DATA_DOUBLE_BASE) {
            return intData(dataIndex, DATA_BODY_FORWARD, blockEntity.bodyForwardFacing.controlIndex());
        }
        // Slots 12..123 hold the four parts of each double.
        if (dataIndex < DATA_FORWARD_DIRECTION_LOCKED) {
            return doubleData(dataIndex);
        }
        if (dataIndex < DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY) {
            return intData(dataIndex, DATA_FORWARD_DIRECTION_LOCKED, blockEntity.isForwardDirectionLocked() ? 1 : 0);
        }
        // After the checks above, only slots 126-127 remain.
        return intData(dataIndex, DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY, blockEntity.syncRedstoneMaxAngularVelocity ? 1 : 0);
    }

    private static int intData(int dataIndex, int baseIndex, int dataValue) {
        return DataSlotCodec.encodeIntPart(dataValue, dataIndex - baseIndex);
    }

    private int doubleData(int dataIndex) {
        // relative / 4 picks the field and relative % 4 picks the part. For example, slot 17 gives
        // relative 5, so field 1 (maxAimAngleDegrees), part 1.
        int relative = dataIndex - DATA_DOUBLE_BASE;
        // Indexes outside the double block yield 0 instead of reading a field.
        if (relative < 0 || relative >= DOUBLE_COUNT * 4) {
            return 0;
        }
        double configValue = switch (relative / 4) {
            case 0 -> blockEntity.mouseSensitivity;
            case 1 -> blockEntity.maxAimAngleDegrees;
            case 2 -> blockEntity.pitchKp;
            case 3 -> blockEntity.pitchKd;
            case 4 -> blockEntity.yawKp;
            case 5 -> blockEntity.yawKd;
            case 6 -> blockEntity.rollKp;
            case 7 -> blockEntity.rollKd;
            case 8 -> blockEntity.maxPitchAcceleration;
            case 9 -> blockEntity.maxYawAcceleration;
            case 10 -> blockEntity.maxRollAcceleration;
            case 11 -> blockEntity.maxBankDegrees;
            case 12 -> blockEntity.aggressiveTurnDegrees;
            case 13 -> blockEntity.noseCrosshairDistance;
            case 14 -> blockEntity.maxPitchVelocity;
            case 15 -> blockEntity.maxYawVelocity;
            case 16 -> blockEntity.maxRollVelocity;
            case 17 -> blockEntity.redstonePitchKp;
            case 18 -> blockEntity.redstonePitchKd;
            case 19 -> blockEntity.redstoneYawKp;
            case 20 -> blockEntity.redstoneYawKd;
            case 21 -> blockEntity.redstoneRollKp;
            case 22 -> blockEntity.redstoneRollKd;
            case 23 -> blockEntity.redstoneMaxPitchVelocity;
            case 24 -> blockEntity.redstoneMaxYawVelocity;
            case 25 -> blockEntity.redstoneMaxRollVelocity;
            case 26 -> blockEntity.sableCameraCenterYOffset;
            case 27 -> blockEntity.mouseTargetYOffset;
            // Not reached while relative is in range, since relative / 4 is then at most 27.
            default -> 0.0D;
        };
        return DataSlotCodec.encodeDoublePart(configValue, relative % 4);
    }

    /**
     * Slot bound to one index: get reads through value(), and set, used on the client, stores the
     * received value in clientData.
     */
    private final class ControllerDataSlot extends DataSlot {
        private final int index;

        private ControllerDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return value(index);
        }

        @Override
        public void set(int value) {
            clientData[index] = value;
        }
    }
}
