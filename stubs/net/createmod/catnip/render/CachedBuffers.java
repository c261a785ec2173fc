// Stand-in for Catnip's CachedBuffers: only the members this mod calls.
package net.createmod.catnip.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.level.block.state.BlockState;

/** One buffer per block state, and per partial model and state, reused across frames. */
public class CachedBuffers {
    private static final Map<BlockState, SuperByteBuffer> BLOCKS = new ConcurrentHashMap<>();
    private static final Map<PartialModel, Map<BlockState, SuperByteBuffer>> PARTIALS = new ConcurrentHashMap<>();

    public static SuperByteBuffer block(BlockState toRender) {
        // Starts empty here; Catnip bakes it from the state's model.
        return BLOCKS.computeIfAbsent(toRender, state -> new SuperByteBuffer());
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return PARTIALS.computeIfAbsent(partial, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(referenceState, state -> new SuperByteBuffer());
    }
}
