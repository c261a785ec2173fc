// Stand-in for Sable's SubLevelSnapshotInterpolator: only the members this mod calls.
package dev.ryanhcode.sable.network.client;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

/**
 * Received poses by game tick; a sample between two of them is blended linearly (position) and
 * spherically (orientation). Past the newest snapshot the interpolator stops at it.
 */
public class SubLevelSnapshotInterpolator {
    private static final int CAPACITY = 32;

    public final List<Snapshot> buffer = new ArrayList<>();
    private boolean stopped;

    public void receive(double gameTick, Pose3dc pose) {
        synchronized (buffer) {
            int index = 0;
            while (index < buffer.size() && buffer.get(index).gameTick() <= gameTick) index++;
            buffer.add(index, new Snapshot(gameTick, new Pose3d(pose)));
            while (buffer.size() > CAPACITY) buffer.remove(0);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void getSampleAt(double pointer, Pose3d destination) {
        synchronized (buffer) {
            if (buffer.isEmpty()) return;
            Snapshot first = buffer.get(0);
            Snapshot last = buffer.get(buffer.size() - 1);
            stopped = pointer >= last.gameTick();
            if (pointer <= first.gameTick()) {
                destination.set(first.pose());
                return;
            }
            if (stopped) {
                destination.set(last.pose());
                return;
            }
            for (int i = 1; i < buffer.size(); i++) {
                Snapshot after = buffer.get(i);
                if (after.gameTick() < pointer) continue;
                Snapshot before = buffer.get(i - 1);
                double span = after.gameTick() - before.gameTick();
                double t = span <= 0.0 ? 1.0 : (pointer - before.gameTick()) / span;
                destination.set(before.pose());
                destination.position().lerp(after.pose().position(), t);
                destination.orientation().slerp(after.pose().orientation(), t);
                destination.rotationPoint().lerp(after.pose().rotationPoint(), t);
                destination.scale().lerp(after.pose().scale(), t);
                return;
            }
        }
    }

    public record Snapshot(double gameTick, Pose3d pose) {
    }
}
