/*
 * Keeps a forward indicator's record of which body direction counts as forward, taken from its
 * block state, and the set of blocks linked to it. Links are added and removed by world position
 * but stored as offsets, and every 20 game ticks tick re-checks each loaded target, dropping those
 * that no longer point back and asking the rest to validate themselves. Facing and links go into
 * both saved data and the client update tag, and changes send a block update so clients and
 * goggles show the current state.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Stores the body-forward facing of this indicator and the positions of its
 * linked targets, kept as offsets from this block.
 */
public class ForwardIndicatorBlockEntity extends BlockEntity implements IHaveGoggleInformation {
    private static final String TAG_FACING = "bodyForwardFacing";
    private static final String TAG_LINKED_TARGETS = "linkedTargets";
    /**
     * Game ticks between link re-checks; 20 ticks is one second at the normal tick rate.
     */
    private static final long VALIDATION_INTERVAL_TICKS = 20L;

    private BodyForwardFacing recordedFacing = BodyForwardFacing.NORTH;

    /**
     * Offsets relative to worldPosition; the set drops duplicates and keeps insertion order for
     * saving.
     */
    private final Set<BlockPos> linkedTargetOffsets = new LinkedHashSet<>();

    public ForwardIndicatorBlockEntity(BlockPos pos, BlockState state) {
        // Delegates with the platform's registered type, cast to match the protected constructor's
        // parameter.
        this((BlockEntityType<? extends ForwardIndicatorBlockEntity>) PlatformHooks.FORWARD_INDICATOR_BE_TYPE, pos, state);
    }

    protected ForwardIndicatorBlockEntity(
            BlockEntityType<? extends ForwardIndicatorBlockEntity> type, BlockPos pos, BlockState state
    ) {
        super(type, pos, state);
        // Seeds the stored facing from the placed state so it matches the model from the start.
        recordedFacing = facingFromState(state);
    }

    /**
     * The block state is authoritative; the recorded facing follows it and is
     * saved and synced with this entity.
     */
    public BodyForwardFacing getForwardFacing() {
        final var stateFacing = facingFromState(getBlockState());
        if (recordedFacing != stateFacing) recordedFacing = stateFacing;
        return recordedFacing;
    }

    public void setRecordedFacing(BodyForwardFacing facing) {
        // A null facing is stored as NORTH; nothing is sent when the value is unchanged.
        final var normalized = facing != null ? facing : BodyForwardFacing.NORTH;
        if (recordedFacing != normalized) {
            recordedFacing = normalized;
            sendData();
        }
    }

    public void addLinkedTarget(BlockPos targetPos) {
        // For an indicator at (10, 64, 10), a target at (12, 64, 9) is kept as offset (2, 0, -1).
        final var offset = targetPos.subtract(worldPosition);
        // immutable() keeps a mutable position from changing after it is stored; a duplicate
        // target sends nothing.
        if (linkedTargetOffsets.add(offset.immutable())) sendData();
    }

    public void removeLinkedTarget(BlockPos targetPos) {
        // Removal recomputes the same offset, so it must receive the world position used when
        // linking.
        if (linkedTargetOffsets.remove(targetPos.subtract(worldPosition))) sendData();
    }

    public List<BlockPos> getLinkedTargetWorldPositions() {
        // Sorted by X, then Y, then Z so callers get a stable order independent of link order.
        return linkedTargetOffsets.stream()
                .map(worldPosition::offset)
                .sorted(Comparator
                        .comparingInt(BlockPos::getX)
                        .thenComparingInt(BlockPos::getY)
                        .thenComparingInt(BlockPos::getZ))
                .toList();
    }

    /**
     * Asks each loaded linked target to drop its link from this indicator,
     * then forgets all linked targets.
     */
    public void disconnectAllTargets() {
        // Targets are notified only on the server and only if loaded; unloaded ones are forgotten
        // without being told.
        if (level == null || level.isClientSide) return;
        for (final var targetPos : getLinkedTargetWorldPositions()) {
            if (!level.isLoaded(targetPos)) continue;
            if (level.getBlockEntity(targetPos) instanceof ForwardIndicatorLinkTarget target) {
                target.clearForwardIndicatorLinkFromSource(worldPosition);
            }
        }
        linkedTargetOffsets.clear();
        // Marks the entity for saving without sending a block update to clients.
        setChanged();
    }

