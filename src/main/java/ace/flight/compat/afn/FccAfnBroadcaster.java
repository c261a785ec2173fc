/*
 * Keeps an FCC host's AFN broadcast configuration (enabled, pose, infinite range, two frequency
 * slots, a device id and a remote owner generation) and drives a per-tick pose broadcast through a
 * platform session. Each tick runs a chain of gate checks; the first failing gate closes the
 * session and records a status, and when all pass a session is created lazily and asked to
 * broadcast the vehicle pose. Configuration changes go through apply methods that need the server
 * thread and a matching revision; each one that alters state advances the revision, marks the host
 * changed and runs the sync callback. Only configuration is persisted by write and read.
 */
package ace.flight.compat.afn;

import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Owns persistent AFN frequency state and short TTL pose-keepalive sessions for
 * FCC computer hosts.
 */
public final class FccAfnBroadcaster {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Sentinel meaning "no remote owner generation"; it is also rejected as a loaded device id.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
    // Vehicle snapshots older than this are treated as stale.
    private static final long NAVIGATION_LEASE_TTL_NANOS = 750_000_000L;
    /**
     * Upper bound on the absolute value of each pose coordinate; for example 30,000,001 or
     * -30,000,001 fails the range gate in tick.
     */
    private static final double AFN_MAX_ABSOLUTE_COORDINATE = 30_000_000D;

    /**
     * Supplies the block position, the level used for thread checks, and the changed-marking used
     * for persistence.
     */
    private final BlockEntity host;
    /**
     * Read once per tick; the snapshot decides availability, freshness, dimension and pose.
     */
    private final Supplier<NavigationVehicleStateSnapshot> vehicle;
    /**
     * Run after every configuration change so viewers see the new revision and settings.
     */
    private final Runnable sync;

    public FccAfnBroadcaster(
            BlockEntity host,
            Supplier<NavigationVehicleStateSnapshot> vehicle,
            Runnable sync
    ) {
        this.host = host;
        this.vehicle = vehicle;
        this.sync = sync;
        // Field initializers run before this body, so the container exists here; any slot change
        // routes to onAfnFrequencyItemsChanged.
        this.afnFrequencyItems.addListener(ignored -> this.onAfnFrequencyItemsChanged());
    }

    private BlockPos getBlockPos() {
        return this.host.getBlockPos();
    }

    private void setChanged() {
        this.host.setChanged();
    }

    private void sendData() {
        this.sync.run();
    }

    /**
     * Closes the session and hides the cached position, but leaves configuration and the last
     * status untouched.
     */
    public void detach() {
        this.closeAfnPositionBroadcastSession();
        this.afnBroadcastPositionAvailable = false;
    }

    /**
     * The removed flag is set first so any later tick only closes the session; a permanent removal
     * also drops the long-range registration before detach runs.
     */
    public void remove(boolean permanent) {
        this.afnBroadcastRemoved = true;
        if (permanent) {
            this.deleteAfnRegistration();
        }
        this.detach();
    }

    private final SimpleContainer afnFrequencyItems = new SimpleContainer(2);
    /**
     * True only inside read, so loading slots does not trigger the change listener and its side
     * effects.
     */
    private boolean loadingAfnBroadcastState = false;
    private boolean afnBroadcastEnabled = false;
    private boolean afnBroadcastPose = false;
    private boolean afnBroadcastInfiniteRange = false;
    /**
     * Optimistic concurrency token: apply methods accept a change only when the caller passes the
     * current value.
     */
    private int afnBroadcastConfigRevision = 0;
    private UUID afnBroadcastDeviceId = UUID.randomUUID();
    /**
     * Learned from the session while broadcasting with infinite range and persisted; ZERO_UUID
     * means none.
     */
    private UUID afnRemoteOwnerGeneration = ZERO_UUID;
    /**
     * Atomic so compareAndSet and getAndSet let exactly one caller install or take ownership of a
     * session for closing.
     */
    private final AtomicReference<AfnPositionBroadcastSession>
            afnPositionBroadcastSession = new AtomicReference<>();
    private volatile boolean afnBroadcastRemoved;
    private volatile AfnPositionBroadcastStatus afnBroadcastStatus =
            AfnPositionBroadcastStatus.NOT_INSTALLED;
    private volatile boolean afnBroadcastPositionAvailable = false;
    /**
     * Position components are stored as raw long bits in volatile fields and decoded by the
     * getters.
     */
    private volatile long afnBroadcastPositionXBits =
            Double.doubleToRawLongBits(0.0D);
    private volatile long afnBroadcastPositionYBits =
            Double.doubleToRawLongBits(0.0D);
    private volatile long afnBroadcastPositionZBits =
            Double.doubleToRawLongBits(0.0D);

