/*
 * Holds the server- and client-side state of a HUD projector block: its projection height, depth,
 * HUD scale and nose facing, plus a cached pitch, yaw, roll and speed for the sub-level it sits
 * in. Config changes come through setConfig or setProjectionHeight. The normalize helpers clamp
 * them, and sendData pushes them to clients by marking the entity dirty and sending a block update
 * built from getUpdateTag. Attitude is refreshed both from the Sable physics tick, which also
 * supplies a rigid-body handle for speed, and from the block ticker. Server-side refreshes are
 * throttled before they are synced. HudProjectorMenu reads the public fields to fill its data
 * slots.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.control.FlightControllerState;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.SableVelocitySemantics;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class HudProjectorBlockEntity extends BlockEntity
        implements BlockEntitySubLevelActor, MenuProvider, IHaveGoggleInformation,
        ForwardIndicatorLinkTarget {
    /**
     * Ranges and defaults used by the normalize helpers. A non-finite input falls back to the
     * default, and any other input is clamped into the MIN..MAX range.
     */
    public static final double MIN_PROJECTION_HEIGHT = 0.5D;
    public static final double MAX_PROJECTION_HEIGHT = 6.0D;
    public static final double DEFAULT_PROJECTION_HEIGHT = 2.0D;
    public static final double MIN_PROJECTION_DEPTH = -1.0D;
    public static final double MAX_PROJECTION_DEPTH = 2.0D;
    public static final double DEFAULT_PROJECTION_DEPTH = 0.53D;
    public static final double MIN_HUD_SCALE = 0.5D;
    public static final double MAX_HUD_SCALE = 3.0D;
    public static final double DEFAULT_HUD_SCALE = 1.0D;

    /**
     * Server sync thresholds. An attitude change under 0.05 degrees on every axis, together with a
     * speed change under 0.05, does not count as a change. Synced attitude updates are at least 5
     * game ticks apart.
     */
    private static final double ATTITUDE_SYNC_EPSILON_DEGREES = 0.05D;
    private static final double SPEED_SYNC_EPSILON = 0.05D;
    private static final long ATTITUDE_SYNC_INTERVAL_TICKS = 5L;

    public double projectionHeight = DEFAULT_PROJECTION_HEIGHT;
    public double projectionDepth = DEFAULT_PROJECTION_DEPTH;
    public double hudScale = DEFAULT_HUD_SCALE;
    public BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    @Nullable
    private BlockPos forwardIndicatorOffset = null;

    /**
     * Latest computed attitude and speed. hasAttitudeData stays false until the first successful
     * refresh, and while it is false any refresh counts as a change.
     */
    public boolean hasAttitudeData = false;
    public double displayedPitch = 0.0D;
    public double displayedYaw = 0.0D;
    public double displayedRoll = 0.0D;
    public double displayedSpeed = 0.0D;
    /**
     * Long.MIN_VALUE means no attitude sync has been sent yet. It is tested before the subtraction
     * in refreshDisplayedAttitude, which would otherwise overflow. The pending flag carries a
     * change forward when it arrives inside the 5-tick window.
     */
    private long lastAttitudeClientSyncGameTime = Long.MIN_VALUE;
    private boolean attitudeClientSyncPending = false;

    public HudProjectorBlockEntity(BlockPos pos, BlockState state) {
        // The unchecked cast lets this constructor pass the platform-registered type to the
        // protected constructor.
        this((BlockEntityType<? extends HudProjectorBlockEntity>) PlatformHooks.HUD_PROJECTOR_BE_TYPE, pos, state);
    }

    protected HudProjectorBlockEntity(
            BlockEntityType<? extends HudProjectorBlockEntity> blockEntityType,
            BlockPos pos,
            BlockState state
    ) {
        super(blockEntityType, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Display values are saved as well, so getUpdateTag, which reuses this method, sends both
        // config and the latest attitude to clients.
        tag.putDouble("projectionHeight", projectionHeight);
        tag.putDouble("projectionDepth", projectionDepth);
        tag.putDouble("hudScale", hudScale);
        tag.putString("bodyForwardFacing", bodyForwardFacing.serializedName());
        saveForwardIndicatorLink(tag);
        tag.putBoolean("hasAttitudeData", hasAttitudeData);
        tag.putDouble("displayedPitch", displayedPitch);
        tag.putDouble("displayedYaw", displayedYaw);
        tag.putDouble("displayedRoll", displayedRoll);
        tag.putDouble("displayedSpeed", displayedSpeed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Every key is optional, and a missing key leaves the field unchanged. Config values are
        // clamped again on load, while displayed attitude values are taken as stored.
        if (tag.contains("projectionHeight")) {
            projectionHeight = normalizeProjectionHeight(tag.getDouble("projectionHeight"));
        }
        if (tag.contains("projectionDepth")) {
            projectionDepth = normalizeProjectionDepth(tag.getDouble("projectionDepth"));
        }
        if (tag.contains("hudScale")) {
            hudScale = normalizeHudScale(tag.getDouble("hudScale"));
        }
        if (tag.contains("bodyForwardFacing")) {
            bodyForwardFacing = BodyForwardFacing.fromSerializedName(tag.getString("bodyForwardFacing"));
        }
        loadForwardIndicatorLink(tag);
        if (tag.contains("hasAttitudeData")) {
            hasAttitudeData = tag.getBoolean("hasAttitudeData");
        }
        if (tag.contains("displayedPitch")) {
            displayedPitch = tag.getDouble("displayedPitch");
        }
        if (tag.contains("displayedYaw")) {
            displayedYaw = tag.getDouble("displayedYaw");
        }
        if (tag.contains("displayedRoll")) {
            displayedRoll = tag.getDouble("displayedRoll");
        }
        if (tag.contains("displayedSpeed")) {
            displayedSpeed = tag.getDouble("displayedSpeed");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Writes the full saved state into the update tag. ClientboundBlockEntityDataPacket.create
        // sends this tag when a block update is sent.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.hud_projector");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new HudProjectorMenu(containerId, playerInventory, this);
    }

    /**
     * Sends an update only when the clamped value differs. Double.compare is exact, so setting 2.0
     * twice sends nothing the second time.
     */
    public void setProjectionHeight(double projectionHeight) {
        double normalized = normalizeProjectionHeight(projectionHeight);
        if (Double.compare(this.projectionHeight, normalized) != 0) {
            this.projectionHeight = normalized;
            sendData();
        }
    }

    public void setConfig(double projectionHeight, double projectionDepth, double hudScale,
                          BodyForwardFacing bodyForwardFacing) {
        double normalizedHeight = normalizeProjectionHeight(projectionHeight);
        double normalizedDepth = normalizeProjectionDepth(projectionDepth);
        double normalizedHudScale = normalizeHudScale(hudScale);
        // A null facing becomes NORTH. While the forward direction is locked, the requested facing
        // is ignored and the current one is kept, but the other three values can still change.
        BodyForwardFacing sanitizedFacing = bodyForwardFacing != null ? bodyForwardFacing : BodyForwardFacing.NORTH;
        if (isForwardDirectionLocked()) {
            sanitizedFacing = this.bodyForwardFacing;
        }
        // All four values are committed together, and a single update is sent only when at least
        // one of them changed.
        if (Double.compare(this.projectionHeight, normalizedHeight) != 0
                || Double.compare(this.projectionDepth, normalizedDepth) != 0
                || Double.compare(this.hudScale, normalizedHudScale) != 0
                || this.bodyForwardFacing != sanitizedFacing) {
            this.projectionHeight = normalizedHeight;
            this.projectionDepth = normalizedDepth;
            this.hudScale = normalizedHudScale;
            this.bodyForwardFacing = sanitizedFacing;
            sendData();
        }
    }

    @Override
    @Nullable
    public BlockPos getForwardIndicatorOffset() {
        return forwardIndicatorOffset;
    }

    @Override
    public void setForwardIndicatorOffset(@Nullable BlockPos offset) {
        // Only stores the offset. It neither marks the entity dirty nor sends an update.
        this.forwardIndicatorOffset = offset;
    }

    @Override
    public BodyForwardFacing getBodyForwardFacing() {
        return bodyForwardFacing;
    }

    @Override
    public boolean applyForwardIndicatorFacing(BodyForwardFacing facing) {
        // Does not call sendData. The result only tells the caller whether the facing actually
        // changed, so applying EAST when EAST is already set returns false.
        BodyForwardFacing normalized = facing != null ? facing : BodyForwardFacing.NORTH;
        if (bodyForwardFacing == normalized) return false;
        bodyForwardFacing = normalized;
        return true;
    }

    @Override
    public void onForwardIndicatorLinkChanged() {
        sendData();
    }

    public static double normalizeProjectionHeight(double value) {
        // Example: NaN returns 2.0, 7.5 clamps to 6.0 and 0.2 clamps to 0.5.
        if (!Double.isFinite(value)) {
            return DEFAULT_PROJECTION_HEIGHT;
        }
        return Math.max(MIN_PROJECTION_HEIGHT, Math.min(MAX_PROJECTION_HEIGHT, value));
    }

    public static double normalizeProjectionDepth(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_PROJECTION_DEPTH;
        }
        return Math.max(MIN_PROJECTION_DEPTH, Math.min(MAX_PROJECTION_DEPTH, value));
    }

    public static double normalizeHudScale(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_HUD_SCALE;
        }
        return Math.max(MIN_HUD_SCALE, Math.min(MAX_HUD_SCALE, value));
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        refreshDisplayedAttitude(level, worldPosition, getBlockState(), this, subLevel, handle, timeStep, true);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, HudProjectorBlockEntity be) {
        // On the server, the forward indicator link is revalidated once every 20 game ticks.
        if (!level.isClientSide && level.getGameTime() % 20L == 0L) {
            be.validateForwardIndicatorLink();
        }
        // With no handle, this path keeps the previous speed and recomputes only the angles. On
        // the client, syncToClient is false, so local display values update but nothing is sent.
        refreshDisplayedAttitude(level, pos, state, be, null, null, Double.NaN, !level.isClientSide);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("goggle.create_flight_control.hud_projector.header")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.facing").append(": ")
                .append(Component.translatable(bodyForwardFacing.translationKey()))
                .withStyle(ChatFormatting.AQUA));
        if (hasForwardIndicatorLink()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.supplied_by")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    private static void refreshDisplayedAttitude(
            Level level,
            BlockPos pos,
            BlockState state,
            HudProjectorBlockEntity be,
            Object knownSubLevel,
            RigidBodyHandle knownHandle,
            double timeStep,
            boolean syncToClient
    ) {
        if (level == null) {
            return;
        }
        try {
            // A sub-level passed in from the physics tick is used directly. Otherwise it is looked
            // up from the block position.
            Object subLevel = knownSubLevel != null
                    ? knownSubLevel
                    : AttitudeTargetUtil.getContainingSubLevel(level, pos, be);
            FlightControllerState attitudeFrame = new FlightControllerState();
            // The reference frame starts from this projector's nose facing, so the same hull
            // yields different angles under different facing settings.
            be.bodyForwardFacing.applyTo(attitudeFrame);
            AttitudeTargetUtil.AttitudeAngles angles =
                    AttitudeTargetUtil.pitchYawRoll(subLevel, attitudeFrame);
            double speed = knownHandle != null ? linearSpeed(subLevel, knownHandle, timeStep) : be.displayedSpeed;
            // Change is measured against the previous refresh, not the last synced values. A slow
            // drift of 0.04 degrees per refresh therefore never marks a sync by itself.
            boolean changed = !be.hasAttitudeData
                    || Math.abs(be.displayedPitch - angles.pitch()) > ATTITUDE_SYNC_EPSILON_DEGREES
                    || Math.abs(be.displayedYaw - angles.yaw()) > ATTITUDE_SYNC_EPSILON_DEGREES
                    || Math.abs(be.displayedRoll - angles.roll()) > ATTITUDE_SYNC_EPSILON_DEGREES
                    || Math.abs(be.displayedSpeed - speed) > SPEED_SYNC_EPSILON;
            be.displayedPitch = angles.pitch();
            be.displayedYaw = angles.yaw();
            be.displayedRoll = angles.roll();
            be.displayedSpeed = speed;
            be.hasAttitudeData = true;
            if (syncToClient && changed) {
                be.attitudeClientSyncPending = true;
            }
            // Throttle trace: a change at game time 100 is sent at once. A change at 102 stays
            // pending and goes out on the first server refresh at or after 105. The pending flag
            // survives refreshes that see no new change.
            if (syncToClient && be.attitudeClientSyncPending
                    && (be.lastAttitudeClientSyncGameTime == Long.MIN_VALUE
                    || level.getGameTime() - be.lastAttitudeClientSyncGameTime
                    >= ATTITUDE_SYNC_INTERVAL_TICKS)) {
                be.sendData();
                be.lastAttitudeClientSyncGameTime = level.getGameTime();
                be.attitudeClientSyncPending = false;
            }
        } catch (Throwable ignored) {
            // 查询失败时保留上一次的显示值。
        }
    }

    private static double linearSpeed(Object subLevel, RigidBodyHandle handle, double timeStep) {
        try {
            // Speed is the magnitude of the world-space linear velocity. Any failure reports 0
            // rather than the previous speed.
            Vector3d velocity = SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, timeStep);
            return velocity.length();
        } catch (Throwable ignored) {
        }
        return 0.0D;
    }

    private void sendData() {
        // setChanged marks the data for saving. sendBlockUpdated, with the same state as old and
        // new, makes the server send getUpdatePacket to clients. With no level (before placement),
        // only the dirty mark is set.
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
