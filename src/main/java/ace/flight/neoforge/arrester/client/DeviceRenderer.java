/*
 * Client renderer for device block entities, which are either tail hooks or wire anchors. A hook
 * is drawn from HookGeometry after its deployment is interpolated and, while captured, limited
 * against the wire. An owning anchor draws its ports and short inner cable stubs. It then draws
 * the main span in one of three ways: straight, bent through the hook contact, or bent through a
 * WireRecovery point. Hook and wire can sit on different sub-levels, so points move between them
 * through world space using per-frame render poses. getRenderBoundingBox grows the box to hold
 * every contact point the renderer may draw.
 */
package ace.flight.neoforge.arrester.client;

import ace.flight.neoforge.arrester.DeviceBE;
import ace.flight.neoforge.arrester.DeviceBlock;
import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.HookGeometry;
import ace.flight.neoforge.arrester.core.V3;
import ace.flight.neoforge.arrester.core.WireHeight;
import ace.flight.neoforge.arrester.core.WireRecovery;
import ace.flight.neoforge.arrester.model.AnchorPortGeometry;
import ace.flight.neoforge.arrester.physics.PhysicsEngine;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/** Renders tail hooks and arrester cables. */
public final class DeviceRenderer implements BlockEntityRenderer<DeviceBE> {
    private static final ResourceLocation METAL =
        ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");
    /**
     * Default pose returned for blocks that lie in no sub-level plot, so their frame is treated as
     * the world itself.
     */
    private static final Pose3dc GROUND_POSE = new Pose3d();

    public DeviceRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Linear blend of last and current tick deployment by the partial tick. For example, 0.2 and
     * 0.6 at t=0.5 give 0.4.
     */
    private static double deployment(DeviceBE be, float t) {
        return be.animation.previousDeployment
            + (be.animation.deployment - be.animation.previousDeployment) * t;
    }

    /**
     * Returns the hook pose at partial tick t. Without a capture, or when either render frame is
     * missing, the deployment is the plain interpolated value.
     */
    private static HookGeometry.Pose hookPose(DeviceBE be, float t) {
        DeviceConfig c = be.config.get();
        Direction h = be.getBlockState().getValue(DeviceBlock.HEADING);
        // Keep render, contact, recovery, and wire math in one block-local space.
        V3 root = PhysicsEngine.center(be.getBlockPos()).add(
            new V3(c.x(), c.y(), c.z())
        );
        V3 heading = new V3(h.getStepX(), 0, h.getStepZ());
        double deployment = deployment(be, t);
        BlockPos hookPosition = be.state.status.hookPosition();
        Level level = be.getLevel();
        // While captured, limit the deployment against the wire's plane.
        if (
            be.state.status.captured()
            && hookPosition != null
            && level != null
            && level.hasChunkAt(hookPosition)
            && level.getBlockEntity(hookPosition) instanceof DeviceBE wire
            && !wire.hook()
            && wire.partner != null
        ) {
            Pose3dc hookFrame = renderPose(level, be.getBlockPos(), t);
            Pose3dc wireFrame = renderPose(level, hookPosition, t);
            // Both frames are needed to carry the wire into hook space. If either is null, the
            // limit is skipped for this frame.
            if (hookFrame != null && wireFrame != null) {
                Direction direction =
                    wire.getBlockState().getValue(DeviceBlock.FACING);
                V3 wireLocal = cableExitPoint(
                    hookPosition, wire.partner, direction
                );
                // Express the wire plane and its normal in the hook's frame.
                Vector3d world = wireFrame.transformPosition(
                    PhysicsEngine.j(wireLocal),
                    new Vector3d()
                );
                V3 wirePlane = PhysicsEngine.v(
                    hookFrame.transformPositionInverse(world, new Vector3d())
                );
                // The normal is rotated only, never translated, so it goes through orientation()
                // rather than the position transforms.
                Vector3d wireNormal =
                    new Vector3d(
                        direction.getStepX(),
                        direction.getStepY(),
                        direction.getStepZ()
                    );
                wireFrame.orientation().transform(wireNormal);
                V3 hookNormal =
                    PhysicsEngine.v(
                        hookFrame.orientation().transformInverse(wireNormal)
                    );
                deployment =
                    WireHeight.limitDeployment(
                        deployment,
                        root,
                        heading,
                        c.length(),
                        wirePlane,
                        hookNormal
                    );
            }
        }
        // The result shares the root's space, which is world-scaled block coordinates. render
        // still subtracts the block origin.
        return HookGeometry.pose(root, heading, c.length(), deployment);
    }

