/*
 * Turns live pressure and relative-wind readings into a fixed, angle-indexed record per flap, so
 * planning can predict flap wrenches without querying the world again. Capture runs
 * SymmetricSailFlapAllocation.predict once per grid angle through a recording sampler that stores
 * each surface's pressure, density and wind into that angle's slot. frozenModel then answers later
 * queries by interpolating those slots, and combine joins the one-flap models into a single
 * FlapModel with global sail-control indices. With retainInput the same samples are also exported
 * as an Input, which replay feeds back through frozenModel and combine.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import org.joml.Vector3d;

/**
 * Freezes ordinary world pressure and relative-wind samples for a complete range of flap angles.
 * Synaxis surfaces are not sampled per angle.
 */
public final class FixedWingFlapSnapshot {
    private FixedWingFlapSnapshot() {
    }

    /** One captured source sample for a surface at a flap angle. */
    public record AirSample(double pressure, double density, double windX, double windY, double windZ) {
    }

    /**
     * The compact constructor stores an unmodifiable copy, so later changes to the caller's list
     * do not reach the curve.
     */
    public record AirCurve(double min, double max, List<AirSample> samples) {
        public AirCurve {
            samples = List.copyOf(samples);
        }
    }

    public record FlapInput(
            SymmetricSailFlapAllocation.Effector geometry,
            List<AirCurve> air,
            boolean coefficientControl,
            List<Double> fixedCoefficients) {
        /**
         * Shorthand for a flap without coefficient control and with no fixed coefficients; replay
         * then treats each integrated surface's coefficient as 1.0.
         */
        public FlapInput(SymmetricSailFlapAllocation.Effector geometry, List<AirCurve> air) {
            this(geometry, air, false, null);
        }

        public FlapInput {
            air = List.copyOf(air);
            // A null list stays null rather than becoming empty, because replay reads null as "use
            // 1.0 everywhere".
            fixedCoefficients = fixedCoefficients == null ? null : List.copyOf(fixedCoefficients);
        }
    }

    public record Input(
            SailAerodynamicEnvironment.Settings settings,
            List<FlapInput> flaps) {
        public Input {
            flaps = List.copyOf(flaps);
        }
    }

    /** Both planner and replayable source input, captured from the same frozen samples. */
    public record Capture(FixedWingPerformance.FlapModel model, Input input) {
    }

    private record Air(double pressure, double density, Vector3d wind) {
    }

    private record Curve(double min, double max, Air[] samples) {
        /**
         * Linear interpolation over evenly spaced samples spanning min to max. Angles outside the
         * span clamp to the end samples, and a span with max not above min yields the first
         * sample. Example: min -10, max 10 and 11 samples put angle 3 at position 6.5, halfway
         * between the samples for 2 and 4 degrees.
         */
        Air at(double angle) {
            double position = max > min
                    ? Math.max(0.0, Math.min(samples.length - 1, (angle - min) / (max - min)
                            * (samples.length - 1)))
                    : 0.0;
            // At the top end the position equals the last index, so lower and upper both clamp to
            // it and blend is 0.
            int lower = Math.min(samples.length - 1, (int) position);
            int upper = Math.min(samples.length - 1, lower + 1);
            double blend = position - lower;
            Air a = samples[lower];
            Air b = samples[upper];
            return new Air(a.pressure + (b.pressure - a.pressure) * blend,
                    a.density + (b.density - a.density) * blend,
                    new Vector3d(a.wind).lerp(b.wind, blend));
        }
    }

    /** Captures samples for all flaps with coefficient control disabled. */
    public static FixedWingPerformance.FlapModel capture(
            List<SymmetricSailFlapAllocation.Effector> flaps,
            Vector3d forward,
            Vector3d center,
            SymmetricSailFlapAllocation.PressureSampler pressure) {
        // Model-only capture with every flap's coefficient control off.
        return capture(flaps, forward, center, pressure, new boolean[flaps.size()]);
    }

    public static FixedWingPerformance.FlapModel capture(
            List<SymmetricSailFlapAllocation.Effector> flaps,
            Vector3d forward,
            Vector3d center,
            SymmetricSailFlapAllocation.PressureSampler pressure,
            boolean[] coefficientControlledFlaps) {
        // retainInput false skips building the replay input, and only the model is returned.
        return captureDetailed(
                flaps,
                forward,
                center,
                pressure,
                coefficientControlledFlaps,
                false)
                .model();
    }

