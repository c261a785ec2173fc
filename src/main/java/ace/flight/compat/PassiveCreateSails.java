/*
 * Gathers the body's lift providers whose block itself implements BlockSubLevelLiftProvider,
 * records each as a Sample, and builds a predictor that reruns those same provider blocks for
 * trial velocities. The predictor fixes the body orientation and the centre-of-mass offset from
 * the solver centre at capture time. It rotates the body-frame linear and angular velocity into
 * world space and lets every provider add into shared dv and dw accumulators. It then divides the
 * totals by dt to get force and torque, shifting torque by offset × force. Per-provider results
 * can also be streamed to an observer, and the predictor is wrapped in CachedPassiveSailPredictor.
 */
package ace.flight.compat;

import ace.flight.physics.CachedPassiveSailPredictor;
import ace.flight.physics.PassiveSailPredictor;
import ace.flight.physics.SymmetricSailFlapAllocation;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.function.Consumer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class PassiveCreateSails {
    /**
     * Position is the BlockPos packed with asLong, and the normal is a copy of the context
     * direction. The three scalars are read once at capture time and are not read again by the
     * predictor.
     */
    public record Sample(long position, Vector3d normal, String blockClass, float lift, float parallelDrag, float directionlessDrag) {}
    public record Capture(List<Sample> samples, PassiveSailPredictor predictor) {
        public boolean isEmpty() { return samples.isEmpty(); }
    }

    private PassiveCreateSails() {}

    /**
     * Returns false when the plot has no providers or none of them passes isNativeProvider.
     */
    public static boolean hasBodyProviders(ServerSubLevel body) {
        return body.getPlot().getLiftProviders().stream().anyMatch(PassiveCreateSails::isNativeProvider);
    }

    /**
     * The stream count is a long, narrowed to int here.
     */
    public static int bodyProviderCount(ServerSubLevel body) {
        return (int) body.getPlot().getLiftProviders().stream().filter(PassiveCreateSails::isNativeProvider).count();
    }

    /**
     * A context counts only when its block instance implements the provider interface, which makes
     * the casts in captureContexts and nativeWrench valid.
     */
    private static boolean isNativeProvider(BlockSubLevelLiftProvider.LiftProviderContext context) {
        return context.state().getBlock() instanceof BlockSubLevelLiftProvider;
    }

    public static Capture captureBody(ServerSubLevel body, Vector3d solverCenter, double dt) {
        List<BlockSubLevelLiftProvider.LiftProviderContext> contexts = body.getPlot().getLiftProviders()
                .stream().filter(PassiveCreateSails::isNativeProvider).toList();
        return captureContexts(body, contexts, solverCenter, dt);
    }

    private static Capture captureContexts(
            ServerSubLevel body,
            List<BlockSubLevelLiftProvider.LiftProviderContext> contexts,
            Vector3d solverCenter,
            double dt
    ) {
        // The wrench divides the accumulated velocity change by dt, so zero, negative, NaN or
        // infinite steps are refused. This check runs before the empty check, so even a body with
        // no sails throws on a bad dt.
        if (dt <= 0 || !Double.isFinite(dt)) throw new IllegalArgumentException("Invalid native sail timestep");
        // No providers gives an empty sample list paired with PassiveSailPredictor.NONE instead of
        // a provider-backed predictor.
        if (contexts.isEmpty()) return new Capture(List.of(), PassiveSailPredictor.NONE);

        List<Sample> samples = contexts.stream().map(c -> {
            BlockSubLevelLiftProvider provider = (BlockSubLevelLiftProvider) c.state().getBlock();
            return new Sample(c.pos().asLong(), new Vector3d(c.dir().x, c.dir().y, c.dir().z),
                    c.state().getBlock().getClass().getName(), provider.sable$getLiftScalar(),
                    provider.sable$getParallelDragScalar(), provider.sable$getDirectionlessDragScalar());
        }).toList();
        // Copying the quaternion keeps later pose changes out of predictions made from this
        // capture.
        Quaterniond orientation = new Quaterniond(body.logicalPose().orientation());
        // Example: a centre of mass at (2,0,0) and a solver centre at (0,0,0) give offset (2,0,0),
        // which nativeWrench uses to move torque onto the solver centre.
        Vector3d offset = new Vector3d(body.getMassTracker().getCenterOfMass()).sub(solverCenter);

        // Only orientation and offset are frozen; the contexts list and the body stay live
        // references. Both methods take the same path, and predict simply passes no observer.
        return new Capture(samples, new CachedPassiveSailPredictor(new PassiveSailPredictor() {
            @Override public SymmetricSailFlapAllocation.Wrench predict(Vector3d velocity, Vector3d omegaPlot) {
                return nativeWrench(contexts, body, orientation, offset, dt, velocity, omegaPlot, null);
            }
            @Override public void forEachContribution(Vector3d velocity, Vector3d omegaPlot,
                                                      Consumer<PassiveSailPredictor.Contribution> observer) {
                // The returned total is ignored here, but a non-finite sum still throws after
                // every contribution has been reported.
                nativeWrench(contexts, body, orientation, offset, dt, velocity, omegaPlot, observer);
            }
        }));
    }

    private static SymmetricSailFlapAllocation.Wrench nativeWrench(
            List<BlockSubLevelLiftProvider.LiftProviderContext> contexts,
            ServerSubLevel body, Quaterniond orientation, Vector3d offset, double dt,
            Vector3d velocity, Vector3d omegaPlot,
            Consumer<PassiveSailPredictor.Contribution> observer
    ) {
        // Copies are rotated so the caller's velocity vectors are not changed in place.
        Vector3d worldVelocity = orientation.transform(new Vector3d(velocity));
        Vector3d worldOmega = orientation.transform(new Vector3d(omegaPlot));
        // One pair of accumulators is shared across all providers, and each provider adds its
        // change into them.
        Vector3d dv = new Vector3d();
        Vector3d dw = new Vector3d();
        for (BlockSubLevelLiftProvider.LiftProviderContext context : contexts) {
            // Snapshots are taken only when observing, so the one provider's share is the
            // after-minus-before difference.
            Vector3d beforeDv = observer == null ? null : new Vector3d(dv);
            Vector3d beforeDw = observer == null ? null : new Vector3d(dw);
            BlockSubLevelLiftProvider provider = (BlockSubLevelLiftProvider) context.state().getBlock();
            provider.sable$contributeLiftAndDrag(
                    context, body, null, dt, worldVelocity, worldOmega, dv, dw, null);
            if (observer != null) {
                // Example: if this provider raised dv by (0,0.1,0) with dt 0.05, force is (0,2,0).
                // With offset (2,0,0), offset × force adds (0,0,4) to the torque.
                Vector3d force = new Vector3d(dv).sub(beforeDv).div(dt);
                Vector3d torque = new Vector3d(dw).sub(beforeDw).div(dt).add(new Vector3d(offset).cross(force));
                // The contribution point is the centre of the block cell, not its minimum corner.
                Vector3d pos = new Vector3d(context.pos().getX() + 0.5, context.pos().getY() + 0.5,
                        context.pos().getZ() + 0.5);
                // Point velocity is omega × (pos − rotation point) + velocity, using the unrotated
                // inputs and the body's current rotation point.
                Vector3d pointVelocity = new Vector3d(omegaPlot)
                        .cross(new Vector3d(pos).sub(body.logicalPose().rotationPoint())).add(velocity);
                observer.accept(new PassiveSailPredictor.Contribution(context.pos().asLong(), pos,
                        new Vector3d(context.dir().x, context.dir().y, context.dir().z), pointVelocity,
                        new SymmetricSailFlapAllocation.Wrench(force, torque)));
            }
        }
        // dv and dw are divided in place, which is fine because they are not used after this.
        Vector3d force = dv.div(dt);
        Vector3d torque = dw.div(dt).add(new Vector3d(offset).cross(force));
        // Only the summed wrench is checked, so a single non-finite contribution can still reach
        // the observer first.
        if (!force.isFinite() || !torque.isFinite()) throw new IllegalArgumentException("Non-finite native passive sail contribution");
        return new SymmetricSailFlapAllocation.Wrench(force, torque);
    }
}
