/*
 * Connects the creative flight control computer's screen to the server. On the server, each of the
 * 302 data slots is computed on demand from the block entity. On the client, the same slots are
 * written into a plain int array. Every public getter decodes its value from these slots, so both
 * sides read through one path. An int or float takes two consecutive slots and a double takes
 * four, in the layout fixed by the DATA_ constants and mirrored by the grouping in getDataValue.
 * The menu also acts as the role picker for binding a decorative flap: setPendingFlapBinding
 * snapshots the target, the mount and the owner, and clickMenuButton binds only if that snapshot
 * still matches the world.
 */
package ace.flight.block;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.physics.CreativeFlapConfig;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import java.util.ArrayList;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.LoggerFactory;

public class CreativeFlightControlComputerMenu extends AbstractContainerMenu {
    /**
     * Each constant is the first slot of one field, and the gap to the next constant is its width:
     * two slots for an int or float, four for a double. For example, DATA_ATTITUDE_KP at 14 and
     * DATA_ATTITUDE_KD at 18 are doubles, so ints resume at 22.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_ATTITUDE_ENABLED = 8;
    private static final int DATA_ATTITUDE_MODE = 10;
    private static final int DATA_ATTITUDE_FORWARD = 12;
    private static final int DATA_ATTITUDE_KP = 14;
    private static final int DATA_ATTITUDE_KD = 18;
    private static final int DATA_ALTITUDE_ENABLED = 22;
    private static final int DATA_ALTITUDE_MODE = 24;
    private static final int DATA_ALTITUDE_KP = 26;
    private static final int DATA_ALTITUDE_KD = 30;
    private static final int DATA_ALTITUDE_PRESET = 34;
    private static final int DATA_VELOCITY_ENABLED = 38;
    private static final int DATA_VELOCITY_KP_X = 40;
    private static final int DATA_VELOCITY_KP_Y = 44;
    private static final int DATA_VELOCITY_KP_Z = 48;
    private static final int DATA_VELOCITY_KD_X = 52;
    private static final int DATA_VELOCITY_KD_Y = 56;
    private static final int DATA_VELOCITY_KD_Z = 60;
    private static final int DATA_VELOCITY_MAX_X = 64;
    private static final int DATA_VELOCITY_MAX_Y = 68;
    private static final int DATA_VELOCITY_MAX_Z = 72;
    private static final int DATA_ANGULAR_ENABLED = 76;
    private static final int DATA_ANGULAR_KP_X = 78;
    private static final int DATA_ANGULAR_KP_Y = 82;
    private static final int DATA_ANGULAR_KP_Z = 86;
    private static final int DATA_ANGULAR_KD_X = 90;
    private static final int DATA_ANGULAR_KD_Y = 94;
    private static final int DATA_ANGULAR_KD_Z = 98;
    private static final int DATA_ANGULAR_MAX_X = 102;
    private static final int DATA_ANGULAR_MAX_Y = 106;
    private static final int DATA_ANGULAR_MAX_Z = 110;
    /**
     * The overall force and torque totals are floats of two slots each, so slots 114 through 125
     * hold six values.
     */
    private static final int DATA_LAST_FORCE_X = 114;
    private static final int DATA_LAST_FORCE_Y = 116;
    private static final int DATA_LAST_FORCE_Z = 118;
    private static final int DATA_LAST_TORQUE_X = 120;
    private static final int DATA_LAST_TORQUE_Y = 122;
    private static final int DATA_LAST_TORQUE_Z = 124;
    /**
     * getDataValue treats 126 through 135 as one int group, so this flag and the four active flags
     * after it follow in two-slot steps.
     */
    private static final int DATA_ALTITUDE_HAS_SET = 126;
    // 活跃状态
    private static final int DATA_ATTITUDE_ACTIVE = 128;
    private static final int DATA_ALTITUDE_ACTIVE = 130;
    private static final int DATA_VELOCITY_ACTIVE = 132;
    private static final int DATA_ANGULAR_ACTIVE = 134;
    // 各通道力/扭矩向量
    private static final int DATA_ALTITUDE_FORCE_X = 136;
    private static final int DATA_ALTITUDE_FORCE_Y = 138;
    private static final int DATA_ALTITUDE_FORCE_Z = 140;
    private static final int DATA_VELOCITY_FORCE_X = 142;
    private static final int DATA_VELOCITY_FORCE_Y = 144;
    private static final int DATA_VELOCITY_FORCE_Z = 146;
    private static final int DATA_ATTITUDE_TORQUE_X = 148;
    private static final int DATA_ATTITUDE_TORQUE_Y = 150;
    private static final int DATA_ATTITUDE_TORQUE_Z = 152;
    private static final int DATA_ANGULAR_TORQUE_X = 154;
    private static final int DATA_ANGULAR_TORQUE_Y = 156;
    private static final int DATA_ANGULAR_TORQUE_Z = 158;
    // 音爆效果配置
    private static final int DATA_SONIC_BOOM_ENABLED = 160;
    private static final int DATA_SONIC_BOOM_SPEED = 162;
    private static final int DATA_SONIC_BOOM_VOLUME = 166;
    // 非对称速度/角速度限制（负方向）
    private static final int DATA_VELOCITY_MAX_X_NEG = 170;
    private static final int DATA_VELOCITY_MAX_Y_NEG = 174;
    private static final int DATA_VELOCITY_MAX_Z_NEG = 178;
    private static final int DATA_ANGULAR_MAX_X_NEG = 182;
    private static final int DATA_ANGULAR_MAX_Y_NEG = 186;
    private static final int DATA_ANGULAR_MAX_Z_NEG = 190;
    // 正方向锁定与重力
    private static final int DATA_FORWARD_DIRECTION_LOCKED = 194;
    private static final int DATA_CONSIDER_GRAVITY = 196;
    private static final int DATA_AFN_INSTALLED = 198;
    // 固定翼配置
    private static final int DATA_WING_ENABLED = 200;
    private static final int DATA_WING_CLIMB = 202;
    private static final int DATA_WING_TAKEOFF = 204;
    private static final int DATA_WING_APPROACH = 206;
    private static final int DATA_WING_GLIDE = 208;
    private static final int DATA_WING_DISTANCE = 210;
    /**
     * VR and V1 are the only doubles between the wing ints, in slots 212 to 219.
     */
    private static final int DATA_WING_VR = 212;
    private static final int DATA_WING_V1 = 216;
    /**
     * Slots 220 to 225 are ints again, ending with the lift flag before the turn radius double at
     * 226.
     */
    private static final int DATA_COMPUTER_DEFAULT_ENABLED = 220;
    private static final int DATA_FLIGHT_TERMINAL_ACTIVE = 222;
    private static final int DATA_WING_SIMULATE_LIFT = 224;
    private static final int DATA_WING_MINIMUM_TURN_RADIUS = 226;
    /**
     * Landing pitch and the binding flag are the last ints before the flap block.
     */
    private static final int DATA_WING_LANDING_PITCH = 230;
    private static final int DATA_BINDING = 232;
    /**
     * Flap ranges take 64 slots: four ranges of four doubles, four slots per double. The block
     * ends at 234 + 64 = 298, where the acceleration int begins.
     */
    private static final int DATA_FLAPS = 234;
    /**
     * Acceleration and braking are the two ints after the flap block, sent as the centi values
     * from the axial demand.
     */
    private static final int DATA_WING_ACCELERATION = 298; private static final int DATA_WING_BRAKING = 300;
    /**
     * Total number of slots registered. The client treats a write to slot DATA_COUNT - 1 (301, the
     * second half of braking) as the sign that the data set is complete.
     */
    private static final int DATA_COUNT = 302;