    /** Captures the returned model and exactly replayable source input together. */
    public static Capture captureDetailed(
            List<SymmetricSailFlapAllocation.Effector> flaps,
            Vector3d forward,
            Vector3d center,
            SymmetricSailFlapAllocation.PressureSampler pressure) {
        // Same capture with all coefficient control off, also returning the replayable input.
        return captureDetailed(
                flaps,
                forward,
                center,
                pressure,
                new boolean[flaps.size()],
                true);
    }

    public static Capture captureDetailed(
            List<SymmetricSailFlapAllocation.Effector> flaps,
            Vector3d forward,
            Vector3d center,
            SymmetricSailFlapAllocation.PressureSampler pressure,
            boolean[] coefficientControlledFlaps) {
        return captureDetailed(
                flaps,
                forward,
                center,
                pressure,
                coefficientControlledFlaps,
                true);
    }

    private static Capture captureDetailed(
            List<SymmetricSailFlapAllocation.Effector> flaps,
            Vector3d forward,
            Vector3d center,
            SymmetricSailFlapAllocation.PressureSampler pressure,
            boolean[] coefficientControlledFlaps,
            boolean retainInput) {
        // One coefficient-control flag is required per flap.
        if (coefficientControlledFlaps.length != flaps.size()) {
            throw new IllegalArgumentException("Mounted coefficient authority count");
        }
        // Aerodynamic settings are taken only from a SailAerodynamicEnvironment sampler; any other
        // sampler leaves them null. That selects the default force law in frozenModel's force and
        // also affects requiresSpeedSampling.
        SailAerodynamicEnvironment.Settings settings = pressure instanceof SailAerodynamicEnvironment
                care ? care.settings() : null;
        ArrayList<FixedWingPerformance.FlapModel> frozen = new ArrayList<>();
        ArrayList<FlapInput> inputs = new ArrayList<>();
        for (int flapIndex = 0; flapIndex < flaps.size(); flapIndex++) {
            SymmetricSailFlapAllocation.Effector model = flaps.get(flapIndex);
            // Rebuilds the effector with new Surface instances. The identity maps below are keyed
            // by these instances, and the same copy goes to frozenModel and into the replay input,
            // so later lookups use the very objects the curves are keyed by.
            model = new SymmetricSailFlapAllocation.Effector(model.currentAngleDeg(),
                    model.minAngleDeg(), model.maxAngleDeg(), model.rotationAxis(),
                    model.rotationAnchor(),
                    model.surfaces().stream()
                            .map(s -> new SymmetricSailFlapAllocation.Surface(s.center(), s.normal(),
                                    s.parallelDragScalar(), s.directionlessDragScalar(),
                                    s.blockClassName(), s.synaxis(), s.integrated(), s.deferredMotion()))
                            .toList(),
                    model.instantAngleResponse());
            // Grid of at most 2 degrees per step, with at least one segment: a 90 degree range
            // gives 45 segments and 46 samples per surface. More than 360 segments, meaning a span
            // over 720 degrees, is rejected, which bounds the sample arrays.
            int segments = Math.max(1,
                    (int) Math.ceil((model.maxAngleDeg() - model.minAngleDeg()) / 2.0));
            if (segments > 360) {
                throw new IllegalArgumentException("Unbounded flap angle range");
            }
            IdentityHashMap<SymmetricSailFlapAllocation.Surface, Curve> curves = new IdentityHashMap<>();
            IdentityHashMap<IntegratedFlapAerodynamics, Double> fixedCoefficients =
                    new IdentityHashMap<>();
            // Integrated coefficients are read once from the live sampler and frozen per
            // aerodynamics object, so each angle and each later prediction uses the capture-time
            // value.
            for (SymmetricSailFlapAllocation.Surface surface : model.surfaces()) {
                if (surface.integrated() != null) {
                    fixedCoefficients.put(
                            surface.integrated(),
                            IntegratedSailAerodynamics.coefficient(
                                    pressure.integratedCoefficient(surface.integrated())));
                }
            }
            // Each surface gets segments + 1 empty slots; a slot stays null if predict never
            // samples that surface at that angle.
            for (SymmetricSailFlapAllocation.Surface surface : model.surfaces()) {
                curves.put(surface, new Curve(model.minAngleDeg(), model.maxAngleDeg(),
                        new Air[segments + 1]));
            }
            for (int i = 0; i <= segments; i++) {
                // Effectively final copy of the loop index for the anonymous sampler. The slot is
                // chosen by this index, not by the angle argument that atAngle receives.
                int sample = i;
                double angle = model.minAngleDeg()
                        + (model.maxAngleDeg() - model.minAngleDeg()) * i / segments;
                // Recording sampler: the top-level getPressure throws, so pressure can only be
                // read through a per-surface atAngle view, which ties each reading to its surface.
                SymmetricSailFlapAllocation.PressureSampler recorder =
                        new SymmetricSailFlapAllocation.PressureSampler() {
                            @Override
                            public double getPressure(double x, double y, double z) {
                                throw new IllegalStateException("Unbound surface");
                            }

                            @Override
                            public SymmetricSailFlapAllocation.PressureSampler atAngle(
                                    SymmetricSailFlapAllocation.Surface surface,
                                    double ignored) {
                                return new SymmetricSailFlapAllocation.PressureSampler() {
                                    @Override
                                    public double getPressure(double x, double y, double z) {
                                        // Reads the live sampler and stores pressure, with the
                                        // wind taken as the negated relative velocity at zero
                                        // plane velocity; density is stored as 0. A later read of
                                        // the same surface at the same angle overwrites the slot.
                                        double value = pressure.getPressure(x, y, z);
                                        Vector3d wind = pressure.relativeVelocity(new Vector3d(x, y, z),
                                                new Vector3d()).negate();
                                        check(value, wind);
                                        curves.get(surface).samples[sample] =
                                                new Air(value, 0.0, wind);
                                        return value;
                                    }

                                    @Override
                                    public double integratedDensity(double x, double y, double z) {
                                        // Density reads store density with zero pressure and zero
                                        // wind, replacing any pressure sample in the slot. check
                                        // also rejects negative or non-finite density.
                                        double density = pressure.integratedDensity(x, y, z);
                                        check(density, new Vector3d());
                                        curves.get(surface).samples[sample] =
                                                new Air(0.0, density, new Vector3d());
                                        return density;
                                    }
                                };
                            }
                        };
                // Prediction runs only for its sampling side effects, and the returned wrench is
                // discarded. Plane velocities are zero, and center is passed for both point
                // arguments.
                SymmetricSailFlapAllocation.predict(model, angle, new Vector3d(), new Vector3d(),
                        center, center, recorder);
            }
            if (retainInput) {
                ArrayList<AirCurve> capturedAir = new ArrayList<>();
                for (SymmetricSailFlapAllocation.Surface surface : model.surfaces()) {
                    Curve curve = curves.get(surface);
                    ArrayList<AirSample> samples = new ArrayList<>();
                    for (Air sample : curve.samples) {
                        // Slots that were never recorded are exported as all-zero samples.
                        samples.add(sample == null
                                ? new AirSample(0.0, 0.0, 0.0, 0.0, 0.0)
                                : new AirSample(sample.pressure, sample.density,
                                        sample.wind.x, sample.wind.y, sample.wind.z));
                    }
                    capturedAir.add(new AirCurve(curve.min, curve.max, samples));
                }
                // Fixed coefficients are exported per surface in surface order, with 1.0 where a
                // surface has no integrated aerodynamics.
                inputs.add(new FlapInput(
                        model,
                        capturedAir,
                        coefficientControlledFlaps[flapIndex],
                        model.surfaces().stream()
                                .map(s -> s.integrated() == null
                                        ? 1.0
                                        : fixedCoefficients.get(s.integrated()))
                                .toList()));
            }
            // The frozen model is built from the same curves and coefficients as the exported
            // input.
            frozen.add(frozenModel(
                    model,
                    forward,
                    center,
                    settings,
                    curves,
                    coefficientControlledFlaps[flapIndex],
                    fixedCoefficients));
        }
        // Input is null unless retainInput was requested.
        return new Capture(
                combine(frozen, settings),
                retainInput ? new Input(settings, inputs) : null);
    }

