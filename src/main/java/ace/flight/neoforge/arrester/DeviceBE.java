/*
 * Block entity for an arrester wire or hook device that builds a DeviceState, an action handler
 * and a lifecycle object around itself, and hands ticks, disconnects, removal and chunk unloads to
 * the lifecycle. Paired wires share settings: a non-owning wire reads and edits config and status
 * through its owning partner, which settingsOwner finds and checks. Redstone is sampled on demand
 * from the configured sides and, when the support object offers it, from native inputs. Saved data
 * goes through the support object and DeviceData, and the client update tag adds the live status
 * on top of the saved fields.
 */
package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.compat.DeviceSupport;
import ace.flight.neoforge.arrester.compat.OptionalIntegration;
import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.DeviceControl;
import ace.flight.neoforge.arrester.device.DeviceActions;
import ace.flight.neoforge.arrester.device.DeviceAnimation;
import ace.flight.neoforge.arrester.device.DeviceData;
import ace.flight.neoforge.arrester.device.DeviceLifecycle;
import ace.flight.neoforge.arrester.device.DeviceState;
import ace.flight.neoforge.arrester.device.DeviceStatus;
import ace.flight.neoforge.arrester.physics.PhysicsEngine;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DeviceBE extends BlockEntity {
    public final DeviceState state;
    /**
     * Aliases the config reference inside state, so a set through either is seen by both.
     */
    public final AtomicReference<DeviceConfig> config;
    public final AtomicLong releaseSerial;
    /**
     * The only field here created without reference to the block state.
     */
    public final DeviceAnimation animation = new DeviceAnimation();
    public final DeviceActions actions;
    private final DeviceLifecycle lifecycle;
    protected DeviceSupport support = DeviceSupport.NONE;
    /**
     * Random until loadAdditional replaces it with a saved id; if neither saved key exists, the
     * fresh id stays.
     */
    private UUID deviceId = UUID.randomUUID();
    /**
     * Bumped by the callback handed to DeviceActions in the constructor.
     */
    public final AtomicLong settingsRevision = new AtomicLong();
    public volatile DeviceControl directControl = DeviceControl.defaults();
    /**
     * Last DeviceControl seen by pollRedstone; null until the first poll, so that poll always
     * resets direct inputs.
     */
    private DeviceControl sampledDirectControl;
    private final boolean hookDevice;
    public BlockPos partner;
    public boolean owner;

    public DeviceBE(BlockPos pos, BlockState state) {
        super(ArresterWires.DEVICE.get(), pos, state);
        // Decided once from the block the entity is built for; a DeviceBlock with isHook true
        // makes a hook, and any other block makes a wire.
        this.hookDevice = state.getBlock() instanceof DeviceBlock blocked && blocked.isHook();
        this.state = new DeviceState(this.hookDevice);
        this.config = this.state.config;
        this.releaseSerial = this.state.releaseSerial;
        this.actions = new DeviceActions(this.state, this.settingsRevision::incrementAndGet);
        this.lifecycle = new DeviceLifecycle(this);
    }

    public DeviceSupport integration() {
        return this.support;
    }

    public UUID deviceIdentity() {
        return this.deviceId;
    }

    public boolean hook() {
        return this.hookDevice;
    }

    public String deviceName() {
        // A blank configured name falls back to "tailhook" for hooks and "arrester_wire" for
        // wires.
        var configured = this.config.get().name();
        return configured.isBlank() ? (hook() ? "tailhook" : "arrester_wire") : configured;
    }

    public boolean canPlayerUse(Player player) {
        if (this.level == null || this.isRemoved() || player.isSpectator()
                || !this.level.mayInteract(player, this.worldPosition)) return false;
        // When the integration returns a non-empty body, the block point is mapped through
        // modelToWorldPosition; otherwise the plain block point is used.
        var body = OptionalIntegration.readSelf(this.level, this.worldPosition);
        var block = PhysicsEngine.j(PhysicsEngine.center(this.worldPosition));
        var point = body.isEmpty() ? block : body.modelToWorldPosition(block);
        // A squared distance of 64.0 allows players up to 8 blocks from the point, and only in the
        // same level.
        return player.level() == this.level
                && player.position().distanceToSqr(point.x, point.y, point.z) <= 64.0;
    }

    /** A non-owning wire defers to its loaded owning partner; null while that partner is unavailable. */
    public DeviceBE settingsOwner() {
        // Hooks, owners and unpaired wires answer for themselves; a paired non-owner must find its
        // partner loaded, marked owner and pointing back at this position, or it gets null.
        if (hook() || owner || partner == null) return this;
        return this.level != null && this.level.hasChunkAt(this.partner)
                && this.level.getBlockEntity(this.partner) instanceof DeviceBE other && other.owner
                && this.worldPosition.equals(other.partner) ? other : null;
    }

    public DeviceConfig sharedConfig() {
        var source = settingsOwner();
        // Unlike editShared, reads fall back to this wire's own config when no owner is reachable.
        return source == null ? this.config.get() : source.config.get();
    }

    public DeviceStatus sharedStatus() {
        var source = settingsOwner();
        return source == null ? this.state.status : source.state.status;
    }

    public void editShared(String token, String value) {
        var source = settingsOwner();
        // An edit is dropped silently while the owner is unavailable.
        if (source != null) source.editSetting(token, value);
    }

    public void enableShared(boolean enabled) {
        var source = settingsOwner();
        if (source != null) source.requestEnabled(enabled);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DeviceBE device) {
        device.lifecycle.tick();
    }

    public void disconnect() {
        this.lifecycle.disconnect();
    }

    @Override
    public void setRemoved() {
        // Closing the lifecycle before super runs happens both here and on chunk unload, so either
        // way of leaving the world releases it.
        this.lifecycle.close();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        this.lifecycle.close();
        super.onChunkUnloaded();
    }

    public void pollRedstone() {
        // Only hooks on the server sample redstone.
        if (this.level == null || this.level.isClientSide || !hook()) return;
        var direct = this.directControl;
        // A changed side assignment clears direct inputs first, so a level read from an old side
        // does not carry over.
        if (!direct.equals(this.sampledDirectControl)) {
            this.actions.resetDirectInputs();
            this.sampledDirectControl = direct;
        }
        boolean nativePress = false, nativeTrigger = false;
        // Native inputs stay false unless the support object reports native redstone, and it is
        // refreshed before both are read.
        if (this.support.nativeRedstone()) {
            this.support.refreshRedstone();
            nativePress = this.support.toggleInput();
            nativeTrigger = this.support.releaseInput();
        }
        this.actions.sampleRedstone(signal(direct.toggleSide()), signal(direct.releaseSide()),
                nativePress, nativeTrigger);
    }
    private boolean signal(int dataValue) {
        // A negative side value means no side is assigned, so it reads as unpowered.
        if (dataValue < 0) return false;
        var side = Direction.from3DDataValue(dataValue);
        // Powered when the neighbour on that side emits any signal toward it.
        return this.level.getSignal(worldPosition.relative(side), side) > 0;
    }

    public boolean openSettings(ServerPlayer player) {
        return openStandaloneSettings(player);
    }
    public boolean openStandaloneSettings(ServerPlayer player) {
        return openStandaloneSettings(player, false);
    }
    public boolean openColorSettings(ServerPlayer player) {
        // Hooks have no colour screen.
        return !hook() && openStandaloneSettings(player, true);
    }
    private boolean openStandaloneSettings(ServerPlayer player, boolean color) {
        // Refused when the player may not use the device or a paired owner is not loaded.
        if (!canPlayerUse(player) || settingsOwner() == null) return false;
        // A fresh session id goes to both the server menu and the opening buffer, so both sides of
        // the menu carry the same value.
        var session = UUID.randomUUID();
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                        new DeviceMenu(id, inventory, this, session, color),
                Component.translatable(hook() ? "block.create_flight_control.arrester_hook"
                        : "item.create_flight_control.arrester_wire")),
                buffer -> DeviceMenu.writeOpening(buffer, this, session, color));
        return true;
    }
    public boolean requestEnabled(boolean enabled) {
        return this.actions.enable(enabled);
    }

    public void syncBaseVisibility() {
        if (this.level == null || this.level.isClientSide || !hook()) return;
        var blockState = getBlockState();
        var hidden = this.config.get().hideBase();
        // The block state is rewritten only when it differs; flag 3 updates neighbours and sends
        // the change to clients.
        if (blockState.getValue(DeviceBlock.HIDDEN_BASE) != hidden)
            this.level.setBlock(this.worldPosition,
                    blockState.setValue(DeviceBlock.HIDDEN_BASE, hidden), 3);
    }

    @Override public void onLoad() { super.onLoad(); syncBaseVisibility(); }
    public void editSetting(String token, String value) {
        this.actions.edit(token, value);
    }

    public void resetAfterBlueprint() {
        this.lifecycle.resetAfterBlueprint();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Support data is written before DeviceData on save but read after it on load.
        this.support.save(tag, lookup);
        DeviceData.save(this, tag);
        tag.putUUID("DeviceId", this.deviceId);
        tag.putInt("ToggleSide", this.directControl.toggleSide());
        tag.putInt("ReleaseSide", this.directControl.releaseSide());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        DeviceData.load(this, tag);
        this.support.load(tag, lookup);
        // Loaded data never brings live input state with it; inputs are reset after each load.
        this.actions.resetInputs();
        if (tag.hasUUID("DeviceId")) this.deviceId = tag.getUUID("DeviceId");
        else if (tag.hasUUID("EndpointId")) this.deviceId = tag.getUUID("EndpointId");
        try {
            // Missing side keys become -1 (unassigned); if DeviceControl rejects the values with
            // IllegalArgumentException, defaults are used.
            this.directControl = new DeviceControl(
                    tag.contains("ToggleSide") ? tag.getInt("ToggleSide") : -1,
                    tag.contains("ReleaseSide") ? tag.getInt("ReleaseSide") : -1);
        } catch (IllegalArgumentException ignored) {
            this.directControl = DeviceControl.defaults();
        }
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        var tag = saveWithoutMetadata(lookup);
        // The client copy also carries the current status, which saveAdditional does not write.
        DeviceData.writeStatus(tag, this.state.status);
        return tag;
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
