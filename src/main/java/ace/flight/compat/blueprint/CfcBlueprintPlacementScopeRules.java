/*
 * Checks whether a blueprint proxy block, its entry block and every block of its group resolve to
 * the same sub-level id, using a map from world positions to sub-level ids.
 */
package ace.flight.compat.blueprint;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

final class CfcBlueprintPlacementScopeRules {
    private CfcBlueprintPlacementScopeRules() {
    }

    /**
     * Offsets are relative to proxyPosition, and any position absent from the map fails the check.
     * Example: proxy (0,0,0) and entry offset (1,0,0) both map to U, but group offset (0,1,0) is
     * unmapped, so the result is false.
     */
    static boolean isProxyEntryInSameSubLevel(BlockPos proxyPosition,
                                              BlockPos entryOffset,
                                              List<BlockPos> groupOffsets,
                                              Map<BlockPos, UUID> subLevelIds) {
        UUID proxyId = subLevelIds.get(proxyPosition);
        if (proxyId == null || !proxyId.equals(subLevelIds.get(proxyPosition.offset(entryOffset)))) {
            return false;
        }
        for (BlockPos groupOffset : groupOffsets) {
            if (!proxyId.equals(subLevelIds.get(proxyPosition.offset(groupOffset)))) {
                return false;
            }
        }
        return true;
    }
}
