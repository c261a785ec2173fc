/*
 * Lets a block entity lock its forward facing to a forward indicator block by storing the
 * indicator's position as an offset from itself. Linking, unlinking, validation and NBT loading
 * all run inside the NavigationControlCommitFence write lock. Link, unlink, source clear and
 * validation report their changes through ForwardIndicatorNavigationReferenceState.changed, then
 * through the implementor's onForwardIndicatorLinkChanged hook. Linking keeps both sides in step:
 * the target records the offset and copies the indicator's facing, and the indicator is told to
 * add or remove the target's position. tryHandleToolGunLink is the player-facing entry point and
 * toggles a link chosen with the tool gun.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationForwardReferenceProvider;
import ace.flight.navigation.NavigationForwardReferenceSnapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public interface ForwardIndicatorLinkTarget extends NavigationForwardReferenceProvider {
    /**
     * These are the NBT keys used by saveForwardIndicatorLink and loadForwardIndicatorLink; the
     * flag is written on every save, but the three offsets only when a link exists.
     */
    String TAG_HAS_LINK = "hasForwardIndicatorLink";
    String TAG_OFFSET_X = "forwardIndicatorOffsetX";
    String TAG_OFFSET_Y = "forwardIndicatorOffsetY";
    String TAG_OFFSET_Z = "forwardIndicatorOffsetZ";

    /**
     * This is the offset from this block entity to the indicator, or null when unlinked;
     * hasForwardIndicatorLink and every link query treat null as the only meaning of no link.
     */
    @Nullable BlockPos getForwardIndicatorOffset();
    void setForwardIndicatorOffset(@Nullable BlockPos offset);
    @Nullable BodyForwardFacing getBodyForwardFacing();
    /**
     * Its boolean result is read by validateForwardIndicatorLink and by the reference-state
     * resolver as a sign that something changed, and it gates an extra change notification there.
     */
    boolean applyForwardIndicatorFacing(BodyForwardFacing facing);
    void onForwardIndicatorLinkChanged();

    @Override
    default NavigationForwardReferenceSnapshot navigationForwardReferenceSnapshot() {
        // Reads the cached snapshot without resolving the indicator; only
        // refreshNavigationForwardReferenceSnapshot re-resolves it.
        return ForwardIndicatorNavigationReferenceState.snapshot(this);
    }

    @Override
    default NavigationForwardReferenceSnapshot refreshNavigationForwardReferenceSnapshot() {
        return ForwardIndicatorNavigationReferenceState.refresh(this);
    }

    /**
     * Assumes every implementor is itself a BlockEntity; for any other implementor the cast throws
     * ClassCastException.
     */
    default BlockEntity forwardIndicatorTargetBlockEntity() {
        return (BlockEntity) this;
    }

    default boolean hasForwardIndicatorLink() { return getForwardIndicatorOffset() != null; }

    @Nullable
    default BlockPos getLinkedForwardIndicatorPos() {
        BlockPos offset = getForwardIndicatorOffset();
        // The stored offset is added to the target's current position, so a target at (10, 64, 10)
        // with offset (2, 1, -2) resolves to (12, 65, 8).
        return offset == null ? null : forwardIndicatorTargetBlockEntity().getBlockPos().offset(offset);
    }

    default boolean isLinkedToForwardIndicator(BlockPos indicatorPos) {
        BlockPos linkedPos = getLinkedForwardIndicatorPos();
        return linkedPos != null && linkedPos.equals(indicatorPos);
    }

    default boolean linkForwardIndicator(ForwardIndicatorBlockEntity indicator) {
        // Refuses to link when the target has no level or the indicator sits in a different Level
        // instance, and returns false without touching any state.
        return NavigationControlCommitFence.withWriteLock(() -> {
            BlockEntity target = forwardIndicatorTargetBlockEntity();
            Level level = target.getLevel();
            if (level == null || indicator.getLevel() != level) return false;

            BlockPos targetPos = target.getBlockPos();
            BlockPos indicatorPos = indicator.getBlockPos();
            // If the target is already linked to a different indicator, it detaches from that one
            // first so the old indicator drops this target; an unloaded old indicator is not
            // fetched and stays as it is.
            BlockPos previousPos = getLinkedForwardIndicatorPos();
            if (previousPos != null && !previousPos.equals(indicatorPos)
                    && level.isLoaded(previousPos)
                    && level.getBlockEntity(previousPos) instanceof ForwardIndicatorBlockEntity previous) {
                previous.removeLinkedTarget(targetPos);
            }
            // The offset is indicator minus target, the inverse of getLinkedForwardIndicatorPos:
            // indicator (12, 65, 8) and target (10, 64, 10) give (2, 1, -2).
            setForwardIndicatorOffset(indicatorPos.subtract(targetPos));
            // The facing is copied before the indicator registration and the change publication,
            // so the target already carries the indicator's facing when
            // onForwardIndicatorLinkChanged runs.
            applyForwardIndicatorFacing(indicator.getForwardFacing());
            indicator.addLinkedTarget(targetPos);
            publishForwardIndicatorLinkChanged();
            return true;
        });
    }

    /**
     * Returns false only when there is no link. The indicator side is cleaned up only if that
     * block is loaded and still an indicator, but the local offset is cleared in every linked
     * case.
     */
    default boolean unlinkForwardIndicator() {
        return NavigationControlCommitFence.withWriteLock(() -> {
            BlockEntity target = forwardIndicatorTargetBlockEntity();
            Level level = target.getLevel();
            BlockPos indicatorPos = getLinkedForwardIndicatorPos();
            if (indicatorPos == null) return false;
            if (level != null && level.isLoaded(indicatorPos)
                    && level.getBlockEntity(indicatorPos) instanceof ForwardIndicatorBlockEntity indicator) {
                indicator.removeLinkedTarget(target.getBlockPos());
            }
            setForwardIndicatorOffset(null);
            publishForwardIndicatorLinkChanged();
            return true;
        });
    }

    /**
     * Clears the link only when it points at exactly indicatorPos. Unlike unlinkForwardIndicator,
     * it never calls back into the indicator block entity.
     */
    default boolean clearForwardIndicatorLinkFromSource(BlockPos indicatorPos) {
        return NavigationControlCommitFence.withWriteLock(() -> {
            if (!isLinkedToForwardIndicator(indicatorPos)) return false;
            setForwardIndicatorOffset(null);
            publishForwardIndicatorLinkChanged();
            return true;
        });
    }

    /**
     * 在服务端校验链接：指示器仍存在时重新登记并同步朝向，指示器缺失时清除链接。
     */
    default boolean validateForwardIndicatorLink() {
        return NavigationControlCommitFence.withWriteLock(() -> {
            BlockEntity target = forwardIndicatorTargetBlockEntity();
            Level level = target.getLevel();
            BlockPos indicatorPos = getLinkedForwardIndicatorPos();
            // On the client, or with no level, nothing is checked, and the result is only whether
            // a link exists.
            if (indicatorPos == null || level == null || level.isClientSide) return indicatorPos != null;
            // An unloaded indicator cannot be inspected, so the link is kept and reported as
            // present.
            if (!level.isLoaded(indicatorPos)) return true;
            if (!(level.getBlockEntity(indicatorPos) instanceof ForwardIndicatorBlockEntity indicator)) {
                setForwardIndicatorOffset(null);
                publishForwardIndicatorLinkChanged();
                return false;
            }
            // Re-adds this target's position to the indicator on every successful check; a change
            // is published only when applyForwardIndicatorFacing returns true.
            indicator.addLinkedTarget(target.getBlockPos());
            if (applyForwardIndicatorFacing(indicator.getForwardFacing())) publishForwardIndicatorLinkChanged();
            return true;
        });
    }

    default boolean isForwardDirectionLocked() {
        BlockEntity target = forwardIndicatorTargetBlockEntity();
        Level level = target.getLevel();
        // On the server this query runs validateForwardIndicatorLink, so it can clear the link or
        // publish a change; on the client it only checks the stored offset.
        return level != null && !level.isClientSide ? validateForwardIndicatorLink() : hasForwardIndicatorLink();
    }

    /**
     * Updates the shared reference snapshot with a forced new revision before calling the
     * implementor hook, so the hook sees a current snapshot.
     */
    private void publishForwardIndicatorLinkChanged() {
        ForwardIndicatorNavigationReferenceState.changed(this);
        onForwardIndicatorLinkChanged();
    }

    default void saveForwardIndicatorLink(CompoundTag tag) {
        BlockPos offset = getForwardIndicatorOffset();
        tag.putBoolean(TAG_HAS_LINK, offset != null);
        if (offset != null) {
            tag.putInt(TAG_OFFSET_X, offset.getX());
            tag.putInt(TAG_OFFSET_Y, offset.getY());
            tag.putInt(TAG_OFFSET_Z, offset.getZ());
        }
    }

    default void loadForwardIndicatorLink(CompoundTag tag) {
        NavigationControlCommitFence.withWriteLock(() -> {
            // A link is restored when the flag is set or when all three offset keys exist.
            // CompoundTag.getInt returns 0 for an absent key, so a flag without offsets restores a
            // zero offset. Loading sets the offset without publishing a change or contacting the
            // indicator.
            if (tag.getBoolean(TAG_HAS_LINK)
                    || tag.contains(TAG_OFFSET_X) && tag.contains(TAG_OFFSET_Y) && tag.contains(TAG_OFFSET_Z)) {
                setForwardIndicatorOffset(new BlockPos(
                        tag.getInt(TAG_OFFSET_X), tag.getInt(TAG_OFFSET_Y), tag.getInt(TAG_OFFSET_Z)));
            } else {
                setForwardIndicatorOffset(null);
            }
        });
    }

    static boolean tryHandleToolGunLink(ItemStack stack, Level level, BlockPos targetPos,
                                        ForwardIndicatorLinkTarget target, Player player) {
        // Returns false, meaning not handled, unless the stack is the tool gun and its selected
        // position holds a forward indicator.
        if (!(stack.getItem() instanceof FlightControlToolGunItem)) return false;
        BlockPos selectedPos = FlightControlToolGunItem.getSelected(stack);
        if (selectedPos == null || !(level.getBlockEntity(selectedPos) instanceof ForwardIndicatorBlockEntity indicator)) return false;
        // The client reports the click as handled but leaves every state change to the server.
        if (level.isClientSide) return true;

        if (!FlightControlToolGunItem.areSameSublevel(
                level,
                selectedPos,
                indicator,
                targetPos,
                target.forwardIndicatorTargetBlockEntity()
        )) {
            player.displayClientMessage(
                    Component.translatable("item.create_flight_control.flight_control_tool_gun.forward_indicator_different_sublevel")
                            .withStyle(net.minecraft.ChatFormatting.RED),
                    true);
            return true;
        }

        // Clicking the same pair again toggles the link: a target already linked to the selected
        // indicator is unlinked, otherwise it is linked, replacing any other link. The selection
        // is cleared in both cases.
        boolean unlinking = target.isLinkedToForwardIndicator(selectedPos);
        if (unlinking) target.unlinkForwardIndicator();
        else target.linkForwardIndicator(indicator);
        FlightControlToolGunItem.clearSelected(stack);
        player.displayClientMessage(
                Component.translatable(unlinking
                                ? "item.create_flight_control.flight_control_tool_gun.forward_indicator_unlinked"
                                : "item.create_flight_control.flight_control_tool_gun.forward_indicator_linked",
                        level.getBlockState(targetPos).getBlock().getName())
                        .withStyle(unlinking ? net.minecraft.ChatFormatting.YELLOW : net.minecraft.ChatFormatting.GREEN),
                true);
        return true;
    }
}
