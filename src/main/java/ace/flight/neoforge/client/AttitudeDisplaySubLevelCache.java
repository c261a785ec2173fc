/*
 * Holds, per attitude display block entity, the sub-level it was last found on and a copy of its
 * model-view matrix, stamped with a frame counter. The renderer writes entries, and snapshot gives
 * callers a copy to iterate. Every method synchronizes on the class.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AttitudeDisplayBlockEntity;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix4f;

public final class AttitudeDisplaySubLevelCache {
    public record Entry(ClientSubLevel subLevel, Matrix4f blockRenderMV, long frame) {}

    /**
     * Weak keys let an entry go once nothing else strongly references its block entity.
     */
    private static final Map<AttitudeDisplayBlockEntity, Entry> CACHE = new WeakHashMap<>();
    private static long frameId = 0;

    private AttitudeDisplaySubLevelCache() {}

    public static synchronized long beginFrame() {
        return ++frameId;
    }

    public static synchronized long currentFrame() {
        return frameId;
    }

    public static synchronized void update(
            AttitudeDisplayBlockEntity blockEntity,
            ClientSubLevel subLevel,
            Matrix4f blockRenderMV
    ) {
        // The matrix is copied so later changes by the caller do not reach the entry; the stamp is
        // the frame count from the last beginFrame.
        CACHE.put(blockEntity, new Entry(subLevel, new Matrix4f(blockRenderMV), frameId));
    }

    public static synchronized Entry get(AttitudeDisplayBlockEntity blockEntity) {
        return CACHE.get(blockEntity);
    }

    public static synchronized Map<AttitudeDisplayBlockEntity, Entry> snapshot() {
        return new HashMap<>(CACHE);
    }

    public static synchronized void clear() {
        CACHE.clear();
    }
}
