/*
 * Base for Create block entities whose depot holds one navigation profile item and that track that
 * slot's state for subclasses. The depot accepts only navigation profiles; each server tick reads
 * the held item, classifies it and passes the result, with a flag for changed raw data, to a slot
 * tracker, while depot changes and external mutations invalidate the tracker. Every resulting
 * snapshot goes through publishSlotSnapshot, which stores it and calls
 * onProfileSlotSnapshotChanged only when it differs from the previous one. Subclasses react
 * through the empty hook methods.
 */
package ace.flight.block;

import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationProfileSlotTracker;

import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class NavigationProfileHolderBlockEntity extends SmartBlockEntity implements Clearable {

    private DepotBehaviour depotBehaviour;
    private final NavigationProfileSlotTracker profileSlotTracker =
        new NavigationProfileSlotTracker();
    /**
     * Volatile so a thread other than the ticking one sees the latest published snapshot; replaced
     * only through publishSlotSnapshot.
     */
    private volatile NavigationProfileSlotSnapshot profileSlotSnapshot =
        this.profileSlotTracker.snapshot();
    /**
     * Raw profile data seen on the last observation; a difference is reported to
     * the tracker separately from the parsed content.
     */
    private CustomData lastObservedRawProfileData = CustomData.EMPTY;

    protected NavigationProfileHolderBlockEntity(
        final BlockEntityType<?> type,
        final BlockPos pos,
        final BlockState state
    ) {
        super(type, pos, state);
    }

    /**
     * Any change the depot reports invalidates the tracked slot before subclasses hear of it
     * through onProfileSlotMutated; the sub-behaviours are added after the depot itself.
     */
    @Override
    public final void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        this.depotBehaviour = new DepotBehaviour(this)
            .onlyAccepts(NavigationProfileItem::isNavigationProfile)
            .withCallback(ignored -> {
                this.invalidateProfileSlot();
                this.onProfileSlotMutated();
            });
        behaviours.add(this.depotBehaviour);
        this.depotBehaviour.addSubBehaviours(behaviours);
    }

    @Override
    public void tick() {
        super.tick();
        // Observation runs on the server only, once per tick.
        if (this.level != null && !this.level.isClientSide()) {
            this.observeProfileSlot();
        }
    }

    public final DepotBehaviour getDepotBehaviour() {
        return this.depotBehaviour;
    }

    public final ItemStack getHeldItem() {
        return this.depotBehaviour.getHeldItemStack();
    }

    public final boolean hasNavigationProfile() {
        return NavigationProfileItem.isNavigationProfile(this.getHeldItem());
    }

    public final NavigationProfileSlotSnapshot getProfileSlotSnapshot() {
        return this.profileSlotSnapshot;
    }

    public final long getSlotGeneration() {
        return this.profileSlotSnapshot.slotGeneration();
    }

    /**
     * On the client or with no level this does nothing.
     */
    protected final void invalidateProfileSlot() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }
        this.publishSlotSnapshot(this.profileSlotTracker.invalidate());
    }

    /**
     * For code that changes the held item outside the depot callback; runs the same two steps as
     * that callback.
     */
    public final void notifyExternalProfileSlotMutation() {
        this.invalidateProfileSlot();
        this.onProfileSlotMutated();
    }

    @Override
    public final void clearContent() {
        this.depotBehaviour.clearContent();
        this.invalidateProfileSlot();
    }

    protected final void observeProfileSlot() {
        final ItemStack heldItem = this.getHeldItem();
        final NavigationProfileSlotTracker.Content content;
        final CustomData rawProfileData;
        if (heldItem.isEmpty()) {
            content = NavigationProfileSlotTracker.Content.empty();
            rawProfileData = CustomData.EMPTY;
        } else {
            final NavigationProfileItem.ProfileReadResult read =
                NavigationProfileItem.readDefinition(heldItem);
            rawProfileData = read.rawProfileData();
            // The switch expression has no default, so a new read status needs its own case here.
            content = switch (read.status()) {
                case UNCONFIGURED -> NavigationProfileSlotTracker.Content.unconfigured();
                case INVALID -> NavigationProfileSlotTracker.Content.invalid(read.error());
                case VALID -> NavigationProfileSlotTracker.Content.valid(
                    read.definition().orElseThrow()
                );
                // The tracker is only attached to the profile-only Depot.
                case NOT_PROFILE -> NavigationProfileSlotTracker.Content.invalid(
                    "unexpected_non_profile_item"
                );
            };
        }
        // An empty slot counts as CustomData.EMPTY; the comparison result is passed to the tracker
        // alongside the parsed content.
        final boolean rawContentChanged = !Objects.equals(
            this.lastObservedRawProfileData,
            rawProfileData
        );
        this.lastObservedRawProfileData = rawProfileData;
        this.publishSlotSnapshot(this.profileSlotTracker.observe(content, rawContentChanged));
    }

    private void publishSlotSnapshot(final NavigationProfileSlotSnapshot next) {
        // Equal snapshots are still stored but fire no hook, so identical observations on later
        // ticks stay quiet.
        final NavigationProfileSlotSnapshot previous = this.profileSlotSnapshot;
        this.profileSlotSnapshot = next;
        if (!next.equals(previous)) {
            this.onProfileSlotSnapshotChanged(previous, next);
        }
    }

    protected void onProfileSlotSnapshotChanged(
        final NavigationProfileSlotSnapshot previous,
        final NavigationProfileSlotSnapshot current
    ) {}

    protected void onProfileSlotMutated() {}

    protected void onProfileSlotInteraction(final ServerPlayer player) {}
}
