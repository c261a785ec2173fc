/*
 * Builds a flap model that treats each available sail-mode integrated surface as an extra control
 * whose coefficient can be set per call. model scans the effectors in order, gives each qualifying
 * surface a control index, and keys that index by sail identity. The coefficient-taking predict
 * wraps the pressure sampler with bind, so those sails read their coefficient from the caller's
 * array while every other query goes to the source. quadratic falls back to the default flap
 * model, and mountedWing turns one control's surface into a Wing at a given angle.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import org.joml.Vector3d;

/** Flap model exposing available integrated sails as coefficient controls. */
final class FixedWingMountedSails {
    private FixedWingMountedSails() {
    }

    static FixedWingPerformance.FlapModel model(
            List<SymmetricSailFlapAllocation.Effector> models, Vector3d forward,
            Vector3d center, SymmetricSailFlapAllocation.PressureSampler source,
            boolean[] available) {
        // Requires exactly one availability flag per effector.
        if (available.length != models.size()) {
            throw new IllegalArgumentException("Mounted coefficient authority count");
        }
        ArrayList<NativeBodyFlapModel.SailControl> controls = new ArrayList<>();
        ArrayList<SymmetricSailFlapAllocation.Surface> surfaces = new ArrayList<>();
        // Keys by object identity, so two sail objects that compare equal still keep their own
        // control indices.
        IdentityHashMap<IntegratedFlapAerodynamics, Integer> indices = new IdentityHashMap<>();
        for (int i = 0; i < models.size(); i++) {
            for (SymmetricSailFlapAllocation.Surface surface : models.get(i).surfaces()) {
                IntegratedFlapAerodynamics sail = surface.integrated();
                // Only sail-mode surfaces of available effectors become controls; the control
                // index is the order found, effector by effector and then surface by surface.
                if (available[i] && sail != null && sail.mode() == IntegratedSailMode.SAIL) {
                    indices.put(sail, controls.size());
                    surfaces.add(surface);
                    controls.add(new NativeBodyFlapModel.SailControl(i, sail.localPos()));
                }
            }
        }
        List<NativeBodyFlapModel.SailControl> identity = List.copyOf(controls);
        // The default model serves only quadratic; every predict goes through the sail-aware path.
        FixedWingPerformance.FlapModel defaults =
                FixedWingPerformance.flapModel(models, forward, center, source);
        return new FixedWingPerformance.FlapModel() {
            @Override public List<NativeBodyFlapModel.SailControl> sailControls() {
                return identity;
            }

            @Override public SymmetricSailFlapAllocation.Wrench predict(
                    int index, double angle, double speed) {
                // Without explicit coefficients every mounted sail uses 1.0.
                double[] coefficients = new double[identity.size()];
                Arrays.fill(coefficients, 1.0);
                return predict(index, angle, speed, coefficients);
            }

            @Override public SymmetricSailFlapAllocation.Wrench quadratic(
                    int index, double angle, double speed) {
                return defaults.quadratic(index, angle, speed);
            }

            @Override public SymmetricSailFlapAllocation.Wrench predict(
                    int index, double angle, double speed, double[] coefficients) {
                // One coefficient per sail control is required, indexed the same as sailControls.
                if (coefficients.length != identity.size()) {
                    throw new IllegalArgumentException("Mounted coefficient count");
                }
                // The bound sampler substitutes the caller's coefficients for the mounted sails;
                // the same center is passed for both center arguments.
                return SymmetricSailFlapAllocation.predict(models.get(index), angle,
                        new Vector3d(forward).mul(speed), new Vector3d(), center, center,
                        bind(source, indices, coefficients));
            }

            // index is a control index, not an effector index; the effector geometry is found
            // through the control, and the arm is measured from the model's center.
            @Override public FixedWingPerformance.Wing mountedWing(int index, double angle) {
                SymmetricSailFlapAllocation.Surface surface = surfaces.get(index);
                SymmetricSailFlapAllocation.Effector geometry = models.get(identity.get(index).effector());
                SymmetricSailFlapAllocation.SurfacePose pose =
                        SymmetricSailFlapAllocation.candidatePose(geometry, surface, angle);
                // Density comes from the angle-specific sampler at the posed surface center, so it
                // reflects the surface at that angle.
                SymmetricSailFlapAllocation.PressureSampler air =
                        source.atAngle(surface, angle);
                double density = air.integratedDensity(pose.center().x, pose.center().y,
                        pose.center().z);
                return new FixedWingPerformance.Wing(new Vector3d(pose.center()).sub(center),
                        pose.normal(), surface.integrated().tier(), density,
                        IntegratedSailMode.SAIL);
            }

            @Override public boolean requiresSpeedSampling() {
                // Mounted controls or a SailAerodynamicEnvironment source make the wrench depend
                // on speed, so estimate switches to a sampled baseline.
                return source instanceof SailAerodynamicEnvironment || !identity.isEmpty();
            }
        };
    }

    private static SymmetricSailFlapAllocation.PressureSampler bind(
            SymmetricSailFlapAllocation.PressureSampler source,
            IdentityHashMap<IntegratedFlapAerodynamics, Integer> indices, double[] values) {
        // Every query passes through to the source except integratedCoefficient, which is
        // overridden for the mapped sails.
        return new SymmetricSailFlapAllocation.PressureSampler() {
            @Override public double getPressure(double x, double y, double z) {
                return source.getPressure(x, y, z);
            }

            @Override public double integratedDensity(double x, double y, double z) {
                return source.integratedDensity(x, y, z);
            }

            @Override public double integratedCoefficient(IntegratedFlapAerodynamics sail) {
                Integer index = indices.get(sail);
                // Unmapped sails keep the source coefficient.
                return index == null ? source.integratedCoefficient(sail) : values[index];
            }

            @Override public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) {
                return source.relativeVelocity(point, velocity);
            }

            @Override public Vector3d force(SymmetricSailFlapAllocation.Surface surface,
                                            Vector3d point, Vector3d normal,
                                            Vector3d velocity, double pressure) {
                return source.force(surface, point, normal, velocity, pressure);
            }

            @Override public SymmetricSailFlapAllocation.PressureSampler atAngle(
                    SymmetricSailFlapAllocation.Surface surface, double angle) {
                // Rebinds the angle-specific sampler so the coefficient overrides remain in force
                // after an angle change.
                return bind(source.atAngle(surface, angle), indices, values);
            }
        };
    }
}