    @Override
    public void render(
        DeviceBE be,
        float t,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        DeviceConfig c = be.config.get();
        // Block-entity rendering is translated to the block's origin.
        V3 offset = new V3(
            be.getBlockPos().getX(),
            be.getBlockPos().getY(),
            be.getBlockPos().getZ()
        );
        // Wire anchors always get a port, whether or not they are enabled or own the cable.
        if (!be.hook()) {
            AnchorPortRenderer.render(be, pose, buffers, light);
        }
        if (be.hook()) {
            // A hidden, disabled hook vanishes only once it is almost fully retracted (below
            // 0.01). Until then it is drawn retracting.
            if (c.hide() && !c.enabled() && be.animation.deployment < .01) return;
            HookGeometry.Pose hp = hookPose(be, t);
            V3 root = hp.root().sub(offset);
            TailHookModelRenderer.render(
                pose,
                buffers,
                root,
                hp.direction(),
                c.length(),
                light
            );
        } else if (c.enabled() && be.owner && be.partner != null) {
            Direction facing = be.getBlockState().getValue(DeviceBlock.FACING);
            // Cables begin at the inner anchor point and leave through the port.
            V3 innerA = cableAnchorPoint(be.getBlockPos(), be.partner, facing);
            V3 innerB = cableAnchorPoint(be.partner, be.getBlockPos(), facing);
            V3 a = cableExitPoint(be.getBlockPos(), be.partner, facing);
            V3 b = cableExitPoint(be.partner, be.getBlockPos(), facing);
            V3 outward = new V3( facing.getStepX(), facing.getStepY(), facing.getStepZ());
            // Exit point pulled 0.05 back along the facing, used as the reference for clamping
            // every cable vertex in the spans below.
            V3 mounting = a.sub(offset).sub(outward.mul(0.05));
            // Both directions point along the travel from a to b, so the main span leaves and
            // enters the ports in line with the inner stubs.
            V3 startDirection = a.sub(innerA).unit();
            V3 stopDirection = innerB.sub(b).unit();
            cable(pose, buffers, innerA.sub(offset), a.sub(offset), c.wireColor(), light);
            cable(pose, buffers, b.sub(offset), innerB.sub(offset), c.wireColor(), light);
            if (be.state.status.captured() && be.state.status.hookLocal() != null) {
                V3 hook = visualHookInDeck(be, t);
                // Stored so getRenderBoundingBox can include the contact drawn this frame.
                be.animation.renderedWireContact = hook;
                cable(
                    pose,
                    buffers,
                    a.sub(offset),
                    hook.sub(offset),
                    startDirection,
                    null,
                    c.wireColor(),
                    light,
                    mounting,
                    outward
                );
                cable(
                    pose,
                    buffers,
                    hook.sub(offset),
                    b.sub(offset),
                    null,
                    stopDirection,
                    c.wireColor(),
                    light,
                    mounting,
                    outward
                );
            } else if (
                be.state.status.recovering() && be.state.status.hookLocal() != null
            ) {
                // Takes the further of the server and client recovery clocks, advances it by
                // partial ticks and caps it at 2.95. For example, a time of 1.0 at t=0.5 gives
                // 1.025.
                double time = Math.min(
                    2.95,
                    Math.max(
                        be.state.status.recoveryTime(),
                        be.animation.clientRecoveryTime
                    ) + t * .05
                );
                // Prefers the client's recorded starting point and falls back to the synced hook
                // contact.
                V3 source = be.animation.recoveryVisualStart != null
                    ? be.animation.recoveryVisualStart
                    : be.state.status.hookLocal();
                V3 mid = WireRecovery.point(source, a, b, outward, time);
                cable(
                    pose,
                    buffers,
                    a.sub(offset),
                    mid.sub(offset),
                    startDirection,
                    null,
                    c.wireColor(),
                    light,
                    mounting,
                    outward
                );
                cable(
                    pose,
                    buffers,
                    mid.sub(offset),
                    b.sub(offset),
                    null,
                    stopDirection,
                    c.wireColor(),
                    light,
                    mounting,
                    outward
                );
            } else {
                cable(
                    pose,
                    buffers,
                    a.sub(offset),
                    b.sub(offset),
                    startDirection,
                    stopDirection,
                    c.wireColor(),
                    light,
                    mounting,
                    outward
                );
            }
        }
    }

    /** Returns the cable start inside the anchor. */
    public static V3 cableAnchorPoint(
        BlockPos pos,
        BlockPos partner,
        Direction facing
    ) {
        // At 0.300 the point lies slightly inside the exit point at 0.3765, so the inner stub is
        // 0.0765 long along the port side.
        return cablePoint(pos, partner, facing, .300);
    }

