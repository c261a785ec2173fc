package ace.flight.neoforge.client.sonic;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * Render type of the sonic boom cloud, made the way FlightRenderTypes makes its own: subclassing
 * RenderType only exposes create() and the state constants; this class is never instantiated.
 */
final class SonicBoomRenderTypes extends RenderType {
    /** Additive-looking glow: position and colour quads, translucent, no depth writes. */
    private static final RenderType SONIC_CLOUD_GLOW = create(
            "create_flight_control_sonic_cloud_glow",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            1024,
            false,
            true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)
    );

    /**
     * The dummy arguments only satisfy RenderType's constructor. Being private, it is never
     * called.
     */
    private SonicBoomRenderTypes() {
        super(
                "create_flight_control_dummy",
                DefaultVertexFormat.POSITION,
                VertexFormat.Mode.QUADS,
                256,
                false,
                false,
                () -> {},
                () -> {}
        );
    }

    /**
     * One shared instance, built when the class loads.
     */
    static RenderType sonicCloudGlow() {
        return SONIC_CLOUD_GLOW;
    }
}
