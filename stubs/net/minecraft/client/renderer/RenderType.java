// Stand-in for Minecraft's RenderType: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** A named vertex format and state; the buffers fed with it draw nothing. */
public class RenderType extends RenderStateShard {
    /**
     * Every type here uses POSITION_COLOR and an empty state list; Minecraft gives solid the block
     * format and lines a format with normals, and binds shaders and depth state.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 131072, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder().createCompositeState(false));
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().createCompositeState(false));
    private static final Map<String, RenderType> TEXTURED = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.states.forEach(RenderStateShard::setupRenderState),
                () -> state.states.forEach(RenderStateShard::clearRenderState));
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation location) {
        return textured("entity_cutout_no_cull", location);
    }

    public static RenderType eyes(ResourceLocation location) {
        return textured("eyes", location);
    }

    /**
     * The location only names the cached type here; Minecraft's entity and eyes types bind that
     * texture and use the entity vertex format.
     */
    private static RenderType textured(String kind, ResourceLocation location) {
        return TEXTURED.computeIfAbsent(kind + "[" + location + "]", name -> create(name, DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder().createCompositeState(true)));
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = List.copyOf(states);
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private final List<RenderStateShard> states = new ArrayList<>();

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                states.add(state);
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(states, outline);
            }
        }
    }
}