    /** Returns the point where the cable leaves the anchor port. */
    public static V3 cableExitPoint(
        BlockPos pos,
        BlockPos partner,
        Direction facing
    ) {
        return cablePoint(pos, partner, facing, .3765);
    }

    /**
     * Offsets the physics anchor point by lateral along the side that AnchorPortGeometry picks
     * from the facing and the direction to the partner.
     */
    private static V3 cablePoint(
        BlockPos pos,
        BlockPos partner,
        Direction facing,
        double lateral
    ) {
        V3 normal = new V3(
            facing.getStepX(),
            facing.getStepY(),
            facing.getStepZ()
        );
        BlockPos offset = partner.subtract(pos);
        V3 side = AnchorPortGeometry.side(
            normal,
            new V3(offset.getX(), offset.getY(), offset.getZ())
        );
        return PhysicsEngine
            .anchorPoint(pos, facing)
            .add(side.mul(lateral));
    }

    /** Returns this frame's hook contact in the wire's frame, falling back to the synced contact. */
    private static V3 visualHookInDeck(DeviceBE wire, float t) {
        BlockPos hookPos = wire.state.status.hookPosition();
        Level level = wire.getLevel();
        if (
            hookPos == null
            || level == null
            || !level.hasChunkAt(hookPos)
            || !(level.getBlockEntity(hookPos) instanceof DeviceBE hook)
            || !hook.hook()
        ) {
            // Used when the hook block is unloaded, missing or not a hook. The synced contact is
            // still clamped.
            return minimumHeight(wire, wire.state.status.hookLocal());
        }
        // The contact is taken from the interpolated hook pose, so it follows the hook smoothly
        // between ticks rather than jumping at sync points.
        V3 hookLocal = hookPose(hook, t).contact();
        Pose3dc hookPose = renderPose(level, hookPos, t);
        Pose3dc wirePose = renderPose(level, wire.getBlockPos(), t);
        if (hookPose == null || wirePose == null) {
            return minimumHeight(wire, wire.state.status.hookLocal());
        }
        // Hook frame to world to wire frame. The result is in wire block-local space, like
        // hookLocal.
        Vector3d world = hookPose.transformPosition(PhysicsEngine.j(hookLocal), new Vector3d());
        V3 wireLocal = PhysicsEngine.v(
            wirePose.transformPositionInverse(world, new Vector3d())
        );
        return minimumHeight(wire, wireLocal);
    }

    /** Clamps a point against the wire's exit height. */
    private static V3 minimumHeight(DeviceBE wire, V3 local) {
        // A null point, or a wire with no partner, passes through unchanged.
        if (local == null || wire.partner == null) return local;
        Direction facing =
            wire.getBlockState().getValue(DeviceBlock.FACING);
        return WireHeight.clamp(local,
            cableExitPoint(
                wire.getBlockPos(), wire.partner, facing
            ),
            new V3(
                facing.getStepX(),
                facing.getStepY(),
                facing.getStepZ()
            )
        );
    }

