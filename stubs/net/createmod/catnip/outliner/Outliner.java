// Stand-in for Catnip's Outliner: only the members this mod calls.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps the outlines shown this frame by slot; each lives a few ticks unless shown again. */
public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private static final int LIFETIME_TICKS = 2;

    private final Map<Object, OutlineParams> outlines = new HashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public OutlineParams showLine(Object slot, Vec3 start, Vec3 end) {
        return show(slot, new LineOutline(start, end));
    }

    public OutlineParams showAABB(Object slot, AABB bb) {
        return show(slot, new BoxOutline(bb));
    }

    private OutlineParams show(Object slot, Object shape) {
        OutlineParams params = outlines.computeIfAbsent(slot, key -> new OutlineParams());
        params.shape = shape;
        params.ticksLeft = LIFETIME_TICKS;
        return params;
    }

    public void tickOutlines() {
        outlines.values().removeIf(params -> --params.ticksLeft < 0);
    }

    private record LineOutline(Vec3 start, Vec3 end) {
    }

    private record BoxOutline(AABB bounds) {
    }

    public static class OutlineParams {
        private Object shape;
        private int ticksLeft;
        private int color = 0xFFFFFF;
        private float lineWidth = 1 / 32F;

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }
    }
}
