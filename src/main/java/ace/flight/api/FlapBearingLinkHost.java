package ace.flight.api;

import net.minecraft.core.BlockPos;

/**
 * Host that tracks linked flap bearings and swivel mounts by position.
 */
public interface FlapBearingLinkHost {
    /**
     * Positions are the lookup key for every query and removal here, so the same BlockPos must be
     * used when linking and unlinking.
     */
    boolean hasLinkedFlapBearingAt(BlockPos pos);
    void removeFlapBearingAt(BlockPos pos);
    int getFlapBearingIndex(BlockPos pos);
    boolean hasLinkedMountAt(BlockPos pos);
    void removeMountAt(BlockPos pos);
    int getMountIndex(BlockPos pos);
    /**
     * No-op by default, so hosts without stored commands need not implement it.
     */
    default void forgetFlapBearingCommand(BlockPos bearingPos) {}
}
