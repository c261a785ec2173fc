/*
 * Spreads a wanted net force and torque over N thrusters. It stacks each thruster's 3D force into
 * one vector of length 3N and solves a regularized least-squares fit with ADMM. Each iteration
 * alternates a linear solve, using a matrix LU-factored once per call, with a per-thruster
 * projection onto plane, cone, sparsity and magnitude limits. solveWrenchPriority runs an
 * unregularized solve and a regularized one, then picks between them by wrench residual and then
 * by effort. Every detailed solve passes its result through AdmmDiagnostics.record before
 * returning it.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

public final class ThrusterAllocation {
   public static final double DEFAULT_LAMBDA = 0.01;
   private static final double WRENCH_EQUIVALENCE_RELATIVE_TOLERANCE = 1.0E-12;
   private static final double EFFORT_IMPROVEMENT_RELATIVE_TOLERANCE = 1.0E-12;
   /**
    * Used only in the dual residual; the Q diagonal and the update right-hand side write the same
    * penalty as a literal 1.0, so they must be kept equal to this value by hand.
    */
   private static final double RHO = 1.0;
   /**
    * Hard cap applied to any caller budget, so a larger request still stops after this many
    * iterations.
    */
   public static final int MAX_ADMM_ITERATIONS = 120;
   /**
    * The absolute tolerance is scaled by sqrt(3N); for N = 4 thrusters it is sqrt(12) * 1e-7,
    * about 3.46e-7.
    */
   private static final double ADMM_ABSOLUTE_TOLERANCE = 1.0E-7;
   private static final double ADMM_RELATIVE_TOLERANCE = 1.0E-8;
   public static final double DEFAULT_FUEL_SPARSITY = 0.0;

   /**
    * Statistics from the last ADMM iteration that ran; iterations counts from one, and the
    * empty-thruster case reports zero with converged set to true.
    */
   public record Convergence(
         int iterations,
         boolean converged,
         double primalResidual,
         double dualResidual,
         double primalTolerance,
         double dualTolerance
   ) {
   }

   public record SolveResult(
         AllocationResult allocation,
         Convergence convergence
   ) {
   }

   private ThrusterAllocation() {
   }

   public static AllocationResult solve(
         double[][] r,
         double[][] n,
         double[] fmax,
         double[] halfDeg,
         double[] targetF,
         double[] targetT,
         double lambda,
         double fuelSparsity
   ) {
      return solve(r, n, fmax, halfDeg, targetF, targetT, lambda, fuelSparsity, null);
   }

   public static AllocationResult solve(
           double[][] r,
           double[][] n,
           double[] fmax,
           double[] halfDeg,
           double[] targetF,
           double[] targetT,
           double lambda,
           double fuelSparsity,
           double[][] forcePlaneNormals
   ) {
      // The iteration budget comes from AllocationBudget.current(), so the same call can run a
      // different number of iterations depending on the budget scope the caller is in.
      return solveDetailed(r, n, fmax, halfDeg, targetF, targetT, lambda, fuelSparsity, AllocationBudget.current(), forcePlaneNormals).allocation();
   }

   public static SolveResult solveDetailed(
         double[][] r,
         double[][] n,
         double[] fmax,
         double[] halfDeg,
         double[] targetF,
         double[] targetT,
         double lambda,
         double fuelSparsity,
         int iterationBudget
   ) {
      return solveDetailed(r, n, fmax, halfDeg, targetF, targetT, lambda, fuelSparsity, iterationBudget, null);
   }

   public static SolveResult solveDetailed(
           double[][] r,
           double[][] n,
           double[] fmax,
           double[] halfDeg,
           double[] targetF,
           double[] targetT,
           double lambda,
           double fuelSparsity,
           int iterationBudget,
           double[][] forcePlaneNormals
   ) {
      // Checked before any other work, so the loop below always runs at least once and convergence
      // is never null on the N > 0 path.
      if (iterationBudget < 1) {
         throw new IllegalArgumentException("iterationBudget must be positive");
      }
      forcePlaneNormals = ForcePlaneConstraint.validatedNormals(forcePlaneNormals, halfDeg);
      int budget = Math.min(iterationBudget, MAX_ADMM_ITERATIONS);
      int N = r.length;

      // fmax and halfDeg must have at least N entries; a single bad capacity or half angle rejects
      // the whole call.
      for (int i = 0; i < N; i++) {
         if (!FCCThrustCapacity.valid(fmax[i]) || !FCCThrustCapacity.validHalfAngle(halfDeg[i])) {
            throw new IllegalArgumentException("invalid actuator constraint");
         }
      }

      // Fresh copies, so the returned targets do not share arrays with the caller.
      double[] tF = new double[]{targetF[0], targetF[1], targetF[2]};
      double[] tT = new double[]{targetT[0], targetT[1], targetT[2]};
      // With no thrusters the result is zero force and zero torque against the copied targets,
      // reported as trivially converged after zero iterations.
      if (N == 0) {
         return AdmmDiagnostics.record(new SolveResult(new AllocationResult(
               new double[0][3],
               new double[3],
               new double[3],
               tF,
               tT
         ), new Convergence(0, true, 0.0, 0.0, 0.0, 0.0)));
      } else {
         int vars = 3 * N;
         double[][] A = buildA(r, N);
         double[] w = new double[]{targetF[0], targetF[1], targetF[2], targetT[0], targetT[1], targetT[2]};
         double[][] AtA = new double[vars][vars];
         double[] Atw = new double[vars];

         // Builds only the upper triangle of AᵀA and mirrors it, alongside Aᵀw, the right-hand
         // side of the normal equations for fitting Au = w.
         for (int i = 0; i < vars; i++) {
            for (int j = i; j < vars; j++) {
               double s = 0.0;

               for (int k = 0; k < 6; k++) {
                  s += A[k][i] * A[k][j];
               }

               AtA[i][j] = s;
               AtA[j][i] = s;
            }

            double sx = 0.0;

            for (int k = 0; k < 6; k++) {
               sx += A[k][i] * w[k];
            }

            Atw[i] = sx;
         }

         // Q = A^T A + (lambda + rho) I, factored once and reused by every ADMM iteration.
         double[][] Q = new double[vars][vars];
         // gamma is lambda plus the ADMM penalty of 1; for example, lambda 0.01 adds 1.01 to each
         // diagonal entry. With lambda >= 0, Q is symmetric positive definite.
         double gamma = lambda + 1.0;

         for (int i = 0; i < vars; i++) {
            System.arraycopy(AtA[i], 0, Q[i], 0, vars);
            Q[i][i] += gamma;
         }

         // luFactor overwrites Q in place with its L and U factors and swaps its rows, so Q no
         // longer holds the original matrix after this call.
         int[] piv = luFactor(Q);
         // z (the projected iterate) and y (the scaled dual) both start at zero, so the first
         // solve is (AᵀA + gamma I) u = Aᵀw.
         double[] z = new double[vars];
         double[] y = new double[vars];
         double[] previousZ = new double[vars];
         Convergence convergence = null;

         for (int iter = 0; iter < budget; iter++) {
            System.arraycopy(z, 0, previousZ, 0, vars);
            double[] rhs = new double[vars];

            for (int i = 0; i < vars; i++) {
               // The u-step minimizes |Au − w|² + lambda|u|² + |u − z + y|², which gives Q u = Aᵀw
               // + (z − y).
               rhs[i] = Atw[i] + 1.0 * (z[i] - y[i]);
            }

            double[] u = luSolve(Q, piv, rhs);

            for (int i = 0; i < vars; i++) {
               // The z-step projects u + y onto the feasible set, one thruster at a time.
               z[i] = u[i] + y[i];
            }

            projectToFeasible(z, n, fmax, halfDeg, N, fuelSparsity, forcePlaneNormals);

            for (int i = 0; i < vars; i++) {
               // The scaled dual collects the gap between the unconstrained and the projected
               // solutions.
               y[i] += u[i] - z[i];
            }

            double primal2 = 0.0;
            double dual2 = 0.0;
            double u2 = 0.0;
            double z2 = 0.0;
            double y2 = 0.0;
            for (int index = 0; index < vars; index++) {
               double primal = u[index] - z[index];
               double dual = RHO * (z[index] - previousZ[index]);
               primal2 += primal * primal;
               dual2 += dual * dual;
               u2 += u[index] * u[index];
               z2 += z[index] * z[index];
               y2 += y[index] * y[index];
            }
            // Primary tolerance grows with the larger of |u| and |z|, and dual tolerance grows
            // with |y|, so large forces are not held to a tighter relative accuracy than small
            // ones.
            double absolute = Math.sqrt(vars) * ADMM_ABSOLUTE_TOLERANCE;
            double primalTolerance = absolute + ADMM_RELATIVE_TOLERANCE * Math.max(Math.sqrt(u2), Math.sqrt(z2));
            double dualTolerance = absolute + ADMM_RELATIVE_TOLERANCE * Math.sqrt(y2);
            double primalResidual = Math.sqrt(primal2);
            double dualResidual = Math.sqrt(dual2);
            // NaN or infinite residuals never count as converged; the loop then runs to the
            // budget, and the last iteration's figures are reported.
            boolean converged = Double.isFinite(primalResidual)
                  && Double.isFinite(dualResidual)
                  && primalResidual <= primalTolerance
                  && dualResidual <= dualTolerance;
            convergence = new Convergence(
                  iter + 1, converged, primalResidual, dualResidual,
                  primalTolerance, dualTolerance);
            if (converged) {
               break;
            }
         }

         // Forces are read from z, the projected iterate, so they meet every thruster limit even
         // when ADMM stopped unconverged; the actual wrench can then differ from the target.
         double[] actualF = new double[3];
         double[] actualT = new double[3];
         double[][] forces = new double[N][3];

         for (int i = 0; i < N; i++) {
            double fx = z[3 * i];
            double fy = z[3 * i + 1];
            double fz = z[3 * i + 2];
            forces[i][0] = fx;
            forces[i][1] = fy;
            forces[i][2] = fz;
            actualF[0] += fx;
            actualF[1] += fy;
            actualF[2] += fz;
            double rx = r[i][0];
            double ry = r[i][1];
            double rz = r[i][2];
            // Torque is r × f for each thruster, matching rows 3 to 5 of buildA.
            actualT[0] += ry * fz - rz * fy;
            actualT[1] += rz * fx - rx * fz;
            actualT[2] += rx * fy - ry * fx;
         }

         return AdmmDiagnostics.record(new SolveResult(new AllocationResult(forces, actualF, actualT, tF, tT), convergence));
      }
   }

   public static AllocationResult solveWrenchPriority(
         double[][] r,
         double[][] n,
         double[] fmax,
         double[] halfDeg,
         double[] targetF,
         double[] targetT,
         double lambda,
         double fuelSparsity
   ) {
      return solveWrenchPriority(r, n, fmax, halfDeg, targetF, targetT, lambda, fuelSparsity, null);
   }

   public static AllocationResult solveWrenchPriority(
           double[][] r,
           double[][] n,
           double[] fmax,
           double[] halfDeg,
           double[] targetF,
           double[] targetT,
           double lambda,
           double fuelSparsity,
           double[][] forcePlaneNormals
   ) {
      // The primary solve uses no regularization or sparsity, so it fits the wrench as closely as
      // the solver allows.
      AllocationResult primary = solve(r, n, fmax, halfDeg, targetF, targetT, 0.0, 0.0, forcePlaneNormals);
      double secondaryLambda = Math.max(0.0, lambda);
      double secondaryFuelSparsity = Math.max(0.0, fuelSparsity);
      // Negative weights are clamped to zero; if both end up zero, the secondary would be the same
      // problem, so it is skipped.
      if (secondaryLambda == 0.0 && secondaryFuelSparsity == 0.0) {
         return primary;
      }

      AllocationResult secondary = solve(r, n, fmax, halfDeg, targetF, targetT,
              secondaryLambda, secondaryFuelSparsity, forcePlaneNormals);
      double primaryResidualSquared = wrenchResidualSquared(primary);
      double secondaryResidualSquared = wrenchResidualSquared(secondary);
      // Relative tolerance with a floor of 1: a primary residual of 4 gives 4e-12, while a
      // residual of 0.01 still gives 1e-12.
      double residualTolerance = WRENCH_EQUIVALENCE_RELATIVE_TOLERANCE
            * Math.max(1.0, primaryResidualSquared);
      // A non-finite or clearly worse wrench fit loses to the primary, whatever effort it saves.
      if (!Double.isFinite(secondaryResidualSquared)
            || secondaryResidualSquared > primaryResidualSquared + residualTolerance) {
         return primary;
      }
      // A clearly better wrench fit wins outright; otherwise the two fits are treated as equal,
      // and lower effort decides.
      if (secondaryResidualSquared + residualTolerance < primaryResidualSquared) {
         return secondary;
      }

      double primaryEffortSquared = thrusterEffortSquared(primary);
      double secondaryEffortSquared = thrusterEffortSquared(secondary);
      double effortTolerance = EFFORT_IMPROVEMENT_RELATIVE_TOLERANCE
            * Math.max(1.0, primaryEffortSquared);
      // The secondary must save more than the relative tolerance in summed squared force;
      // otherwise the primary is kept.
      return Double.isFinite(secondaryEffortSquared)
            && secondaryEffortSquared + effortTolerance < primaryEffortSquared
            ? secondary
            : primary;
   }

   public static AllocationResult solve(
           double[][] r,
         double[][] n,
         double[] fmax,
         double[] halfDeg,
         double[] targetF,
         double[] targetT,
         double lambda
   ) {
      return solve(r, n, fmax, halfDeg, targetF, targetT, lambda, DEFAULT_FUEL_SPARSITY);
   }

   /**
    * Unweighted sum of squared force and torque errors, so force and torque units are mixed one to
    * one.
    */
   private static double wrenchResidualSquared(AllocationResult result) {
      double[] targetForce = result.targetForce();
      double[] targetTorque = result.targetTorque();
      double[] actualForce = result.actualForce();
      double[] actualTorque = result.actualTorque();
      double sum = 0.0;
      for (int axis = 0; axis < 3; axis++) {
         double forceError = targetForce[axis] - actualForce[axis];
         double torqueError = targetTorque[axis] - actualTorque[axis];
         sum += forceError * forceError + torqueError * torqueError;
      }
      return sum;
   }

   private static double thrusterEffortSquared(AllocationResult result) {
      double sum = 0.0;
      for (double[] force : result.thrusterForces()) {
         sum += force[0] * force[0] + force[1] * force[1] + force[2] * force[2];
      }
      return sum;
   }

   /**
    * Rows 0 to 2 sum the thruster forces; rows 3 to 5 hold the cross-product matrix of each r. For
    * example, r = (1,0,0) and f = (0,1,0) give torque (0,0,1) from row 5.
    */
   static double[][] buildA(double[][] r, int N) {
      double[][] A = new double[6][3 * N];

      for (int i = 0; i < N; i++) {
         A[0][3 * i] = 1.0;
         A[1][3 * i + 1] = 1.0;
         A[2][3 * i + 2] = 1.0;
         double rx = r[i][0];
         double ry = r[i][1];
         double rz = r[i][2];
         A[3][3 * i] = 0.0;
         A[3][3 * i + 1] = -rz;
         A[3][3 * i + 2] = ry;
         A[4][3 * i] = rz;
         A[4][3 * i + 1] = 0.0;
         A[4][3 * i + 2] = -rx;
         A[5][3 * i] = -ry;
         A[5][3 * i + 1] = rx;
         A[5][3 * i + 2] = 0.0;
      }

      return A;
   }

   static void projectToFeasible(double[] u, double[][] n, double[] fmax, double[] halfDeg, int N, double fuelSparsity) {
      projectToFeasible(u, n, fmax, halfDeg, N, fuelSparsity, null);
   }

   /**
    * Applies the limits in place and in a fixed order: remove the component along the plane
    * normal, project onto the cone, shrink by the sparsity threshold, then clamp to fmax. Each
    * later step works on the output of the earlier ones.
    */
   static void projectToFeasible(double[] u, double[][] n, double[] fmax, double[] halfDeg, int N, double fuelSparsity, double[][] forcePlaneNormals) {
      for (int i = 0; i < N; i++) {
         double fx = u[3 * i];
         double fy = u[3 * i + 1];
         double fz = u[3 * i + 2];
         double nx = n[i][0];
         double ny = n[i][1];
         double nz = n[i][2];

         // The plane normal need not be unit length, because the dot product is divided by its
         // squared length.
         double[] plane = forcePlaneNormals == null ? null : forcePlaneNormals[i];
         if (plane != null) {
            double dot = (fx * plane[0] + fy * plane[1] + fz * plane[2])
                    / (plane[0] * plane[0]
                      + plane[1] * plane[1]
                      + plane[2] * plane[2]);
            fx -= dot * plane[0];
            fy -= dot * plane[1];
            fz -= dot * plane[2];
         }

         // Project onto the thrust cone around n with the given half angle.
         double cosTheta = Math.cos(Math.toRadians(halfDeg[i]));
         double sinTheta = Math.sin(Math.toRadians(halfDeg[i]));
         double fMag = Math.sqrt(fx * fx + fy * fy + fz * fz);
         // A half angle of 180 degrees allows every direction, and near-zero forces are left as
         // they are; n is treated as a unit vector in the steps below.
         if (halfDeg[i] != 180.0 && fMag > 1.0E-12) {
            double par = fx * nx + fy * ny + fz * nz;
            // A force is inside the cone when its component along n is at least cosθ·|f|.
            if (par < cosTheta * fMag) {
               double perpX = fx - par * nx;
               double perpY = fy - par * ny;
               double perpZ = fz - par * nz;
               double perpMag = Math.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);
               // A force at least 90° + θ away from n has the cone apex as its nearest point, so
               // it becomes zero.
               if (par <= -sinTheta * fMag) {
                  fx = 0.0;
                  fy = 0.0;
                  fz = 0.0;
                  fMag = 0.0;
               } else if (perpMag > 1.0E-9 * fMag) {
                  // Otherwise the nearest point lies on the cone edge in the plane of n and f.
                  // Example: n = (0,0,1), θ = 45°, f = (1,0,0) gives projectedMag ≈ 0.707 and a
                  // result of (0.5, 0, 0.5).
                  double projectedMag = par * cosTheta + perpMag * sinTheta;
                  double invPerp = projectedMag / perpMag;
                  fx = projectedMag * cosTheta * nx + sinTheta * invPerp * perpX;
                  fy = projectedMag * cosTheta * ny + sinTheta * invPerp * perpY;
                  fz = projectedMag * cosTheta * nz + sinTheta * invPerp * perpZ;
               } else if (par < 0.0) {
                  fx = 0.0;
                  fy = 0.0;
                  fz = 0.0;
                  fMag = 0.0;
               }
            }
         }

         double newMag = Math.sqrt(fx * fx + fy * fy + fz * fz);
         // Soft threshold: the magnitude drops by fuelSparsity·fmax while the direction is kept.
         // With fuelSparsity 0.1 and fmax 50 the threshold is 5, so |f| = 3 becomes zero and |f| =
         // 8 becomes 3.
         if (!FCCThrustCapacity.isUnbounded(fmax[i]) && fuelSparsity > 0.0 && newMag > 1.0E-12) {
            double threshold = fuelSparsity * fmax[i];
            double shrunkMag = Math.max(0.0, newMag - threshold);
            if (shrunkMag < 1.0E-12) {
               fx = 0.0;
               fy = 0.0;
               fz = 0.0;
               newMag = 0.0;
            } else {
               double scale = shrunkMag / newMag;
               fx *= scale;
               fy *= scale;
               fz *= scale;
               newMag = shrunkMag;
            }
         }

         // Scales an over-limit force down to fmax along the same direction; unbounded capacities
         // skip both this clamp and the shrink.
         if (!FCCThrustCapacity.isUnbounded(fmax[i]) && newMag > fmax[i] && newMag > 1.0E-12) {
            double s = fmax[i] / newMag;
            fx *= s;
            fy *= s;
            fz *= s;
         }

         u[3 * i] = fx;
         u[3 * i + 1] = fy;
         u[3 * i + 2] = fz;
      }
   }

   /**
    * In-place LU with partial pivoting, where rows are swapped by swapping array references.
    * piv[j] records the row exchanged at step j. A column whose pivot is below 1e-14 is left
    * without elimination instead of throwing.
    */
   static int[] luFactor(double[][] A) {
      int n = A.length;
      int[] piv = new int[n];

      for (int j = 0; j < n; j++) {
         int p = j;

         for (int i = j + 1; i < n; i++) {
            if (Math.abs(A[i][j]) > Math.abs(A[p][j])) {
               p = i;
            }
         }

         piv[j] = p;
         double[] tmp = A[j];
         A[j] = A[p];
         A[p] = tmp;
         if (!(Math.abs(A[j][j]) < 1.0E-14)) {
            for (int i = j + 1; i < n; i++) {
               A[i][j] /= A[j][j];

               for (int k = j + 1; k < n; k++) {
                  A[i][k] -= A[i][j] * A[j][k];
               }
            }
         }
      }

      return piv;
   }

   /**
    * Works on a copy of b. It replays the row swaps in the order luFactor made them, then does
    * forward substitution with unit-diagonal L and back substitution with U. Near-zero pivots skip
    * the division, which matches how luFactor skipped them.
    */
   static double[] luSolve(double[][] LU, int[] piv, double[] b) {
      int n = b.length;
      double[] x = b.clone();

      for (int i = 0; i < n; i++) {
         double t = x[i];
         x[i] = x[piv[i]];
         x[piv[i]] = t;
      }

      for (int i = 1; i < n; i++) {
         for (int j = 0; j < i; j++) {
            x[i] -= LU[i][j] * x[j];
         }
      }

      for (int i = n - 1; i >= 0; i--) {
         for (int j = i + 1; j < n; j++) {
            x[i] -= LU[i][j] * x[j];
         }

         if (Math.abs(LU[i][i]) > 1.0E-14) {
            x[i] /= LU[i][i];
         }
      }

      return x;
   }
}
