/*
 * Exposes a velocity coupler's settings and the measured body-frame velocity of its rigid body to
 * its screen through container data slots. Ints take two consecutive slots and doubles take four,
 * all split and joined by DataSlotCodec. With a block entity, slot reads compute values live.
 * Gains and velocity limits come from the block entity fields, while the velocity comes from
 * fields that refreshCurrentVelocity sets. Without one, values come from clientData, filled by
 * CouplerDataSlot.set. refreshCurrentVelocity runs at construction and before each
 * broadcastChanges, so sent velocity parts come from the same refresh.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class VelocityCouplerMenu extends AbstractContainerMenu {
    /**
     * The header values are two-slot ints at even indices; from DATA_KP_X the spacing becomes 4
     * because those values are doubles.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;

    /**
     * The doubles are not grouped by kind: each axis has kp, kd and a positive limit, then the
     * three negative limits follow. doubleData's switch relies on this order.
     */
    private static final int DATA_KP_X = 10;
    private static final int DATA_KD_X = 14;
    private static final int DATA_MV_X_POS = 18;
    private static final int DATA_KP_Y = 22;
    private static final int DATA_KD_Y = 26;
    private static final int DATA_MV_Y_POS = 30;
    private static final int DATA_KP_Z = 34;
    private static final int DATA_KD_Z = 38;
    private static final int DATA_MV_Z_POS = 42;
    private static final int DATA_MV_X_NEG = 46;
    private static final int DATA_MV_Y_NEG = 50;
    private static final int DATA_MV_Z_NEG = 54;
    private static final int DATA_FORWARD_FACING = 58;
    private static final int DATA_VELOCITY_READY = 60;
    private static final int DATA_CURRENT_VX = 62;
    private static final int DATA_CURRENT_VY = 66;
    private static final int DATA_CURRENT_VZ = 70;
    private static final int DATA_COUNT = 74;

    private final VelocityCouplerBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];
    /**
     * Set only by refreshCurrentVelocity; they stay false and zero when there is no block entity.
     */
    private boolean velocityReady;
    private double currentVx;
    private double currentVy;
    private double currentVz;

    public VelocityCouplerMenu(int id, Inventory inv) {
        this(id, inv, null);
    }

    public VelocityCouplerMenu(int id, Inventory inv, @Nullable VelocityCouplerBlockEntity blockEntity) {
        this(id, inv, blockEntity, PlatformHooks.VELOCITY_COUPLER_MENU_TYPE);
    }

    VelocityCouplerMenu(int id, Inventory inv,
                        @Nullable VelocityCouplerBlockEntity blockEntity,
                        MenuType<?> menuType) {
        super(menuType, id);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            this.addDataSlot(new CouplerDataSlot(i));
        }
        refreshCurrentVelocity();
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean isDefaultEnabled() {
        return intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    public boolean hasVelocityData() {
        return intValue(DATA_VELOCITY_READY) != 0;
    }

    public double getCurrentVx() {
        return doubleValue(DATA_CURRENT_VX);
    }

    public double getCurrentVy() {
        return doubleValue(DATA_CURRENT_VY);
    }

    public double getCurrentVz() {
        return doubleValue(DATA_CURRENT_VZ);
    }

    public double getKpX() {
        return doubleValue(DATA_KP_X);
    }

    public double getKdX() {
        return doubleValue(DATA_KD_X);
    }

    public double getMaxVxPos() {
        return doubleValue(DATA_MV_X_POS);
    }

    public double getMaxVxNeg() {
        return doubleValue(DATA_MV_X_NEG);
    }

    public double getKpY() {
        return doubleValue(DATA_KP_Y);
    }

    public double getKdY() {
        return doubleValue(DATA_KD_Y);
    }

    public double getMaxVyPos() {
        return doubleValue(DATA_MV_Y_POS);
    }

    public double getMaxVyNeg() {
        return doubleValue(DATA_MV_Y_NEG);
    }

    public double getKpZ() {
        return doubleValue(DATA_KP_Z);
    }

    public double getKdZ() {
        return doubleValue(DATA_KD_Z);
    }

    public double getMaxVzPos() {
        return doubleValue(DATA_MV_Z_POS);
    }

    public double getMaxVzNeg() {
        return doubleValue(DATA_MV_Z_NEG);
    }

    @Nullable
    public BodyForwardFacing getBodyForwardFacing() {
        int encoded = intValue(DATA_FORWARD_FACING);
        // Zero means no facing; any other value is the control index plus one.
        return encoded > 0 ? BodyForwardFacing.fromControlIndex(encoded - 1) : null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        // The velocity must be refreshed before super sends the changed slots, or the client would
        // get last tick's values.
        refreshCurrentVelocity();
        super.broadcastChanges();
    }

    private void refreshCurrentVelocity() {
        if (blockEntity == null) {
            return;
        }

        // The values are reset before the try, so any early return or exception leaves
        // velocityReady false and all three components zero.
        velocityReady = false;
        currentVx = currentVy = currentVz = 0.0;
        try {
            if (blockEntity.getLevel() == null || blockEntity.isRemoved()) {
                return;
            }
            Object bodySubLevel = AttitudeTargetUtil.getContainingSubLevel(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity);
            RigidBodyHandle handle = FlightPhysicsController.getHandle(bodySubLevel);
            // The velocity is read in world space and passed through worldToBody. The same vector
            // is read afterwards as the body-frame velocity.
            Vector3d worldVelocity = handle.getLinearVelocity(new Vector3d());
            AttitudeTargetUtil.worldToBody(bodySubLevel, worldVelocity);
            // If any component is NaN or infinite, nothing is published and the cleared values
            // stand.
            if (!Double.isFinite(worldVelocity.x) || !Double.isFinite(worldVelocity.y) || !Double.isFinite(worldVelocity.z)) {
                return;
            }
            currentVx = worldVelocity.x;
            currentVy = worldVelocity.y;
            currentVz = worldVelocity.z;
            velocityReady = true;
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // The position comes from the synced slots. 64.0 is the squared distance to the block
        // centre, which is 8 blocks.
        return player.level().getBlockEntity(pos) instanceof VelocityCouplerBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0D;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) {
            return clientData[index];
        }

        // Each check picks the range that index falls in, so the order of the checks matters; the
        // index minus the matched base selects the part.
        if (index < DATA_X) return intData(index, DATA_READY, 1);
        if (index < DATA_Y) return intData(index, DATA_X, blockEntity.getBlockPos().getX());
        if (index < DATA_Z) return intData(index, DATA_Y, blockEntity.getBlockPos().getY());
        if (index < DATA_DEFAULT_ENABLED) return intData(index, DATA_Z, blockEntity.getBlockPos().getZ());
        if (index < DATA_KP_X) return intData(index, DATA_DEFAULT_ENABLED, blockEntity.defaultEnabled ? 1 : 0);
        // Indices 10 to 57 are the twelve four-slot doubles.
        if (index < DATA_FORWARD_FACING) return doubleData(index);
        if (index < DATA_VELOCITY_READY) {
            return intData(index, DATA_FORWARD_FACING,
                    blockEntity.getBodyForwardFacing() != null ? blockEntity.getBodyForwardFacing().controlIndex() + 1 : 0);
        }
        if (index < DATA_CURRENT_VX) return intData(index, DATA_VELOCITY_READY, velocityReady ? 1 : 0);
        // The three velocity doubles are picked by range; index 68 lies between 66 and 70, so it
        // is vy, part 2.
        int baseIndex = index < DATA_CURRENT_VY ? DATA_CURRENT_VX : index < DATA_CURRENT_VZ ? DATA_CURRENT_VY : DATA_CURRENT_VZ;
        double value = baseIndex == DATA_CURRENT_VX ? currentVx : baseIndex == DATA_CURRENT_VY ? currentVy : currentVz;
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        // Joins four consecutive slots from baseIndex into one double.
        return DataSlotCodec.decodeDouble(
                getDataValue(baseIndex),
                getDataValue(baseIndex + 1),
                getDataValue(baseIndex + 2),
                getDataValue(baseIndex + 3));
    }

    private static int intData(int dataIndex, int baseIndex, int value) {
        // The part number is the offset of dataIndex from its value's base.
        return DataSlotCodec.encodeIntPart(value, dataIndex - baseIndex);
    }

    private int doubleData(int dataIndex) {
        // Four slots per double, so relative / 4 picks the field and relative % 4 the part. Index
        // 23 gives relative 13, which is field 3 (kpY), part 1.
        int relative = dataIndex - DATA_KP_X;
        double value = switch (relative / 4) {
            case 0 -> blockEntity.kpX;
            case 1 -> blockEntity.kdX;
            case 2 -> blockEntity.maxVxPos;
            case 3 -> blockEntity.kpY;
            case 4 -> blockEntity.kdY;
            case 5 -> blockEntity.maxVyPos;
            case 6 -> blockEntity.kpZ;
            case 7 -> blockEntity.kdZ;
            case 8 -> blockEntity.maxVzPos;
            case 9 -> blockEntity.maxVxNeg;
            case 10 -> blockEntity.maxVyNeg;
            case 11 -> blockEntity.maxVzNeg;
            // Only reached if the index falls outside the twelve doubles, which getDataValue's
            // range checks keep from happening.
            default -> 0.0;
        };
        return DataSlotCodec.encodeDoublePart(value, relative % 4);
    }

    /**
     * Binds one data index to the menu: get reads the current value through getDataValue, and set
     * stores a received value in clientData.
     */
    private final class CouplerDataSlot extends DataSlot {
        private final int index;

        CouplerDataSlot(int index) {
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
