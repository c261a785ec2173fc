/*
 * Freezes, per vehicle state snapshot, the mass-normalized thruster geometry, controller forces,
 * baseline acceleration and torque that an allocation used, and answers how much acceleration that
 * model can deliver in a direction. capture builds an available snapshot from allocator arrays,
 * while unavailable and creativeDirectForce build fixed ones. forRead and matches decide whether a
 * stored snapshot may still be served for a given vehicle, topology epoch, session epoch and time.
 * maximumAcceleration and maximumCentripetalAcceleration first bound a candidate, then bisect with
 * feasible, which re-runs a fresh ReversibleThrusterAllocator against the stored model and accepts
 * results within 0.005 on each axis.
 */
package ace.flight.navigation;

import ace.flight.api.FCCThrustCapacity;
import ace.flight.physics.AllocationResult;
import ace.flight.physics.ForcePlaneConstraint;
import ace.flight.physics.ReversibleThrusterAllocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/// Exact task-frame copy of the effective forces consumed by one allocation.
public record NavigationThrustSnapshot(
        @Nullable NavigationVehicleStateSnapshot vehicle,
        long topologyEpoch,
        long sessionEpoch,
        boolean available,
        String reason,
        List<Thruster> thrusters,
        List<ControllerForce> controllerForces,
        double mass,
        double actuatorToNetScale,
        double controllerToNetScale,
        double baselineX,
        double baselineY,
        double baselineZ,
        double torqueX,
        double torqueY,
        double torqueZ,
        boolean directForce
) {

  /**
   * Age limit passed to isFreshAt by matches: 250,000,000 ns, which is 250 ms.
   */
  public static final long MAXIMUM_AGE_NANOS = 250_000_000L;
  /// Fraction of the feasible acceleration envelope used for centripetal steering.
  public static final double CENTRIPETAL_FRACTION = 0.80;

  /// Creates a snapshot that is not a direct-force model.
  public NavigationThrustSnapshot(
          @Nullable NavigationVehicleStateSnapshot vehicle, long topologyEpoch, long sessionEpoch,
          boolean available, String reason, List<Thruster> thrusters, List<ControllerForce> controllerForces,
          double mass, double actuatorToNetScale, double controllerToNetScale, double baselineX,
          double baselineY, double baselineZ, double torqueX, double torqueY, double torqueZ) {
    // Delegates with directForce false, so only creativeDirectForce or the full canonical
    // constructor produce a direct-force model.
    this(vehicle, topologyEpoch, sessionEpoch, available, reason, thrusters, controllerForces, mass,
            actuatorToNetScale, controllerToNetScale, baselineX, baselineY, baselineZ, torqueX, torqueY, torqueZ, false);
  }

  public static NavigationThrustSnapshot creativeDirectForce(
          NavigationVehicleStateSnapshot vehicle, long topologyEpoch, long sessionEpoch) {
    // Direct-force models carry no thrusters or controllers and use unit mass and scales; both
    // maximum methods short-circuit on directForce and return the request. The vehicle must be
    // non-null and available, or the canonical constructor throws.
    return new NavigationThrustSnapshot(vehicle, topologyEpoch, sessionEpoch, true, "creative_direct_force",
            List.of(), List.of(), 1, 1, 1, 0, 0, 0, 0, 0, 0, true);
  }

  /**
   * Rejects a null reason, non-finite numbers, non-positive mass or scales, and an available model
   * without an available vehicle. List.copyOf detaches both lists from the caller and throws on a
   * null list or null element.
   */
  public NavigationThrustSnapshot {
    Objects.requireNonNull(reason, "reason");
    thrusters = List.copyOf(thrusters);
    controllerForces = List.copyOf(controllerForces);
    for (double value : new double[]{mass, actuatorToNetScale, controllerToNetScale, baselineX, baselineY,
            baselineZ, torqueX, torqueY, torqueZ}) if (!Double.isFinite(value))
      throw new IllegalArgumentException("non-finite thrust model");
    if (mass <= 0 || actuatorToNetScale <= 0 || controllerToNetScale <= 0 ||
            (available && (vehicle == null || !vehicle.available())))
      throw new IllegalArgumentException("invalid thrust model");
  }

  public static NavigationThrustSnapshot unavailable(String reason) {
    // Uses unit mass and scales so the constructor checks still pass with no vehicle; matches and
    // both maximum methods then yield false or 0.
    return new NavigationThrustSnapshot(null, 0, 0, false, reason, List.of(), List.of(), 1, 1, 1,
            0, 0, 0, 0, 0, 0);
  }

  public boolean matches(NavigationVehicleStateSnapshot source, long currentTopologyEpoch,
                         long currentSessionEpoch, long now) {
    // The vehicle is compared by reference, so an equal but distinct snapshot instance does not
    // match; both epochs must be identical and the source must be fresh at now.
    return available && vehicle == source && topologyEpoch == currentTopologyEpoch &&
            sessionEpoch == currentSessionEpoch && source.isFreshAt(now, MAXIMUM_AGE_NANOS);
  }

  /// Reuses the last exact allocation only while it belongs to the requested vehicle
  /// snapshot, topology epoch, session epoch, and age bound.
  public NavigationThrustSnapshot forRead(NavigationVehicleStateSnapshot requestedVehicle,
      NavigationVehicleStateSnapshot currentVehicle, long currentTopologyEpoch,
      long currentSessionEpoch, long now, boolean applying) {
    // Order matters: a non-applying computer overrides even an unavailable snapshot's own reason,
    // and only an available snapshot is checked against the current frame.
    if (!applying) return unavailable("computer_not_applying");
    if (!available) return this; // Preserve the producer's precise fail-closed reason.
    // The requested vehicle must be the very same instance as the current one and as this
    // snapshot's vehicle, so a read against an outdated vehicle snapshot fails even when this
    // snapshot was built from it.
    return requestedVehicle == currentVehicle && matches(requestedVehicle, currentTopologyEpoch,
        currentSessionEpoch, now)
        ? this : unavailable("thrust_frame_mismatch_or_stale");
  }

  public static NavigationThrustSnapshot capture(NavigationVehicleStateSnapshot vehicle,
      long topologyEpoch, long sessionEpoch, double mass, double actuatorToNetScale,
      boolean controllersMirrored, double[][] arms, double[][] directions, double[] directionalMaxima,
      double[] halfAngles, double[][] baselineFixed, double[] externalForce,
      double[] externalTorque, Vector3d gravity, double[] effectiveTorque,
      List<? extends ReversibleThrusterAllocator.Slot> slots,
      List<ControllerForce> controllers) {
    // Non-finite mass or mass at or below 1e-9 yields an unavailable snapshot instead of dividing
    // by it below.
    if (!Double.isFinite(mass) || mass <= 1.0E-9)
      return unavailable("body_mass_unavailable");
    // directionalMaxima drives the loop, so arms, directions, halfAngles, baselineFixed and slots
    // must each have at least that many entries.
    List<Thruster> captured = new ArrayList<>(directionalMaxima.length);
    Vector3d baseline = new Vector3d(externalForce[0], externalForce[1], externalForce[2]);
    Vector3d baselineTorque = new Vector3d(externalTorque[0], externalTorque[1], externalTorque[2]);
    for (int i = 0; i < directionalMaxima.length; i++) {
      ReversibleThrusterAllocator.Slot slot = slots.get(i);
      // Each maximum is converted per unit mass through FCCThrustCapacity.scale, so limits share
      // units with the baseline; linked index, reverse flag and plane normal come from the
      // matching slot.
      captured.add(new Thruster(arms[i][0], arms[i][1], arms[i][2], directions[i][0], directions[i][1],
              directions[i][2], FCCThrustCapacity.scale(directionalMaxima[i], 1.0 / mass), halfAngles[i],
              slot.linkedIndex(), slot.reverse(), slot.forcePlaneNormal()));
      // Fixed forces are folded into the baseline force and, through arm × force, into the
      // baseline torque.
      Vector3d fixedForce = new Vector3d(baselineFixed[i][0], baselineFixed[i][1], baselineFixed[i][2]);
      baseline.add(fixedForce);
      baselineTorque.add(new Vector3d(arms[i][0], arms[i][1], arms[i][2]).cross(fixedForce));
    }
    // Baseline = ((external + fixed) × actuatorToNetScale + gravity) / mass; gravity is not
    // scaled. For example, external plus fixed (0,10,0), scale 0.5, gravity (0,−9.8,0) and mass 2
    // give (0,−2.4,0).
    baseline.mul(actuatorToNetScale).add(gravity).div(mass);
    // Stored torque is effectiveTorque minus external and fixed torque, per unit mass; feasible
    // passes it unchanged as the allocator's target torque.
    baselineTorque.negate().add(effectiveTorque[0], effectiveTorque[1], effectiveTorque[2]).div(mass);
    // controllerToNetScale is 1 when controllers are mirrored and actuatorToNetScale otherwise.
    return new NavigationThrustSnapshot(vehicle, topologyEpoch, sessionEpoch, true, "allocator_model",
            captured, controllers, mass, actuatorToNetScale, controllersMirrored ? 1 : actuatorToNetScale,
            baseline.x, baseline.y, baseline.z, baselineTorque.x, baselineTorque.y, baselineTorque.z);
  }

  /// Returns the largest feasible path-centripetal acceleration. The shared
  /// allocator is probed in geometric controller space after converting the exact
  /// evaluated controller bias, its fixed baseline feed-forward, and candidate
  /// acceleration into actuator space.
  public double maximumCentripetalAcceleration(
          int velocityControllerIndex, Vector3d normalizedDirection,
          Vector3d controllerBias, double requestedAcceleration) {
    // Returns 0 for an unavailable model, a non-positive or non-finite request, a direction whose
    // squared length is off 1 by more than 1e-6, or a non-finite bias.
    if (!available || !Double.isFinite(requestedAcceleration) || requestedAcceleration <= 0 ||
            !normalizedDirection.isFinite() || Math.abs(normalizedDirection.lengthSquared() - 1) > 1.0E-6 ||
            !controllerBias.isFinite()) return 0;
    if (directForce) return requestedAcceleration;
    Vector3d reservedBias = new Vector3d(controllerBias);
    // Forces of each controller except the velocity controller are reserved on top of the given
    // bias, converted to acceleration by mass and controllerToNetScale.
    for (ControllerForce controller : controllerForces) {
      if (controller.index != velocityControllerIndex)
        reservedBias.add(controller.x / mass * controllerToNetScale,
            controller.y / mass * controllerToNetScale, controller.z / mass * controllerToNetScale);
    }

    int count = thrusters.size();
    double[][] arms = new double[count][3];
    double[][] directions = new double[count][3];
    double[] limits = new double[count];
    double[] halfAngles = new double[count];
    // Keyed by linkedIndex so each linked group counts once, at its largest maximum, in the
    // envelope sums; unbounded entries are left out.
    HashMap<Integer, Double> groupMaximum = new HashMap<>();
    HashMap<Integer, Double> groupMaximumSupport = new HashMap<>();
    for (int i = 0; i < count; i++) {
      Thruster thruster = thrusters.get(i);
      arms[i] = new double[]{thruster.armX, thruster.armY, thruster.armZ};
      directions[i] = new double[]{thruster.directionX, thruster.directionY, thruster.directionZ};
      limits[i] = thruster.maximum;
      halfAngles[i] = thruster.halfAngle;
      double support = thruster.support(normalizedDirection);
      if (!FCCThrustCapacity.isUnbounded(thruster.maximum)) {
        groupMaximum.merge(thruster.linkedIndex, thruster.maximum, Math::max);
        // Supports below 1e-12 count as zero so rounding noise adds no directional capacity.
        groupMaximumSupport.merge(thruster.linkedIndex, thruster.maximum *
            (support < 1.0E-12 ? 0 : support), Math::max);
      }
    }
    double forceEnvelope = groupMaximum.values().stream().mapToDouble(Double::doubleValue).sum() * actuatorToNetScale;
    double directionalForce = groupMaximumSupport.values().stream().mapToDouble(Double::doubleValue).sum() * actuatorToNetScale;

    // Include the complete controller feed-forward bias and steady external
    // baseline together with the reserved tracking and attitude-recovery force.
    Vector3d residual = new Vector3d(reservedBias)
        .sub(baselineX, baselineY, baselineZ);
    // The residual, reserved bias minus baseline, is split into an along-path part and a
    // transverse length that must be covered regardless of the candidate.
    double reservedAlongPath = residual.dot(normalizedDirection);
    double reservedTransverse = residual
        .sub(new Vector3d(normalizedDirection).mul(reservedAlongPath)).length();
    if (!hasUnboundedThrust() && reservedTransverse > forceEnvelope)
      return 0; // The controller already exceeds the allocator operating envelope.
    // sqrt(E−t)·sqrt(E+t) equals sqrt(E²−t²), the along-path room left inside an envelope of
    // radius E after transverse load t; max(0, …) keeps the first root real.
    double feasibleTransverse = Math.sqrt(Math.max(0,
        forceEnvelope - reservedTransverse)) *
        Math.sqrt(forceEnvelope + reservedTransverse);
    // Example: E 10, t 6, along 2, directionalForce 9 give feasibleTransverse 8 and solverLimit
    // min(7, 6) = 6; with request 4, upper is min(4/0.8 = 5, 6) = 5. With unbounded thrust the
    // analytic limit is not used.
    double solverLimit = hasUnboundedThrust() ? 0
        : Math.min(directionalForce - reservedAlongPath,
        Math.max(0, feasibleTransverse - reservedAlongPath));
    double upper = hasUnboundedThrust()
        ? requestedAcceleration / CENTRIPETAL_FRACTION
        : Math.min(requestedAcceleration / CENTRIPETAL_FRACTION, Math.max(0, solverLimit));
    if (!Double.isFinite(upper) || upper <= 0) return 0;
    boolean baselineFeasible = feasible(0, normalizedDirection, reservedBias, arms, directions,
        limits, halfAngles);
    // When upper already solves, the result is the request capped at 80% of upper (5 gives 4); it
    // is dropped to 0 only if neither zero nor that value solves.
    if (feasible(upper, normalizedDirection, reservedBias, arms, directions, limits, halfAngles)) {
      double safe = Math.min(requestedAcceleration, upper * CENTRIPETAL_FRACTION);
      return !baselineFeasible && !feasible(safe, normalizedDirection, reservedBias, arms, directions,
          limits, halfAngles) ? 0 : safe;
    }

    // With zero itself infeasible the bisection has no feasible low end, so 0 is returned.
    if (!baselineFeasible) return 0;
    double low = 0;
    double high = upper;
    // Nine halvings narrow [0, upper] to a width of upper/512; the last feasible midpoint is then
    // cut to CENTRIPETAL_FRACTION of itself.
    for (int i = 0; i < 9; i++) {
      double middle = (low + high) * .5;
      if (feasible(middle, normalizedDirection, reservedBias, arms, directions, limits, halfAngles))
        low = middle;
      else high = middle;
    }
    return low * CENTRIPETAL_FRACTION;
  }

  public boolean hasUnboundedThrust() {
    // A single unbounded thruster marks the whole model unbounded, which disables the envelope
    // bounds above.
    return thrusters.stream().anyMatch(thruster -> FCCThrustCapacity.isUnbounded(thruster.maximum));
  }

  /// Returns the largest acceleration whose complete desired force/torque is
  /// nonnegative and equality-feasible under the bounded allocator solve.
  public double maximumAcceleration(Vector3d direction, double requested) {
    // Unlike the centripetal probe, direction only needs non-zero length and is normalized here.
    if (!available || !direction.isFinite() || direction.lengthSquared() < 1.0E-12 ||
            !Double.isFinite(requested) || requested <= 0) return 0;
    if (directForce) return requested;
    Vector3d normalized = new Vector3d(direction).normalize();
    int count = thrusters.size();
    double[][] arms = new double[count][3];
    double[][] dirs = new double[count][3];
    double[] limits = new double[count];
    double[] halfAngles = new double[count];
    for (int i = 0; i < count; i++) {
      Thruster thruster = thrusters.get(i);
      arms[i] = new double[]{thruster.armX, thruster.armY, thruster.armZ};
      dirs[i] = new double[]{thruster.directionX, thruster.directionY, thruster.directionZ};
      limits[i] = thruster.maximum;
      halfAngles[i] = thruster.halfAngle;
    }
    // No controller bias is applied, so each solve covers only the candidate acceleration against
    // the baseline and stored torque.
    Vector3d unchangedControllerBias = new Vector3d();
    // A feasible request is returned whole; otherwise an infeasible zero gives 0 and nine
    // bisection steps give the last feasible point within requested/512, without the centripetal
    // fraction.
    if (feasible(requested, normalized, unchangedControllerBias, arms, dirs, limits, halfAngles))
      return requested;
    if (!feasible(0, normalized, unchangedControllerBias, arms, dirs, limits, halfAngles)) return 0;
    double low = 0;
    double high = requested;
    for (int i = 0; i < 9; i++) {
      double middle = (low + high) * .5;
      if (feasible(middle, normalized, unchangedControllerBias, arms, dirs, limits, halfAngles)) low = middle;
      else high = middle;
    }
    return low;
  }

  /**
   * Builds the net target direction × acceleration + bias − baseline, divides it by
   * actuatorToNetScale into actuator units, and solves it with a new allocator using this
   * snapshot's thrusters as slots.
   */
  private boolean feasible(double acceleration, Vector3d direction,
      Vector3d controllerBias,
      double[][] arms, double[][] dirs, double[] limits, double[] halfAngles) {
    // Every actuator is solved jointly so a shared linked engine's overlapping
    // cones cannot independently reconstruct an impossible total.
    Vector3d total = new Vector3d(direction).mul(acceleration).add(controllerBias)
        .sub(baselineX, baselineY, baselineZ).div(actuatorToNetScale);
    double[] targetForce = {total.x, total.y, total.z};
    double[] targetTorque = {torqueX, torqueY, torqueZ};
    AllocationResult result = new ReversibleThrusterAllocator().solve(arms, dirs, limits,
        halfAngles, targetForce, targetTorque, 0, 0, thrusters, false, 0);
    // Feasible only if every force and torque axis is finite and within 0.005 of its target, with
    // force error measured back in net units.
    for (int axis = 0; axis < 3; axis++) if (!Double.isFinite(result.actualForce()[axis]) ||
        !Double.isFinite(result.actualTorque()[axis]) ||
        Math.abs(result.actualForce()[axis] - targetForce[axis]) * actuatorToNetScale > 0.005 ||
        Math.abs(result.actualTorque()[axis] - targetTorque[axis]) > 0.005) return false;
    return true;
  }


  /**
   * Unavailable snapshots return null here.
   */
  @Nullable
  public NavigationVehicleStateSnapshot vehicle() { return vehicle; }

  /**
   * One mass-normalized actuator; the optional force-plane normal is stored as three components,
   * all zero meaning no plane.
   */
  public record Thruster(
          double armX, double armY, double armZ,
          double directionX, double directionY, double directionZ,
          double maximum, double halfAngle,
          int linkedIndex, boolean reverse,
          double planeX, double planeY, double planeZ
  ) implements ReversibleThrusterAllocator.Slot {

    /// Constructor for entries without a force-plane constraint, whose force
    /// direction follows the geometric actuator cone.
    public Thruster(double armX, double armY, double armZ,
                    double directionX, double directionY, double directionZ,
                    double maximum, double halfAngle,
                    int linkedIndex, boolean reverse) {
      this(armX, armY, armZ, directionX, directionY, directionZ, maximum, halfAngle,
              linkedIndex, reverse, 0, 0, 0);
    }

    public Thruster(double armX, double armY, double armZ,
                    double directionX, double directionY, double directionZ,
                    double maximum, double halfAngle,
                    int linkedIndex, boolean reverse, @Nullable double[] forcePlaneNormal) {
      // A null normal becomes zeros, which forcePlaneNormal reports back as null.
      this(armX, armY, armZ, directionX, directionY, directionZ, maximum, halfAngle,
              linkedIndex, reverse,
              forcePlaneNormal == null ? 0 : forcePlaneNormal[0],
              forcePlaneNormal == null ? 0 : forcePlaneNormal[1],
              forcePlaneNormal == null ? 0 : forcePlaneNormal[2]);
    }

    /**
     * Direction must be unit length within 1e-6; a non-zero plane normal must also be unit length
     * and is allowed only with a 180 degree half-angle and no reverse flag.
     */
    public Thruster {
      for (double value : new double[]{armX, armY, armZ, directionX, directionY, directionZ,
              maximum, halfAngle, planeX, planeY, planeZ}) if (!Double.isFinite(value))
        throw new IllegalArgumentException("invalid thruster model");
      if (!FCCThrustCapacity.valid(maximum) || !FCCThrustCapacity.validHalfAngle(halfAngle) ||
              Math.abs(directionX * directionX + directionY * directionY + directionZ * directionZ - 1) > 1.0E-6)
        throw new IllegalArgumentException("invalid thruster constraint");
      double planeLengthSquared = planeX * planeX + planeY * planeY + planeZ * planeZ;
      if (planeLengthSquared != 0 && (Math.abs(planeLengthSquared - 1) > 1.0E-6 ||
          halfAngle != 180 || reverse))
        throw new IllegalArgumentException("invalid planar thruster constraint");
    }

    @Nullable
    @Override
    public double[] forcePlaneNormal() {
      // Builds a new array per call, so callers cannot alter the stored normal.
      return planeX == 0 && planeY == 0 && planeZ == 0 ? null : new double[]{planeX, planeY, planeZ};
    }

    public double support(Vector3d direction) {
      if (!direction.isFinite() || direction.lengthSquared() < 1.0E-24) return 0;
      if (forcePlaneNormal() != null)
        return ForcePlaneConstraint.support(forcePlaneNormal(), direction.x, direction.y, direction.z);
      double cosine = Math.max(-1, Math.min(1,
              (directionX * direction.x + directionY * direction.y + directionZ * direction.z) /
                      direction.length()));
      // Support is the cosine of the angle left after the cone absorbs halfAngle: halfAngle 30 and
      // a probe 60 degrees off axis give cos 30 ≈ 0.866; probes inside the cone give 1, and beyond
      // 90 degrees past the cone give 0.
      return Math.max(0, Math.cos(Math.max(0, Math.acos(cosine) - Math.toRadians(halfAngle))));
    }
  }

  public record ControllerForce(int index, double x, double y, double z) {
    public ControllerForce {
      // Indices start at 1; zero or negative indices and non-finite components are rejected.
      if (index <= 0 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
        throw new IllegalArgumentException("invalid controller force");
    }
  }
}