    /** Rebuilds a planner entirely from source samples in this input. */
    public static FixedWingPerformance.FlapModel replay(
            Input input,
            Vector3d forward,
            Vector3d center) {
        // Each captured flap is rebuilt through the same frozenModel and combine steps as capture,
        // with curves and coefficients taken from the input in surface order.
        ArrayList<FixedWingPerformance.FlapModel> models = new ArrayList<>();
        for (FlapInput flap : input.flaps()) {
            SymmetricSailFlapAllocation.Effector model = flap.geometry();
            // The i-th air curve belongs to the i-th surface of the stored geometry, so the counts
            // must match.
            if (model.surfaces().size() != flap.air().size()) {
                throw new IllegalArgumentException("Captured surface count");
            }
            IdentityHashMap<SymmetricSailFlapAllocation.Surface, Curve> curves =
                    new IdentityHashMap<>();
            IdentityHashMap<IntegratedFlapAerodynamics, Double> fixedCoefficients =
                    new IdentityHashMap<>();
            for (int i = 0; i < model.surfaces().size(); i++) {
                AirCurve curve = flap.air().get(i);
                // Curve.at indexes the sample array directly, so an empty curve is rejected here.
                if (curve.samples().isEmpty()) {
                    throw new IllegalArgumentException("Empty captured air curve");
                }
                Air[] samples = curve.samples().stream()
                        .map(s -> new Air(s.pressure(), s.density(),
                                new Vector3d(s.windX(), s.windY(), s.windZ())))
                        .toArray(Air[]::new);
                curves.put(model.surfaces().get(i), new Curve(curve.min(), curve.max(), samples));
                IntegratedFlapAerodynamics integrated = model.surfaces().get(i).integrated();
                if (integrated != null) {
                    // A missing coefficient list means 1.0 for every integrated surface.
                    fixedCoefficients.put(
                            integrated,
                            flap.fixedCoefficients() == null
                                    ? 1.0
                                    : flap.fixedCoefficients().get(i));
                }
            }
            models.add(frozenModel(
                    model,
                    forward,
                    center,
                    input.settings(),
                    curves,
                    flap.coefficientControl(),
                    fixedCoefficients));
        }
        return combine(models, input.settings());
    }

