// Stand-in for Minecraft's DeltaTracker: only the members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    /** The fraction of the current game tick that has passed, 0 to 1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
