/*
 * Estimates how far a fixed-wing craft travels while braking from its rotation speed down to
 * STOP_SPEED. The public estimate overloads fill in defaults and all lead to estimateChecked. It
 * validates the inputs and derives a constant engine deceleration from the thruster snapshot. It
 * then either builds flap and wing coefficient sums for integrate plus a per-angle Profile, or
 * hands off to sampled when a passive model or a speed-sampled flap model is present. Profile
 * stores cumulative distance against speed so callers can look up distance or deceleration, or cap
 * a speed band with restrict. Cached returns a stored Estimate only while its tick age, topology
 * and session still fit.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.joml.Vector3d;

public final class FixedWingStoppingDistance {
   /**
    * Speeds at or below this count as stopped; distances here are measured from the start speed
    * down to this value, not down to zero.
    */
   public static final double STOP_SPEED = 0.25;

   private FixedWingStoppingDistance() {
   }

   /**
    * Uses no passive model and the default braking command.
    */
   public static Estimate estimate(
      FixedWingPerformance.Estimate reference,
      NavigationThrustSnapshot thrusters,
      List<FixedWingPerformance.Wing> wings,
      List<FixedWingPerformance.AngleRange> rudders,
      FixedWingPerformance.FlapModel model,
      Vector3d forward,
      double mass
   ) {
      return estimate(reference, thrusters, wings, rudders, model, forward, mass, FixedWingPerformance.PassiveModel.NONE);
   }

   public static Estimate estimate(
      FixedWingPerformance.Estimate reference,
      NavigationThrustSnapshot thrusters,
      List<FixedWingPerformance.Wing> wings,
      List<FixedWingPerformance.AngleRange> rudders,
      FixedWingPerformance.FlapModel model,
      Vector3d forward,
      double mass,
      FixedWingPerformance.PassiveModel passive
   ) {
      return estimate(
         reference,
         thrusters,
         wings,
         rudders,
         model,
         forward,
         mass,
         passive,
         FixedWingAxialDemand.DEFAULT.braking()
      );
   }

   /**
    * The braking command only reaches thrusters.maximumAcceleration, which is used when thrust is
    * unbounded or some thruster has a force plane normal; the grouped-sum path ignores it.
    */
   public static Estimate estimate(
      FixedWingPerformance.Estimate reference,
      NavigationThrustSnapshot thrusters,
      List<FixedWingPerformance.Wing> wings,
      List<FixedWingPerformance.AngleRange> rudders,
      FixedWingPerformance.FlapModel model,
      Vector3d forward,
      double mass,
      FixedWingPerformance.PassiveModel passive,
      double brakingCommand
   ) {
      // Any failure while evaluating the model makes the estimate unavailable.
      try {
         return estimateChecked(reference, thrusters, wings, rudders, model, forward, mass, passive, brakingCommand);
      } catch (RuntimeException invalidModel) {
         return Estimate.unavailable();
      }
   }

   /**
    * Returns UNAVAILABLE when any of the three nested gates fails; READY and NO_BRAKING results
    * built here carry reference.vr() as their start speed.
    */
   private static Estimate estimateChecked(
      FixedWingPerformance.Estimate reference,
      NavigationThrustSnapshot thrusters,
      List<FixedWingPerformance.Wing> wings,
      List<FixedWingPerformance.AngleRange> rudders,
      FixedWingPerformance.FlapModel model,
      Vector3d forward,
      double mass,
      FixedWingPerformance.PassiveModel passive,
      double brakingCommand
   ) {
      // An unready reference, a missing or direct-force snapshot, or a non-finite or non-positive
      // mass yields no estimate.
      if (reference.ready() && thrusters.available() && !thrusters.directForce() && Double.isFinite(mass) && mass > 0.0) {
         // The forward axis must be finite and unit length: its squared length may differ from 1
         // by at most 1e-6.
         if (forward.isFinite() && !(Math.abs(forward.lengthSquared() - 1.0) > 1.0E-6)) {
            // The snapshot's mass must match within 1 percent, or within 1e-6 for tiny masses; for
            // mass 500 the allowed gap is 5.
            if (!(Math.abs(thrusters.mass() - mass) > Math.max(1.0E-6, mass * 0.01))) {
               HashMap<Integer, Double> groupedAccelerations = new HashMap<>();

               // Braking pushes against the forward axis, so each thruster is scored by its
               // support along -forward; thrusters with unbounded maximums are skipped here.
               for (NavigationThrustSnapshot.Thruster thruster : thrusters.thrusters()) {
                  double support = thruster.support(new Vector3d(forward).negate());
                  if (!FCCThrustCapacity.isUnbounded(thruster.maximum())) {
                     // Thrusters sharing a linked index count once, at their best value; a support
                     // under 1e-10 scores zero, so a group with no backward support adds nothing.
                     groupedAccelerations.merge(thruster.linkedIndex(), support < 1.0E-10 ? 0.0 : thruster.maximum() * support, Math::max);
                  }
               }

               // Unbounded thrust or any force-plane thruster sends the question to the snapshot's
               // own maximumAcceleration; otherwise the group maxima are summed and scaled by
               // actuatorToNetScale.
               double engine = thrusters.hasUnboundedThrust()
                     || thrusters.thrusters().stream().anyMatch(thruster -> thruster.forcePlaneNormal() != null)
                  ? thrusters.maximumAcceleration(new Vector3d(forward).negate(), brakingCommand)
                  : groupedAccelerations.values().stream().mapToDouble(Double::doubleValue).sum() * thrusters.actuatorToNetScale();
               // Closed-form path: each flap's force at unit speed is split into a term
               // proportional to speed and a term proportional to speed squared.
               if (!passive.present() && !model.requiresSpeedSampling()) {
                  ArrayList<List<double[]>> linearCandidates = new ArrayList<>();
                  double aerodynamicLinear = 0.0;
                  double aerodynamicQuadratic = 0.0;

                  for (int i = 0; i < rudders.size(); i++) {
                     FixedWingPerformance.AngleRange range = rudders.get(i);
                     double maximumLinear = 0.0;
                     double maximumQuadratic = 0.0;
                     ArrayList<double[]> candidates = new ArrayList<>();
                     // Angles are sampled about every 2 units across the range, with 1 to 180
                     // steps and both ends included; a range from -30 to 30 gives 30 steps and 31
                     // angles, and an empty range samples its single angle twice.
                     int steps = Math.max(1, (int)Math.ceil((range.max() - range.min()) / 2.0));
                     steps = Math.min(180, steps);

                     for (int stepIndex = 0; stepIndex <= steps; stepIndex++) {
                        double angle = range.min() + (range.max() - range.min()) * stepIndex / steps;
                        // The backward part of the quadratic force at speed 1 becomes the
                        // speed-squared coefficient (candidate[1]); the backward part of the
                        // remaining predicted force becomes the speed coefficient (candidate[0]);
                        // negative values clamp to zero.
                        Vector3d quadratic = model.quadratic(i, angle, 1.0).force();
                        double linearDeceleration = Math.max(0.0, -quadratic.dot(forward));
                        Vector3d combined = model.predict(i, angle, 1.0).force();
                        double zeroSpeed = Math.max(0.0, -new Vector3d(combined).sub(quadratic).dot(forward));
                        candidates.add(new double[]{zeroSpeed, linearDeceleration});
                        maximumLinear = Math.max(maximumLinear, zeroSpeed);
                        maximumQuadratic = Math.max(maximumQuadratic, linearDeceleration);
                     }

                     // Each coefficient's per-rudder maximum is summed even when the two maxima
                     // come from different angles, so these totals can exceed what any single
                     // angle gives.
                     aerodynamicLinear += maximumLinear;
                     aerodynamicQuadratic += maximumQuadratic;
                     linearCandidates.add(candidates);
                  }

                  double wing = 0.0;
                  for (FixedWingPerformance.Wing wingPart : wings) {
                     IntegratedSailAerodynamics.Sample maximumLift = IntegratedSailAerodynamics.sample(
                        forward, forward, wingPart.normal(), wingPart.density(), wingPart.tier(), wingPart.mode()
                     );
                     // Sampled at unit speed along forward, each wing adds the larger backward
                     // force of settings 0 and 1, and never less than zero.
                     wing += Math.max(0.0, Math.max(-maximumLift.force(0.0).dot(forward), -maximumLift.force(1.0).dot(forward)));
                  }

                  // Converts the summed aerodynamic forces into net acceleration with the same
                  // actuatorToNetScale used for the thruster sum.
                  double perMass = thrusters.actuatorToNetScale() / mass;
                  Estimate constantDeceleration = integrate(
                     reference.vr(), engine, aerodynamicLinear * perMass, (wing + aerodynamicQuadratic) * perMass
                  );
                  // When every speed-squared candidate is zero, the best angle at any speed simply
                  // has the largest speed coefficient, so a per-angle profile would match the
                  // coefficient sums; the profile is also skipped for a stop-speed start or a
                  // failed integration.
                  if (constantDeceleration.status() != Status.READY || reference.vr() <= STOP_SPEED || aerodynamicQuadratic == 0.0) {
                     return constantDeceleration;
                  }

                  double fixedEngine = engine;
                  double fixedWing = wing * perMass;
                  // Unlike the summed coefficients, each rudder contributes here only its best
                  // single angle at the given speed.
                  Profile profile = Profile.response(reference.vr(), speed -> {
                     double deceleration = fixedEngine + fixedWing * speed * speed;

                     for (List<double[]> candidates : linearCandidates) {
                        double linearDeceleration = 0.0;

                        for (double[] candidate : candidates) {
                           linearDeceleration = Math.max(linearDeceleration, candidate[0] * speed + candidate[1] * speed * speed);
                        }

                        deceleration += linearDeceleration * perMass;
                     }

                     return deceleration;
                  });
                  double distance = profile.distance(reference.vr());
                  // A profile ending below the start speed yields infinite distance, reported as
                  // NO_BRAKING with zero distance; the READY result keeps the summed coefficients
                  // but carries this per-angle profile.
                  return !Double.isFinite(distance)
                     ? new Estimate(Status.NO_BRAKING, reference.vr(), 0.0, engine, 0.0, 0.0)
                     : new Estimate(
                        Status.READY,
                        reference.vr(),
                        distance,
                        engine,
                        aerodynamicLinear * perMass,
                        (wing + aerodynamicQuadratic) * perMass,
                        profile
                     );
               }

               // Reached when a passive model is present or the flap model needs per-speed
               // sampling.
               return sampled(reference.vr(), engine, wings, rudders, model, forward, thrusters.actuatorToNetScale() / mass, passive);
            } else {
               return Estimate.unavailable();
            }
         } else {
            return Estimate.unavailable();
         }
      } else {
         return Estimate.unavailable();
      }
   }

   /**
    * Builds the profile by re-evaluating the passive model, every wing and every rudder angle at
    * each sampled speed; the coefficient fields of the result stay zero.
    */
   private static Estimate sampled(
      double topSpeed,
      double engine,
      List<FixedWingPerformance.Wing> wings,
      List<FixedWingPerformance.AngleRange> rudders,
      FixedWingPerformance.FlapModel model,
      Vector3d forward,
      double perMass,
      FixedWingPerformance.PassiveModel passive
   ) {
      if (topSpeed <= STOP_SPEED) {
         return new Estimate(Status.READY, topSpeed, 0.0, engine, 0.0, 0.0);
      } else {
         Profile profile = Profile.response(topSpeed, speed -> {
            // Wings below see the speed through a velocity of forward scaled by speed, so their
            // forces vary with it.
            double deceleration = -passive.predict(speed).force().dot(forward);

            for (FixedWingPerformance.Wing wing : wings) {
               IntegratedSailAerodynamics.Sample sample = IntegratedSailAerodynamics.sample(
                  new Vector3d(forward).mul(speed), forward, wing.normal(), wing.density(), wing.tier(), wing.mode()
               );
               // Wing and rudder terms here are not clamped at zero, so a net forward push lowers
               // the total, and Profile.response stops at the first non-positive value.
               deceleration += Math.max(-sample.force(0.0).dot(forward), -sample.force(1.0).dot(forward));
            }

            for (int i = 0; i < rudders.size(); i++) {
               FixedWingPerformance.AngleRange range = rudders.get(i);
               int steps = Math.min(180, Math.max(1, (int)Math.ceil((range.max() - range.min()) / 2.0)));
               double maximum = Double.NEGATIVE_INFINITY;

               for (int stepIndex = 0; stepIndex <= steps; stepIndex++) {
                  double angle = range.min() + (range.max() - range.min()) * stepIndex / steps;
                  maximum = Math.max(maximum, -model.predict(i, angle, speed).force().dot(forward));
               }

               deceleration += maximum;
            }

            // The engine term is already an acceleration; only the aerodynamic forces are scaled
            // by perMass.
            return engine + deceleration * perMass;
         });
         double distance = profile.distance(topSpeed);
         return !Double.isFinite(distance)
            ? new Estimate(Status.NO_BRAKING, topSpeed, 0.0, engine, 0.0, 0.0)
            : new Estimate(Status.READY, topSpeed, distance, engine, 0.0, 0.0, profile);
      }
   }

   /**
    * Integrates v divided by engine + linear times v + quadratic times v squared, from STOP_SPEED
    * up to topSpeed; non-finite or negative input gives UNAVAILABLE, a stop-speed start gives zero
    * distance, and coefficients summing to at most 1e-12 give NO_BRAKING.
    */
   static Estimate integrate(double topSpeed, double engine, double linearAtHorizon, double quadraticAtHorizon) {
      if (Double.isFinite(topSpeed) && !(topSpeed < 0.0) && Double.isFinite(engine) && Double.isFinite(linearAtHorizon) && Double.isFinite(quadraticAtHorizon)
         )
       {
         if (!(engine < 0.0) && !(linearAtHorizon < 0.0) && !(quadraticAtHorizon < 0.0)) {
            if (topSpeed <= STOP_SPEED) {
               return new Estimate(Status.READY, topSpeed, 0.0, engine, linearAtHorizon, quadraticAtHorizon);
            }

            if (engine + linearAtHorizon + quadraticAtHorizon <= 1.0E-12) {
               return new Estimate(Status.NO_BRAKING, topSpeed, 0.0, engine, linearAtHorizon, quadraticAtHorizon);
            }

            // Midpoint integration of v / a(v) over logarithmically spaced speed intervals.
            double logStep = Math.log(topSpeed / STOP_SPEED) / 256.0;
            double distance = 0.0;

            // Each interval adds its width times its midpoint speed over the midpoint
            // deceleration, which for constant deceleration a is exactly (upper squared - lower
            // squared) / (2a): engine 10 from speed 20 gives (400 - 0.0625) / 20 = 19.996875.
            for (int i = 0; i < 256; i++) {
               double lowerSpeed = STOP_SPEED * Math.exp(logStep * i);
               double upperSpeed = STOP_SPEED * Math.exp(logStep * (i + 1));
               double speed = (lowerSpeed + upperSpeed) * 0.5;
               distance += (upperSpeed - lowerSpeed) * speed / (engine + linearAtHorizon * speed + quadraticAtHorizon * speed * speed);
            }

            // Overflow or NaN in the sum turns a valid input into UNAVAILABLE.
            return Double.isFinite(distance)
               ? new Estimate(Status.READY, topSpeed, distance, engine, linearAtHorizon, quadraticAtHorizon)
               : Estimate.unavailable();
         } else {
            return Estimate.unavailable();
         }
      } else {
         return Estimate.unavailable();
      }
   }

   /**
    * Long.MIN_VALUE as the tick marks an entry that never returns its estimate.
    */
   public record Cached(Estimate estimate, long tick, long topology, long session) {
      public static Cached unavailable() {
         return new Cached(Estimate.unavailable(), Long.MIN_VALUE, -1L, -1L);
      }

      /**
       * Valid for 100 ticks under the same topology and session: stored at tick 1000, it is
       * returned at 1099 but not at 1100 or at 999.
       */
      public Estimate read(long worldTick, long topology, long session) {
         return this.tick != Long.MIN_VALUE
               && worldTick >= this.tick
               && worldTick - this.tick < 100L
               && this.topology == topology
               && this.session == session
            ? this.estimate
            : Estimate.unavailable();
      }

      // An unavailable candidate does not replace an estimate that is still valid.
      public Cached refreshed(Cached candidate, long worldTick, long topology, long session) {
         // A current entry that no longer reads as valid is replaced even by an unavailable
         // candidate.
         return candidate.estimate.status() == FixedWingStoppingDistance.Status.UNAVAILABLE
               && this.read(worldTick, topology, session).status() != FixedWingStoppingDistance.Status.UNAVAILABLE
            ? this
            : candidate;
      }
   }

   /**
    * NO_BRAKING means the inputs were accepted but deceleration was absent or ran out before the
    * start speed.
    */
   public static enum Status {
      UNAVAILABLE,
      READY,
      NO_BRAKING;
   }

   public record Estimate(Status status, double startSpeed, double distance, double engineDeceleration, double flapLinearDeceleration, double wingQuadraticDeceleration, Profile profile) {
      /**
       * READY results get a profile rebuilt from the three coefficients up to speed 512; every
       * other status gets EMPTY.
       */
      public Estimate(Status status, double startSpeed, double distance, double engineDeceleration, double flapLinearDeceleration, double wingQuadraticDeceleration) {
         this(
            status,
            startSpeed,
            distance,
            engineDeceleration,
            flapLinearDeceleration,
            wingQuadraticDeceleration,
            status == Status.READY
               ? Profile.coefficients(engineDeceleration, flapLinearDeceleration, wingQuadraticDeceleration)
               : Profile.EMPTY
         );
      }

      public static Estimate unavailable() {
         return new Estimate(Status.UNAVAILABLE, 0.0, 0.0, 0.0, 0.0, 0.0);
      }

      @Override
      public String toString() {
         return "Estimate[status="
            + this.status
            + ", startSpeed="
            + this.startSpeed
            + ", distance="
            + this.distance
            + ", engineDeceleration="
            + this.engineDeceleration
            + ", flapLinearDeceleration="
            + this.flapLinearDeceleration
            + ", wingQuadraticDeceleration="
            + this.wingQuadraticDeceleration
            + ", profileMaxSpeed="
            + this.profile.maximumSpeed()
            + ", profileSamples="
            + this.profile.points().size()
            + "]";
      }
   }

   /**
    * Samples in ascending speed from STOP_SPEED, each holding the distance to slow from that speed
    * down to STOP_SPEED and the deceleration used on the interval ending at it.
    */
   public record Profile(List<SpeedPoint> points) {
      public static final Profile EMPTY = new Profile(List.of());

      public Profile {
         // The list is copied into an unmodifiable one, so later changes to the caller's list do
         // not reach the profile.
         points = List.copyOf(points);
      }

      /**
       * A coefficient total of zero or less gives EMPTY.
       */
      static Profile coefficients(double constant, double linear, double quadratic) {
         return constant + linear + quadratic <= 0.0
            ? EMPTY
            : response(512.0, speed -> constant + linear * speed + quadratic * speed * speed);
      }

      /**
       * The STOP_SPEED point needs a finite positive deceleration or the profile is EMPTY; then
       * 256 logarithmic steps reach topSpeed and 32 more extend to 512, which for topSpeed 64
       * means each extra step grows by 2 to the power 3/32, about 6.7 percent.
       */
      private static Profile response(double topSpeed, DoubleUnaryOperator deceleration) {
         ArrayList<SpeedPoint> values = new ArrayList<>();
         double distance = 0.0;
         double previousSpeed = STOP_SPEED;
         double zeroDeceleration = deceleration.applyAsDouble(previousSpeed);
         if (Double.isFinite(zeroDeceleration) && !(zeroDeceleration <= 0.0)) {
            values.add(new SpeedPoint(previousSpeed, 0.0, zeroDeceleration));

            double logarithmicCeiling = Math.max(STOP_SPEED, topSpeed);

            for (int spacingIndex = 1; spacingIndex <= 288; spacingIndex++) {
               double currentSpeed = spacingIndex <= 256
                  ? STOP_SPEED * Math.pow(logarithmicCeiling / STOP_SPEED, spacingIndex / 256.0)
                  : logarithmicCeiling
                     * Math.pow(
                        Math.max(logarithmicCeiling, 512.0) / logarithmicCeiling, (spacingIndex - 256) / 32.0
                     );
               // Skips repeated speeds: the tail points all equal the ceiling when it is 512 or
               // more, and the first 256 do when the ceiling is STOP_SPEED.
               if (!(currentSpeed <= previousSpeed)) {
                  double speed = (previousSpeed + currentSpeed) * 0.5;
                  double local;
                  try {
                     local = deceleration.applyAsDouble(speed);
                  } catch (RuntimeException outsideModel) {
                     // Beyond the requested top speed the samples gathered so far are kept.
                     if (previousSpeed >= logarithmicCeiling - 1.0E-9) {
                        break;
                     }
                     // A model failure below the requested top speed leaves no usable profile.
                     return EMPTY;
                  }

                  // A non-positive or non-finite deceleration truncates the profile, so distance
                  // lookups above the last point return infinity.
                  if (!Double.isFinite(local) || !(local > 0.0)) {
                     break;
                  }

                  // Same midpoint rule as integrate: width times midpoint speed over the midpoint
                  // deceleration, accumulated from STOP_SPEED.
                  distance += (currentSpeed - previousSpeed) * speed / local;
                  values.add(new SpeedPoint(currentSpeed, distance, local));
                  previousSpeed = currentSpeed;
               }
            }

            return new Profile(values);
         } else {
            return EMPTY;
         }
      }

      public double maximumSpeed() {
         // An empty profile reports 0, so any speed above STOP_SPEED counts as out of range.
         return this.points.isEmpty() ? 0.0 : this.points.getLast().speed();
      }

      /**
       * Interpolates linearly between the two bracketing points; a single-point profile has
       * maximumSpeed STOP_SPEED, so any higher speed returns infinity before upperIndex runs.
       */
      public double distance(double speed) {
         if (speed <= STOP_SPEED) {
            return 0.0;
         }

         if (speed > this.maximumSpeed() || this.points.isEmpty()) {
            return Double.POSITIVE_INFINITY;
         }

         int upper = this.upperIndex(speed);
         SpeedPoint previous = this.points.get(upper - 1);
         SpeedPoint current = this.points.get(upper);
         return previous.distance()
            + (current.distance() - previous.distance()) * (speed - previous.speed()) / (current.speed() - previous.speed());
      }

      // Caps the deceleration of every interval overlapping the given speed band.
      public Profile restrict(double availableRungDeceleration, double lowerSpeed, double upperSpeed) {
         if (this.points.isEmpty() || !Double.isFinite(availableRungDeceleration) || availableRungDeceleration < 0.0) {
            return this;
         }

         ArrayList<SpeedPoint> result = new ArrayList<>();
         double distance = 0.0;
         // The first point is rebuilt at STOP_SPEED with its original deceleration and is never
         // capped.
         result.add(new SpeedPoint(STOP_SPEED, 0.0, this.points.getFirst().deceleration()));
         for (int index = 1; index < this.points.size(); index++) {
            SpeedPoint previous = this.points.get(index - 1);
            SpeedPoint current = this.points.get(index);
            double deceleration = current.deceleration();
            // An interval is capped when it overlaps the band from lowerSpeed to upperSpeed; a cap
            // of zero stops the rebuilt profile at the band's first interval.
            if (current.speed() >= lowerSpeed && previous.speed() <= upperSpeed) {
               deceleration = Math.min(deceleration, availableRungDeceleration);
            }
            if (deceleration <= 0.0) {
               break;
            }
            // Distances are recomputed with the interval's mean speed over the possibly capped
            // deceleration, so every point above a capped band grows too.
            distance += (current.speed() - previous.speed())
               * (current.speed() + previous.speed())
               * 0.5
               / deceleration;
            result.add(new SpeedPoint(current.speed(), distance, deceleration));
         }
         return new Profile(result);
      }

      /**
       * Binary search over indexes 1 to size - 1 for the first point whose speed is at least the
       * query, so index - 1 is valid whenever there are at least two points; speeds 0.25, 1, 2, 4
       * and query 1.5 return 2.
       */
      private int upperIndex(double speed) {
         int lower = 1;
         int upper = this.points.size() - 1;

         while (lower < upper) {
            // The addition binds before the shift, so this is (lower + upper) >>> 1.
            int middle = lower + upper >>> 1;
            if (this.points.get(middle).speed() < speed) {
               lower = middle + 1;
            } else {
               upper = middle;
            }
         }

         return lower;
      }

      /**
       * Returns 0 when the profile is empty or the speed is above its last point; speeds at or
       * below the second point read the first two points.
       */
      public double deceleration(double speed) {
         if (this.points.isEmpty()) {
            return 0.0;
         }

         if (speed > this.maximumSpeed()) {
            return 0.0;
         }

         if (this.points.size() == 1) {
            return this.points.getFirst().deceleration();
         }

         // The smaller deceleration of the two bracketing samples.
         int upper = this.upperIndex(speed);
         // The lower of the two bracketing decelerations gives a conservative value within the
         // interval.
         return Math.min(this.points.get(upper - 1).deceleration(), this.points.get(upper).deceleration());
      }
   }

   /**
    * distance is the cumulative distance from STOP_SPEED up to speed; deceleration is the value
    * used for the interval ending here.
    */
   public record SpeedPoint(double speed, double distance, double deceleration) {
   }
}