    private void refreshConnections() {
        if (level == null || level.isClientSide) return;
        var changed = false;
        // Iterates a copy because stale entries are removed from the set inside the loop.
        for (final var offset : new ArrayList<>(linkedTargetOffsets)) {
            final var targetPos = worldPosition.offset(offset);
            // Unloaded targets are kept unchecked until they are loaded again.
            if (!level.isLoaded(targetPos)) continue;
            // A loaded position that is not a link target, or a target pointing at another
            // indicator, is dropped.
            if (level.getBlockEntity(targetPos) instanceof ForwardIndicatorLinkTarget target
                    && target.isLinkedToForwardIndicator(worldPosition)) {
                target.validateForwardIndicatorLink();
            } else {
                linkedTargetOffsets.remove(offset);
                changed = true;
            }
        }
        if (changed) sendData();
    }

    public static void tick(
            Level level, BlockPos pos, BlockState state, ForwardIndicatorBlockEntity indicator
    ) {
        // Runs when game time is a multiple of 20, so all indicators check on the same ticks.
        if (!level.isClientSide && level.getGameTime() % VALIDATION_INTERVAL_TICKS == 0L) {
            indicator.refreshConnections();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeData(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        recordedFacing = BodyForwardFacing.fromSerializedName(tag.getString(TAG_FACING));
        // Clearing first makes a load replace the links rather than merge them; a missing list
        // reads as empty.
        linkedTargetOffsets.clear();
        final var links = tag.getList(TAG_LINKED_TARGETS, Tag.TAG_COMPOUND);
        for (var i = 0; i < links.size(); i++) {
            final var entry = links.getCompound(i);
            linkedTargetOffsets.add(new BlockPos(
                    entry.getInt("x"), entry.getInt("y"), entry.getInt("z")));
        }
    }

    private void writeData(CompoundTag tag) {
        // Reading through getForwardFacing writes the state-derived facing rather than a stale
        // recorded one.
        tag.putString(TAG_FACING, getForwardFacing().serializedName());
        final var links = new ListTag();
        for (final var offset : linkedTargetOffsets) {
            final var entry = new CompoundTag();
            entry.putInt("x", offset.getX());
            entry.putInt("y", offset.getY());
            entry.putInt("z", offset.getZ());
            links.add(entry);
        }
        tag.put(TAG_LINKED_TARGETS, links);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        final var tag = super.getUpdateTag(registries);
        // Clients receive the same facing and links as saved data.
        writeData(tag);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag built above.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.header")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.facing").append(": ")
                .append(Component.translatable(getForwardFacing().translationKey()))
                .withStyle(ChatFormatting.AQUA));

        final List<Component> linkedNames = new ArrayList<>();
        if (level != null) {
            for (final var targetPos : getLinkedTargetWorldPositions()) {
                // Only targets that confirm the link back are listed; stored links to other blocks
                // are skipped.
                if (level.getBlockEntity(targetPos) instanceof ForwardIndicatorLinkTarget target
                        && target.isLinkedToForwardIndicator(worldPosition)) {
                    linkedNames.add(level.getBlockState(targetPos).getBlock().getName());
                }
            }
        }
        if (linkedNames.isEmpty()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.not_linked")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            for (final var name : linkedNames) {
                tooltip.add(Component.translatable(
                                "goggle.create_flight_control.forward_indicator.linked", name)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // Returning true shows the tooltip even when nothing is linked.
        return true;
    }

    private void sendData() {
        setChanged();
        if (level != null) {
            // Passing the same state as old and new makes clients resync this entity without
            // changing the block.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private static BodyForwardFacing facingFromState(BlockState state) {
        return ForwardIndicatorBlock.getModelForwardFacing(state);
    }
}
