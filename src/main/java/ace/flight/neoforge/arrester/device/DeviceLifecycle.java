/*
 * Drives a device block entity each tick. On the client it only advances the animation. On the
 * server it mirrors the owner's settings onto a follower wire and polls redstone. It also signals
 * a release when the supporting body changes, then publishes or removes the physics entry keyed by
 * dimension and position. Config or status changes mark the entity dirty and queue a client sync,
 * which is sent only on even game ticks. close, disconnect and resetAfterBlueprint tear down the
 * physics entry and, where paired, the partner link.
 */
package ace.flight.neoforge.arrester.device;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.compat.DeviceSupport;
import ace.flight.neoforge.arrester.compat.OptionalIntegration;
import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.physics.PhysicsEngine;
import ace.flight.neoforge.arrester.physics.api.BodyId;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Publishes and removes the physics state of this server device and keeps clients in sync. */
public final class DeviceLifecycle {
    private final DeviceBE be;
    /**
     * Compared by reference in tick, so any new config object counts as a change even if equal.
     * Status is compared with equals.
     */
    private DeviceConfig savedConfig;
    private DeviceStatus savedStatus = DeviceStatus.IDLE;
    private BodyId previousBody;
    private boolean pendingSync;

    public DeviceLifecycle(DeviceBE be) {
        this.be = be;
        savedConfig = be.config.get();
    }

    public void tick() {
        Level level = be.getLevel(); if (level == null) return;
        if (level.isClientSide) { be.animation.tick(be.config.get().enabled(), be.state.status); return; }
        be.syncBaseVisibility();
        BlockPos pos = be.getBlockPos();
        BlockState blockState = be.getBlockState();
        DeviceSupport integration = be.integration();
        // Bracketed by endTick at the end; the early returns above skip both calls.
        integration.beginTick();
        // A wire that is neither hook nor owner copies the owner's config and status each tick, so
        // its own edits do not last.
        if (!be.hook() && !be.owner) {
            DeviceBE source = be.settingsOwner();
            if (source != null && source != be) { be.config.set(source.config.get()); be.state.status = source.state.status; }
        }
        be.pollRedstone();
        BodyId body = OptionalIntegration.bodyOrGroundAt(level, pos);
        // A change in the body under the block releases the wire. previousBody is null on the
        // first tick, so no release happens then.
        if (previousBody != null && !previousBody.equals(body)) be.releaseSerial.incrementAndGet();
        previousBody = body;
        integration.updateBus(body);
        PhysicsEngine.Key key = new PhysicsEngine.Key(level.dimension(), pos);
        if (be.hook() || be.owner) {
            // A hook is always published. An owner wire needs its partner loaded and pointing back
            // at it, not a hook, facing the same way and on the same body.
            boolean valid = be.hook();
            if (!valid && be.partner != null && level.hasChunkAt(be.partner) && level.getBlockEntity(be.partner) instanceof DeviceBE other)
                valid = other.partner != null && other.partner.equals(pos) && !other.hook()
                        && other.getBlockState().getValue(DeviceBlock.FACING) == blockState.getValue(DeviceBlock.FACING)
                        && OptionalIntegration.bodyOrGroundAt(level, be.partner).equals(body);
            if (valid) PhysicsEngine.publish(key, be.state, body, blockState.getValue(DeviceBlock.FACING),
                    blockState.getValue(DeviceBlock.HEADING), be.partner);
            else PhysicsEngine.remove(key);
        }
        if (savedConfig != be.config.get() || !savedStatus.equals(be.state.status)) {
            // settingsRevision counts config changes only; a status-only change still saves and
            // syncs.
            if (savedConfig != be.config.get()) be.settingsRevision.incrementAndGet();
            savedConfig = be.config.get();
            savedStatus = be.state.status;
            be.setChanged();
            pendingSync = true;
            integration.changed();
        }
        // A pending sync waits for an even game tick, so it lags by at most one tick. Flag 3 both
        // notifies neighbors and sends the update to clients.
        if (pendingSync && level.getGameTime() % 2 == 0) { level.sendBlockUpdated(pos, blockState, blockState, 3); pendingSync = false; }
        integration.endTick();
    }

    public void removePhysics() {
        // Only the server holds physics entries, so the client skips this.
        if (be.getLevel() != null && !be.getLevel().isClientSide)
            PhysicsEngine.remove(new PhysicsEngine.Key(be.getLevel().dimension(), be.getBlockPos()));
    }

    public void close() {
        be.integration().close();
        removePhysics();
    }

    /**
     * The bus is unregistered before the side check, so this also runs on the client.
     */
    public void disconnect() {
        be.integration().unregisterBus();
        Level level = be.getLevel();
        if (level == null || level.isClientSide) return;
        removePhysics();
        // The partner is unlinked only if it points back here. It then loses ownership, gets a
        // release and is saved and synced at once.
        if (be.partner != null && level.hasChunkAt(be.partner) && level.getBlockEntity(be.partner) instanceof DeviceBE other
                && be.getBlockPos().equals(other.partner)) {
            other.partner = null;
            other.owner = false;
            other.integration().unregisterBus();
            other.releaseSerial.incrementAndGet();
            other.setChanged();
            level.sendBlockUpdated(other.getBlockPos(), other.getBlockState(), other.getBlockState(), 3);
        }
    }

    /**
     * Also clears the status to IDLE, forces a release and resets both input latches and the
     * integration's inputs.
     */
    public void resetAfterBlueprint() { close(); be.syncBaseVisibility(); be.state.status = DeviceStatus.IDLE; be.releaseSerial.incrementAndGet(); be.actions.resetInputs(); be.integration().resetInputs(); be.setChanged(); }
}
