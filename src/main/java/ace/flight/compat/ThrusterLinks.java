/*
 * Switches the link between a flight control computer and an external thruster. If the computer
 * already holds a thruster at the position, it unlinks. Otherwise it validates the thruster's
 * geometry, notes its previous owner, marks the thruster as linked, and then registers it with the
 * computer. Each stage catches RuntimeException and LinkageError, logs them and returns FAILED
 * rather than throwing. A failed link is rolled back on both sides, with cleanup errors attached
 * to the first failure as suppressed exceptions.
 */
package ace.flight.compat;

import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.slf4j.Logger;

public final class ThrusterLinks {
    private static final Logger LOGGER = LogUtils.getLogger();

    public enum Result {
        LINKED,
        UNLINKED,
        FAILED
    }

    private ThrusterLinks() {
    }

    public static Result toggle(FlightControlComputerBlockEntity computer, BlockPos thrusterPos, IFCCThruster thruster) {
        // Starting at null lets the failure log still run if getBlockPos itself throws.
        BlockPos computerPos = null;
        try {
            computerPos = computer.getBlockPos();
            if (computer.hasLinkedThrusterAt(thrusterPos)) {
                return unlink(computer, computerPos, thrusterPos, thruster);
            }
        } catch (RuntimeException | LinkageError failure) {
            return failed("inspect", computerPos, thrusterPos, failure);
        }

        Geometry geometry;
        BlockPos oldOwner;
        try {
            // Geometry is read and validated before anything is changed, so bad geometry fails
            // with no side effects.
            geometry = Geometry.capture(thruster);
            oldOwner = thruster.getFCCLinkedComputerPos();
        } catch (RuntimeException | LinkageError failure) {
            return failed("inspect geometry/owner of", computerPos, thrusterPos, failure);
        }

        try {
            // The thruster is marked before the computer registers it, so if addThruster throws,
            // the thruster side must be undone below.
            thruster.setFCCLinked(thrusterPos, computerPos);
            computer.addThruster(
                    thrusterPos,
                    geometry.nozzleDir(),
                    geometry.maxThrust(),
                    geometry.halfAngleDeg(),
                    geometry.thrustCenterOffset());
            return Result.LINKED;
        } catch (RuntimeException | LinkageError failure) {
            // The thruster's link is cleared if it had no previous owner, or if it now points at
            // this computer. Example: if it was owned by another computer and setFCCLinked threw
            // before changing it, it still points there and is left alone.
            boolean clearAdapter = oldOwner == null;
            if (!clearAdapter) {
                try {
                    clearAdapter = computerPos.equals(thruster.getFCCLinkedComputerPos());
                } catch (RuntimeException | LinkageError cleanupFailure) {
                    suppress(failure, cleanupFailure);
                }
            }
            if (clearAdapter) {
                try {
                    thruster.clearFCCLinked();
                } catch (RuntimeException | LinkageError cleanupFailure) {
                    suppress(failure, cleanupFailure);
                }
            }
            try {
                // Removal is attempted even when addThruster never ran, so a partial registration
                // cannot stay behind.
                computer.removeThrusterAt(thrusterPos);
            } catch (RuntimeException | LinkageError cleanupFailure) {
                suppress(failure, cleanupFailure);
            }
            return failed("link", computerPos, thrusterPos, failure);
        }
    }

    /**
     * The thruster's own link is cleared only when it is unowned or owned by this computer, but
     * the computer's entry is always removed. The first error is reported and a later one is
     * attached as suppressed.
     */
    private static Result unlink(
            FlightControlComputerBlockEntity computer,
            BlockPos computerPos,
            BlockPos thrusterPos,
            IFCCThruster thruster) {

        Throwable failure = null;
        try {
            BlockPos owner = thruster.getFCCLinkedComputerPos();
            if (owner == null || owner.equals(computerPos)) {
                thruster.clearFCCLinked();
            }
        } catch (RuntimeException | LinkageError unlinkFailure) {
            failure = unlinkFailure;
        }

        try {
            computer.removeThrusterAt(thrusterPos);
        } catch (RuntimeException | LinkageError cleanupFailure) {
            if (failure == null) {
                failure = cleanupFailure;
            } else {
                suppress(failure, cleanupFailure);
            }
        }
        return failure == null ? Result.UNLINKED : failed("unlink", computerPos, thrusterPos, failure);
    }

    private static void suppress(Throwable failure, Throwable cleanupFailure) {
        // Throwable.addSuppressed rejects self-suppression with an IllegalArgumentException, so
        // the same exception is never added to itself.
        if (cleanupFailure != failure) {
            failure.addSuppressed(cleanupFailure);
        }
    }

    private static Result failed(String operation, BlockPos computerPos, BlockPos thrusterPos, Throwable failure) {
        // SLF4J treats the trailing Throwable as the exception to log with its stack trace, not as
        // a placeholder value.
        LOGGER.warn("Failed to {} external thruster {} for FCC {}", operation, thrusterPos, computerPos, failure);
        return Result.FAILED;
    }

    /**
     * Snapshot of a thruster's link geometry. capture requires a non-null direction, finite
     * non-negative max thrust and half-angle, and an offset with at least three finite entries,
     * and otherwise throws. Only the first three offset values are copied into a new array, so {0,
     * 0.5, 0, 9} becomes {0, 0.5, 0}, and later changes to the thruster's array do not reach the
     * computer.
     */
    private record Geometry(Direction nozzleDir, float maxThrust, float halfAngleDeg, float[] thrustCenterOffset) {
        static Geometry capture(IFCCThruster thruster) {
            Direction nozzleDir = thruster.getFCCNozzleDir();
            float maxThrust = thruster.getFCCMaxThrust();
            float halfAngleDeg = thruster.getFCCHalfAngleDeg();
            float[] offset = thruster.getFCCThrustCenterOffset();
            if (nozzleDir == null
                    || !Float.isFinite(maxThrust)
                    || maxThrust < 0F
                    || !Float.isFinite(halfAngleDeg)
                    || halfAngleDeg < 0F
                    || offset == null
                    || offset.length < 3
                    || !Float.isFinite(offset[0])
                    || !Float.isFinite(offset[1])
                    || !Float.isFinite(offset[2])) {
                throw new IllegalArgumentException("Invalid external thruster link geometry");
            }
            return new Geometry(nozzleDir, maxThrust, halfAngleDeg,
                    new float[] { offset[0], offset[1], offset[2] });
        }
    }
}
