/*
 * Presents an angular velocity coupler's position, per-axis settings, forward facing and live
 * body-frame angular velocity to its screen through 74 synchronized integer data slots. On the
 * server every slot is encoded live from the block entity and from a velocity snapshot. That
 * snapshot is refreshed in the constructor and again before each broadcastChanges. On the client
 * the block entity is null, so slot values land in clientData and the getters decode them from
 * there through DataSlotCodec.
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

public class AngularVelocityCouplerMenu extends AbstractContainerMenu {
    /**
     * Ints take two slots and doubles four. The layout is: READY 0–1, X/Y/Z 2–7, DEFAULT_ENABLED
     * 8–9, then twelve doubles from 10 to 57 in the order doubleData switches on, followed by
     * FORWARD_FACING 58–59, VELOCITY_READY 60–61 and the three current-velocity doubles 62–73.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;
    private static final int DATA_KP_X = 10;
    private static final int DATA_KD_X = 14;
    private static final int DATA_MW_X_POS = 18;
    private static final int DATA_KP_Y = 22;
    private static final int DATA_KD_Y = 26;
    private static final int DATA_MW_Y_POS = 30;
    private static final int DATA_KP_Z = 34;
    private static final int DATA_KD_Z = 38;
    private static final int DATA_MW_Z_POS = 42;
    private static final int DATA_MW_X_NEG = 46;
    private static final int DATA_MW_Y_NEG = 50;
    private static final int DATA_MW_Z_NEG = 54;
    private static final int DATA_FORWARD_FACING = 58;
    private static final int DATA_VELOCITY_READY = 60;
    private static final int DATA_CURRENT_WX = 62;
    private static final int DATA_CURRENT_WY = 66;
    private static final int DATA_CURRENT_WZ = 70;
    private static final int DATA_COUNT = 74;

    private final AngularVelocityCouplerBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];
    /**
     * These four fields form a server-side snapshot written by refreshCurrentVelocity and encoded
     * by getDataValue. They stay at their defaults on the client.
     */
    private boolean velocityReady;
    private double currentWx;
    private double currentWy;
    private double currentWz;

    public AngularVelocityCouplerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public AngularVelocityCouplerMenu(
            int containerId,
            Inventory playerInventory,
            @Nullable AngularVelocityCouplerBlockEntity blockEntity
    ) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.ANGULAR_VELOCITY_COUPLER_MENU_TYPE);
    }

    AngularVelocityCouplerMenu(
            int containerId,
            Inventory playerInventory,
            @Nullable AngularVelocityCouplerBlockEntity blockEntity,
            MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            this.addDataSlot(new CouplerDataSlot(i));
        }
        // The velocity is captured once here so the first sync already carries a reading, or the
        // not-ready flag if the read fails.
        this.refreshCurrentVelocity();
    }

    public BlockPos getBlockPos() {
        return new BlockPos(this.intValue(DATA_X), this.intValue(DATA_Y), this.intValue(DATA_Z));
    }

    public boolean isDefaultEnabled() {
        return this.intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public boolean hasServerData() {
        return this.intValue(DATA_READY) != 0;
    }

    public boolean hasVelocityData() {
        return this.intValue(DATA_VELOCITY_READY) != 0;
    }

    public double getCurrentWx() {
        return this.doubleValue(DATA_CURRENT_WX);
    }

    public double getCurrentWy() {
        return this.doubleValue(DATA_CURRENT_WY);
    }

    public double getCurrentWz() {
        return this.doubleValue(DATA_CURRENT_WZ);
    }

    public double getKpX() {
        return this.doubleValue(DATA_KP_X);
    }

    public double getKdX() {
        return this.doubleValue(DATA_KD_X);
    }

    public double getMaxWxPos() {
        return this.doubleValue(DATA_MW_X_POS);
    }

    public double getMaxWxNeg() {
        return this.doubleValue(DATA_MW_X_NEG);
    }

    public double getKpY() {
        return this.doubleValue(DATA_KP_Y);
    }

    public double getKdY() {
        return this.doubleValue(DATA_KD_Y);
    }

    public double getMaxWyPos() {
        return this.doubleValue(DATA_MW_Y_POS);
    }

    public double getMaxWyNeg() {
        return this.doubleValue(DATA_MW_Y_NEG);
    }

    public double getKpZ() {
        return this.doubleValue(DATA_KP_Z);
    }

    public double getKdZ() {
        return this.doubleValue(DATA_KD_Z);
    }

    public double getMaxWzPos() {
        return this.doubleValue(DATA_MW_Z_POS);
    }

    public double getMaxWzNeg() {
        return this.doubleValue(DATA_MW_Z_NEG);
    }

    public @Nullable BodyForwardFacing getBodyForwardFacing() {
        int encoded = this.intValue(DATA_FORWARD_FACING);
        // The encoded value is the facing's control index plus one, with 0 meaning no facing. For
        // example, control index 2 syncs as 3 and decodes back to fromControlIndex(2).
        return encoded > 0 ? BodyForwardFacing.fromControlIndex(encoded - 1) : null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        // The snapshot is refreshed before the superclass compares and sends slot values, so each
        // broadcast carries the current velocity.
        this.refreshCurrentVelocity();
        super.broadcastChanges();
    }

    private void refreshCurrentVelocity() {
        if (this.blockEntity == null) {
            return;
        }

        // The values are reset first, so every early return or caught failure below leaves
        // velocityReady false and the velocity at zero.
        this.velocityReady = false;
        this.currentWx = 0.0;
        this.currentWy = 0.0;
        this.currentWz = 0.0;

        if (this.blockEntity.getLevel() == null || this.blockEntity.isRemoved()) {
            return;
        }

        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                    this.blockEntity.getLevel(),
                    this.blockEntity.getBlockPos(),
                    this.blockEntity
            );
            RigidBodyHandle handle = FlightPhysicsController.getHandle(subLevel);
            // The handle reports angular velocity in the world frame, and worldToBody converts it
            // in place to the sub-level's body axes.
            Vector3d velocity = handle.getAngularVelocity(new Vector3d());
            AttitudeTargetUtil.worldToBody(subLevel, velocity);
            // Non-finite components are discarded, leaving velocityReady false, so the screen
            // never receives NaN or infinite values.
            if (!Double.isFinite(velocity.x) || !Double.isFinite(velocity.y) || !Double.isFinite(velocity.z)) {
                return;
            }

            this.currentWx = velocity.x;
            this.currentWy = velocity.y;
            this.currentWz = velocity.z;
            this.velocityReady = true;
        } catch (Exception ignored) {
            // Leave the velocity marked as unavailable when the SubLevel can't be read.
        }
    }

    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = this.getBlockPos();
        // The screen stays open within 8 blocks of the block's centre, since 64 is the squared
        // distance limit.
        return player.level().getBlockEntity(pos) instanceof AngularVelocityCouplerBlockEntity
                && player.distanceToSqr((double) pos.getX() + 0.5, (double) pos.getY() + 0.5, (double) pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * As with the controller menu, the checks cascade so each index lands in the first range whose
     * upper bound exceeds it. The part number is the offset from that range's start.
     */
    private int getDataValue(int index) {
        if (this.blockEntity == null) {
            return this.clientData[index];
        }

        if (index < DATA_X) {
            return intData(index, DATA_READY, 1);
        }
        if (index < DATA_Y) {
            return intData(index, DATA_X, this.blockEntity.getBlockPos().getX());
        }
        if (index < DATA_Z) {
            return intData(index, DATA_Y, this.blockEntity.getBlockPos().getY());
        }
        if (index < DATA_DEFAULT_ENABLED) {
            return intData(index, DATA_Z, this.blockEntity.getBlockPos().getZ());
        }
        if (index < DATA_KP_X) {
            return intData(index, DATA_DEFAULT_ENABLED, this.blockEntity.defaultEnabled ? 1 : 0);
        }
        // Indices 10 to 57 cover the twelve tuning doubles, which doubleData maps to their fields
        // by offset.
        if (index < DATA_FORWARD_FACING) {
            return this.doubleData(index);
        }
        if (index < DATA_VELOCITY_READY) {
            // Null facing encodes as 0, and any other facing as its control index plus one, so 0
            // stays free to mean absent.
            return intData(index, DATA_FORWARD_FACING, this.blockEntity.getBodyForwardFacing() == null
                    ? 0
                    : this.blockEntity.getBodyForwardFacing().controlIndex() + 1);
        }
        if (index < DATA_CURRENT_WX) {
            return intData(index, DATA_VELOCITY_READY, this.velocityReady ? 1 : 0);
        }
        // Picks whichever of the three velocity doubles the index falls in. For example, index 67
        // is not below 66 but is below 70, so its base is 66, it reads currentWy and it yields
        // part 1.
        int baseIndex = index < DATA_CURRENT_WY ? DATA_CURRENT_WX : index < DATA_CURRENT_WZ ? DATA_CURRENT_WY : DATA_CURRENT_WZ;
        double value = baseIndex == DATA_CURRENT_WX ? this.currentWx : baseIndex == DATA_CURRENT_WY ? this.currentWy : this.currentWz;
        return DataSlotCodec.encodeDoublePart(value, index - baseIndex);
    }

    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(this.getDataValue(baseIndex), this.getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        return DataSlotCodec.decodeDouble(
                this.getDataValue(baseIndex),
                this.getDataValue(baseIndex + 1),
                this.getDataValue(baseIndex + 2),
                this.getDataValue(baseIndex + 3)
        );
    }

    private static int intData(int dataIndex, int baseIndex, int value) {
        return DataSlotCodec.encodeIntPart(value, dataIndex - baseIndex);
    }

    /**
     * Dividing the offset from DATA_KP_X by 4 selects the field and the remainder selects the
     * part. For example, index 47 gives offset 37, case 9 (maxWxNeg) and part 1, which matches
     * DATA_MW_X_NEG at 46. The case order must match the constants from DATA_KP_X to
     * DATA_MW_Z_NEG.
     */
    private int doubleData(int dataIndex) {
        int relative = dataIndex - DATA_KP_X;
        double value = switch (relative / 4) {
            case 0 -> this.blockEntity.kpX;
            case 1 -> this.blockEntity.kdX;
            case 2 -> this.blockEntity.maxWxPos;
            case 3 -> this.blockEntity.kpY;
            case 4 -> this.blockEntity.kdY;
            case 5 -> this.blockEntity.maxWyPos;
            case 6 -> this.blockEntity.kpZ;
            case 7 -> this.blockEntity.kdZ;
            case 8 -> this.blockEntity.maxWzPos;
            case 9 -> this.blockEntity.maxWxNeg;
            case 10 -> this.blockEntity.maxWyNeg;
            case 11 -> this.blockEntity.maxWzNeg;
            default -> 0.0;
        };
        return DataSlotCodec.encodeDoublePart(value, relative % 4);
    }

    private final class CouplerDataSlot extends DataSlot {
        private final int index;

        CouplerDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return AngularVelocityCouplerMenu.this.getDataValue(this.index);
        }

        @Override
        public void set(int value) {
            // Values from the server arrive here on the client and are decoded by the getters
            // through clientData.
            AngularVelocityCouplerMenu.this.clientData[this.index] = value;
        }
    }
}
