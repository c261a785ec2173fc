/*
 * Splits a requested force and torque across thruster slots and sail samples and returns a force
 * vector for each slot. A Model packs the slot magnitudes or vectors, plus any bounded control
 * values, into one variable vector. It computes the resulting wrench, its Jacobian and the
 * projection onto slot and control bounds. The main solve first lowers the primary error, using
 * linearised ADMM subproblems with backtracking, or a Gauss-Newton correction when controls are
 * present. Unless balanced, it then lowers the force error while keeping the primary error inside
 * a radius, compares earlier or caller-supplied points by axial reach, and refitAxialControlled
 * reruns only the correction from a previous result.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

import java.util.Arrays;
import java.util.List;

import org.joml.Vector3d;

/**
 * Two-stage mapping from a 6-DOF command to thruster vectors.
 *
 * The first stage reduces the primary error: the torque, or every axis except
 * the forward force when a forward axis is given. The second stage keeps the
 * primary error within a radius and reduces the remaining force error.
 * Balanced priority stops after the first stage. Each sail sample is driven
 * through a single aerodynamic coefficient.
 */
public final class TorquePriorityAllocation {
  /**
   * Pass count of the primary stage and upper limit for caller-chosen force-stage passes in the
   * axial controlled entries. Less one, it is also the divisor that spreads the forward-force gap:
   * with 5, a gap of 8 gives an axial step of 2 per pass.
   */
  private static final int OUTER_STEPS = 5;
  /**
   * Weight on the primary rows when the force stage builds its normal matrix, and the penalty on
   * the split copy of those rows in the ADMM iterations; larger values hold the primary rows
   * closer to their radius ball.
   */
  private static final double TORQUE_RHO = 16.0;
  /**
   * Default radius for the primary error during the controlled force stage; the product is 0.0375.
   */
  private static final double AXIAL_PRIMARY_TOLERANCE = 0.75 * 0.05;
  private TorquePriorityAllocation() {}

  /**
   * Supplies an extra wrench from the slot forces alone. Model.wrench adds it before rotating into
   * the forward basis, its presence turns on the single-entry wrench cache, and line searches then
   * take the first improving step instead of the best one.
   */
  @FunctionalInterface
  public interface WrenchCorrection {
    /**
     * Forces arrive as per-slot body-frame vectors built by Model.forces, and the returned force
     * and torque are added to the body-frame slot sum.
     */
    SymmetricSailFlapAllocation.Wrench predict(double[][] forces);

    /** Whether the correction depends on this command slot's force. */
    default boolean dependsOnSlot(int slot) {
      // Returning false for a slot skips that slot's finite-difference columns in Model.jacobian,
      // saving two predict calls per variable of the slot; the default differences every enabled
      // slot.
      return true;
    }
  }

  /**
   * Adds bounded control variables after the slot variables. When present, controls take
   * precedence over any correction in Model.extra, every Jacobian column is finite-differenced,
   * and the primary stage becomes correctPrimary instead of the ADMM passes.
   */
  public interface AxialControls {
    /**
     * Starting control values; Model copies them into every seeded point and then clamps them to
     * the bounds.
     */
    double[] initial();

    /**
     * Per-control lower bounds; they must match initial() in length, be finite and not exceed
     * upper(), or Model throws.
     */
    double[] lower();

    double[] upper();

    /** Extra wrench produced by the given forces and controls. */
    SymmetricSailFlapAllocation.Wrench predict(double[][] forces, double[] controls);

    /** Primary error radius admitted during the force stage. */
    default double primaryTolerance() {
      // Must be finite and positive, as Model checks; the controlled force stage uses it directly
      // as the radius rather than adding it to the primary-stage error.
      return AXIAL_PRIMARY_TOLERANCE;
    }
  }

  /**
   * Pairs an allocation with the control tail of the variable vector and the six-row Jacobian at
   * that point; the Jacobian is empty when no controls were used, and refitAxialControlled demands
   * six rows matching the variable count.
   */
  public record ControlledResult(
      AllocationResult allocation,
      double[] controls,
      double[][] jacobian) {
    public ControlledResult {
      // Copying rows on construction and again in each accessor keeps the stored arrays unaffected
      // by later writes to the caller's or a reader's arrays.
      controls = controls.clone();
      jacobian =
          Arrays.stream(jacobian).map(double[]::clone).toArray(double[][]::new);
    }

    @Override public double[] controls() {return controls.clone();}

    @Override public double[][] jacobian() {
      return Arrays.stream(jacobian).map(double[]::clone).toArray(double[][]::new);
    }
  }

  /**
   * Torque priority with no correction, forward axis, controls or force planes; only the
   * allocation part of the controlled result is returned.
   */
  public static AllocationResult solve(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget) {
    return solveCoupled(
        samples,
        arms,
        directions,
        capacities,
        cones,
        targetForce,
        targetTorque,
        seed,
        budget,
        AllocationPriority.TORQUE_PRIORITY,
        null);
  }

  /**
   * Same as the plain solve, with force-plane normals passed to the projection of three-component
   * slots.
   */
  public static AllocationResult solve(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      double[][] forcePlanes) {
    return solveCoupled(
        samples,
        arms,
        directions,
        capacities,
        cones,
        targetForce,
        targetTorque,
        seed,
        budget,
        AllocationPriority.TORQUE_PRIORITY,
        null,
        forcePlanes);
  }

