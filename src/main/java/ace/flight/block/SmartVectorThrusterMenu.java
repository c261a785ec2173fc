/*
 * Exposes a smart vector thruster's settings to its screen through container data slots, with no
 * item slots. With a block entity, each read computes the value live from it. Without one, values
 * come from clientData, which the synced ThrusterDataSlot.set calls fill. Every value is an int
 * split by DataSlotCodec into two consecutive slots. The public getters rejoin the two parts
 * through intValue, so both sides read the same way.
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

import org.jetbrains.annotations.Nullable;

public class SmartVectorThrusterMenu extends AbstractContainerMenu {
    /**
     * Each value owns the slot at its even index and the one after it, so the constants step by 2
     * and DATA_COUNT is one past the last pair.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_FLAME = 8;
    private static final int DATA_HALF_ANGLE = 10;
    private static final int DATA_FLAME_MODE = 12;
    private static final int DATA_FLAME_COLOR_R = 14;
    private static final int DATA_FLAME_COLOR_G = 16;
    private static final int DATA_FLAME_COLOR_B = 18;
    private static final int DATA_FLAME_LEN_MULT = 20;
    private static final int DATA_THRUST_LIMIT = 22;
    private static final int DATA_DEFAULT_ENABLED = 24;
    private static final int DATA_MAX_THRUST_PN = 26;
    private static final int DATA_NOZZLE_ROT_SPEED = 28;
    private static final int DATA_FIXED_HALF_ANGLE = 30;
    private static final int DATA_SMALL_IDLE_ANGLES = 32;
    private static final int DATA_SMALL_IDLE_YAW = 34;
    private static final int DATA_SMALL_IDLE_PITCH = 36;
    private static final int DATA_SOUND_VOLUME = 38;
    private static final int DATA_COUNT = 40;

    /**
     * When null, getDataValue reads clientData instead of live block entity fields.
     */
    private final SmartVectorThrusterBlockEntity blockEntity;
    private final int[] clientData = new int[DATA_COUNT];

    public SmartVectorThrusterMenu(int id, Inventory inv) {
        this(id, inv, null);
    }

    public SmartVectorThrusterMenu(int id, Inventory inv, @Nullable SmartVectorThrusterBlockEntity blockEntity) {
        this(id, inv, blockEntity, PlatformHooks.SMART_VECTOR_THRUSTER_MENU_TYPE);
    }

    SmartVectorThrusterMenu(int id, Inventory inv,
                            @Nullable SmartVectorThrusterBlockEntity blockEntity,
                            MenuType<?> menuType) {
        super(menuType, id);
        this.blockEntity = blockEntity;
        // One slot is registered per data index, in order, so slot i always carries data index i.
        for (int i = 0; i < clientData.length; i++) {
            this.addDataSlot(new ThrusterDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean getFlameEffect() {
        return intValue(DATA_FLAME) != 0;
    }

    public int getHalfAngleDeg() {
        return intValue(DATA_HALF_ANGLE);
    }

    public int getFlameModeIndex() {
        return intValue(DATA_FLAME_MODE);
    }

    /**
     * The three channels are rejoined as 0xRRGGBB; red 255, green 128, blue 0 gives 0xFF8000.
     */
    public int getFlameColor() {
        int red = intValue(DATA_FLAME_COLOR_R);
        int green = intValue(DATA_FLAME_COLOR_G);
        int blue = intValue(DATA_FLAME_COLOR_B);
        return (red << 16) | (green << 8) | blue;
    }

    public int getFlameLengthMultiplierCenti() {
        return intValue(DATA_FLAME_LEN_MULT);
    }

    public int getSoundVolumeCenti() {
        return intValue(DATA_SOUND_VOLUME);
    }

    public int getThrustLimitMultiplierCenti() {
        return intValue(DATA_THRUST_LIMIT);
    }

    public int getMaxThrustPn() {
        // A synced value of zero, or no data yet, reads as 1.
        return Math.max(1, intValue(DATA_MAX_THRUST_PN));
    }

    public int getNozzleRotationSpeedDegPerSec() {
        return intValue(DATA_NOZZLE_ROT_SPEED);
    }

    public boolean hasFixedHalfAngle() {
        return intValue(DATA_FIXED_HALF_ANGLE) != 0;
    }

    public boolean hasSmallIdleAngleControls() {
        return intValue(DATA_SMALL_IDLE_ANGLES) != 0;
    }

    public int getSmallIdleYawDeg() {
        return intValue(DATA_SMALL_IDLE_YAW);
    }

    public int getSmallIdlePitchDeg() {
        return intValue(DATA_SMALL_IDLE_PITCH);
    }

    public boolean getDefaultEnabled() {
        return intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public boolean hasServerData() {
        return intValue(DATA_READY) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The position comes from the synced slots, not from the block entity field. 64.0 is the
        // squared distance to the block centre, which is 8 blocks.
        BlockPos pos = getBlockPos();
        return player.level().getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0D;
    }

    private int getDataValue(int index) {
        if (blockEntity == null) {
            return clientData[index];
        }

        // Both parts of a pair map to the same even base; index 15 gives base 14 (flame red) and
        // part 1.
        int baseIndex = index - (index % 2);
        int value = switch (baseIndex) {
            case DATA_READY -> 1;
            case DATA_X -> blockEntity.getBlockPos().getX();
            case DATA_Y -> blockEntity.getBlockPos().getY();
            case DATA_Z -> blockEntity.getBlockPos().getZ();
            // The flame flag is derived from the length multiplier rather than stored separately.
            case DATA_FLAME -> blockEntity.flameLengthMultiplier > 0.0F ? 1 : 0;
            case DATA_HALF_ANGLE -> Math.round(blockEntity.halfAngleDeg);
            case DATA_FLAME_MODE -> blockEntity.flameMode;
            case DATA_FLAME_COLOR_R -> (blockEntity.flameColor >> 16) & 0xFF;
            case DATA_FLAME_COLOR_G -> (blockEntity.flameColor >> 8) & 0xFF;
            case DATA_FLAME_COLOR_B -> blockEntity.flameColor & 0xFF;
            // Fractional settings travel as hundredths; a clamped multiplier of 1.25 is sent as
            // 125.
            case DATA_FLAME_LEN_MULT -> Math.round(SmartVectorThrusterBlockEntity.clampFlameLengthMultiplier(blockEntity.flameLengthMultiplier) * 100.0F);
            case DATA_THRUST_LIMIT -> Math.round(blockEntity.getThrustLimitMultiplierForDisplay() * 100.0F);
            case DATA_DEFAULT_ENABLED -> blockEntity.defaultEnabled ? 1 : 0;
            case DATA_MAX_THRUST_PN -> getMaxThrustPnForSync();
            case DATA_NOZZLE_ROT_SPEED -> blockEntity.nozzleRotationSpeedDegPerSec;
            // Set for the creative small, small and small ion thruster types and clear for any
            // other.
            case DATA_FIXED_HALF_ANGLE -> (blockEntity instanceof CreativeSmallSmartVectorThrusterBlockEntity
                    || blockEntity instanceof SmallSmartVectorThrusterBlockEntity
                    || blockEntity instanceof SmallSmartVectorIonThrusterBlockEntity) ? 1 : 0;
            case DATA_SMALL_IDLE_ANGLES -> blockEntity.supportsSmallIdleNozzleAngles() ? 1 : 0;
            case DATA_SMALL_IDLE_YAW -> Math.round(blockEntity.smallIdleYawDeg);
            case DATA_SMALL_IDLE_PITCH -> Math.round(blockEntity.smallIdlePitchDeg);
            case DATA_SOUND_VOLUME -> Math.round(SmartVectorThrusterBlockEntity.clampSoundVolumeScale(blockEntity.soundVolumeScale) * 100.0F);
            default -> 0;
        };
        // Only the part selected by index minus base is returned; intValue needs both parts to
        // rebuild the value.
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private int intValue(int baseIndex) {
        // Reads slots baseIndex and baseIndex + 1 and lets DataSlotCodec join them.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private int getMaxThrustPnForSync() {
        if (blockEntity == null) {
            return 1;
        }
        // The configured maximum is rounded and kept at least 1, so 0.4 rounds to 0 and is sent as
        // 1.
        return Math.max(1, Math.round(blockEntity.getConfigMaxThrustForDisplay()));
    }

    /**
     * Binds one data index to the menu: get reads the current value through getDataValue, and set
     * stores a received value in clientData.
     */
    private final class ThrusterDataSlot extends DataSlot {
        private final int index;

        ThrusterDataSlot(int index) {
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
