/*
 * Container menu for editing an arrester device's settings. On the server it is built from the
 * clicked block entity; on the client it is built from the opening buffer. writeOpening writes the
 * position, session, hook flag, revision and an NBT snapshot, and fromNetwork reads them back in
 * that same order. The client reads config, status and control sides only from its snapshot and
 * sends edits to edit on the server, which validates and applies them. The server answers with a
 * SyncDevicePayload that the client passes to accept, and broadcastChanges pushes fresh snapshots
 * when the owner's settings or status change.
 */
package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.DeviceControl;
import ace.flight.neoforge.arrester.device.DeviceData;
import ace.flight.neoforge.arrester.device.DeviceSettings;
import ace.flight.neoforge.arrester.device.DeviceStatus;
import ace.flight.neoforge.arrester.network.SyncDevicePayload;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DeviceMenu extends AbstractContainerMenu {
    private final DeviceBE clicked;
    /**
     * Device that actually holds the settings, which may be a different block from the clicked
     * one; it is null on the client, where every server-only path returns early.
     */
    private final DeviceBE owner;
    public final UUID session;
    public final BlockPos position;
    public final boolean hook;
    public final boolean colorEditor;
    /**
     * Identity captured when the menu opens; stillValid closes the menu once the owner's identity
     * differs from it.
     */
    private final UUID ownerId;
    private CompoundTag snapshot;
    /**
     * revision is the owner's settings revision that the snapshot reflects; responseSerial counts
     * edit attempts so the client can discard stale replies.
     */
    private long revision, responseSerial;
    private boolean accepted;
    private DeviceConfig lastConfig;
    private DeviceStatus lastStatus;
    /**
     * Cache of what broadcastChanges last pushed; it starts at -1, so any owner revision of 0 or
     * more counts as changed on the first call.
     */
    private long lastRevision = -1;

    public DeviceMenu(int id, Inventory inv, DeviceBE clicked, UUID session) {
        this(id, inv, clicked, session, false);
    }

    public DeviceMenu(int id, Inventory inv, DeviceBE clicked, UUID session, boolean colorEditor) {
        super(ArresterWires.MENU.get(), id);
        this.clicked = clicked;
        this.owner = Objects.requireNonNull(clicked.settingsOwner());
        this.session = session;
        this.position = clicked.getBlockPos();
        this.hook = clicked.hook();
        this.ownerId = owner.deviceIdentity();
        // Hooks never open the color editor, whatever the caller asks.
        this.colorEditor = colorEditor && !hook;
        this.snapshot = snapshot(owner);
        this.revision = owner.settingsRevision.get();
    }

    private DeviceMenu(int id, BlockPos position, UUID session, boolean hook, long revision, CompoundTag snapshot) {
        super(ArresterWires.MENU.get(), id);
        this.owner = null;
        this.clicked = null;
        this.ownerId = null;
        this.position = position;
        this.session = session;
        this.hook = hook;
        this.revision = revision;
        this.snapshot = snapshot;
        // The color-editor flag travels inside the snapshot tag, and writeOpening has already
        // cleared it for hooks.
        colorEditor = !hook && snapshot.getBoolean("OpenColorEditor");
    }

    /**
     * Reads the fields in exactly the order writeOpening writes them; a missing NBT tag fails here
     * with a NullPointerException.
     */
    public static DeviceMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new DeviceMenu(
                id, buf.readBlockPos(), buf.readUUID(), buf.readBoolean(), buf.readLong(),
                Objects.requireNonNull(buf.readNbt()));
    }

    public static void writeOpening(RegistryFriendlyByteBuf b, DeviceBE clicked, UUID session) {
        writeOpening(b, clicked, session, false);
    }

    public static void writeOpening(
            RegistryFriendlyByteBuf b,
            DeviceBE clicked,
            UUID session,
            boolean colorEditor) {
        DeviceBE owner = Objects.requireNonNull(clicked.settingsOwner());
        b.writeBlockPos(clicked.getBlockPos());
        b.writeUUID(session);
        b.writeBoolean(clicked.hook());
        b.writeLong(owner.settingsRevision.get());
        CompoundTag tag = snapshot(owner);
        tag.putBoolean("OpenColorEditor", colorEditor && !clicked.hook());
        b.writeNbt(tag);
    }

    private static CompoundTag snapshot(DeviceBE owner) {
        CompoundTag tag = new CompoundTag();
        DeviceData.writeConfig(tag, owner.config.get());
        DeviceData.writeStatus(tag, owner.state.status);
        tag.putInt("ToggleSide", owner.directControl.toggleSide());
        tag.putInt("ReleaseSide", owner.directControl.releaseSide());
        return tag;
    }

    public DeviceConfig config() {
        // Keys absent from the snapshot fall back to DeviceConfig defaults.
        return DeviceData.readConfig(snapshot, DeviceConfig.defaults());
    }

    public DeviceStatus status() {
        return DeviceData.readStatus(snapshot);
    }

    public DeviceControl directControl() {
        return new DeviceControl(snapshot.getInt("ToggleSide"), snapshot.getInt("ReleaseSide"));
    }

    public long revision() {
        return revision;
    }

    public long responseSerial() {
        return responseSerial;
    }

    public boolean accepted() {
        return accepted;
    }

    public void accept(UUID session, long revision, long serial, boolean accepted, CompoundTag snapshot) {
        // Replies for another session are dropped, and so are replies with a serial below the
        // newest seen. An equal serial passes, which lets the pushes from broadcastChanges, which
        // reuse the current serial, update the snapshot.
        if (!this.session.equals(session) || serial < responseSerial) return;
        this.revision = revision;
        this.responseSerial = serial;
        this.accepted = accepted;
        this.snapshot = snapshot;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client, clicked is null, so the menu stays open until the server closes it. On
        // the server, the player must not be a spectator, and the clicked block entity must still
        // sit at its position in the player's level. The owner must not be removed, must still be
        // the clicked block's settings owner and must keep its opening identity.
        return clicked == null
        || !player.isSpectator()
                && clicked.getLevel() != null
                && player.level() == clicked.getLevel()
                && clicked.getLevel().getBlockEntity(position) == clicked
                && !owner.isRemoved()
                && clicked.settingsOwner() == owner
                && owner.deviceIdentity().equals(ownerId)
                && clicked.canPlayerUse(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public void edit(ServerPlayer player, UUID session, long expectedRevision, Map<String, String> values) {
        // Only the server instance that this player currently has open may edit.
        if (owner == null || player.containerMenu != this) return;
        accepted = false;
        // Every attempt, rejected or not, gets a fresh serial so the client can match this reply
        // to its latest request.
        ++responseSerial;
        // A wrong session, an invalid menu or a stale expected revision changes nothing, but the
        // current state is still sent so the client can resync.
        if (!this.session.equals(session) || !stillValid(player) || owner.settingsRevision.get() != expectedRevision) {
            send(player);
            return;
        }
        try {
            DeviceConfig before = owner.config.get();
            DeviceSettings.Proposal proposal = DeviceSettings.validate(
                    before, owner.directControl, hook, owner.state.status.captured(), values);
            // compareAndSet applies the proposal only if config was not replaced since it was
            // read; otherwise accepted stays false and the reply carries the newer settings.
            if (owner.config.compareAndSet(before, proposal.config())) {
                owner.directControl = proposal.control();
                // A hook whose geometry changed must drop whatever it currently holds.
                if (proposal.release()
                        || hook
                                && (before.x() != proposal.config().x()
                                || before.y() != proposal.config().y()
                                || before.z() != proposal.config().z()
                                || before.length() != proposal.config().length())) {
                    // Bumping releaseSerial signals a release. For example, a hook whose length
                    // changes from 8 to 10 triggers it even without an explicit release request.
                    owner.releaseSerial.incrementAndGet();
                }
                // After this bump, later edits built on the old revision fail the check above, and
                // broadcastChanges notices the change.
                owner.settingsRevision.incrementAndGet();
                owner.syncBaseVisibility();
                owner.setChanged();
                accepted = true;
            }
        } catch (IllegalArgumentException ignored) {
        }
        send(player);
    }

    private void send(ServerPlayer player) {
        // Re-snapshots the owner so that the reply and the server's own copy match what was just
        // stored.
        this.snapshot = snapshot(owner);
        this.revision = owner.settingsRevision.get();
        PacketDistributor.sendToPlayer(
                player,
                new SyncDevicePayload(containerId, session, revision, responseSerial, accepted, snapshot));
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Client menus, and block entities not in a server level, send nothing.
        if (owner == null || !(clicked.getLevel() instanceof ServerLevel level)) return;
        // Config is compared by reference, so any newly stored config object counts as a change
        // even if its values are equal; status is compared by value.
        if (lastConfig == owner.config.get()
                && Objects.equals(lastStatus, owner.state.status)
                && lastRevision == owner.settingsRevision.get()) return;
        lastConfig = owner.config.get();
        lastStatus = owner.state.status;
        lastRevision = owner.settingsRevision.get();
        // Every player in this level who has this menu open receives the push.
        for (ServerPlayer player : level.players()) if (player.containerMenu == this) send(player);
    }
}
