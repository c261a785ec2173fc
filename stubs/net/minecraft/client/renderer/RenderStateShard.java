// Stand-in for Minecraft's RenderStateShard: only the members this mod calls.
package net.minecraft.client.renderer;

/** A named piece of render state; setting it up and clearing it does nothing here. */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard("rendertype_lightning");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    protected static final CullStateShard NO_CULL = new CullStateShard(false);

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Built from a name, where Minecraft's takes the shader itself, so nothing is bound.
     */
    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shaderName) {
            super("shader[" + shaderName + "]", () -> {
            }, () -> {
            });
        }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, () -> {
            }, () -> {
            });
        }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state[color=" + writeColor + ",depth=" + writeDepth + "]", () -> {
            }, () -> {
            });
        }
    }

    protected static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String functionName) {
            super("depth_test[" + functionName + "]", () -> {
            }, () -> {
            });
        }
    }

    protected static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean useCull) {
            super("cull[" + useCull + "]", () -> {
            }, () -> {
            });
        }
    }
}