    private static FixedWingPerformance.FlapModel frozenModel(
            SymmetricSailFlapAllocation.Effector model,
            Vector3d forward,
            Vector3d center,
            SailAerodynamicEnvironment.Settings settings,
            IdentityHashMap<SymmetricSailFlapAllocation.Surface, Curve> curves,
            boolean coefficientControl,
            IdentityHashMap<IntegratedFlapAerodynamics, Double> fixedCoefficients) {
        // Planning sampler over frozen data. Top-level pressure reads throw, and integrated
        // coefficients come from the capture, defaulting to 1.0 for unknown objects.
        SymmetricSailFlapAllocation.PressureSampler sampler =
                new SymmetricSailFlapAllocation.PressureSampler() {
                    @Override
                    public double getPressure(double x, double y, double z) {
                        throw new IllegalStateException("Unbound surface");
                    }

                    @Override
                    public double integratedCoefficient(IntegratedFlapAerodynamics surface) {
                        return fixedCoefficients.getOrDefault(surface, 1.0);
                    }

                    @Override
                    public SymmetricSailFlapAllocation.PressureSampler atAngle(
                            SymmetricSailFlapAllocation.Surface surface,
                            double angle) {
                        // Synaxis surfaces get this outer sampler, with no captured air.
                        if (surface.synaxis() != null) {
                            return this;
                        }
                        // Air is interpolated once per atAngle call; the returned sampler gives
                        // the same pressure, density and wind at every point.
                        Air captured = curves.get(surface).at(angle);
                        return new SymmetricSailFlapAllocation.PressureSampler() {
                            @Override
                            public double getPressure(double x, double y, double z) {
                                return captured.pressure;
                            }

                            @Override
                            public double integratedDensity(double x, double y, double z) {
                                return captured.density;
                            }

                            @Override
                            public double integratedCoefficient(IntegratedFlapAerodynamics surface) {
                                return fixedCoefficients.getOrDefault(surface, 1.0);
                            }

                            @Override
                            public Vector3d relativeVelocity(Vector3d point, Vector3d planeVelocity) {
                                // Relative velocity is plane velocity minus the captured wind,
                                // matching how the wind was recorded as the negated live relative
                                // velocity at zero plane velocity.
                                return new Vector3d(planeVelocity).sub(captured.wind);
                            }

                            @Override
                            public Vector3d force(
                                    SymmetricSailFlapAllocation.Surface surface,
                                    Vector3d point,
                                    Vector3d normal,
                                    Vector3d planeVelocity,
                                    double captureRatio) {
                                // Without settings the interface's default force is used; with
                                // settings, SailAerodynamicEnvironment.force computes it from the
                                // captured wind.
                                return settings == null
                                        ? SymmetricSailFlapAllocation.PressureSampler.super.force(
                                                surface,
                                                point,
                                                normal,
                                                planeVelocity,
                                                captureRatio)
                                        : SailAerodynamicEnvironment.force(
                                                settings,
                                                surface,
                                                normal,
                                                planeVelocity,
                                                captureRatio,
                                                captured.wind);
                            }
                        };
                    }
                };
        // Each frozen flap becomes a one-flap FlapModel, which is why combine addresses it with
        // flap index 0.
        return FixedWingPerformance.flapModel(
                List.of(model),
                forward,
                center,
                sampler,
                new boolean[] { coefficientControl });
    }

