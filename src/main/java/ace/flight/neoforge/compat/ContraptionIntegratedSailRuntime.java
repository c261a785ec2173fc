/*
 * Collects aerodynamic forces from flap surfaces on controlled contraptions inside a sub-level's
 * plot, for one physics step. Each assembled flap bearing is sampled at the partial tick. Non-sail
 * surfaces are evaluated at once from the velocities read at capture time, and their forces go
 * into the returned batch. Sail-mode surfaces are queued as closures that share one separate
 * batch. These closures are handed to the currently stepping physics system through
 * AssembledSailCommand. When run, they re-check their state, re-read the body velocity, add their
 * forces and apply the total as a single impulse. The per-point lift and drag contributions are
 * then recorded.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.compat.CreativeFlapController;
import ace.flight.compat.DecorativeFlapBodies;
import ace.flight.neoforge.mixin.compat.ControlledContraptionControllerAccessor;
import ace.flight.physics.AssembledSailCommand;
import ace.flight.physics.ContraptionIntegratedSailForces;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.IntegratedSailMode;
import ace.flight.physics.MountedSailGeometry;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class ContraptionIntegratedSailRuntime {
    private ContraptionIntegratedSailRuntime() {}

    /**
     * Returns an empty batch when the sub-level is a decorative flap body, the handle is invalid,
     * or deltaT is not a finite positive number. Otherwise the batch holds only the non-sail
     * contributions, because sail contributions are applied later by applyDeferred.
     */
    public static ContraptionIntegratedSailForces.Batch capture(ServerSubLevel subLevel, RigidBodyHandle handle, double partialTick, double deltaT) {
        ContraptionIntegratedSailForces.Batch aero = new ContraptionIntegratedSailForces.Batch();
        if(DecorativeFlapBodies.contains(subLevel))
            return aero;
        if(!handle.isValid() || !Double.isFinite(deltaT) || deltaT <= 0.0D)
            return aero;
        Vector3d linear = handle.getLinearVelocity(new Vector3d());
        Vector3d angular = handle.getAngularVelocity(new Vector3d());
        // Identity-based, so a contraption entity listed twice in the plot is sampled only once,
        // whatever its equals method does.
        Set<ControlledContraptionEntity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Runnable> commands = new ArrayList<>();
        ContraptionIntegratedSailForces.Batch sailForces = new ContraptionIntegratedSailForces.Batch();
        for(KinematicContraption kinematic : subLevel.getPlot().getContraptions()) {
            if(!(kinematic instanceof ControlledContraptionEntity contraptionEntity) || !visited.add(contraptionEntity) || contraptionEntity.isRemoved() || !kinematic.sable$isValid() ||
                    contraptionEntity.getContraption() == null || contraptionEntity.getContraption().disassembled)
                continue;
            IControlContraption controller = ((ControlledContraptionControllerAccessor) contraptionEntity).cfc$getController();
            Contraption poseSource = contraptionEntity.getContraption();
            // Only controllers that implement the flap bearing API and are supported, assembled
            // and still attached to this entity contribute.
            if(!(controller instanceof IFCCFlapBearing bearing) || !bearing.isFCCFlapBearingSupported() || !bearing.isFCCFlapBearingAssembled() || !controller.isAttachedTo(contraptionEntity))
                continue;
                for(IFCCFlapBearing.FlapSurface sampledSurface : bearing.sampleFCCFlapGeometry(partialTick).surfaces()) {
                // Surfaces without integrated sail data produce no force here.
                if(sampledSurface.integrated() == null)
                    continue;
                    if(sampledSurface.integrated().mode() == IntegratedSailMode.SAIL) {
                        // Sail surfaces are evaluated later, once the physics step has settled the body's velocity
                        commands.add(() -> {
                            // The closure runs after capture, so every condition is checked again.
                            // The pose check drops the sample if the entity now carries a
                            // different contraption than the one sampled, because the surface
                            // geometry would then be out of date.
                            if(subLevel.isRemoved() || !handle.isValid() || contraptionEntity.isRemoved() || contraptionEntity.getContraption() != poseSource || poseSource.disassembled ||
                                    !controller.isAttachedTo(contraptionEntity) || !bearing.isFCCFlapBearingAssembled() || CreativeFlapController.decorative(bearing))
                                return;
                            Vector3d worldPoint = vector(sampledSurface.worldCenter());
                            // Velocity is read from the handle at run time rather than from the
                            // linear and angular vectors captured above.
                            Vector3d localVelocity = MountedSailGeometry.pointVelocityBody(subLevel.logicalPose(), worldPoint, handle.getLinearVelocity(new Vector3d()), handle.getAngularVelocity(new Vector3d()));
                            double altitude = subLevel.logicalPose().transformPosition(new Vector3d(worldPoint)).y;
                            double density = IntegratedSailAerodynamics.density(altitude, subLevel.getLevel().getSeaLevel());
                        IntegratedSailAerodynamics.Sample sample = sampledSurface.integrated().sample(vector(sampledSurface.worldNormal()), localVelocity, density);
                            // Unlike the immediate path, the sail path scales each sample by the
                            // bearing's assembled sail coefficient for that surface's local
                            // position.
                            sailForces.add(worldPoint, subLevel.getMassTracker().getCenterOfMass(), sample, deltaT,
                                    bearing.getFCCAssembledSailCoefficient(sampledSurface.integrated().localPos()));
                        });
                        continue;
                    }
                    // Decorative bearings are skipped only for immediate surfaces. Their sail
                    // closures are rejected by the check inside the closure.
                    if(CreativeFlapController.decorative(bearing))
                        continue;
                    Vector3d worldPoint = vector(sampledSurface.worldCenter());
                    // Uses the velocities captured at the start of capture, so every immediate
                    // surface sees the same body state.
                    Vector3d localVelocity = MountedSailGeometry.pointVelocityBody(subLevel.logicalPose(), worldPoint, linear, angular);
                    double altitude = subLevel.logicalPose().transformPosition(new Vector3d(worldPoint)).y;
                    double density = IntegratedSailAerodynamics.density(altitude, subLevel.getLevel().getSeaLevel());
                    IntegratedSailAerodynamics.Sample sample = sampledSurface.integrated().sample(vector(sampledSurface.worldNormal()), localVelocity, density);
                    aero.add(worldPoint, subLevel.getMassTracker().getCenterOfMass(), sample, deltaT);
                }
            }
            // A single deferred job is scheduled per capture; all sail closures and the shared
            // sailForces batch travel with it.
            if(!commands.isEmpty()) {
                SubLevelPhysicsSystem system = SubLevelPhysicsSystem.currentlySteppingSystem;
                AssembledSailCommand.defer(system, () -> applyDeferred(subLevel, handle, commands, sailForces));
            }
        return aero;
    }

    /**
     * Runs every queued closure, which fills the batch. The batch is then consumed into one summed
     * force and torque, applied as a single impulse, and the per-point contributions it returns
     * are recorded. Nothing runs if the sub-level was removed or the handle became invalid in the
     * meantime.
     */
    private static void applyDeferred(ServerSubLevel subLevel, RigidBodyHandle handle, List<Runnable> commands, ContraptionIntegratedSailForces.Batch forces) {
        if(subLevel.isRemoved() || !handle.isValid())
            return;
        commands.forEach(Runnable::run);
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        List<ContraptionIntegratedSailForces.Point> points = forces.consume(force, torque);
        handle.applyLinearAndAngularImpulse(force, torque, false);
        record(subLevel, points);
    }

    /**
     * Writes each contribution's lift and drag impulse at its center into the LIFT and DRAG force
     * groups. It does nothing unless the sub-level is tracking individual queued forces.
     */
    public static void record(ServerSubLevel subLevel, List<ContraptionIntegratedSailForces.Point> contributions) {
        if(!subLevel.isTrackingIndividualQueuedForces())
            return;
        for(ContraptionIntegratedSailForces.Point contribution : contributions) {
            subLevel.getOrCreateQueuedForceGroup(ForceGroups.LIFT.get()).recordPointForce(contribution.center(), contribution.liftImpulse());
            subLevel.getOrCreateQueuedForceGroup(ForceGroups.DRAG.get()).recordPointForce(contribution.center(), contribution.dragImpulse());
        }
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }
}
