/*
 * Draws a navigation terminal's held item lying flat on top and a pointer partial turned about the
 * block's vertical centre axis. The pointer angle comes from the terminal's visual target in world
 * coordinates. That target is moved into render-local space when the block sits inside a
 * sub-level, then made relative to the block's bottom centre before being converted into a yaw.
 * Any failure while resolving the target leaves the pointer at angle zero.
 */
package ace.flight.neoforge.client;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.navigation.NavigationTerminalVisuals;
import ace.flight.physics.AttitudeTargetUtil;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Renders the navigation terminal's held item and a pointer turned toward its visual target.
 */
public final class NavigationTerminalBlockEntityRenderer
        extends SafeBlockEntityRenderer<NavigationTerminalBlockEntity> {

    public NavigationTerminalBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(NavigationTerminalBlockEntity be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        ItemStack plate = be.getHeldItem();
        if (!plate.isEmpty()) {
            // Push and pop keep the plate's translate, rotate and scale from leaking into the
            // pointer drawn afterwards.
            ms.pushPose();
            ms.translate(0.5, 0.9541015625, 0.5);
            // A 90° turn about X lays the fixed-context item flat, and halving the scale fits it
            // on the top face.
            ms.mulPose(Axis.XP.rotationDegrees(90f));
            ms.scale(0.5f, 0.5f, 0.5f);
            Minecraft.getInstance().getItemRenderer()
                    .renderStatic(plate, ItemDisplayContext.FIXED, light, overlay, ms, buffer,
                            be.getLevel(), 0);
            ms.popPose();
        }

        // The pointer turns about the block's vertical center axis toward the target.
        CachedBuffers.partial(FlightClientNeoForge.NAVIGATION_TERMINAL_POINTER, be.getBlockState())
                .translate(0.5f, 0.0f, 0.5f)
                .rotate(new Quaternionf().rotateY(pointerRotation(be)))
                .translate(-0.5f, 0.0f, -0.5f)
                .light(light).renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
    }

    private static float pointerRotation(NavigationTerminalBlockEntity be) {
        Vector3d target = be.getVisualTargetWorld();
        // With no target or no level, the pointer stays at its unrotated angle.
        if (target == null || be.getLevel() == null) return 0.0f;
        try {
            var subLevel = AttitudeTargetUtil.getContainingSubLevel(
                    be.getLevel(), be.getBlockPos(), be);
            // Sub-level containment means the block is drawn in that sub-level's local frame, so
            // the world target must be converted into the same frame before taking offsets.
            if (subLevel != null) target = AttitudeTargetUtil.worldToRenderLocal(subLevel, target);
            // The offset is measured from the block's bottom centre, the same point the pointer
            // rotates about. Only the horizontal x and z components feed the angle.
            target.sub(be.getBlockPos().getX() + 0.5,
                    be.getBlockPos().getY(),
                    be.getBlockPos().getZ() + 0.5);
            double angle = NavigationTerminalVisuals.pointerRotation(target.x, target.z);
            return (float) angle;
        } catch (Exception | LinkageError ignored) {
            // Missing pose data must never interrupt the frame.
            return 0.0f;
        }
    }
}