    /**
     * Honoured only when no flap binding is pending; in binding mode this button returns false.
     */
    public static final int OPEN_FLIGHT_TERMINAL = 0;

    /**
     * Position of the flap block waiting for a role. When it is non-null the menu is in binding
     * mode, which changes clickMenuButton, stillValid and the DATA_BINDING slot.
     */
    private BlockPos pendingFlapTarget;

    /**
     * Optional mount position; when it is null, choosing a role skips the mount identity check.
     */
    private BlockPos pendingFlapMount;

    /**
     * Block entity found at pendingFlapTarget when binding mode started. A role choice is rejected
     * unless this same instance is still there and not removed.
     */
    private BlockEntity pendingFlapEntity;

    /**
     * Block entity at the mount position when binding mode started, compared by identity when a
     * role is chosen.
     */
    private BlockEntity pendingMountEntity;

    /**
     * Owner recorded when binding mode started; the choice fails if the owner has changed by the
     * time a role is picked.
     */
    private BlockPos pendingOwner;

    /**
     * The positions are stored even when there is no server block entity or level, but the entity
     * snapshots then stay null, so every later role button returns false. The owner comes from the
     * swivel mount interface when the target implements it, otherwise from ActuatorLinkOwner.
     */
    public void setPendingFlapBinding(BlockPos target, BlockPos mount) {
        pendingFlapTarget = target;
        pendingFlapMount = mount;
        if (blockEntity == null || blockEntity.getLevel() == null) return;
        pendingFlapEntity = blockEntity.getLevel().getBlockEntity(target);
        pendingMountEntity = mount == null ? null : blockEntity.getLevel().getBlockEntity(mount);
        pendingOwner = pendingFlapEntity instanceof IFCCSwivelMount swivel
                ? swivel.getFCCMountLinkedComputerPos() : ActuatorLinkOwner.owner(pendingFlapEntity);
    }
    /**
     * The server writes 1 to this slot while pendingFlapTarget is non-null, which lets the client
     * screen switch to role selection.
     */
    public boolean isFlapBindingSelection() { return intValue(DATA_BINDING) != 0; }
    /**
     * Value j of range i starts at DATA_FLAPS + (4i + j) * 4; for example, range 2 value 3 reads
     * slots 278 to 281. Before the data is ready, or if a constructor throws
     * IllegalArgumentException, DEFAULT is returned rather than a partial config.
     */
    public CreativeFlapConfig getFlapConfig() {
        if (!hasServerData()) return CreativeFlapConfig.DEFAULT;
        ArrayList<CreativeFlapConfig.Range> ranges = new ArrayList<>();
        try {
            for (int i = 0; i < 4; i++) {
            ranges.add(new CreativeFlapConfig.Range(doubleValue(DATA_FLAPS + i * 4 * 4), doubleValue(DATA_FLAPS + (i * 4 + 1) * 4), doubleValue(DATA_FLAPS + (i * 4 + 2) * 4), doubleValue(DATA_FLAPS + (i * 4 + 3) * 4)));
            }
            return new CreativeFlapConfig(ranges);
        } catch (IllegalArgumentException incomplete) {
        return CreativeFlapConfig.DEFAULT;
        }
    }

