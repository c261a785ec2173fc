/*
 * Defines the contract a block entity implements so redstone proxies can drive it. It lists its
 * actions, receives signals and link notices, and can refuse proxies or report slots and claimed
 * actions. Only getRedstoneActions and the four-argument applyRedstoneSignal are abstract. Each
 * overload that takes a proxy UUID defaults to the position-based form, and that form defaults to
 * the simpler one. An implementation can therefore override at the level of detail it needs, while
 * callers can always use the richest form.
 */
package ace.flight.redstone;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Optional block-entity contract for redstone proxy targets.
 */
public interface RedstoneControllable {
    /**
     * Default limit returned by getMaxProxyLinks, unless an implementation overrides it.
     */
    int MAX_PROXY_LINKS = 6;

    List<RedstoneAction> getRedstoneActions();

    /**
     * When no action matches, the raw action id is shown as literal text, so a stale id still
     * displays something. The default ignores targetIndex.
     */
    default Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        for (RedstoneAction action : getRedstoneActions()) {
            if (action.id().equals(actionId)) {
                return Component.translatable(action.translationKey());
            }
        }
        return Component.literal(actionId);
    }

    void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength);

    default void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
                                     int strength, @Nullable BlockPos proxyWorldPos,
                                     @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength);
    }

    default void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
                                     int strength, @Nullable UUID proxyId,
                                     @Nullable BlockPos proxyWorldPos,
                                     @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, proxyWorldPos, proxyFace);
    }

    default void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {}

    default void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId,
                                 @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, proxyWorldPos);
    }

    default boolean acceptsProxy(@Nullable BlockPos proxyPos) {
        return true;
    }

    default boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return acceptsProxy(proxyPos);
    }

    default int getProxySlot(BlockPos proxyPos) {
        return 0;
    }

    /**
     * By default every proxy is in slot 0. The UUID form consults the position form only when a
     * position is given.
     */
    default int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        if (proxyPos != null) {
            return getProxySlot(proxyPos);
        }
        return 0;
    }

    default int getMaxProxyLinks() {
        return MAX_PROXY_LINKS;
    }

    default @org.jetbrains.annotations.Nullable BlockPos getLinkedProxy1Pos() {
        return null;
    }

    default @org.jetbrains.annotations.Nullable BlockPos getLinkedProxy2Pos() {
        return null;
    }

    /**
     * By default only slots 1 and 2 resolve, through the two fixed getters. Every other slot,
     * including 0, gives null.
     */
    default @org.jetbrains.annotations.Nullable BlockPos getLinkedProxyPos(int slot) {
        return switch (slot) {
            case 1 -> getLinkedProxy1Pos();
            case 2 -> getLinkedProxy2Pos();
            default -> null;
        };
    }

    default @Nullable UUID getLinkedProxyId(int slot) {
        return null;
    }

    default void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {}

    /**
     * A call without a position is dropped by the default, because the position overload needs a
     * non-null position.
     */
    default void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos,
                                         Set<String> claimedActions) {
        if (proxyPos != null) {
            updateProxyActionClaims(proxyPos, claimedActions);
        }
    }

    default Set<String> getProxyClaimedActions() {
        return Set.of();
    }

    /**
     * By default the excluded proxy is ignored, and the full set of claimed actions is returned.
     */
    default Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyPos) {
        return getProxyClaimedActions();
    }

    default Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId,
                                                        @Nullable BlockPos proxyPos) {
        return getProxyClaimedActionsExcluding(proxyPos);
    }
}
