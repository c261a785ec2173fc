// Stand-in for Catnip's Outliner: only the members this mod calls.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Keeps the outlines shown, by slot; showing one again in the same slot replaces it. */
public class Outliner {
    private static final Outliner INSTANCE = new Outliner();

    /**
     * Outlines are only stored here, never drawn or removed; Catnip's Outliner renders each and
     * drops those not shown again within a few ticks.
     */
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
        return params;
    }

    private record LineOutline(Vec3 start, Vec3 end) {
    }

    private record BoxOutline(AABB bounds) {
    }

    public static class OutlineParams {
        private Object shape;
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
