/*
 * Holds the settings for one attitude display (height, scale, ground-plane height and two
 * visibility flags), saves them to block NBT and syncs them to clients. Every value that enters
 * through loadAdditional or setConfig passes the normalize helpers, which clamp to the MIN/MAX
 * constants and replace non-finite input with the default. setConfig only marks the entity dirty
 * and pushes a block update when a normalized value actually differs. The update tag reuses
 * saveAdditional, so clients receive the same keys that are saved. The entity also acts as the
 * MenuProvider that opens AttitudeDisplayMenu.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AttitudeDisplayBlockEntity extends BlockEntity implements MenuProvider {
    public static final double MIN_DISPLAY_HEIGHT = 0.5;
    public static final double MAX_DISPLAY_HEIGHT = 3.0;
    public static final double DEFAULT_DISPLAY_HEIGHT = 1.25;
    public static final double MIN_DISPLAY_SCALE = 0.25;
    public static final double MAX_DISPLAY_SCALE = 4.0;
    public static final double DEFAULT_DISPLAY_SCALE = 1.0;
    public static final double MIN_GROUND_PLANE_HEIGHT = -1.0;
    public static final double MAX_GROUND_PLANE_HEIGHT = 1.0;
    public static final double DEFAULT_GROUND_PLANE_HEIGHT = 0.0;

    /**
     * Direct writes to these public fields skip the clamping and the client update that setConfig
     * performs.
     */
    public double displayHeight = DEFAULT_DISPLAY_HEIGHT;
    public double displayScale = DEFAULT_DISPLAY_SCALE;
    public double groundPlaneHeight = DEFAULT_GROUND_PLANE_HEIGHT;
    public boolean showGroundPlane = true;
    public boolean showAxes = true;

    public AttitudeDisplayBlockEntity(BlockPos pos, BlockState state) {
        // The platform-registered type is cast here; subclasses pass their own type through the
        // protected constructor instead.
        this((BlockEntityType<? extends AttitudeDisplayBlockEntity>) PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE, pos, state);
    }

    protected AttitudeDisplayBlockEntity(BlockEntityType<? extends AttitudeDisplayBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("displayHeight", displayHeight);
        tag.putDouble("displayScale", displayScale);
        tag.putDouble("groundPlaneHeight", groundPlaneHeight);
        tag.putBoolean("showGroundPlane", showGroundPlane);
        tag.putBoolean("showAxes", showAxes);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves the field at its current value, which is the default on a fresh
        // entity. Stored numbers are clamped again, so a saved scale of 10.0 loads as 4.0.
        if (tag.contains("displayHeight")) displayHeight = normalizeDisplayHeight(tag.getDouble("displayHeight"));
        if (tag.contains("displayScale")) displayScale = normalizeDisplayScale(tag.getDouble("displayScale"));
        if (tag.contains("groundPlaneHeight")) groundPlaneHeight = normalizeGroundPlaneHeight(tag.getDouble("groundPlaneHeight"));
        if (tag.contains("showGroundPlane")) showGroundPlane = tag.getBoolean("showGroundPlane");
        if (tag.contains("showAxes")) showAxes = tag.getBoolean("showAxes");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Writing the five keys into the update tag lets the client apply them through its own
        // loadAdditional, the same path used for disk loads.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag, so it also sends every display
        // setting.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.attitude_display");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new AttitudeDisplayMenu(containerId, playerInventory, this);
    }

    public void setConfig(double displayHeight, double displayScale, double groundPlaneHeight, boolean showGroundPlane, boolean showAxes) {
        // Normalizing before the comparison means out-of-range input that clamps to the stored
        // value changes nothing. For example, with height already 3.0, passing 5.0 clamps to 3.0
        // and no update is sent.
        double nh = normalizeDisplayHeight(displayHeight);
        double ns = normalizeDisplayScale(displayScale);
        double ngp = normalizeGroundPlaneHeight(groundPlaneHeight);
        // Double.compare treats -0.0 and 0.0 as different, so switching the ground plane between
        // them still counts as a change.
        if (Double.compare(this.displayHeight, nh) != 0
                || Double.compare(this.displayScale, ns) != 0
                || Double.compare(this.groundPlaneHeight, ngp) != 0
                || this.showGroundPlane != showGroundPlane
                || this.showAxes != showAxes) {
            this.displayHeight = nh;
            this.displayScale = ns;
            this.groundPlaneHeight = ngp;
            this.showGroundPlane = showGroundPlane;
            this.showAxes = showAxes;
            sendData();
        }
    }

    public static double normalizeDisplayHeight(double value) {
        // NaN and both infinities fall back to the default instead of clamping, so +Infinity gives
        // 1.25 rather than 3.0.
        if (!Double.isFinite(value)) return DEFAULT_DISPLAY_HEIGHT;
        // Clamps into [0.5, 3.0]. For example, 0.2 becomes 0.5, 3.7 becomes 3.0 and 2.0 is kept.
        return Math.max(MIN_DISPLAY_HEIGHT, Math.min(MAX_DISPLAY_HEIGHT, value));
    }

    public static double normalizeDisplayScale(double value) {
        if (!Double.isFinite(value)) return DEFAULT_DISPLAY_SCALE;
        return Math.max(MIN_DISPLAY_SCALE, Math.min(MAX_DISPLAY_SCALE, value));
    }

    public static double normalizeGroundPlaneHeight(double value) {
        if (!Double.isFinite(value)) return DEFAULT_GROUND_PLANE_HEIGHT;
        return Math.max(MIN_GROUND_PLANE_HEIGHT, Math.min(MAX_GROUND_PLANE_HEIGHT, value));
    }

    private void sendData() {
        // Marks the chunk for saving so the new values persist.
        setChanged();
        if (level != null) {
            // Old and new state are the same, so the block itself is unchanged. Flag 3 combines
            // the neighbor-notify and send-to-clients flags, which makes clients receive
            // getUpdatePacket with the new settings.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
