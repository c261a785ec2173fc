/*
 * Draws a short-lived beam from the player's tool gun to the point being looked at whenever the
 * use or attack key fires while a FlightControlToolGunItem is held. onInteraction starts a
 * countdown for the triggering action and records its hand. onClientTick lowers both countdowns
 * once per client tick, and render draws a beam for each countdown still above zero. The use and
 * attack beams keep separate counters, hands and colours in static fields, so both can show at
 * once. Each beam fades with its remaining ticks and is drawn for four ticks.
 */
package ace.flight.neoforge.client;

import ace.flight.item.FlightControlToolGunItem;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class FlightControlToolGunLaserRenderer {
    /**
     * Ticks a beam stays visible. It is also the divisor for the fade, so alpha steps 1.0, 0.75,
     * 0.5, 0.25 as the counter falls from 4 to 1.
     */
    private static final int LASER_LIFETIME_TICKS = 4;
    /**
     * Half widths, in blocks, of the translucent outer glow and the full-alpha core; each quad
     * spans twice this, 0.09 and 0.036.
     */
    private static final float OUTER_HALF_WIDTH = 0.045F;
    private static final float CORE_HALF_WIDTH = 0.018F;
    /**
     * Fallback muzzle offsets from the camera along its look, sideways and up vectors, used when
     * no first-person offset is available.
     */
    private static final double MUZZLE_FORWARD_OFFSET = 0.5D;
    private static final double MUZZLE_RIGHT_OFFSET = 0.33D;
    private static final double MUZZLE_UP_OFFSET = 0.05D;

    /**
     * Beam colour for the use action, plain white.
     */
    private static final float USE_R = 1.0F;
    private static final float USE_G = 1.0F;
    private static final float USE_B = 1.0F;

    /**
     * Beam colour for the attack action, a light blue.
     */
    private static final float ATK_R = 0.4F;
    private static final float ATK_G = 0.8F;
    private static final float ATK_B = 1.0F;

    /**
     * Remaining ticks of the use beam, where zero means hidden; shared by the input handler, the
     * tick handler and render.
     */
    private static int useLaserTicks = 0;
    private static InteractionHand useLaserHand = InteractionHand.MAIN_HAND;

    /**
     * Attack-beam counterpart of the use counter and hand above.
     */
    private static int atkLaserTicks = 0;
    private static InteractionHand atkLaserHand = InteractionHand.MAIN_HAND;

    private FlightControlToolGunLaserRenderer() {
    }

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }

        // For the use key only the triggering hand is checked; holding the gun there suppresses
        // the arm swing and restarts the use beam. Any use event returns here without touching the
        // attack state.
        if (event.isUseItem()) {
            ItemStack stack = player.getItemInHand(event.getHand());
            if (stack.getItem() instanceof FlightControlToolGunItem) {
                event.setSwingHand(false);
                useLaserTicks = LASER_LIFETIME_TICKS;
                useLaserHand = event.getHand();
            }
            return;
        }

        if (!event.isAttack()) {
            return;
        }

        // For attack, the first hand holding the gun is taken, main hand before off hand in the
        // order InteractionHand.values() lists them.
        InteractionHand toolHand = null;
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof FlightControlToolGunItem) {
                toolHand = hand;
                break;
            }
        }
        if (toolHand == null) {
            return;
        }

        event.setSwingHand(false);
        atkLaserTicks = LASER_LIFETIME_TICKS;
        atkLaserHand = toolHand;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a world or player both counters are cleared, so no beam carries over into the
        // next world.
        if (mc.level == null || mc.player == null) {
            useLaserTicks = 0;
            atkLaserTicks = 0;
            return;
        }

        // Counters stop at zero rather than going negative.
        if (useLaserTicks > 0) {
            useLaserTicks--;
        }
        if (atkLaserTicks > 0) {
            atkLaserTicks--;
        }
    }

    public static void render(RenderLevelStageEvent event) {
        // Beams are drawn once per frame, in the after-particles stage; every other stage is
        // ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (useLaserTicks <= 0 && atkLaserTicks <= 0) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The player's block interaction range limits both the hit check and the miss fallback in
        // targetPosition.
        double range = player.blockInteractionRange();

        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lightning());
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        // Vertices are given in world coordinates; shifting the pose by the negative camera
        // position places them relative to the camera.
        ps.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        Matrix4f matrix = ps.last().pose();

        if (useLaserTicks > 0) {
            Vec3 start = muzzlePosition(camera, player, useLaserHand, partialTick);
            Vec3 end = targetPosition(mc, camera, range);
            // Skips a beam whose ends are closer than 0.01 blocks (squared distance 1.0E-4), which
            // would give a degenerate quad.
            if (start.distanceToSqr(end) >= 1.0E-4D) {
                // Alpha falls with the remaining ticks: 3 of 4 left gives 0.75. Math.min caps it
                // at 1.0 if the counter ever exceeded the lifetime.
                float alpha = Math.min(1.0F, useLaserTicks / (float) LASER_LIFETIME_TICKS);
                renderBeam(buffer, matrix, start, end, camera, alpha, USE_R, USE_G, USE_B);
            }
        }

        // The attack beam uses the same endpoint logic with its own hand, fade and colour; both
        // beams go into one buffer.
        if (atkLaserTicks > 0) {
            Vec3 start = muzzlePosition(camera, player, atkLaserHand, partialTick);
            Vec3 end = targetPosition(mc, camera, range);
            if (start.distanceToSqr(end) >= 1.0E-4D) {
                float alpha = Math.min(1.0F, atkLaserTicks / (float) LASER_LIFETIME_TICKS);
                renderBeam(buffer, matrix, start, end, camera, alpha, ATK_R, ATK_G, ATK_B);
            }
        }

        ps.popPose();
        // Flushes the lightning buffer here, so the beams are drawn within this stage.
        bufferSource.endBatch(RenderType.lightning());
    }

    private static void renderBeam(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Camera camera,
            float alpha,
            float r,
            float g,
            float b
    ) {
        // Each layer is two crossed quads, one widened along the camera up vector and one along
        // its left vector, so the beam keeps visible width from any angle. The outer pair gets 35%
        // of the alpha and the narrower core pair the full alpha.
        renderBeamQuad(buffer, matrix, start, end, camera.getUpVector(), OUTER_HALF_WIDTH, alpha * 0.35F, r, g, b);
        renderBeamQuad(buffer, matrix, start, end, camera.getLeftVector(), OUTER_HALF_WIDTH, alpha * 0.35F, r, g, b);
        renderBeamQuad(buffer, matrix, start, end, camera.getUpVector(), CORE_HALF_WIDTH, alpha, r, g, b);
        renderBeamQuad(buffer, matrix, start, end, camera.getLeftVector(), CORE_HALF_WIDTH, alpha, r, g, b);
    }

    private static Vec3 muzzlePosition(Camera camera, LocalPlayer player, InteractionHand hand, float partialTick) {
        // The gun is on the right side when it is in the main hand of a right-handed player or the
        // off hand of a left-handed one.
        boolean rightSide = hand == InteractionHand.MAIN_HAND
                ? player.getMainArm() == HumanoidArm.RIGHT
                : player.getMainArm() == HumanoidArm.LEFT;

        // In first person the item renderer's muzzle offset is added to the camera position. In
        // third person, or when that offset is null, the fixed offsets below are used.
        if (!camera.isDetached()) {
            Vec3 muzzleOffset = FlightControlToolGunItemRenderer.getFirstPersonMuzzleOffset(rightSide, partialTick);
            if (muzzleOffset != null) {
                return camera.getPosition().add(muzzleOffset);
            }
        }

        Vec3 cameraPos = camera.getPosition();
        Vector3f look = camera.getLookVector();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        // The camera's left vector points left, so the right side uses the negated offset.
        double side = rightSide ? -MUZZLE_RIGHT_OFFSET : MUZZLE_RIGHT_OFFSET;

        return cameraPos
                .add(look.x() * MUZZLE_FORWARD_OFFSET, look.y() * MUZZLE_FORWARD_OFFSET, look.z() * MUZZLE_FORWARD_OFFSET)
                .add(left.x() * side, left.y() * side, left.z() * side)
                .add(up.x() * MUZZLE_UP_OFFSET, up.y() * MUZZLE_UP_OFFSET, up.z() * MUZZLE_UP_OFFSET);
    }

    private static Vec3 targetPosition(Minecraft mc, Camera camera, double range) {
        Vector3f lookVector = camera.getLookVector();
        Vec3 look = new Vec3(lookVector.x(), lookVector.y(), lookVector.z());
        HitResult hit = mc.hitResult;
        // A hit counts only if it lies within range. Comparing squared distances avoids a square
        // root: range 4.5 checks against 20.25.
        if (hit != null && hit.getType() != HitResult.Type.MISS) {
            Vec3 loc = hit.getLocation();
            if (loc.distanceToSqr(camera.getPosition()) <= range * range) {
                return loc;
            }
        }
        // On a miss or a too-distant hit, the beam ends at full range along the look direction.
        return camera.getPosition().add(look.scale(range));
    }

    private static void renderBeamQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vector3f axis,
            float halfWidth,
            float alpha,
            float r,
            float g,
            float b
    ) {
        // Offset of each long edge from the beam's centre line.
        double ox = axis.x() * halfWidth;
        double oy = axis.y() * halfWidth;
        double oz = axis.z() * halfWidth;

        // Corners go start+, end+, end-, start-, walking round the quad so its edges do not cross.
        addVertex(buffer, matrix, start.x + ox, start.y + oy, start.z + oz, r, g, b, alpha);
        addVertex(buffer, matrix, end.x + ox, end.y + oy, end.z + oz, r, g, b, alpha);
        addVertex(buffer, matrix, end.x - ox, end.y - oy, end.z - oz, r, g, b, alpha);
        addVertex(buffer, matrix, start.x - ox, start.y - oy, start.z - oz, r, g, b, alpha);
    }

    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, double x, double y, double z, float r, float g, float b, float alpha) {
        // Coordinates are cast to float; the matrix carries the camera translation applied in
        // render.
        buffer.addVertex(matrix, (float) x, (float) y, (float) z).setColor(r, g, b, alpha);
    }
}
