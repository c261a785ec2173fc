/*
 * Helpers for a flap bearing's link to its controlling computer: checking ownership after
 * positions have shifted, and detaching a bearing from both sides of the link.
 */
package ace.flight.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class FlapBearingLinks {
    private FlapBearingLinks() {
    }

    /**
     * Compares offsets rather than absolute positions, so ownership survives a move. Example: with
     * the bearing saved at (0,0,0) and the owner at (5,0,0), a bearing now at (10,0,0) linked to
     * (15,0,0) has offset (5,0,0) on both sides, so it is owned.
     */
    public static boolean ownedBy(
            IFCCFlapBearing bearing,
            BlockPos livePos,
            BlockPos savedPos,
            BlockPos ownerPos
    ) {
        BlockPos link = bearing.getFCCFlapBearingLinkedComputerPos();
        return link != null && link.subtract(livePos).equals(ownerPos.subtract(savedPos));
    }

    /**
     * The owner position is read before the link is cleared. The owner side then forgets the
     * bearing, whether it is a link host or a swivel mount, and the bearing's own link is cleared
     * last.
     */
    public static void detach(Level level, BlockPos bearingPos, IFCCFlapBearing bearing) {
        BlockPos owner = bearing.getFCCFlapBearingLinkedComputerPos();
        bearing.setFCCFlapControlActive(false);
        if (level != null && owner != null) {
            BlockEntity ownerEntity = level.getBlockEntity(owner);
            if (ownerEntity instanceof FlapBearingLinkHost computer) {
                computer.removeFlapBearingAt(bearingPos);
            } else if (ownerEntity instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedFlapBearingReferenceOnly(bearingPos);
            }
        }
        bearing.clearFCCFlapBearingLinked();
    }
}
