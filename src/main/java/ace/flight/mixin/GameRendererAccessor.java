/*
 * Mixin invoker that exposes GameRenderer's getFov, so other code can read the field of view for a
 * camera at a partial tick.
 */
package ace.flight.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {

    @Invoker("getFov")
    double createFlightControl$invokeGetFov(
            Camera camera,
            float partialTick,
            boolean useFovSetting
    );
}
