/*
 * Supplies two custom quad render types built from vanilla render-state constants: one for flame
 * cones and one for the HUD projector. Both use position-and-colour vertices, translucent
 * blending, the lightning shader, a less-or-equal depth test and no face culling. Extending
 * RenderType gives access to the protected create method, CompositeState and those state
 * constants.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

public final class FlightRenderTypes extends RenderType {
    private FlightRenderTypes() {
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
     * Writes both colour and depth, so geometry drawn after the flame and lying behind it is
     * hidden. With culling off, each quad shows from both sides.
     */
    public static final RenderType CONE_FLAME = create(
            "create_flight_control_cone_flame",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)
    );

    /**
     * Writes colour only, so HUD quads never block what is drawn after them but are still hidden
     * behind nearer geometry by the depth test. The initial buffer is 2048 rather than 256.
     */
    public static final RenderType HUD_PROJECTOR = create(
            "create_flight_control_hud_projector",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            2048,
            false,
            false,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)
    );
}