    private static FixedWingPerformance.FlapModel combine(
            List<FixedWingPerformance.FlapModel> models,
            SailAerodynamicEnvironment.Settings settings) {
        // Flattens each model's sail controls into one global list; modelIndices and localIndices
        // map a global index back to its model and local index.
        List<FixedWingPerformance.FlapModel> frozen = List.copyOf(models);
        ArrayList<NativeBodyFlapModel.SailControl> identities = new ArrayList<>();
        ArrayList<Integer> modelIndices = new ArrayList<>();
        ArrayList<Integer> localIndices = new ArrayList<>();
        // Prefix offsets with a trailing total: model i owns global indices firstIdentity[i] up to
        // firstIdentity[i+1]. Example: models with 2, 0 and 3 controls give [0, 2, 2, 5], so
        // global index 3 is model 2, local 1.
        int[] firstIdentity = new int[frozen.size() + 1];
        for (int i = 0; i < frozen.size(); i++) {
            firstIdentity[i] = identities.size();
            for (int local = 0; local < frozen.get(i).sailControls().size(); local++) {
                // The first field is set to the owning model's position in the list, and only the
                // local position is kept from the inner control.
                identities.add(new NativeBodyFlapModel.SailControl(
                        i,
                        frozen.get(i).sailControls().get(local).localPos()));
                modelIndices.add(i);
                localIndices.add(local);
            }
        }
        firstIdentity[frozen.size()] = identities.size();
        List<NativeBodyFlapModel.SailControl> frozenIdentities = List.copyOf(identities);
        return new FixedWingPerformance.FlapModel() {
            @Override
            public List<NativeBodyFlapModel.SailControl> sailControls() {
                return frozenIdentities;
            }

            @Override
            public FixedWingPerformance.Wing mountedWing(int index, double angleDeg) {
                return frozen
                        .get(modelIndices.get(index))
                        .mountedWing(localIndices.get(index), angleDeg);
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench predict(
                    int flapIndex,
                    double angleDeg,
                    double airspeed,
                    double[] coefficients) {
                // Coefficients cover all sail controls of all flaps, and each flap's model
                // receives only its own slice.
                if (coefficients.length != frozenIdentities.size()) {
                    throw new IllegalArgumentException("Mounted coefficient count");
                }
                return frozen.get(flapIndex).predict(
                        0,
                        angleDeg,
                        airspeed,
                        Arrays.copyOfRange(
                                coefficients,
                                firstIdentity[flapIndex],
                                firstIdentity[flapIndex + 1]));
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench predict(
                    int flapIndex,
                    double angleDeg,
                    double airspeed) {
                // Inner models hold a single flap, so they are queried at index 0.
                return frozen.get(flapIndex).predict(0, angleDeg, airspeed);
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench quadratic(
                    int flapIndex,
                    double angleDeg,
                    double airspeed) {
                return frozen.get(flapIndex).quadratic(0, angleDeg, airspeed);
            }

            @Override
            public boolean requiresSpeedSampling() {
                // Speed sampling is needed when aerodynamic settings were captured or any sail
                // control exists.
                return settings != null || !frozenIdentities.isEmpty();
            }
        };
    }

    private static void check(double pressure, Vector3d wind) {
        // Captured pressure must be finite and non-negative, and the wind finite; otherwise
        // IllegalArgumentException is thrown.
        if (!Double.isFinite(pressure) || pressure < 0.0 || !wind.isFinite()) {
            throw new IllegalArgumentException("Invalid captured air");
        }
    }
}
