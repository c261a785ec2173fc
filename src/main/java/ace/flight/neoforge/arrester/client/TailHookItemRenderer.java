/*
 * Draws the tail hook item by rendering the hook block's default state and then the tail hook
 * model at the default config length, posed from the block centre toward negative Z.
 */
package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.ArresterWires;
import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.HookGeometry;
import ace.flight.neoforge.arrester.core.V3;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class TailHookItemRenderer extends BlockEntityWithoutLevelRenderer {
    public TailHookItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }
    @Override public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // The stack is not consulted, so every hook item shows the default length.
        double length = DeviceConfig.defaults().length();
        // Root and direction from this pose feed the model renderer below.
        var hook = HookGeometry.pose(new V3(.5,.5,.5), new V3(0,0,-1), length, 0);
        // Shifts the drawing by half the length along -Z; push and pop keep the shift out of the
        // caller's pose.
        pose.pushPose(); pose.translate(0,0,-length/2);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(ArresterWires.HOOK.get().defaultBlockState(), pose, buffers, light, overlay);
        // The model is drawn after the block with the same translated pose, so both share one
        // frame.
        TailHookModelRenderer.render(pose, buffers, hook.root(), hook.direction(), length, light);
        pose.popPose();
    }
}