    /**
     * Gates run in a fixed order and the first failure wins; for example, with AFN not installed
     * and broadcasting disabled the status is NOT_INSTALLED, not DISABLED.
     */
    public void tick(ServerLevel serverLevel, long nowNanos) {
        if (this.afnBroadcastRemoved) {
            this.closeAfnPositionBroadcastSession();
            return;
        }
        if (!PlatformHooks.isAfnInstalled()) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.NOT_INSTALLED);
            return;
        }
        if (!PlatformHooks.isAfnOperational()) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.ERROR);
            return;
        }
        if (!this.afnBroadcastEnabled) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.DISABLED);
            return;
        }
        NavigationVehicleStateSnapshot snapshot = this.vehicle.get();
        // A structure id is required because it is passed to broadcastPose.
        if (!snapshot.available() || snapshot.structureId() == null) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.POSITION_UNAVAILABLE);
            return;
        }
        // Snapshots older than 750 ms at nowNanos count as stale.
        if (!snapshot.isFreshAt(nowNanos, NAVIGATION_LEASE_TTL_NANOS)) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.POSITION_STALE);
            return;
        }
        // Compares the level's dimension key as a string with the snapshot's dimension id.
        String currentDimension = serverLevel.dimension().location().toString();
        if (!currentDimension.equals(snapshot.dimensionId())) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.DIMENSION_MISMATCH);
            return;
        }
        if (!afnCoordinateValid(snapshot.positionX())
                || !afnCoordinateValid(snapshot.positionY())
                || !afnCoordinateValid(snapshot.positionZ())) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.POSITION_OUT_OF_RANGE);
            return;
        }
        AfnPositionBroadcastSession session = this.afnPositionBroadcastSession.get();
        if (session == null) {
            AfnPositionBroadcastSession created = PlatformHooks.createAfnPositionBroadcastSession();
            if (created == null) {
                this.setAfnPositionBroadcastState(AfnPositionBroadcastStatus.ERROR, null);
                return;
            }
            // If another caller installed a session first, the freshly created one is closed and
            // the installed one is used.
            if (!this.afnPositionBroadcastSession.compareAndSet(null, created)) {
                created.close();
            }
            session = this.afnPositionBroadcastSession.get();
            // Re-checks removal after installing, so a session created while remove ran is closed
            // rather than kept.
            if (this.afnBroadcastRemoved || session == null) {
                this.closeAfnPositionBroadcastSession();
                return;
            }
        }
        // Copies keep the session from holding or mutating the live slot stacks.
        ItemStack frequency1 = copyAfnFrequency(this.afnFrequencyItems.getItem(0));
        ItemStack frequency2 = copyAfnFrequency(this.afnFrequencyItems.getItem(1));
        Vec3 logicalWorldPosition = new Vec3(
                snapshot.positionX(), snapshot.positionY(), snapshot.positionZ()
        );
        try {
            AfnPositionBroadcastStatus status = session.broadcastPose(
                    serverLevel,
                    this.getBlockPos(),
                    this.afnBroadcastDeviceId,
                    snapshot.structureId(),
                    frequency1,
                    frequency2,
                    this.afnBroadcastInfiniteRange,
                    this.afnRemoteOwnerGeneration,
                    new AfnPose(
                            snapshot.positionX(), snapshot.positionY(), snapshot.positionZ(),
                            snapshot.quaternionX(), snapshot.quaternionY(),
                            snapshot.quaternionZ(), snapshot.quaternionW()
                    ),
                    this.afnBroadcastPose
            );
            boolean broadcasting = status == AfnPositionBroadcastStatus.BROADCASTING
                    || status == AfnPositionBroadcastStatus.BROADCASTING_INFINITE;
            // The cached position is updated only while broadcasting; every other status hides it.
            this.setAfnPositionBroadcastState(status, broadcasting ? logicalWorldPosition : null);
            if (status == AfnPositionBroadcastStatus.BROADCASTING_INFINITE) {
                // Adopts a new non-zero generation reported by the session and marks the host
                // changed so write persists it.
                UUID active = session.remoteOwnerGeneration();
                if (active != null && !ZERO_UUID.equals(active)
                        && !active.equals(this.afnRemoteOwnerGeneration)) {
                    this.afnRemoteOwnerGeneration = active;
                    this.setChanged();
                }
            } else if (status == AfnPositionBroadcastStatus.REMOTE_CONFIGURATION_CLEARED) {
                // The remote side dropped the long-range configuration; reset it
                // locally and sync viewers.
                this.afnBroadcastInfiniteRange = false;
                this.afnRemoteOwnerGeneration = ZERO_UUID;
                this.advanceAfnBroadcastConfigRevision();
                this.closeAfnPositionBroadcastSession();
                this.setChanged();
                this.sendData();
            }
            // An ERROR result closes the session, so the next tick creates a fresh one.
            if (status == AfnPositionBroadcastStatus.ERROR) {
                this.closeAfnPositionBroadcastSession();
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("AFN position broadcaster failed closed at {}", this.host.getBlockPos(), e);
            this.closeAfnPositionBroadcastSession();
            this.setAfnPositionBroadcastState(AfnPositionBroadcastStatus.ERROR, null);
        }
    }

    private static boolean afnCoordinateValid(double value) {
        // Rejects non-finite coordinates and those beyond the allowed magnitude.
        return Double.isFinite(value)
                && Math.abs(value) <= AFN_MAX_ABSOLUTE_COORDINATE;
    }

    private static ItemStack copyAfnFrequency(ItemStack stack) {
        // Detached single-count copy, never the live slot object.
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /**
     * Common exit for tick's gates and for disabling: closes the session and hides the position.
     */
    private void deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus status) {
        this.closeAfnPositionBroadcastSession();
        this.setAfnPositionBroadcastState(status, null);
    }

    /**
     * A null position clears only the availability flag; the old bits remain and the getters still
     * decode them.
     */
    private void setAfnPositionBroadcastState(
            AfnPositionBroadcastStatus status,
            @Nullable Vec3 position
    ) {
        this.afnBroadcastStatus = status;
        this.afnBroadcastPositionAvailable = position != null;
        if (position != null) {
            this.afnBroadcastPositionXBits = Double.doubleToRawLongBits(position.x);
            this.afnBroadcastPositionYBits = Double.doubleToRawLongBits(position.y);
            this.afnBroadcastPositionZBits = Double.doubleToRawLongBits(position.z);
        }
    }

    /**
     * getAndSet means each session is detached at most once even if several callers close
     * concurrently.
     */
    private void closeAfnPositionBroadcastSession() {
        AfnPositionBroadcastSession session =
                this.afnPositionBroadcastSession.getAndSet(null);
        if (session == null) return;
        Runnable close = () -> {
            try {
                session.detach();
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("Failed to close AFN position broadcaster at {}", this.host.getBlockPos(), e);
            }
        };
        // Off the server thread the detach is queued on the server; with no level, a client level
        // or on the server thread it runs inline.
        if (this.host.getLevel() instanceof ServerLevel serverLevel
                && !serverLevel.getServer().isSameThread()) {
            serverLevel.getServer().execute(close);
        } else {
            close.run();
        }
    }

    /**
     * Changing a frequency item on the server drops any long-range
     * registration and advances the configuration revision.
     */
    private void onAfnFrequencyItemsChanged() {
        // Ignores changes made while loading, before the host has a level, and on the client.
        if (this.loadingAfnBroadcastState
                || this.host.getLevel() == null
                || this.host.getLevel().isClientSide) {
            return;
        }
        // Runs before infinite range is cleared because deleteAfnRegistration only sends the off
        // configuration while that flag is still set.
        this.deleteAfnRegistration();
        this.afnBroadcastInfiniteRange = false;
        this.afnRemoteOwnerGeneration = ZERO_UUID;
        this.advanceAfnBroadcastConfigRevision();
        this.closeAfnPositionBroadcastSession();
        this.afnBroadcastPositionAvailable = false;
        this.setChanged();
        this.sendData();
    }

    /**
     * Wraps from Integer.MAX_VALUE to 0, so the revision never goes negative.
     */
    private void advanceAfnBroadcastConfigRevision() {
        this.afnBroadcastConfigRevision =
                this.afnBroadcastConfigRevision == Integer.MAX_VALUE
                        ? 0 : this.afnBroadcastConfigRevision + 1;
    }

    /**
     * Returns false with no level, a client level, off the server thread, or a stale revision; for
     * example, a request carrying 5 after another change moved the revision to 6 is rejected.
     * Setting the current value returns true without advancing the revision.
     */
    public boolean applyAfnBroadcastEnabled(int expectedRevision, boolean enabled) {
        if (!(this.host.getLevel() instanceof ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()
                || expectedRevision != this.afnBroadcastConfigRevision) {
            return false;
        }
        if (this.afnBroadcastEnabled == enabled) return true;
        this.afnBroadcastEnabled = enabled;
        this.advanceAfnBroadcastConfigRevision();
        if (!enabled) {
            this.deactivateAfnPositionBroadcast(AfnPositionBroadcastStatus.DISABLED);
        }
        this.setChanged();
        this.sendData();
        return true;
    }

    public boolean isAfnBroadcastPose() {
        return this.afnBroadcastPose;
    }

    /**
     * Same acceptance rules as applyAfnBroadcastEnabled; a change hides the cached position until
     * a later tick broadcasts again.
     */
    public boolean applyAfnBroadcastPose(int expectedRevision, boolean pose) {
        if (!(this.host.getLevel() instanceof ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()
                || expectedRevision != this.afnBroadcastConfigRevision) {
            return false;
        }
        if (this.afnBroadcastPose == pose) return true;
        this.afnBroadcastPose = pose;
        this.advanceAfnBroadcastConfigRevision();
        this.afnBroadcastPositionAvailable = false;
        this.setChanged();
        this.sendData();
        return true;
    }

    /**
     * Same as the three-argument form with no player.
     */
    public boolean applyAfnBroadcastInfiniteRange(
            int expectedRevision, boolean infiniteRange) {
        return this.applyAfnBroadcastInfiniteRange(expectedRevision, infiniteRange, null);
    }

    /**
     * Unlike the other apply methods, this one contacts the session before changing state,
     * creating and storing a session when none exists; a refused configuration returns false and
     * sets REMOTE_REGISTRATION_FAILED.
     */
    public boolean applyAfnBroadcastInfiniteRange(
            int expectedRevision, boolean infiniteRange, ServerPlayer player) {
        if (!(this.host.getLevel() instanceof ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()
                || expectedRevision != this.afnBroadcastConfigRevision) {
            return false;
        }
        AfnPositionBroadcastSession session = this.afnPositionBroadcastSession.get();
        if (session == null) {
            session = PlatformHooks.createAfnPositionBroadcastSession();
            if (session == null) return false;
            this.afnPositionBroadcastSession.set(session);
        }
        if (!session.configureLongSignal(
                player, serverLevel, this.host.getBlockPos(), this.afnBroadcastDeviceId,
                this.afnFrequencyItems.getItem(0), this.afnFrequencyItems.getItem(1), infiniteRange
        )) {
            // Leave the setting and revision unchanged.
            this.setAfnPositionBroadcastState(
                    AfnPositionBroadcastStatus.REMOTE_REGISTRATION_FAILED, null);
            return false;
        }
        this.afnBroadcastInfiniteRange = infiniteRange;
        // The generation is reset so the next infinite-range broadcast can supply a new one.
        this.afnRemoteOwnerGeneration = ZERO_UUID;
        this.advanceAfnBroadcastConfigRevision();
        this.afnBroadcastPositionAvailable = false;
        this.setChanged();
        this.sendData();
        return true;
    }

    /**
     * Runs only on the server thread of a server level. With no open session and infinite range
     * on, a temporary session sends the off configuration; an existing session is only closed. The
     * stored reference is cleared either way.
     */
    private void deleteAfnRegistration() {
        if (!(this.host.getLevel() instanceof ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()) return;
        AfnPositionBroadcastSession session = this.afnPositionBroadcastSession.get();
        if (session == null && this.afnBroadcastInfiniteRange) {
            session = PlatformHooks.createAfnPositionBroadcastSession();
            if (session != null) {
                // Turn off the long-range registration even without an open session.
                session.configureLongSignal(
                        null, serverLevel, this.host.getBlockPos(), this.afnBroadcastDeviceId,
                        this.afnFrequencyItems.getItem(0), this.afnFrequencyItems.getItem(1), false
                );
            }
        }
        if (session != null) session.close();
        this.afnPositionBroadcastSession.set(null);
    }

    /**
     * Returns the live container, so edits made through it trigger the change listener.
     */
    public SimpleContainer getAfnFrequencyItems() {
        return this.afnFrequencyItems;
    }

    public boolean isAfnBroadcastEnabled() {
        return this.afnBroadcastEnabled;
    }

    public boolean isAfnBroadcastInfiniteRange() {
        return this.afnBroadcastInfiniteRange;
    }

    public int getAfnBroadcastConfigRevision() {
        return this.afnBroadcastConfigRevision;
    }

    public AfnPositionBroadcastStatus getAfnBroadcastStatus() {
        return this.afnBroadcastStatus;
    }

    public boolean hasAfnBroadcastPosition() {
        return this.afnBroadcastPositionAvailable;
    }

    /**
     * Meaningful only while hasAfnBroadcastPosition is true; otherwise it returns the last cached
     * value or 0.0.
     */
    public double getAfnBroadcastPositionX() {
        return Double.longBitsToDouble(this.afnBroadcastPositionXBits);
    }

    public double getAfnBroadcastPositionY() {
        return Double.longBitsToDouble(this.afnBroadcastPositionYBits);
    }

    public double getAfnBroadcastPositionZ() {
        return Double.longBitsToDouble(this.afnBroadcastPositionZBits);
    }

    /**
     * Client packets carry nothing from here; a ZERO_UUID generation is left out of the tag.
     */
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (clientPacket) return;
        // Only the configuration is persisted; the broadcast session is not.
        tag.putBoolean("afnBroadcastEnabled", this.afnBroadcastEnabled);
        tag.putBoolean("afnBroadcastPose", this.afnBroadcastPose);
        tag.putBoolean("afnBroadcastInfiniteRange", this.afnBroadcastInfiniteRange);
        tag.putInt("afnBroadcastConfigRevision", this.afnBroadcastConfigRevision);
        tag.putUUID("afnBroadcastDeviceId", this.afnBroadcastDeviceId);
        if (!ZERO_UUID.equals(this.afnRemoteOwnerGeneration)) {
            tag.putUUID("afnRemoteOwnerGeneration", this.afnRemoteOwnerGeneration);
        }
        tag.put("afnFrequencyItems", AfnGhostBoardEditing.saveBoards(this.afnFrequencyItems, registries));
    }

    /**
     * Client packets are ignored; the loading flag keeps the slot listener quiet until the finally
     * block, even when parsing throws.
     */
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (clientPacket) return;
        this.loadingAfnBroadcastState = true;
        try {
            // Slots are emptied first, so a tag without the list leaves both slots empty.
            this.afnFrequencyItems.removeAllItems();
            if (tag.contains("afnFrequencyItems", Tag.TAG_LIST)) {
                AfnGhostBoardEditing.loadBoards(this.afnFrequencyItems,
                        tag.getList("afnFrequencyItems", Tag.TAG_COMPOUND), registries);
                for (int i = 0; i < this.afnFrequencyItems.getContainerSize(); i++) {
                    ItemStack stored = this.afnFrequencyItems.getItem(i);
                    // Stored stacks are normalized to a count of one, matching the single-count
                    // copies used for broadcasting.
                    if (!stored.isEmpty() && stored.getCount() != 1) {
                        this.afnFrequencyItems.setItem(i, stored.copyWithCount(1));
                    }
                }
            }
            this.afnBroadcastEnabled = tag.getBoolean("afnBroadcastEnabled");
            this.afnBroadcastPose = tag.getBoolean("afnBroadcastPose");
            this.afnBroadcastInfiniteRange =
                    tag.getBoolean("afnBroadcastInfiniteRange");
            // A missing tag gives 0 and a negative stored value is clamped to 0.
            this.afnBroadcastConfigRevision = tag.contains("afnBroadcastConfigRevision")
                    ? Math.max(0, tag.getInt("afnBroadcastConfigRevision")) : 0;
            UUID loadedDevice = tag.hasUUID("afnBroadcastDeviceId")
                    ? tag.getUUID("afnBroadcastDeviceId") : null;
            // A missing or zero device id is replaced with a new random one.
            this.afnBroadcastDeviceId = loadedDevice == null
                    || ZERO_UUID.equals(loadedDevice)
                    ? UUID.randomUUID() : loadedDevice;
            UUID savedRemoteOwner = tag.hasUUID("afnRemoteOwnerGeneration")
                    ? tag.getUUID("afnRemoteOwnerGeneration") : null;
            this.afnRemoteOwnerGeneration =
                    savedRemoteOwner == null ? ZERO_UUID : savedRemoteOwner;
        } finally {
            this.loadingAfnBroadcastState = false;
        }
    }
}
