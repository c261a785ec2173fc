/*
 * Exposes the AFN configuration and status of a screen host to menus and packet handlers. Every
 * default method forwards to getAfnBroadcaster(), so an implementer supplies only that
 * broadcaster, the block position, level and removed flag, and the MenuProvider members; revision
 * checks, thread checks and syncing all happen in the broadcaster.
 */
package ace.flight.compat.afn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.Level;

/**
 * Defines the AFN surface expected from an FCC screen host.
 */
public interface FccAfnHost extends MenuProvider {
    /**
     * All AFN state, including the revision, lives in the returned broadcaster, so it has to be
     * the same instance on every call.
     */
    FccAfnBroadcaster getAfnBroadcaster();

    BlockPos getBlockPos();

    Level getLevel();

    boolean isRemoved();

    /**
     * False means rejected, for example off the server thread or with a stale revision.
     */
    default boolean applyAfnBroadcastEnabled(int expectedRevision, boolean enabled) {
        return this.getAfnBroadcaster().applyAfnBroadcastEnabled(expectedRevision, enabled);
    }

    default boolean isAfnBroadcastPose() {
        return this.getAfnBroadcaster().isAfnBroadcastPose();
    }

    default boolean applyAfnBroadcastPose(int expectedRevision, boolean pose) {
        return this.getAfnBroadcaster().applyAfnBroadcastPose(expectedRevision, pose);
    }

    default boolean applyAfnBroadcastInfiniteRange(
            int expectedRevision, boolean infiniteRange) {
        return this.getAfnBroadcaster().applyAfnBroadcastInfiniteRange(
                expectedRevision, infiniteRange);
    }

    /**
     * The player is passed through to the session's long-signal configuration.
     */
    default boolean applyAfnBroadcastInfiniteRange(
            int expectedRevision, boolean infiniteRange, ServerPlayer player) {
        return this.getAfnBroadcaster().applyAfnBroadcastInfiniteRange(
                expectedRevision, infiniteRange, player);
    }

    /**
     * Returns the live slots; edits reset any long-range registration.
     */
    default SimpleContainer getAfnFrequencyItems() {
        return this.getAfnBroadcaster().getAfnFrequencyItems();
    }

    default boolean isAfnBroadcastEnabled() {
        return this.getAfnBroadcaster().isAfnBroadcastEnabled();
    }

    default boolean isAfnBroadcastInfiniteRange() {
        return this.getAfnBroadcaster().isAfnBroadcastInfiniteRange();
    }

    default int getAfnBroadcastConfigRevision() {
        return this.getAfnBroadcaster().getAfnBroadcastConfigRevision();
    }

    default AfnPositionBroadcastStatus getAfnBroadcastStatus() {
        return this.getAfnBroadcaster().getAfnBroadcastStatus();
    }

    /**
     * Only when this is true do the position getters hold the last broadcast position.
     */
    default boolean hasAfnBroadcastPosition() {
        return this.getAfnBroadcaster().hasAfnBroadcastPosition();
    }

    default double getAfnBroadcastPositionX() {
        return this.getAfnBroadcaster().getAfnBroadcastPositionX();
    }

    default double getAfnBroadcastPositionY() {
        return this.getAfnBroadcaster().getAfnBroadcastPositionY();
    }

    default double getAfnBroadcastPositionZ() {
        return this.getAfnBroadcaster().getAfnBroadcastPositionZ();
    }
}
