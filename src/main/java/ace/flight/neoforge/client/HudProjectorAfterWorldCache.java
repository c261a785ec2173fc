/*
 * Remembers, for each HUD projector, the model-view matrix it was last rendered with and the frame
 * number at that moment. Keys are held weakly, so dropped block entities do not stay reachable
 * through the cache. Every method synchronizes on the class. update stores a copy of the matrix
 * and stamps it with the latest beginFrame value, and snapshot returns a separate HashMap for
 * iteration.
 */
package ace.flight.neoforge.client;

import ace.flight.block.HudProjectorBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix4f;

final class HudProjectorAfterWorldCache {
    record Entry(Matrix4f blockRenderMV, long frame) {}

    private static final Map<HudProjectorBlockEntity, Entry> CACHE = new WeakHashMap<>();
    private static long frameId = 0L;

    private HudProjectorAfterWorldCache() {
    }

    static synchronized long beginFrame() {
        frameId++;
        return frameId;
    }

    static synchronized void update(HudProjectorBlockEntity be, Matrix4f blockRenderMV) {
        CACHE.put(be, new Entry(new Matrix4f(blockRenderMV), frameId));
    }

    static synchronized Map<HudProjectorBlockEntity, Entry> snapshot() {
        return new HashMap<>(CACHE);
    }

    static synchronized void clear() {
        CACHE.clear();
    }
}
