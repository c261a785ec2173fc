// Stand-in for Sable's ClientSubLevel: only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;

/**
 * Client copy of a body: its logical pose is the newest received one, the render pose is
 * interpolated between received snapshots.
 */
public class ClientSubLevel extends SubLevel {
    private final LevelPlot plot;
    private final SubLevelSnapshotInterpolator interpolator = new SubLevelSnapshotInterpolator();
    private final Pose3d renderPose = new Pose3d();
    private double renderPointer;

    public ClientSubLevel(Level level, UUID uniqueId, LevelPlot plot) {
        super(level, uniqueId);
        this.plot = plot;
        plot.setSubLevel(this);
    }

    @Override
    public LevelPlot getPlot() {
        return plot;
    }

    public SubLevelSnapshotInterpolator getInterpolator() {
        return interpolator;
    }

    /** Sets the interpolation point, in game ticks, that render poses are sampled around. */
    public void setRenderPointer(double gameTick) {
        renderPointer = gameTick;
    }

    public Pose3d renderPose() {
        return renderPose(0.0F);
    }

    public Pose3d renderPose(float partialTick) {
        if (interpolator.buffer.isEmpty()) {
            return renderPose.set(logicalPose);
        }
        interpolator.getSampleAt(renderPointer + partialTick, renderPose);
        return renderPose;
    }
}