    /**
     * Returns null when there is no sub-level container, or when the plot's sub-level is not a
     * live ClientSubLevel. Callers treat null as no usable frame.
     */
    private static Pose3dc renderPose(Level level, BlockPos pos, float t) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        if (plot == null) {
            return GROUND_POSE;
        }
        return plot.getSubLevel() instanceof ClientSubLevel body && !body.isRemoved()
            ? body.renderPose(t)
            : null;
    }

    /**
     * Two shorter overloads fill the missing end directions and clamp reference with null, which
     * means straight ends and no clamping.
     */
    private static void cable(
        PoseStack pose,
        MultiBufferSource buffers,
        V3 a,
        V3 b,
        int color,
        int light
    ) {
        cable(pose, buffers, a, b, null, null, color, light);
    }

    private static void cable(
        PoseStack pose,
        MultiBufferSource buffers,
        V3 a,
        V3 b,
        V3 startDirection,
        V3 stopDirection,
        int color,
        int light
    ) {
        cable(
            pose,
            buffers,
            a,
            b,
            startDirection,
            stopDirection,
            color,
            light,
            null,
            null
        );
    }

    /**
     * Builds a square tube. At each end a cross-section is oriented by that end's direction, or by
     * a→b when none is given, and four quads join corner i to corner i+1.
     */
    private static void cable(
        PoseStack pose,
        MultiBufferSource buffers,
        V3 a,
        V3 b,
        V3 startDirection,
        V3 stopDirection,
        int color,
        int light,
        V3 mounting,
        V3 outward
    ) {
        V3 d = b.sub(a);
        // Coincident endpoints give no direction, so the segment is skipped.
        if (d.length() < 1e-6) return;
        d = d.unit();
        V3[] start = section(startDirection == null ? d : startDirection);
        V3[] stop = section(stopDirection == null ? d : stopDirection);
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(METAL));
        PoseStack.Pose p = pose.last();
        for (int i = 0; i < 4; i++) {
            int n = (i + 1) % 4;
            V3 av = a.add(start[i]);
            V3 an = a.add(start[n]);
            V3 bv = b.add(stop[i]);
            V3 bn = b.add(stop[n]);
            if (mounting != null) {
                av = WireHeight.clamp(av, mounting, outward);
                an = WireHeight.clamp(an, mounting, outward);
                bv = WireHeight.clamp(bv, mounting, outward);
                bn = WireHeight.clamp(bn, mounting, outward);
            }
            // The normal comes from the quad's own edges, so it stays right when the two ends are
            // turned differently or clamped.
            V3 normal = an.sub(av).cross(bv.sub(av)).unit();
            vertex(out, p, av, normal, 0, 0, color, light);
            vertex(out, p, bv, normal, 0, 1, color, light);
            vertex(out, p, bn, normal, 1, 1, color, light);
            vertex(out, p, an, normal, 1, 0, color, light);
        }
    }

    /**
     * Returns four corners ±side±elevation, a square 0.1 across, perpendicular to axis. For axis
     * (0,0,1), side is (-0.05,0,0) and elevation is (0,-0.05,0).
     */
    private static V3[] section(V3 axis) {
        V3 side = axis
            .cross(
                Math.abs(axis.y()) > .9
                    ? new V3(1, 0, 0)
                    : new V3(0, 1, 0)
            )
            .unit()
            .mul(.05);
        V3 elevation = axis.cross(side.unit()).mul(.05);
        return new V3[] {
            side.add(elevation),
            side.mul(-1).add(elevation),
            side.mul(-1).sub(elevation),
            side.sub(elevation)
        };
    }

    private static void vertex(
        VertexConsumer out,
        PoseStack.Pose p,
        V3 v,
        V3 n,
        float u,
        float texV,
        int color,
        int light
    ) {
        out
            .addVertex(p.pose(), (float) v.x(), (float) v.y(), (float) v.z())
            .setColor(
                (color >> 16) & 255,
                (color >> 8) & 255,
                color & 255,
                255
            )
            .setUv(u, texV)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(
                p,
                (float) n.x(),
                (float) n.y(),
                (float) n.z()
            );
    }

    @Override
    public boolean shouldRenderOffScreen(DeviceBE be) {
        // Cables and hooks reach far beyond the block, so every device asks to be drawn even when
        // off screen.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(DeviceBE be) {
        BlockPos pos = be.getBlockPos();
        DeviceConfig c = be.config.get();
        // Radius is the config offset length plus hook length plus 2. For example, offset (3,4,0)
        // and length 2 give 5+2+2=9.
        if (be.hook()) {
            // Hook offset plus its length, with a margin.
            return new AABB(pos).inflate(
                Math.sqrt(c.x() * c.x() + c.y() * c.y() + c.z() * c.z())
                    + c.length() + 2
            );
        }
        if (be.owner && be.partner != null) {
            // Starts from the partner distance plus the largest payout plus 2, then grows to hold
            // each known contact point.
            double radius =
                Math.sqrt(pos.distSqr(be.partner)) + c.maxPayout() + 2;
            radius = includeContact(radius, pos, be.state.status.hookLocal());
            radius =
                includeContact(radius, pos, be.animation.renderedWireContact);
            radius =
                includeContact(
                    radius,
                    pos,
                    be.animation.recoveryVisualStart
                );
            if (be.state.status.captured() && be.state.status.hookLocal() != null) {
                // Checks the visual contact at both ends of the tick so the box covers the whole
                // frame span.
                radius = includeContact(radius, pos, visualHookInDeck(be, 0));
                radius = includeContact(radius, pos, visualHookInDeck(be, 1));
            }
            return new AABB(pos).inflate(radius);
        }
        // A non-owner draws only its own port, so the block's own box is enough.
        return new AABB(pos);
    }

    /**
     * Returns the larger of radius and the point's distance from the block center plus 2. For
     * example, pos (0,0,0) and point (10.5,0.5,0.5) give 12.
     */
    private static double includeContact(
        double radius,
        BlockPos pos,
        V3 local
    ) {
        if (local == null) return radius;
        double dx = local.x() - pos.getX() - .5;
        double dy = local.y() - pos.getY() - .5;
        double dz = local.z() - pos.getZ() - .5;
        return Math.max(radius, Math.sqrt(dx * dx + dy * dy + dz * dz) + 2);
    }

    @Override
    public int getViewDistance() {
        // Lets long cables stay visible from up to 256 blocks away.
        return 256;
    }
}