  /**
   * Without a forward axis the primary rows are the three torques, and the force stage runs
   * OUTER_STEPS passes.
   */
  public static AllocationResult solveCoupled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      AllocationPriority priority,
      WrenchCorrection correction) {
    // Roll stays zero along this chain, so strongerPrimary never swaps points and the result is
    // the force-stage point.
    return solveCoupled(
        samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
        priority, correction, (Vector3d) null, null, OUTER_STEPS).allocation();
  }

  /**
   * Keeps zero roll and no retained or current result, so only the force-plane normals differ from
   * the overload above.
   */
  public static AllocationResult solveCoupled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      AllocationPriority priority,
      WrenchCorrection correction,
      double[][] forcePlanes) {
    return solveCoupled(
        samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
        priority, correction, null, null, OUTER_STEPS, 0, null, null, forcePlanes).allocation();
  }

  /**
   * A forward axis rotates the force rows into a basis led by that axis. The primary error then
   * covers the two lateral force components and all three torques, and only the forward force is
   * left to the force stage.
   */
  public static AllocationResult solveAxial(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      AllocationResult seed,
      int budget,
      Vector3d forward,
      WrenchCorrection correction) {
    return solveCoupled(
        samples, arms, directions, capacities, cones, force, torque, seed, budget,
        AllocationPriority.TORQUE_PRIORITY, correction, forward, null, OUTER_STEPS).allocation();
  }

  /** Solve axial-branch priority and continuously adjust bounded sail controls. */
  public static ControlledResult solveAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      AllocationResult seed,
      int budget,
      Vector3d forward,
      AxialControls controls) {
    return solveAxialControlled(
        samples, arms, directions, capacities, cones, force, torque, seed, budget,
        forward, controls, OUTER_STEPS);
  }

  /** Solve axial branch priority with a caller-chosen number of force-stage passes. */
  public static ControlledResult solveAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      AllocationResult seed,
      int budget,
      Vector3d forward,
      AxialControls controls,
      int searchPasses) {
    // Direction zero disables the axial comparisons in strongerPrimary.
    return solveAxialControlled(
        samples, arms, directions, capacities, cones, force, torque, seed, budget, forward,
        controls, searchPasses, 0);
  }

  /**
   * The sign of direction picks the preference in strongerPrimary: positive favours a larger
   * forward force, negative a smaller one, and zero keeps the force-stage point.
   */
  public static ControlledResult solveAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      AllocationResult seed,
      int budget,
      Vector3d forward,
      AxialControls controls,
      int searchPasses,
      int direction) {
    return solveAxialControlled(
        samples, arms, directions, capacities, cones, force, torque, seed, budget, forward, controls,
        searchPasses, direction, null);
  }

  public static ControlledResult solveAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      AllocationResult seed,
      int budget,
      Vector3d forward,
      AxialControls controls,
      int searchPasses,
      int direction,
      ControlledResult retained) {
    // Retained controls must match the control count, else the solve throws axial_retained_shape.
    return solveAxialControlled(
        samples, arms, directions, capacities, cones, force, torque, seed, budget, forward, controls,
        searchPasses, direction, retained, null);
  }

  /**
   * Also compares the result against a caller-supplied current result.
   */
  public static ControlledResult solveAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      AllocationResult seed,
      int budget,
      Vector3d forward,
      AxialControls controls,
      int searchPasses,
      int direction,
      ControlledResult retained,
      ControlledResult current) {
    // searchPasses is clamped to one through OUTER_STEPS, so 0 runs one force pass and 9 runs
    // five; no correction is passed, and controls would take precedence over one in Model.extra
    // anyway.
    return solveCoupled(
        samples, arms, directions, capacities, cones, force, torque, seed, budget,
        AllocationPriority.TORQUE_PRIORITY, null, forward, controls,
        Math.max(1, Math.min(OUTER_STEPS, searchPasses)), direction, retained, current);
  }

  /**
   * Variant of {@link #solveAxialControlled} with per-slot force-plane normals.
   */
  public static ControlledResult solveAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      AllocationResult seed,
      int budget,
      Vector3d forward,
      AxialControls controls,
      int searchPasses,
      int direction,
      ControlledResult retained,
      ControlledResult current,
      double[][] forcePlanes) {
    // Same pass clamp as above, with the normals added.
    return solveCoupled(
        samples, arms, directions, capacities, cones, force, torque, seed, budget,
        AllocationPriority.TORQUE_PRIORITY, null, forward, controls,
        Math.max(1, Math.min(OUTER_STEPS, searchPasses)), direction, retained, current,
        forcePlanes);
  }

  /**
   * Re-corrects the primary axes starting from a previous controlled result,
   * using the live control bounds and prediction.
   */
  public static ControlledResult refitAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      ControlledResult previous,
      Vector3d forward,
      AxialControls live) {
    // With direction zero every comparison keeps the corrected point, so the refit returns the
    // corrected previous point.
    return refitAxialControlled(samples, arms, directions, capacities, cones, force, torque, previous,
        forward, live, 0);
  }

  public static ControlledResult refitAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      ControlledResult previous,
      Vector3d forward,
      AxialControls live,
      int direction) {
    return refitAxialControlled(
        samples, arms, directions, capacities, cones, force, torque, previous, forward, live,
        direction, null);
  }

  public static ControlledResult refitAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      ControlledResult previous,
      Vector3d forward,
      AxialControls live,
      int direction,
      ControlledResult current) {
    // A current result, when given, is rebuilt, corrected and compared as well.
    return refitAxialControlled(
        samples, arms, directions, capacities, cones, force, torque, previous, forward, live,
        direction, current, null);
  }

  public static ControlledResult refitAxialControlled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] force,
      double[] torque,
      ControlledResult previous,
      Vector3d forward,
      AxialControls live,
      int direction,
      ControlledResult current,
      double[][] forcePlanes) {
    // Takes its starting controls from the previous result but its bounds, prediction and
    // tolerance from the live controls, so the refit begins where the last solve ended, under the
    // live limits.
    AxialControls branchControls = new AxialControls() {
      @Override public double[] initial() {return previous.controls();}
      @Override public double[] lower() {return live.lower();}
      @Override public double[] upper() {return live.upper();}
      @Override public SymmetricSailFlapAllocation.Wrench predict(
          double[][] forces, double[] controls) {
        return live.predict(forces, controls);
      }
      @Override public double primaryTolerance() {return live.primaryTolerance();}
    };
    // Forwards everything to branchControls with the same previous starting controls; the Model is
    // built from it and copies those values once.
    AxialControls frozenControls = new AxialControls() {
      @Override public double[] initial() {return previous.controls();}
      @Override public double[] lower() {return branchControls.lower();}
      @Override public double[] upper() {return branchControls.upper();}
      @Override public SymmetricSailFlapAllocation.Wrench predict(
          double[][] forces, double[] controls) {
        return branchControls.predict(forces, controls);
      }
      @Override public double primaryTolerance() {return branchControls.primaryTolerance();}
    };
    // Not balanced and with no correction, so primaryError is torqueError and the extra wrench
    // comes only from the live prediction.
    Model model = new Model(
        samples, arms, directions, capacities, cones, force, torque, false, null, forward,
        frozenControls, forcePlanes);
    // Seeding fills the slot variables from the previous allocation and the control tail from the
    // previous controls, then clamps both to the live bounds.
    double[] seed = model.seed(previous.allocation());
    double[][] cachedJacobian = previous.jacobian();
    // Rejects a previous result whose Jacobian was not six rows by the current variable count,
    // which catches a change in slot or control count.
    if (cachedJacobian.length != 6 || cachedJacobian[0].length != seed.length) {
      throw new IllegalArgumentException("axial_cache_shape");
    }
    // Keeps the uncorrected point so it can still win if it lies inside the tolerance and reaches
    // further along the direction.
    double[] start = seed;
    seed = correctPrimary(model, seed);
    seed = strongerPrimary(
        model, seed, start, branchControls.primaryTolerance(), direction);
    // A caller's current result is rebuilt, corrected and offered as one more candidate under the
    // same tolerance.
    if (current != null) {
      double[] currentPoint = correctPrimary(model, point(model, current));
      seed = strongerPrimary(
          model, seed, currentPoint, branchControls.primaryTolerance(), direction);
    }
    return model.output(seed);
  }

  private static ControlledResult solveCoupled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      AllocationPriority priority,
      WrenchCorrection correction,
      Vector3d forward,
      AxialControls controls) {
    // The private chain fills defaults one parameter at a time: searchPasses, then roll, retained
    // and current results, then the force-plane normals.
    return solveCoupled(
        samples,
        arms,
        directions,
        capacities,
        cones,
        targetForce,
        targetTorque,
        seed,
        budget,
        priority,
        correction,
        forward,
        controls,
        OUTER_STEPS);
  }

  private static ControlledResult solveCoupled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      AllocationPriority priority,
      WrenchCorrection correction,
      Vector3d forward,
      AxialControls controls,
      int searchPasses) {
    return solveCoupled(
        samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
        priority, correction, forward, controls, searchPasses, 0, null);
  }

  private static ControlledResult solveCoupled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      AllocationPriority priority,
      WrenchCorrection correction,
      Vector3d forward,
      AxialControls controls,
      int searchPasses,
      int roll,
      ControlledResult retainedBranch) {
    return solveCoupled(
        samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
        priority, correction, forward, controls, searchPasses, roll, retainedBranch, null);
  }

  private static ControlledResult solveCoupled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      AllocationPriority priority,
      WrenchCorrection correction,
      Vector3d forward,
      AxialControls controls,
      int searchPasses,
      int roll,
      ControlledResult retainedBranch,
      ControlledResult currentBranch) {
    return solveCoupled(
        samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
        priority, correction, forward, controls, searchPasses, roll, retainedBranch, currentBranch,
        null);
  }

  /**
   * Main solve: a primary stage, then a force stage that keeps the primary
   * error within a radius. Optional per-slot force-plane normals restrict the
   * projection of three-dimensional slots.
   */
  private static ControlledResult solveCoupled(
      List<IntegratedSailAerodynamics.Sample> samples,
      double[][] arms,
      double[][] directions,
      double[] capacities,
      double[] cones,
      double[] targetForce,
      double[] targetTorque,
      AllocationResult seed,
      int budget,
      AllocationPriority priority,
      WrenchCorrection correction,
      Vector3d forward,
      AxialControls controls,
      int searchPasses,
      int roll,
      ControlledResult retainedBranch,
      ControlledResult currentBranch,
      double[][] elliptical) {
    // Balanced priority is the only case in which the primary error mixes force and torque and the
    // force stage is skipped.
    Model model = new Model(
        samples,
        arms,
        directions,
        capacities,
        cones,
        targetForce,
        targetTorque,
        priority == AllocationPriority.BALANCED,
        correction,
        forward,
        controls,
        elliptical);
    // Seeded from the caller's previous allocation, or zeros when it is null, and projected into
    // bounds.
    double[] x = model.seed(seed);
    // Set only with a forward axis: the gap between the forward target and the seeded forward
    // force, split over OUTER_STEPS − 1 passes; a target of 10 and a seeded 2 give 8 / 4 = 2 per
    // force pass.
    model.axialStep = forward == null
        ? 0.0
        : Math.abs(model.target[0] - model.wrench(x)[0]) / Math.max(1, OUTER_STEPS - 1);
    double best = model.primaryError(x);
    // With controls the ADMM primary passes below are skipped, and a Gauss-Newton correction on
    // rows 1 to 5 moves the seed instead.
    if (controls != null) {
      x = correctPrimary(model, x);
      best = model.primaryError(x);
    }
    // Each pass solves a subproblem around x; the loop stops early when no step length improves
    // the primary error or the error falls below 1e-7.
    for (int pass = 0;
        controls == null && pass < OUTER_STEPS;
        pass++) {
      // The false flag makes the subproblem fit only the primary rows, or all six rows in the
      // balanced case, with no radius.
      double[] candidate = subproblem(model, x, false, 0.0, budget);
      // Backtracking toward the subproblem solution: without a nonlinear
      // correction every step length is tried and the best kept, otherwise the
      // first improving one is taken.
      double[] better = x;
      // Eleven trial lengths, from the full step down to 1/1024 of it.
      for (double alpha = 1.0; alpha >= 1.0 / 1024.0; alpha *= 0.5) {
        double[] shifted = mix(x, candidate, alpha);
        model.project(shifted);
        double shiftedError = model.primaryError(shifted);
        if (shiftedError < best) {
          best = shiftedError;
          better = shifted;
          if (model.correction != null || model.controls != null) break;
        }
      }
      // No step length improved on x, and the subproblem depends only on x, so a further pass
      // would repeat it.
      if (distance(x, better) < 1e-9) break;
      x = better;
      if (best < 1e-7) break;
    }
    // Balanced priority ends after the primary stage.
    if (model.balanced) return model.output(x);
    // The force stage may not push the primary error beyond this radius. Without a forward axis it
    // is the primary-stage error plus AllocationPriority.torqueTolerance, and with controls it is
    // the controls' own tolerance. Otherwise it is the primary error plus the smaller of that
    // torque tolerance and 0.05 + 1e-5·|force|, which gives 0.06 for a 1000-unit request.
    double radius = forward == null
        ? best + AllocationPriority.torqueTolerance(targetTorque)
        : controls != null
            ? controls.primaryTolerance()
            : best + Math.min(
                AllocationPriority.torqueTolerance(targetTorque),
                0.05 + 1e-5 * new Vector3d(targetForce).length());
    // Primary-stage result, offered again after the force stage.
    double[] priorOwner = x;
    // Compare against the caller's current result, corrected onto the primary axes.
    double[] carried = currentBranch == null ? null : correctPrimary(model, point(model, currentBranch));
    // Only a nonzero roll can swap the carried point in.
    if (carried != null) {
      x = strongerPrimary(model, x, carried, radius, roll);
    }
    // The seeded point replaces x when it already meets the radius with less force error, so the
    // force stage starts from the better of the two.
    double forceBest = model.forceError(x);
    double[] seedPoint = model.seed(seed);
    double seedForce = model.forceError(seedPoint);
    if (model.torqueError(seedPoint) <= radius && seedForce < forceBest) {
      x = seedPoint;
      forceBest = seedForce;
    }
    // Each pass solves the force subproblem around x, then backtracks toward its answer; the loop
    // stops when no step length improves the force error.
    for (int pass = 0; pass < searchPasses; pass++) {
      // The true flag fits the force rows while holding the primary rows inside the radius ball.
      double[] candidate = subproblem(model, x, true, radius, budget);
      if (model.controls != null) {
        // Pull the candidate back onto the primary axes before the line search.
        candidate = correctPrimary(model, candidate);
      }
      double[] accepted = x;
      // Thirteen trial lengths down to 1/4096; a step counts only if it stays within the radius,
      // with 1e-9 slack, and lowers the force error.
      for (double alpha = 1.0; alpha >= 1.0 / 4096.0; alpha *= 0.5) {
        double[] shifted = mix(x, candidate, alpha);
        model.project(shifted);
        double f = model.forceError(shifted);
        if (model.torqueError(shifted) <= radius + 1e-9 && f < forceBest) {
          forceBest = f;
          accepted = shifted;
          if (model.correction != null || model.controls != null) break;
        }
      }
      if (distance(x, accepted) < 1e-9) break;
      x = accepted;
    }
    // Prefer an earlier point when it stays within the radius and reaches
    // further along the requested axial direction.
    x = strongerPrimary(model, x, priorOwner, radius, roll);
    // The seeded and carried points are offered again because the force stage may have changed the
    // forward force of x.
    x = strongerPrimary(model, x, seedPoint, radius, roll);
    if (carried != null) {
      x = strongerPrimary(model, x, carried, radius, roll);
    }
    // A retained result enters with its own controls overwriting the control tail, is projected,
    // and competes like the other candidates.
    if (retainedBranch != null) {
      double[] retained = model.seed(retainedBranch.allocation());
      // Checked after seeding; a mismatch throws before the controls are copied.
      if (retainedBranch.controls().length != model.controlInitial.length) {
        throw new IllegalArgumentException("axial_retained_shape");
      }
      System.arraycopy(
          retainedBranch.controls(), 0, retained, model.controlOffset, model.controlInitial.length);
      model.project(retained);
      x = strongerPrimary(model, x, retained, radius, roll);
    }
    // Output includes the controls and, when controls exist, the Jacobian at x.
    return model.output(x);
  }

  /**
   * Rebuilds a variable vector from a result: the allocation fills the slot variables, the
   * result's controls replace the initial controls, and projection brings both within the model's
   * bounds.
   */
  private static double[] point(Model model, ControlledResult result) {
    double[] point = model.seed(result.allocation());
    if (result.controls().length != model.controlInitial.length) {
      throw new IllegalArgumentException("axial_current_shape");
    }
    System.arraycopy(
        result.controls(), 0, point, model.controlOffset, model.controlInitial.length);
    model.project(point);
    return point;
  }

  /**
   * Returns the candidate when a direction is given, the candidate's torque
   * error is within the radius, and either the current point's is not or the
   * candidate's axial component is larger in that direction.
   */
  private static double[] strongerPrimary(
      Model model, double[] current, double[] candidate, double radius, int roll) {
    // Roll zero always keeps current. With roll 1 and both points inside the radius, a candidate
    // forward force of 5.0 against 4.9 differs by 0.1 > 1e-9, so the candidate wins; roll −1 would
    // keep current. A candidate outside the radius never wins, and one inside beats a current
    // point outside it whatever their forward forces.
    if (roll != 0 && model.torqueError(candidate) <= radius
        && (model.torqueError(current) > radius
            || roll * (model.wrench(candidate)[0] - model.wrench(current)[0]) > 1e-9)) {
      return candidate;
    }
    return current;
  }

  /**
   * Damped minimum-norm Gauss-Newton correction of wrench rows 1 to 5, with
   * a backtracking line search.
   */
  private static double[] correctPrimary(Model model, double[] start) {
    return correctPrimary(model, start, null);
  }

  /**
   * Runs up to four iterations; a cachedJacobian, when supplied, is used in every iteration in
   * place of model.jacobian.
   */
  private static double[] correctPrimary(Model model, double[] start, double[][] cachedJacobian) {
    double[] x = start.clone();
    for (int iteration = 0; iteration < 4; iteration++) {
      double primary = model.primaryError(x);
      // Once below 1e-6, further correction is skipped.
      if (primary < 1e-6) break;
      double[][] a = cachedJacobian == null ? model.jacobian(x) : cachedJacobian;
      double[] w = model.wrench(x);
      double[] residual = new double[5];
      // Residual over wrench rows 1 to 5; with a forward basis these are the two lateral force
      // components and the three torques.
      for (int i = 0; i < 5; i++) residual[i] = w[i + 1] - model.target[i + 1];
      // A true entry marks a variable held at a bound and excludes its column from the step.
      boolean[] active = new boolean[x.length];
      double[] step = new double[x.length];
      // Variables that the projection pins at a bound are dropped from the
      // step and the multipliers are solved again.
      for (int round = 0; round <= x.length; round++) {
        // Normal matrix A·Aᵀ over the free columns only; the 1e-8 ridge keeps it solvable when the
        // free columns do not span all five rows.
        double[][] normal = new double[5][5];
        for (int primaryRow = 0; primaryRow < 5; primaryRow++) {
          for (int other = 0; other < 5; other++) {
            for (int column = 0; column < x.length; column++) {
              if (!active[column]) normal[primaryRow][other] += a[primaryRow + 1][column] * a[other + 1][column];
            }
          }
          normal[primaryRow][primaryRow] += 1e-8;
        }
        double[] multiplier = ThrusterAllocation.luSolve(
            normal, ThrusterAllocation.luFactor(normal), residual);
        Arrays.fill(step, 0.0);
        // The step Aᵀ·multiplier is the minimum-norm change, over the free columns, whose
        // linearised rows equal the residual.
        for (int column = 0; column < x.length; column++) {
          if (!active[column]) {
            for (int row = 0; row < 5; row++) step[column] += a[row + 1][column] * multiplier[row];
          }
        }
        double[] trial = x.clone();
        for (int j = 0; j < x.length; j++) trial[j] -= step[j];
        model.project(trial);
        boolean freed = false;
        for (int j = 0; j < x.length; j++) {
          // A variable counts as pinned when the step asks it to move by more than 1e-8 but
          // projection leaves it within 1e-8 of where it was.
          if (!active[j] && Math.abs(step[j]) > 1e-8 && Math.abs(trial[j] - x[j]) < 1e-8) {
            active[j] = true;
            freed = true;
          }
        }
        if (!freed) break;
      }
      boolean advanced = false;
      // Eight trial lengths down to 1/128; the first that lowers the primary error is taken.
      for (double alpha = 1.0; alpha >= 1.0 / 128.0; alpha *= 0.5) {
        double[] trial = x.clone();
        for (int j = 0; j < x.length; j++) trial[j] -= alpha * step[j];
        model.project(trial);
        if (model.primaryError(trial) < primary) {
          x = trial;
          advanced = true;
          break;
        }
      }
      // No trial improved, so iterating from the same point would only repeat the same step.
      if (!advanced) return x;
    }
    return x;
  }

  /** A linearised subproblem solved by ADMM with an LU factorization and projection. */
  private static double[] subproblem(
      Model model, double[] centre, boolean torqueSecondary, double radius, int budget) {
    // An empty variable vector has nothing to solve.
    int n = centre.length;
    if (n == 0) return centre.clone();
    // The Jacobian and wrench are taken once at centre and held for every ADMM iteration.
    double[][] a = model.jacobian(centre);
    double[] b = model.target.clone();
    double[] fx = model.wrench(centre);
    // With axialStep 2, a forward target of 10 and a current forward force of 2, b[0] becomes 2 +
    // min(2, 8) = 4.
    if (torqueSecondary && model.basis != null) {
      // Limit the axial target to one step from the current value per pass.
      b[0] = fx[0] + Math.max(-model.axialStep, Math.min(model.axialStep, b[0] - fx[0]));
    }
    // Linearising at centre makes b equal to target + A·centre − f(centre), so solving A·x = b
    // aims the predicted wrench at the target.
    for (int i = 0; i < 6; i++) b[i] += dot(a[i], centre) - fx[i];
    // The identity is the ADMM penalty on x − z + u. The unbalanced primary stage uses rows
    // primaryStart to 5, the balanced one all six, and the force stage all six with TORQUE_RHO on
    // the primary rows.
    double[][] normal = new double[n][n];
    double[] rhs = new double[n];
    for (int j = 0; j < n; j++) {
      normal[j][j] = 1.0;
      for (int k = 0; k < n; k++) {
        for (int row = torqueSecondary || model.balanced ? 0 : model.primaryStart; row < 6; row++) {
          double weight = torqueSecondary && row >= model.primaryStart ? TORQUE_RHO : 1.0;
          normal[j][k] += weight * a[row][j] * a[row][k];
        }
      }
      // In the force stage only the force rows enter the right side directly; the primary rows
      // enter through the split copy in each iteration.
      for (int row = torqueSecondary || model.balanced ? 0 : model.primaryStart;
          row < (torqueSecondary ? model.primaryStart : 6);
          row++) {
        rhs[j] += a[row][j] * b[row];
      }
    }
    // The matrix does not change between iterations, so one factorization serves every solve.
    int[] pivots = ThrusterAllocation.luFactor(normal);
    // z is the projected copy and u the scaled dual; secondary holds the split copy of rows
    // primaryStart to 5, three rows without a forward axis and five with one.
    double[] z = centre.clone();
    double[] u = new double[n];
    double[] secondary = new double[6 - model.primaryStart];
    double[] secondaryDual = new double[secondary.length];
    for (int i = 0; i < secondary.length; i++) secondary[i] = dot(a[i + model.primaryStart], z);
    double primalResidual = Double.POSITIVE_INFINITY;
    double dual = Double.POSITIVE_INFINITY;
    // The budget is clamped to 1 through 120, so 0 still runs one iteration and 500 runs at most
    // 120.
    int configuredBudget = Math.max(1, Math.min(budget, 120));
    int iteration = 0;
    for (; iteration < configuredBudget; iteration++) {
      // Right side of the x-update: the fixed part plus z − u and, in the force stage,
      // TORQUE_RHO·Aᵀ times the split copy minus its dual.
      double[] shifted = rhs.clone();
      for (int i = 0; i < n; i++) {
        shifted[i] += z[i] - u[i];
        if (torqueSecondary) {
          for (int row = 0; row < secondary.length; row++) {
            shifted[i] += TORQUE_RHO * a[row + model.primaryStart][i] * (secondary[row] - secondaryDual[row]);
          }
        }
      }
      double[] x = ThrusterAllocation.luSolve(normal, pivots, shifted);
      double[] previous = z.clone();
      // The z-update projects x + u onto slot and control bounds, after which u accumulates the
      // gap x − z.
      for (int i = 0; i < n; i++) z[i] = x[i] + u[i];
      model.project(z);
      primalResidual = 0.0;
      dual = 0.0;
      for (int i = 0; i < n; i++) {
        u[i] += x[i] - z[i];
        primalResidual += square(x[i] - z[i]);
        dual += square(z[i] - previous[i]);
      }
      // The split copy becomes A·x plus its dual, then is pulled back into the allowed region
      // around the targets, and its dual and both residuals absorb the change.
      if (torqueSecondary) {
        double residual = 0.0;
        double[] linearSecondary = new double[secondary.length];
        double[] previousSecondary = secondary.clone();
        for (int i = 0; i < secondary.length; i++) {
          linearSecondary[i] = dot(a[i + model.primaryStart], x);
          secondary[i] = linearSecondary[i] + secondaryDual[i];
          residual += square(secondary[i] - b[i + model.primaryStart]);
        }
        // Without a forward axis, while LaunchTorqueAllowance.active() is true,
        // LaunchTorqueAllowance.project handles the three torque rows in place of the ball
        // projection.
        if (model.primaryStart == 3 && LaunchTorqueAllowance.active()) {
          LaunchTorqueAllowance.project(secondary, new double[] {b[3], b[4], b[5]}, radius);
          for (int i = 0; i < 3; i++) {
            secondaryDual[i] += linearSecondary[i] - secondary[i];
            primalResidual += square(linearSecondary[i] - secondary[i]);
            dual += square(secondary[i] - previousSecondary[i]);
          }
        } else {
          // Project the secondary rows onto the ball of the given radius
          // around their targets.
          double scale = Math.sqrt(residual) > radius ? radius / Math.sqrt(residual) : 1.0;
          // Example: a residual norm of 2 and a radius of 0.5 give scale 0.25, placing the copy on
          // the sphere of radius 0.5; inside the ball scale is 1 and nothing moves.
          for (int i = 0; i < secondary.length; i++) {
            secondary[i] = b[i + model.primaryStart]
                + scale * (secondary[i] - b[i + model.primaryStart]);
            secondaryDual[i] += linearSecondary[i] - secondary[i];
            primalResidual += square(linearSecondary[i] - secondary[i]);
            dual += square(secondary[i] - previousSecondary[i]);
          }
        }
      }
      // Both sums are squared norms, so the 1e-12 test means norms below 1e-6, the tolerances
      // reported to AdmmDiagnostics; the increment counts the final iteration.
      if (primalResidual < 1e-12 && dual < 1e-12) {
        iteration++;
        break;
      }
    }
    // Diagnostics receive the allocation at the projected point z and whether the tolerance was
    // met within the budget.
    AdmmDiagnostics.record(new ThrusterAllocation.SolveResult(
        model.result(z),
        new ThrusterAllocation.Convergence(
            iteration,
            primalResidual < 1e-12 && dual < 1e-12,
            Math.sqrt(primalResidual),
            Math.sqrt(dual),
            1e-6,
            1e-6)));
    // The loop runs at least once and projects z in every iteration, so the returned point lies
    // within bounds.
    return z;
  }

  /**
   * Owns the layout of the variable vector and every evaluation on it: slot i occupies
   * dimensions[i] entries from offsets[i], controls follow from controlOffset, and wrench rows 0
   * to 2 are expressed in the forward basis when one exists.
   */
  private static final class Model {
    final List<IntegratedSailAerodynamics.Sample> samples;
    final double[][] arms;
    final double[][] directions;
    /**
     * Normals as returned by ForcePlaneConstraint.validatedNormals; project passes slot i's normal
     * only when this is non-null.
     */
    final double[][] forcePlanes;
    final double[] capacities;
    /** Per-slot cone limits; zero for sail samples. */
    final double[] cones;
    /**
     * Six-entry wrench target: force rows rotated into the forward basis, torque rows unchanged.
     */
    final double[] target;
    final int[] offsets;
    final int[] dimensions;
    /**
     * Slot entries plus control entries, the length of every point the model handles.
     */
    final int variables;
    final boolean balanced;
    /**
     * First primary row: 3 without a forward axis, meaning torque only, and 1 with one, meaning
     * lateral force and torque.
     */
    final int primaryStart;
    /**
     * Orthonormal basis whose first vector is the forward axis; null without one.
     */
    final Vector3d[] basis;
    /**
     * Requested force before rotation into the forward basis used by
     * {@link #target}.
     */
    final double[] bodyTarget;
    final AxialControls controls;
    final double[] controlInitial;
    final double[] controlLower;
    final double[] controlUpper;
    final int controlOffset;
    final WrenchCorrection correction;
    /**
     * Single-entry cache of the last wrench, used only when a correction or controls are present.
     */
    double[] cachedInput;
    double[] cachedWrench;
    /**
     * Largest change of the forward target per force-stage pass; set by solveCoupled after
     * construction and zero otherwise.
     */
    double axialStep;

    Model(
        List<IntegratedSailAerodynamics.Sample> samples,
        double[][] arms,
        double[][] directions,
        double[] capacities,
        double[] cones,
        double[] targetForce,
        double[] targetTorque,
        boolean balanced,
        WrenchCorrection correction,
        Vector3d displacementForward,
        AxialControls controls,
        double[][] elliptical) {
      this.forcePlanes = ForcePlaneConstraint.validatedNormals(elliptical, cones);
      this.balanced = balanced;
      this.correction = correction;
      this.controls = controls;
      if (controls != null
          && (!Double.isFinite(controls.primaryTolerance())
              || controls.primaryTolerance() <= 0.0)) {
        throw new IllegalArgumentException("axial_primary_tolerance");
      }
      this.controlInitial = controls == null
          ? new double[0]
          : controls.initial().clone();
      this.controlLower = controls == null
          ? new double[0]
          : controls.lower().clone();
      this.controlUpper = controls == null
          ? new double[0]
          : controls.upper().clone();
      // Controls come as three arrays of equal length with finite values and lower ≤ upper; with
      // no controls all three are empty.
      if (controlInitial.length != controlLower.length
          || controlInitial.length != controlUpper.length) {
        throw new IllegalArgumentException("axial_control_count");
      }
      for (int i = 0; i < controlInitial.length; i++) {
        if (!Double.isFinite(controlInitial[i])
            || !Double.isFinite(controlLower[i])
            || !Double.isFinite(controlUpper[i])
            || controlLower[i] > controlUpper[i]) {
          throw new IllegalArgumentException("axial_control_bounds");
        }
      }
      this.primaryStart = displacementForward == null ? 3 : 1;
      this.bodyTarget = targetForce.clone();
      if (displacementForward == null) {
        this.basis = null;
      } else {
        // Builds a right-handed orthonormal basis: the perpendicular comes from crossing world Y
        // with the axis, or X when the axis's Y component reaches 0.9 in magnitude, which keeps
        // the cross product away from zero. Forward (0,0,1) gives perpendicular (1,0,0) and third
        // vector (0,1,0).
        Vector3d axis = new Vector3d(displacementForward).normalize();
        Vector3d perpendicular = (Math.abs(axis.y) < 0.9
            ? new Vector3d(0.0, 1.0, 0.0)
            : new Vector3d(1.0, 0.0, 0.0)).cross(axis).normalize();
        this.basis = new Vector3d[] {axis, perpendicular, new Vector3d(axis).cross(perpendicular)};
      }
      this.samples = samples;
      this.arms = arms;
      // Directions are copied per slot, so the sail override below leaves the caller's arrays
      // untouched.
      this.directions = new double[arms.length][3];
      this.capacities = capacities.clone();
      this.cones = cones.clone();
      this.offsets = new int[arms.length];
      this.dimensions = new int[arms.length];
      int count = 0;
      for (int i = 0; i < arms.length; i++) {
        offsets[i] = count;
        // A non-sail slot with a cone of at least 1e-8 becomes a free three-component force; any
        // other slot, including every sail sample, is one magnitude.
        dimensions[i] =
            samples.get(i) == null && !(cones[i] < 1.0e-8) ? 3 : 1;
        count += dimensions[i];
      }
      controlOffset = count;
      variables = count + controlInitial.length;
      target =
          new double[] {
            targetForce[0], targetForce[1], targetForce[2],
            targetTorque[0], targetTorque[1], targetTorque[2]
          };
      rotateForce(target);
      for (int i = 0; i < arms.length; i++) {
        this.directions[i] = directions[i].clone();
        // A sail is driven by one magnitude whose ratio to the controlForce length is the
        // coefficient handed to the sample; with a length of 40, a value of 20 means coefficient
        // 0.5. Its cone is cleared.
        if (samples.get(i) != null) {
          this.directions[i] = new double[] {1.0, 0.0, 0.0};
          this.capacities[i] = samples.get(i).controlForce().length();
          this.cones[i] = 0.0;
        }
      }
    }

    /**
     * Builds a starting point from an earlier allocation: cone slots copy the old vector, fixed
     * slots take its component along the direction, and sails convert the old force to a
     * coefficient times capacity; a null result or a sail with near-zero capacity leaves zeros.
     */
    double[] seed(AllocationResult result) {
      double[] x = new double[variables];
      if (result != null) {
        for (int i = 0; i < arms.length; i++) {
          IntegratedSailAerodynamics.Sample sample = samples.get(i);
          if (sample == null && dimensions[i] == 3) {
            System.arraycopy(result.thrusterForces()[i], 0, x, offsets[i], 3);
          } else if (sample == null) {
            x[offsets[i]] = dot(result.thrusterForces()[i], directions[i]);
          } else if (capacities[i] > 1.0e-12) {
            Vector3d seedForce = new Vector3d(result.thrusterForces()[i]);
            x[offsets[i]] = sample.coefficientForForce(seedForce) * capacities[i];
          }
        }
      }
      // Controls always restart from controlInitial rather than from the result; point()
      // overwrites them when a result's controls matter.
      System.arraycopy(controlInitial, 0, x, controlOffset, controlInitial.length);
      project(x);
      return x;
    }

    /**
     * Clamps each magnitude slot and projects each three-component slot with
     * ThrusterAllocation.projectToFeasible, using its direction, capacity, cone and optional
     * plane, then clamps controls to their bounds.
     */
    void project(double[] x) {
      for (int i = 0; i < arms.length; i++) {
        // With a bounded capacity of 40, a value of −3 maps to 0 and 55 maps to 40.
        if (dimensions[i] == 1) {
          // Unbounded capacity: clamp at zero only, no maximum.
          x[offsets[i]] = Math.max(
              0.0,
              FCCThrustCapacity.isUnbounded(capacities[i])
                  ? x[offsets[i]]
                  : Math.min(capacities[i], x[offsets[i]]));
        } else {
          double[] force = {
            x[offsets[i]], x[offsets[i] + 1], x[offsets[i] + 2]
          };
          double[][] plane = forcePlanes == null ? null : new double[][] {forcePlanes[i]};
          ThrusterAllocation.projectToFeasible(
              force,
              new double[][] {directions[i]},
              new double[] {capacities[i]},
              new double[] {cones[i]},
              1,
              0.0,
              plane);
          System.arraycopy(force, 0, x, offsets[i], 3);
        }
      }
      for (int i = 0; i < controlInitial.length; i++) {
        x[controlOffset + i] = Math.max(
            controlLower[i], Math.min(controlUpper[i], x[controlOffset + i]));
      }
    }

    /**
     * Control tail of the vector, empty when there are no controls.
     */
    double[] controls(double[] x) {
      return Arrays.copyOfRange(x, controlOffset, x.length);
    }

    /**
     * Turns variables into per-slot body-frame force vectors: three-component slots copy, fixed
     * slots scale their direction, and sails ask the sample for the force at value ÷ capacity, or
     * at coefficient 0 when capacity is near zero.
     */
    double[][] forces(double[] x) {
      double[][] forces = new double[arms.length][3];
      for (int i = 0; i < forces.length; i++) {
        IntegratedSailAerodynamics.Sample sample = samples.get(i);
        if (sample == null && dimensions[i] == 3) {
          System.arraycopy(x, offsets[i], forces[i], 0, 3);
        } else if (sample == null) {
          for (int axis = 0; axis < 3; axis++) {
            forces[i][axis] = directions[i][axis] * x[offsets[i]];
          }
        } else {
          double coefficient = capacities[i] > 1.0e-12
              ? x[offsets[i]] / capacities[i]
              : 0.0;
          Vector3d force = sample.force(coefficient);
          forces[i] = new double[] {force.x, force.y, force.z};
        }
      }
      return forces;
    }

    /**
     * Controls take precedence over a correction; with neither, the extra wrench is zero.
     */
    SymmetricSailFlapAllocation.Wrench extra(double[][] forces, double[] x) {
      return controls != null
          ? controls.predict(forces, controls(x))
          : correction != null
              ? correction.predict(forces)
              : SymmetricSailFlapAllocation.Wrench.zero();
    }

    /**
     * Wrench in the model frame: slot sum plus any extra, with the force rows rotated into the
     * forward basis last, so the extra force is rotated too. When caching, the returned array is
     * the cached one, and callers must not modify it.
     */
    double[] wrench(double[] x) {
      if ((correction != null || controls != null) && Arrays.equals(x, cachedInput)) {
        return cachedWrench;
      }
      double[][] forces = forces(x);
      double[] wrench = sum(forces);
      if (correction != null || controls != null) {
        SymmetricSailFlapAllocation.Wrench extra = extra(forces, x);
        wrench[0] += extra.force().x;
        wrench[1] += extra.force().y;
        wrench[2] += extra.force().z;
        wrench[3] += extra.torque().x;
        wrench[4] += extra.torque().y;
        wrench[5] += extra.torque().z;
      }
      rotateForce(wrench);
      if (correction != null || controls != null) {
        cachedInput = x.clone();
        cachedWrench = wrench;
      }
      return wrench;
    }

    /**
     * Total force and torque about the arm origin, each torque term being arm × force.
     */
    double[] sum(double[][] forces) {
      double[] result = new double[6];
      for (int i = 0; i < forces.length; i++) {
        double[] force = forces[i];
        double[] arm = arms[i];
        result[0] += force[0];
        result[1] += force[1];
        result[2] += force[2];
        result[3] += arm[1] * force[2] - arm[2] * force[1];
        result[4] += arm[2] * force[0] - arm[0] * force[2];
        result[5] += arm[0] * force[1] - arm[1] * force[0];
      }
      return result;
    }

    /**
     * With controls every column is a central difference through wrench, which is already rotated,
     * so this branch returns before the rotation below. Steps are 1e-2 for controls and 1e-4
     * scaled by magnitude for slots; neighbours are projected, so at a bound the difference is
     * one-sided and the divisor is the projected width.
     */
    double[][] jacobian(double[] x) {
      double[][] jacobian = new double[6][x.length];
      if (controls != null) {
        for (int column = 0; column < x.length; column++) {
          double step = column >= controlOffset
              ? 1.0e-2
              : 1.0e-4 * Math.max(1.0, Math.abs(x[column]));
          double[] lower = x.clone();
          double[] upper = x.clone();
          lower[column] -= step;
          upper[column] += step;
          project(lower);
          project(upper);
          double denominator = upper[column] - lower[column];
          // A variable pinned on both sides, such as a control with equal bounds, keeps a zero
          // column.
          if (denominator <= 1.0e-12) continue;
          double[] low = wrench(lower).clone();
          double[] high = wrench(upper);
          for (int row = 0; row < 6; row++) {
            jacobian[row][column] = (high[row] - low[row]) / denominator;
          }
        }
        return jacobian;
      }
      // Analytic columns: unit axes for three-component slots, the direction for fixed slots, and
      // for sails the sample's force derivative divided by capacity, since the coefficient is the
      // variable divided by capacity.
      for (int i = 0; i < arms.length; i++) {
        for (int axis = 0; axis < dimensions[i]; axis++) {
          double[] force = new double[3];
          IntegratedSailAerodynamics.Sample sample = samples.get(i);
          if (sample == null && dimensions[i] == 3) {
            force[axis] = 1.0;
          } else if (sample == null) {
            force = directions[i].clone();
          } else if (axis == 0 && capacities[i] > 1.0e-12) {
            Vector3d derivative =
                sample.forceDerivative(x[offsets[i]] / capacities[i]).div(capacities[i]);
            force[0] = derivative.x;
            force[1] = derivative.y;
            force[2] = derivative.z;
          }
          int column = offsets[i] + axis;
          for (int row = 0; row < 3; row++) jacobian[row][column] = force[row];
          double[] arm = arms[i];
          jacobian[3][column] = arm[1] * force[2] - arm[2] * force[1];
          jacobian[4][column] = arm[2] * force[0] - arm[0] * force[2];
          jacobian[5][column] = arm[0] * force[1] - arm[1] * force[0];
        }
      }
      // Correction columns add central differences of its predicted wrench, taken at unprojected
      // neighbours.
      if (correction != null) {
        for (int slot = 0; slot < arms.length; slot++) {
          // Finite-difference the correction only for enabled slots it depends on.
          if (!correction.dependsOnSlot(slot) || !FCCThrustCapacity.enabled(capacities[slot])) continue;
          for (int axis = 0; axis < dimensions[slot]; axis++) {
            int column = offsets[slot] + axis;
            double step = 1.0e-4 * Math.max(1.0, Math.abs(x[column]));
            double[] lower = x.clone();
            double[] upper = x.clone();
            lower[column] -= step;
            upper[column] += step;
            SymmetricSailFlapAllocation.Wrench low = correction.predict(forces(lower));
            SymmetricSailFlapAllocation.Wrench high = correction.predict(forces(upper));
            Vector3d dForce = new Vector3d(high.force()).sub(low.force()).div(2.0 * step);
            Vector3d dTorque = new Vector3d(high.torque()).sub(low.torque()).div(2.0 * step);
            jacobian[0][column] += dForce.x;
            jacobian[1][column] += dForce.y;
            jacobian[2][column] += dForce.z;
            jacobian[3][column] += dTorque.x;
            jacobian[4][column] += dTorque.y;
            jacobian[5][column] += dTorque.z;
          }
        }
      }
      // Force rows are rotated column by column to match wrench, which reports force in the
      // forward basis.
      if (basis != null) {
        for (int column = 0; column < variables; column++) {
          double[] force = {jacobian[0][column], jacobian[1][column], jacobian[2][column]};
          rotateForce(force);
          for (int axis = 0; axis < 3; axis++) jacobian[axis][column] = force[axis];
        }
      }
      return jacobian;
    }

    /**
     * Replaces the force rows with their components along each basis vector, so w[0] becomes the
     * forward force; without a basis the rows are left as they are.
     */
    void rotateForce(double[] w) {
      if (basis == null) return;
      Vector3d force = new Vector3d(w[0], w[1], w[2]);
      for (int axis = 0; axis < 3; axis++) w[axis] = basis[axis].dot(force);
    }

    /**
     * Balanced models measure force and torque together as hypot(forceError, rawTorqueError).
     */
    double primaryError(double[] x) {
      return balanced
          ? Math.hypot(forceError(x), rawTorqueError(x))
          : torqueError(x);
    }

    /**
     * Plain Euclidean distance of the three torque rows, with no allowance applied.
     */
    double rawTorqueError(double[] x) {
      double[] wrench = wrench(x);
      return Math.sqrt(
          square(wrench[3] - target[3])
              + square(wrench[4] - target[4])
              + square(wrench[5] - target[5]));
    }

    /**
     * With a forward basis the primary error spans rows 1 to 5; without one,
     * LaunchTorqueAllowance.error measures the torque rows.
     */
    double torqueError(double[] x) {
      double[] wrench = wrench(x);
      if (basis != null) {
        double sum = 0.0;
        for (int i = 1; i < 6; i++) sum += square(wrench[i] - target[i]);
        return Math.sqrt(sum);
      }
      return LaunchTorqueAllowance.error(
          new double[] {wrench[3], wrench[4], wrench[5]},
          new double[] {target[3], target[4], target[5]});
    }

    /**
     * With a forward basis only the forward component counts, because the lateral rows belong to
     * the primary error; otherwise it is the full force distance.
     */
    double forceError(double[] x) {
      double[] wrench = wrench(x);
      return basis != null
          ? Math.abs(wrench[0] - target[0])
          : Math.sqrt(
              square(wrench[0] - target[0])
                  + square(wrench[1] - target[1])
                  + square(wrench[2] - target[2]));
    }

    ControlledResult output(double[] x) {
      return new ControlledResult(
          result(x), controls(x), controls == null ? new double[0][] : jacobian(x));
    }

    /**
     * Achieved force and torque come from the body-frame slot sum without the extra wrench, while
     * the requested values have the extra subtracted, so both describe the share of the slots. The
     * force uses the unrotated bodyTarget, and the torque rows of target were never rotated.
     */
    AllocationResult result(double[] x) {
      double[][] forces = forces(x);
      double[] wrench = sum(forces);
      SymmetricSailFlapAllocation.Wrench extra = extra(forces, x);
      return new AllocationResult(
          forces,
          new double[] {wrench[0], wrench[1], wrench[2]},
          new double[] {wrench[3], wrench[4], wrench[5]},
          new double[] {
            bodyTarget[0] - extra.force().x,
            bodyTarget[1] - extra.force().y,
            bodyTarget[2] - extra.force().z
          },
          new double[] {
            target[3] - extra.torque().x,
            target[4] - extra.torque().y,
            target[5] - extra.torque().z
          });
    }
  }

  private static double square(double value) {return value * value;}

  /**
   * Sums over the length of a, so b must be at least as long.
   */
  private static double dot(double[] a, double[] b) {
    double out = 0.0;
    for (int i = 0; i < a.length; i++) out += a[i] * b[i];
    return out;
  }

  /**
   * Alpha 0 gives a, alpha 1 gives b, and the result is always a new array.
   */
  private static double[] mix(double[] a, double[] b, double alpha) {
    double[] result = a.clone();
    for (int i = 0; i < result.length; i++) result[i] += alpha * (b[i] - a[i]);
    return result;
  }

  /**
   * Euclidean distance, used to detect a line search that kept the old point.
   */
  private static double distance(double[] a, double[] b) {
    double sum = 0.0;
    for (int i = 0; i < a.length; i++) sum += square(a[i] - b[i]);
    return Math.sqrt(sum);
  }

}
