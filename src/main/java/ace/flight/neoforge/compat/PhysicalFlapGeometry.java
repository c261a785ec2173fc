/*
 * Builds flap geometry for a swivel mount whose flap is a separate server sub-level welded to a
 * parent body. It validates the mount's axis and angle, finds the parent body at the source block,
 * and checks that both bodies are live, distinct and in the source's level. Lift-providing blocks
 * and integrated sail block entities in the child's plot are collected as surfaces in child-local
 * coordinates. These are moved into parent space through the two logical poses. Each failed check
 * returns null rather than throwing.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.IntegratedSailBlock;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.physics.MountedFlapGeometry;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class PhysicalFlapGeometry {
    private PhysicalFlapGeometry() {}

    public static IFCCFlapBearing.FlapGeometry sample(BlockEntity source,
                                                      IFCCSwivelMount mount,
                                                      double ignoredPhysicsTickDelta) {
        if (source.getLevel() == null || source.isRemoved() || !mount.isFCCMountAssembled()) {
            return null;
        }
        Vector3d mountAxisParent = mount.getFCCMountAxisParent();
        double angle = mount.getFCCMountCurrentAngleDeg();
        // Rejects a missing, non-finite or near-zero axis (squared length under 1e-12), or a
        // non-finite angle. Either would make the rotation undefined.
        if (mountAxisParent == null
                || !mountAxisParent.isFinite()
                || !Double.isFinite(mountAxisParent.lengthSquared())
                || mountAxisParent.lengthSquared() < 1.0e-12D
                || !Double.isFinite(angle)) {
            return null;
        }
        BlockPos anchor = mount.getFCCMountParentAnchorPos();
        if (anchor == null) {
            // With no parent anchor reported, the pivot falls back to the source block's own
            // centre.
            anchor = source.getBlockPos();
        }
        Vec3 pivot = Vec3.atCenterOf(anchor);
        if (!(mount.getFCCMountedSubLevel() instanceof ServerSubLevel child)) {
            return null;
        }
        SubLevel parent = WeldedSeatLink.bodyAt(source.getLevel(), source.getBlockPos());
        // The parent must be a different, live body in the same level as the source, or the
        // transform between them is meaningless.
        if (parent == null
                || parent == child
                || parent.isRemoved()
                || child.isRemoved()
                || parent.getLevel() != source.getLevel()
                || child.getLevel() != source.getLevel()) {
            return null;
        }
        ServerLevelPlot plot = child.getPlot();
        Pose3d childPose = child.logicalPose();
        Pose3d parentPose = parent.logicalPose();
        if (plot == null || childPose == null || parentPose == null) {
            return null;
        }
        ArrayList<IFCCFlapBearing.FlapSurface> surfaces = new ArrayList<>();
        for (BlockSubLevelLiftProvider.LiftProviderContext provider : plot.getLiftProviders()) {
            // Lift providers supply position, block id and direction. Area and thickness are left
            // at zero.
            surfaces.add(new IFCCFlapBearing.FlapSurface(
                    provider.pos(),
                    BuiltInRegistries.BLOCK.getKey(provider.state().getBlock()),
                    Vec3.atCenterOf(provider.pos()),
                    new Vec3(provider.dir().x, provider.dir().y, provider.dir().z),
                    0.0D,
                    0.0D));
        }
        for (BlockEntitySubLevelActor actor : plot.getBlockEntityActors()) {
            // Removed sails are skipped. A sail's outward normal comes from its facing property.
            if (actor instanceof IntegratedSailBlockEntity sail && !sail.isRemoved()) {
                BlockState state = sail.getBlockState();
                surfaces.add(new IFCCFlapBearing.FlapSurface(
                        sail.getBlockPos(),
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                        Vec3.atCenterOf(sail.getBlockPos()),
                        Vec3.atLowerCornerOf(state.getValue(IntegratedSailBlock.FACING).getNormal()),
                        0.0D,
                        0.0D));
            }
        }
        // The axis and pivot of this intermediate geometry are discarded. Only its transformed
        // surfaces are kept, paired with the mount's parent-space axis and anchor pivot.
        IFCCFlapBearing.FlapGeometry local = new IFCCFlapBearing.FlapGeometry(
                angle,
                new Vec3(1.0D, 0.0D, 0.0D),
                Vec3.ZERO,
                surfaces);
        IFCCFlapBearing.FlapGeometry transformed;
        try {
            transformed = MountedFlapGeometry.toParent(local, childPose, parentPose);
        } catch (IllegalArgumentException invalidGeometry) {
            return null;
        }
        return new IFCCFlapBearing.FlapGeometry(
                angle,
                vec(mountAxisParent),
                pivot,
                transformed.surfaces());
    }

    private static Vec3 vec(Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }
}
