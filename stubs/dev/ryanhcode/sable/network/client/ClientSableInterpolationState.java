// Stand-in for Sable's ClientSableInterpolationState: only the members this mod calls.
package dev.ryanhcode.sable.network.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

/**
 * The client clock that sub-level snapshots are played back on: it runs a fixed delay behind the
 * newest received snapshot and stops when no snapshot is newer than it.
 */
public class ClientSableInterpolationState {
    private final Set<ClientSubLevel> subLevels = Collections.newSetFromMap(new WeakHashMap<>());
    private double tickPointer;
    private double newestSnapshot = Double.NEGATIVE_INFINITY;
    private int interpolationDelay = 2;
    private boolean stopped = true;

    public void receiveSnapshot(ClientSubLevel subLevel, int snapshotIndex, Pose3dc pose, PacketReceiveMode mode) {
        subLevels.add(subLevel);
        subLevel.getInterpolator().receive(snapshotIndex, pose);
        subLevel.logicalPose().set(pose);
        newestSnapshot = Math.max(newestSnapshot, snapshotIndex);
    }

    public void tick() {
        double target = newestSnapshot - interpolationDelay;
        stopped = tickPointer >= newestSnapshot;
        if (!stopped) tickPointer = Math.min(newestSnapshot, Math.max(tickPointer + 1.0, target));
        subLevels.removeIf(ClientSubLevel::isRemoved);
        for (ClientSubLevel subLevel : subLevels) subLevel.setRenderPointer(tickPointer);
    }

    public double getTickPointer() {
        return tickPointer;
    }

    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    public boolean isStopped() {
        return stopped;
    }
}