    /**
     * Null on the client; its presence decides whether getDataValue encodes live server state or
     * returns the received slot values.
     */
    private final CreativeFlightControlComputerBlockEntity blockEntity;
    /**
     * Raw slot values as received on the client; the server never reads them.
     */
    private final int[] clientData = new int[DATA_COUNT];
    /**
     * Set once slot DATA_COUNT - 1 is written and never cleared.
     */
    private boolean clientDataComplete;

    /**
     * Client-side constructor: with no block entity, every read comes from clientData.
     */
    public CreativeFlightControlComputerMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public CreativeFlightControlComputerMenu(int containerId,
                                             Inventory playerInventory,
                                             CreativeFlightControlComputerBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity,
                PlatformHooks.CREATIVE_CONTROL_COMPUTER_MENU_TYPE);
    }

    /**
     * Registers one MenuDataSlot per index in ascending order, so container data slot i carries
     * constant index i on both sides.
     */
    CreativeFlightControlComputerMenu(int containerId,
                                      Inventory playerInventory,
                                      CreativeFlightControlComputerBlockEntity blockEntity,
                                      MenuType<?> menuType) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        for (int i = 0; i < DATA_COUNT; i++) {
            addDataSlot(new MenuDataSlot(i));
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // In binding mode only buttons 10 to 13 are accepted, mapped to role ids 0 to 3, and the
        // method never falls through to the terminal button.
        if (pendingFlapTarget != null) {
        // Rejects the click if the computer, the flap entity or the mount entity is no longer the
        // same instance at its position, so a block replaced since binding mode started is never
        // bound.
        if (button < 10 || button > 13 || blockEntity == null || !stillValid(player) || player.level().getBlockEntity(blockEntity.getBlockPos()) != blockEntity || pendingFlapEntity == null || pendingFlapEntity.isRemoved() || player.level().getBlockEntity(pendingFlapTarget) != pendingFlapEntity || pendingFlapMount != null && player.level().getBlockEntity(pendingFlapMount) != pendingMountEntity) return false;
        // Re-reads the owner the same way setPendingFlapBinding did; any change, including to or
        // from null, aborts the bind.
        BlockPos currentOwner = pendingFlapEntity instanceof IFCCSwivelMount swivel
                ? swivel.getFCCMountLinkedComputerPos() : ActuatorLinkOwner.owner(pendingFlapEntity);
        if (!Objects.equals(currentOwner, pendingOwner)) return false;
        boolean bound = blockEntity.getDecorativeFlaps().bind(pendingFlapTarget, pendingFlapMount, CreativeFlapConfig.Role.fromId(button - 10));
        LoggerFactory.getLogger("CreateFlightControl/FlapBinding").info("role_menu_select container={} computer={} bearing={} role={} bound={}", containerId, blockEntity.getBlockPos(), pendingFlapTarget, CreativeFlapConfig.Role.fromId(button - 10), bound);
        if (bound) {
            player.displayClientMessage(Component.translatable("screen.create_flight_control.creative_flaps.bound", Component.translatable("screen.create_flight_control.creative_flaps." + CreativeFlapConfig.Role.fromId(button - 10).key())).withStyle(ChatFormatting.GREEN), true);
            // Clearing the target ends binding mode before the container closes, so removed() does
            // not log the binding as abandoned.
            pendingFlapTarget = null;
            if (player instanceof ServerPlayer server) server.closeContainer();
        } else player.displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.invalid"), true);
        return bound;
        }
        // Opening the terminal needs a server player and the same block entity still at its
        // position.
        if (button == OPEN_FLIGHT_TERMINAL && blockEntity != null && stillValid(player)
                && player.level().getBlockEntity(blockEntity.getBlockPos()) == blockEntity
                && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(blockEntity.getFlightTerminal());
            return true;
        }
        return false;
    }

    /**
     * Returns null on the client.
     */
    public CreativeFlightControlComputerBlockEntity getServerBlockEntity() {
        return blockEntity;
    }

    public boolean isAfnInstalled() {
        return intValue(DATA_AFN_INSTALLED) != 0;
    }

    /**
     * 获取固定翼配置。如同步数据不完整或非法，返回默认值。
     */
    public CreativeFixedWingConfig getFixedWingConfig() {
        // V1 and VR are read as doubles, heights, angles and distance as ints, and the axial
        // demand from the two ints after the flap block.
        if (!hasServerData()) return CreativeFixedWingConfig.DEFAULT;
        try {
            return new CreativeFixedWingConfig(
                    intValue(DATA_WING_ENABLED) != 0,
                    doubleValue(DATA_WING_V1),
                    doubleValue(DATA_WING_VR),
                    intValue(DATA_WING_CLIMB),
                    intValue(DATA_WING_TAKEOFF),
                    intValue(DATA_WING_APPROACH),
                    intValue(DATA_WING_GLIDE),
                    intValue(DATA_WING_DISTANCE),
                    intValue(DATA_WING_SIMULATE_LIFT) != 0,
                    doubleValue(DATA_WING_MINIMUM_TURN_RADIUS),
                    new FixedWingAxialDemand(intValue(DATA_WING_ACCELERATION), intValue(DATA_WING_BRAKING)));
        } catch (IllegalArgumentException incomplete) {
            return CreativeFixedWingConfig.DEFAULT;
        }
    }

    public boolean hasServerData() {
        // On the server the ready slot always encodes 1, so this is true whenever a block entity
        // is present. On the client it also waits for the last slot, so a partly filled array is
        // not read.
        return (blockEntity != null || clientDataComplete) && intValue(DATA_READY) != 0;
    }

    /** 返回飞行终端着陆俯仰显示值。未同步时使用共享默认值。 */
    public int getWingLandingPitchDegrees() {
        // The server has its own landing pitch getter, so this value reaches the client only
        // through the synced slot.
        return hasServerData()
                ? intValue(DATA_WING_LANDING_PITCH)
                : FixedWingLandingPitch.DEFAULT.degrees();
    }

    public BlockPos getBlockPos() {
        // Rebuilt from the synced coordinates, so stillValid can use it on both sides.
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean isAttitudeDefaultEnabled() {
        return intValue(DATA_ATTITUDE_ENABLED) != 0;
    }

    public int getAttitudeMode() {
        return intValue(DATA_ATTITUDE_MODE);
    }

    public int getAttitudeForward() {
        return intValue(DATA_ATTITUDE_FORWARD);
    }

    public boolean isForwardDirectionLocked() {
        return intValue(DATA_FORWARD_DIRECTION_LOCKED) != 0;
    }

    public boolean isConsideringGravity() {
        return intValue(DATA_CONSIDER_GRAVITY) != 0;
    }

    public double getAttitudeKp() {
        return doubleValue(DATA_ATTITUDE_KP);
    }

    public double getAttitudeKd() {
        return doubleValue(DATA_ATTITUDE_KD);
    }

    public boolean isAltitudeDefaultEnabled() {
        return intValue(DATA_ALTITUDE_ENABLED) != 0;
    }

    public int getAltitudeMode() {
        return intValue(DATA_ALTITUDE_MODE);
    }

    public double getAltitudeKp() {
        return doubleValue(DATA_ALTITUDE_KP);
    }

    public double getAltitudeKd() {
        return doubleValue(DATA_ALTITUDE_KD);
    }

    public double getAltitudePreset() {
        return doubleValue(DATA_ALTITUDE_PRESET);
    }

    public boolean hasAltitudeSetAltitude() {
        return intValue(DATA_ALTITUDE_HAS_SET) != 0;
    }

    public boolean isVelocityDefaultEnabled() {
        return intValue(DATA_VELOCITY_ENABLED) != 0;
    }

    public double getVelocityKpX() {
        return doubleValue(DATA_VELOCITY_KP_X);
    }

    public double getVelocityKpY() {
        return doubleValue(DATA_VELOCITY_KP_Y);
    }

    public double getVelocityKpZ() {
        return doubleValue(DATA_VELOCITY_KP_Z);
    }

    public double getVelocityKdX() {
        return doubleValue(DATA_VELOCITY_KD_X);
    }

    public double getVelocityKdY() {
        return doubleValue(DATA_VELOCITY_KD_Y);
    }

    public double getVelocityKdZ() {
        return doubleValue(DATA_VELOCITY_KD_Z);
    }

    public double getVelocityMaxXPos() {
        return doubleValue(DATA_VELOCITY_MAX_X);
    }

    public double getVelocityMaxXNeg() {
        return doubleValue(DATA_VELOCITY_MAX_X_NEG);
    }

    public double getVelocityMaxYPos() {
        return doubleValue(DATA_VELOCITY_MAX_Y);
    }

    public double getVelocityMaxYNeg() {
        return doubleValue(DATA_VELOCITY_MAX_Y_NEG);
    }

    public double getVelocityMaxZPos() {
        return doubleValue(DATA_VELOCITY_MAX_Z);
    }

    public double getVelocityMaxZNeg() {
        return doubleValue(DATA_VELOCITY_MAX_Z_NEG);
    }

    public boolean isAngularDefaultEnabled() {
        return intValue(DATA_ANGULAR_ENABLED) != 0;
    }

    public double getAngularKpX() {
        return doubleValue(DATA_ANGULAR_KP_X);
    }

    public double getAngularKpY() {
        return doubleValue(DATA_ANGULAR_KP_Y);
    }

    public double getAngularKpZ() {
        return doubleValue(DATA_ANGULAR_KP_Z);
    }

    public double getAngularKdX() {
        return doubleValue(DATA_ANGULAR_KD_X);
    }

    public double getAngularKdY() {
        return doubleValue(DATA_ANGULAR_KD_Y);
    }

    public double getAngularKdZ() {
        return doubleValue(DATA_ANGULAR_KD_Z);
    }

    public double getAngularMaxXPos() {
        return doubleValue(DATA_ANGULAR_MAX_X);
    }

    public double getAngularMaxXNeg() {
        return doubleValue(DATA_ANGULAR_MAX_X_NEG);
    }

    public double getAngularMaxYPos() {
        return doubleValue(DATA_ANGULAR_MAX_Y);
    }

    public double getAngularMaxYNeg() {
        return doubleValue(DATA_ANGULAR_MAX_Y_NEG);
    }

    public double getAngularMaxZPos() {
        return doubleValue(DATA_ANGULAR_MAX_Z);
    }

    public double getAngularMaxZNeg() {
        return doubleValue(DATA_ANGULAR_MAX_Z_NEG);
    }

    public double getLastForceX() {
        // Force and torque totals travel as floats and are widened on read, so they carry only
        // float precision.
        return floatValue(DATA_LAST_FORCE_X);
    }

    public double getLastForceY() {
        return floatValue(DATA_LAST_FORCE_Y);
    }

    public double getLastForceZ() {
        return floatValue(DATA_LAST_FORCE_Z);
    }

    public double getLastTorqueX() {
        return floatValue(DATA_LAST_TORQUE_X);
    }

    public double getLastTorqueY() {
        return floatValue(DATA_LAST_TORQUE_Y);
    }

    public double getLastTorqueZ() {
        return floatValue(DATA_LAST_TORQUE_Z);
    }

    public boolean isAttitudeActive() {
        return intValue(DATA_ATTITUDE_ACTIVE) != 0;
    }

    public boolean isAltitudeActive() {
        return intValue(DATA_ALTITUDE_ACTIVE) != 0;
    }

    public boolean isVelocityActive() {
        return intValue(DATA_VELOCITY_ACTIVE) != 0;
    }

    public boolean isAngularActive() {
        return intValue(DATA_ANGULAR_ACTIVE) != 0;
    }

    /**
     * 飞行终端贡献状态。
     */
    public boolean isFlightTerminalActive() {
        return intValue(DATA_FLIGHT_TERMINAL_ACTIVE) != 0;
    }

    // —— 各通道力/扭矩向量读取方法 ——
    public double getAltitudeForceX() { return floatValue(DATA_ALTITUDE_FORCE_X); }
    /**
     * Per-channel vectors, also float-encoded and widened to double.
     */
    public double getAltitudeForceY() { return floatValue(DATA_ALTITUDE_FORCE_Y); }
    public double getAltitudeForceZ() { return floatValue(DATA_ALTITUDE_FORCE_Z); }
    public double getVelocityForceX() { return floatValue(DATA_VELOCITY_FORCE_X); }
    public double getVelocityForceY() { return floatValue(DATA_VELOCITY_FORCE_Y); }
    public double getVelocityForceZ() { return floatValue(DATA_VELOCITY_FORCE_Z); }
    public double getAttitudeTorqueX() { return floatValue(DATA_ATTITUDE_TORQUE_X); }
    public double getAttitudeTorqueY() { return floatValue(DATA_ATTITUDE_TORQUE_Y); }
    public double getAttitudeTorqueZ() { return floatValue(DATA_ATTITUDE_TORQUE_Z); }
    public double getAngularTorqueX() { return floatValue(DATA_ANGULAR_TORQUE_X); }
    public double getAngularTorqueY() { return floatValue(DATA_ANGULAR_TORQUE_Y); }
    public double getAngularTorqueZ() { return floatValue(DATA_ANGULAR_TORQUE_Z); }

    // —— 音爆效果配置 ——
    public boolean isSonicBoomEnabled() {
        return intValue(DATA_SONIC_BOOM_ENABLED) != 0;
    }

    public double getSonicBoomSpeedThreshold() {
        return doubleValue(DATA_SONIC_BOOM_SPEED);
    }

    public double getSonicBoomVolumeMultiplier() {
        return doubleValue(DATA_SONIC_BOOM_VOLUME);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so there is nothing to move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while a computer block entity sits at the synced position and the player is within
        // reach of the computer or, in binding mode, of the flap target.
        BlockPos pos = getBlockPos();
        boolean host = player.level().getBlockEntity(pos) instanceof CreativeFlightControlComputerBlockEntity;
        boolean valid = host && (withinReach(player, pos) || pendingFlapTarget != null && withinReach(player, pendingFlapTarget));
        // Logs only the first failure for each menu, because stillValid is polled repeatedly while
        // the menu is open.
        if (!valid && pendingFlapTarget != null && !loggedInvalidBinding) {
            loggedInvalidBinding = true;
            LoggerFactory.getLogger("CreateFlightControl/FlapBinding").info("role_menu_invalid container={} computer={} bearing={} host_present={} computer_distance_sq={} bearing_distance_sq={}", containerId, pos, pendingFlapTarget, host, player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), player.distanceToSqr(pendingFlapTarget.getX() + 0.5, pendingFlapTarget.getY() + 0.5, pendingFlapTarget.getZ() + 0.5));
        }
        return valid;
    }

    /**
     * Limits the invalid-binding log in stillValid to a single entry.
     */
    private boolean loggedInvalidBinding;
    @Override
    public void removed(Player player) {
        // Logs when the menu closes while a binding is still waiting for a role.
        if (pendingFlapTarget != null) LoggerFactory.getLogger("CreateFlightControl/FlapBinding").info("role_menu_closed_pending container={} computer={} bearing={}", containerId, getBlockPos(), pendingFlapTarget);
        super.removed(player);
    }

    private static boolean withinReach(Player player, BlockPos pos) {
        // The squared distance to the block centre must not exceed 64, i.e. 8 blocks. A player 8
        // blocks along one axis gives 64 and passes; one block higher as well gives 65 and fails.
        return player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }

    // 服务端按字段类型把每个值拆分成若干数据槽
    private int getDataValue(int index) {
        // On the server, chained checks compare the index with ascending group bounds and pick the
        // encoder for the field type that covers it. These bounds must follow the constants, so
        // adding a field means moving the right bound.
        if (blockEntity == null) return clientData[index];
        if (index < DATA_ATTITUDE_KP) return encodedInt(index, DATA_READY);
        if (index < DATA_ALTITUDE_ENABLED) return encodedDouble(index, DATA_ATTITUDE_KP);
        if (index < DATA_ALTITUDE_KP) return encodedInt(index, DATA_ALTITUDE_ENABLED);
        if (index < DATA_VELOCITY_ENABLED) return encodedDouble(index, DATA_ALTITUDE_KP);
        if (index < DATA_VELOCITY_KP_X) return encodedInt(index, DATA_VELOCITY_ENABLED);
        if (index < DATA_ANGULAR_ENABLED) return encodedDouble(index, DATA_VELOCITY_KP_X);
        if (index < DATA_ANGULAR_KP_X) return encodedInt(index, DATA_ANGULAR_ENABLED);
        if (index < DATA_LAST_FORCE_X) return encodedDouble(index, DATA_ANGULAR_KP_X);
        // Slots 114 to 125 are floats; 126 starts the int group that includes the active flags.
        if (index < DATA_ALTITUDE_HAS_SET) return encodedFloat(index, DATA_LAST_FORCE_X);
        if (index < DATA_ALTITUDE_FORCE_X) return encodedInt(index, DATA_ALTITUDE_HAS_SET);
        if (index < DATA_SONIC_BOOM_ENABLED) return encodedFloat(index, DATA_ALTITUDE_FORCE_X);
        if (index < DATA_SONIC_BOOM_SPEED) return encodedInt(index, DATA_SONIC_BOOM_ENABLED);
        if (index < DATA_FORWARD_DIRECTION_LOCKED) return encodedDouble(index, DATA_SONIC_BOOM_SPEED);
        // Slots 194 to 211 are all ints: the direction lock, gravity, the AFN flag and the six
        // integer wing values.
        if (index < DATA_WING_VR) return encodedInt(index, DATA_FORWARD_DIRECTION_LOCKED);
        if (index < DATA_COMPUTER_DEFAULT_ENABLED) return encodedDouble(index, DATA_WING_VR);
        if (index < DATA_WING_MINIMUM_TURN_RADIUS) return encodedInt(index, DATA_COMPUTER_DEFAULT_ENABLED);
        if (index < DATA_WING_LANDING_PITCH) return encodedDouble(index, DATA_WING_MINIMUM_TURN_RADIUS);
        if (index < DATA_FLAPS) return encodedInt(index, DATA_WING_LANDING_PITCH);
        // Checked before the flap arithmetic so that indexes 298 to 301 are not read as flap
        // slots.
        if (index >= DATA_WING_ACCELERATION) return encodedInt(index, DATA_WING_ACCELERATION);
        // Maps a flap slot to a field. For example, index 250 is offset 16, which gives field 4
        // (range 1, value 0) and part 0.
        int field = (index - DATA_FLAPS) / 4;
        return DataSlotCodec.encodeDoublePart(blockEntity.getDecorativeFlaps().config().ranges().get(field / 4).value(field % 4), (index - DATA_FLAPS) % 4);
    }

    private int encodedInt(int index, int groupStart) {
        // Ints are two slots wide; the offset from the field start selects which part is sent.
        int baseIndex = fieldBase(index, groupStart, 2);
        return DataSlotCodec.encodeIntPart(serverIntValue(baseIndex), index - baseIndex);
    }

    private int encodedDouble(int index, int groupStart) {
        // Doubles are four slots wide, so the part offset runs from 0 to 3.
        int baseIndex = fieldBase(index, groupStart, 4);
        return DataSlotCodec.encodeDoublePart(serverDoubleValue(baseIndex), index - baseIndex);
    }

    private int encodedFloat(int index, int groupStart) {
        int baseIndex = fieldBase(index, groupStart, 2);
        return DataSlotCodec.encodeFloatPart(serverFloatValue(baseIndex), index - baseIndex);
    }

    /**
     * Rounds the index down to the start of its field within a group. With groupStart 14 and width
     * 4, index 19 gives 14 + 5 / 4 * 4 = 18, so index 19 is part 1 of the field at 18.
     */
    private static int fieldBase(int index, int groupStart, int slotCount) {
        return groupStart + (index - groupStart) / slotCount * slotCount;
    }

    public boolean isComputerDefaultEnabled() { return intValue(DATA_COMPUTER_DEFAULT_ENABLED) != 0; }

    private int serverIntValue(int baseIndex) {
        // Maps the first slot of a field to its live int. DATA_READY is a constant 1, which is
        // what hasServerData tests. Bases not listed give 0.
        return switch (baseIndex) {
            case DATA_READY -> 1;
            case DATA_X -> blockEntity.getBlockPos().getX();
            case DATA_Y -> blockEntity.getBlockPos().getY();
            case DATA_Z -> blockEntity.getBlockPos().getZ();
            case DATA_ATTITUDE_ENABLED -> blockEntity.attitudeDefaultEnabled ? 1 : 0;
            case DATA_ATTITUDE_MODE -> blockEntity.attitudeMode.controlIndex();
            case DATA_ATTITUDE_FORWARD -> blockEntity.bodyForwardFacing.controlIndex();
            case DATA_FORWARD_DIRECTION_LOCKED -> blockEntity.isForwardDirectionLocked() ? 1 : 0;
            case DATA_CONSIDER_GRAVITY -> blockEntity.considerGravity ? 1 : 0;
            case DATA_AFN_INSTALLED -> PlatformHooks.isAfnInstalled() ? 1 : 0;
            case DATA_ALTITUDE_ENABLED -> blockEntity.altitudeDefaultEnabled ? 1 : 0;
            case DATA_ALTITUDE_MODE -> blockEntity.altitudeMode;
            case DATA_VELOCITY_ENABLED -> blockEntity.velocityDefaultEnabled ? 1 : 0;
            case DATA_ANGULAR_ENABLED -> blockEntity.angularDefaultEnabled ? 1 : 0;
            case DATA_ALTITUDE_HAS_SET -> blockEntity.hasSetAltitude ? 1 : 0;
            case DATA_ATTITUDE_ACTIVE -> blockEntity.isAttitudeTelemetryActive() ? 1 : 0;
            case DATA_ALTITUDE_ACTIVE -> blockEntity.isAltitudeTelemetryActive() ? 1 : 0;
            case DATA_VELOCITY_ACTIVE -> blockEntity.isVelocityTelemetryActive() ? 1 : 0;
            case DATA_ANGULAR_ACTIVE -> blockEntity.isAngularTelemetryActive() ? 1 : 0;
            case DATA_SONIC_BOOM_ENABLED -> blockEntity.sonicBoomEnabled ? 1 : 0;
            case DATA_WING_ENABLED -> blockEntity.getFixedWingConfig().enabled() ? 1 : 0;
            case DATA_WING_CLIMB -> blockEntity.getFixedWingConfig().climbDegrees();
            case DATA_WING_TAKEOFF -> blockEntity.getFixedWingConfig().takeoffHeight();
            case DATA_WING_APPROACH -> blockEntity.getFixedWingConfig().approachHeight();
            case DATA_WING_GLIDE -> blockEntity.getFixedWingConfig().glideDegrees();
            case DATA_WING_DISTANCE -> blockEntity.getFixedWingConfig().stabilizationDistance();
            case DATA_WING_SIMULATE_LIFT -> blockEntity.getFixedWingConfig().simulateLift() ? 1 : 0;
            case DATA_WING_ACCELERATION -> blockEntity.getFixedWingConfig().axialDemand().accelerationCenti();
            case DATA_WING_BRAKING -> blockEntity.getFixedWingConfig().axialDemand().brakingCenti();
            case DATA_WING_LANDING_PITCH -> blockEntity.getFixedWingLandingPitchDegrees();
            case DATA_COMPUTER_DEFAULT_ENABLED -> blockEntity.isComputerDefaultEnabled() ? 1 : 0;
            // Reflects this menu's own binding mode, not state stored in the block entity.
            case DATA_BINDING -> pendingFlapTarget != null ? 1 : 0;
            case DATA_FLIGHT_TERMINAL_ACTIVE -> blockEntity.getFlightTerminal().isContributing() ? 1 : 0;
            default -> 0;
        };
    }

    private double serverDoubleValue(int baseIndex) {
        // Maps the first slot of a double field to its live value; bases not listed give 0.0.
        return switch (baseIndex) {
            case DATA_ATTITUDE_KP -> blockEntity.attitudeKp;
            case DATA_ATTITUDE_KD -> blockEntity.attitudeKd;
            case DATA_ALTITUDE_KP -> blockEntity.altitudeKp;
            case DATA_ALTITUDE_KD -> blockEntity.altitudeKd;
            case DATA_ALTITUDE_PRESET -> blockEntity.presetAltitude;
            case DATA_VELOCITY_KP_X -> blockEntity.velocityKpX;
            case DATA_VELOCITY_KP_Y -> blockEntity.velocityKpY;
            case DATA_VELOCITY_KP_Z -> blockEntity.velocityKpZ;
            case DATA_VELOCITY_KD_X -> blockEntity.velocityKdX;
            case DATA_VELOCITY_KD_Y -> blockEntity.velocityKdY;
            case DATA_VELOCITY_KD_Z -> blockEntity.velocityKdZ;
            case DATA_VELOCITY_MAX_X -> blockEntity.maxVxPos;
            case DATA_VELOCITY_MAX_Y -> blockEntity.maxVyPos;
            case DATA_VELOCITY_MAX_Z -> blockEntity.maxVzPos;
            case DATA_ANGULAR_KP_X -> blockEntity.angularKpX;
            case DATA_ANGULAR_KP_Y -> blockEntity.angularKpY;
            case DATA_ANGULAR_KP_Z -> blockEntity.angularKpZ;
            case DATA_ANGULAR_KD_X -> blockEntity.angularKdX;
            case DATA_ANGULAR_KD_Y -> blockEntity.angularKdY;
            case DATA_ANGULAR_KD_Z -> blockEntity.angularKdZ;
            case DATA_ANGULAR_MAX_X -> blockEntity.maxWxPos;
            case DATA_ANGULAR_MAX_Y -> blockEntity.maxWyPos;
            case DATA_ANGULAR_MAX_Z -> blockEntity.maxWzPos;
            case DATA_VELOCITY_MAX_X_NEG -> blockEntity.maxVxNeg;
            case DATA_VELOCITY_MAX_Y_NEG -> blockEntity.maxVyNeg;
            case DATA_VELOCITY_MAX_Z_NEG -> blockEntity.maxVzNeg;
            case DATA_ANGULAR_MAX_X_NEG -> blockEntity.maxWxNeg;
            case DATA_ANGULAR_MAX_Y_NEG -> blockEntity.maxWyNeg;
            case DATA_ANGULAR_MAX_Z_NEG -> blockEntity.maxWzNeg;
            case DATA_SONIC_BOOM_SPEED -> blockEntity.sonicBoomSpeedThreshold;
            case DATA_SONIC_BOOM_VOLUME -> blockEntity.sonicBoomVolumeMultiplier;
            case DATA_WING_V1 -> blockEntity.getFixedWingConfig().minimumSpeed();
            case DATA_WING_VR -> blockEntity.getFixedWingConfig().rotationSpeed();
            case DATA_WING_MINIMUM_TURN_RADIUS -> blockEntity.getFixedWingConfig().minimumTurnRadius();
            default -> 0.0D;
        };
    }

    private float serverFloatValue(int baseIndex) {
        // Narrowed to float because these fields are given only two slots.
        return switch (baseIndex) {
            case DATA_ALTITUDE_FORCE_X -> (float) blockEntity.lastAltitudeForceX;
            case DATA_ALTITUDE_FORCE_Y -> (float) blockEntity.lastAltitudeForceY;
            case DATA_ALTITUDE_FORCE_Z -> (float) blockEntity.lastAltitudeForceZ;
            case DATA_VELOCITY_FORCE_X -> (float) blockEntity.lastVelocityForceX;
            case DATA_VELOCITY_FORCE_Y -> (float) blockEntity.lastVelocityForceY;
            case DATA_VELOCITY_FORCE_Z -> (float) blockEntity.lastVelocityForceZ;
            case DATA_ATTITUDE_TORQUE_X -> (float) blockEntity.lastAttitudeTorqueX;
            case DATA_ATTITUDE_TORQUE_Y -> (float) blockEntity.lastAttitudeTorqueY;
            case DATA_ATTITUDE_TORQUE_Z -> (float) blockEntity.lastAttitudeTorqueZ;
            case DATA_ANGULAR_TORQUE_X -> (float) blockEntity.lastAngularTorqueX;
            case DATA_ANGULAR_TORQUE_Y -> (float) blockEntity.lastAngularTorqueY;
            case DATA_ANGULAR_TORQUE_Z -> (float) blockEntity.lastAngularTorqueZ;
            case DATA_LAST_FORCE_X -> (float) blockEntity.lastForceX;
            case DATA_LAST_FORCE_Y -> (float) blockEntity.lastForceY;
            case DATA_LAST_FORCE_Z -> (float) blockEntity.lastForceZ;
            case DATA_LAST_TORQUE_X -> (float) blockEntity.lastTorqueX;
            case DATA_LAST_TORQUE_Y -> (float) blockEntity.lastTorqueY;
            case DATA_LAST_TORQUE_Z -> (float) blockEntity.lastTorqueZ;
            default -> 0.0F;
        };
    }

    private int intValue(int baseIndex) {
        // On the server this encodes and then decodes the live value; on the client it combines
        // the two received halves.
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private double doubleValue(int baseIndex) {
        // Reads four consecutive slots starting at the field base.
        return DataSlotCodec.decodeDouble(getDataValue(baseIndex), getDataValue(baseIndex + 1), getDataValue(baseIndex + 2), getDataValue(baseIndex + 3));
    }

    private double floatValue(int baseIndex) {
        // Reads two consecutive slots and widens the float result to double.
        return DataSlotCodec.decodeFloat(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    /**
     * get produces the value to send from the server side; set stores a received value on the
     * client.
     */
    private final class MenuDataSlot extends DataSlot {
        private final int index;
        private MenuDataSlot(int index) { this.index = index; }
        @Override public int get() { return getDataValue(index); }
        @Override public void set(int value) {
            // Only the client array is written; on the server, reads never consult it.
            clientData[index] = value;
            // 最后一个槽到达时视为客户端数据已完整
            if (index == DATA_COUNT - 1) clientDataComplete = true;
        }
    }

}
