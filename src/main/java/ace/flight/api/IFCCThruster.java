package ace.flight.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Host contract for a thruster block linked to and throttled by a flight computer.
 */
public interface IFCCThruster {

    void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos);

    /**
     * Resolves the clicked block to the anchor used for linking. Defaults to the clicked block.
     */
    default BlockPos getFCCLinkAnchorPos(BlockPos clickedPos) {
        return clickedPos;
    }

    /**
     * Selection bounds for the anchor returned by {@link #getFCCLinkAnchorPos(BlockPos)}.
     * Defaults to the anchor's block cell.
     */
    default AABB getFCCSelectionBounds(BlockPos resolvedAnchor) {
        return new AABB(resolvedAnchor);
    }

    void clearFCCLinked();

    boolean isFCCLinked();

    default boolean isFCCLinkConfigurationValid() {
        return true;
    }

    Direction getFCCNozzleDir();

    /** +x = East, +y = Up, +z = South. Defaults to the direction opposite the nozzle. */
    default double[] getFCCForceDirection() {
        Vec3i normal = getFCCNozzleDir().getNormal();
        // Example: a nozzle facing down (0,-1,0) gives an upward force direction (0,1,0).
        return new double[]{-normal.getX(), -normal.getY(), -normal.getZ()};
    }

    @Nullable
    default double[] getFCCForcePlaneNormal() {
        return null;
    }

    default double[] getFCCReverseForceDirection() {
        // Always the exact negation of the forward direction, so overriding getFCCForceDirection
        // also changes this.
        double[] forceDir = getFCCForceDirection();
        return new double[]{-forceDir[0], -forceDir[1], -forceDir[2]};
    }

    float getFCCMaxThrust();

    /**
     * Defaults to a bounded capacity of {@link #getFCCMaxThrust()}.
     */
    default FCCThrustCapacity getFCCThrustCapacity() {
        // Non-finite or negative max thrust yields a bounded capacity of 0, which the solver
        // treats as disabled.
        return FCCThrustCapacity.bounded(getFCCMaxThrust());
    }

    /**
     * Optional thrust response envelope; null if the host does not provide one.
     */
    @Nullable
    default FCCThrustResponse getFCCThrustResponse() {
        return null;
    }

    default float getFCCMinimumThrust() {
        return 0f;
    }

    /** Returns the cone half-angle in degrees. Valid values are finite in
     * [0, 90] or exactly 180. */
    float getFCCHalfAngleDeg();

    default boolean hasFCCDelayedSteeringResponse() {
        return false;
    }

    /**
     * Current force direction, or null if the host does not report one.
     */
    @Nullable
    default double[] getFCCCurrentForceDirection() {
        return null;
    }

    default void setFCCSteeringForce(double[] parentForce) {
    }

    default boolean isFCCReversible() {
        return false;
    }

    default float getFCCReverseMaxThrust() {
        // Reverse limits mirror the forward ones unless overridden; the reverse minimum defaults
        // to 0, not to the forward minimum.
        return getFCCMaxThrust();
    }

    default float getFCCReverseMinimumThrust() {
        return 0f;
    }

    default float getFCCReverseHalfAngleDeg() {
        return getFCCHalfAngleDeg();
    }

    default boolean supportsFCCReverseConfig() {
        return false;
    }

    default boolean isFCCReverseAllowed() {
        // A thruster that is not reversible reports reverse as disallowed by default, and the
        // setter ignores changes.
        return isFCCReversible();
    }

    default void setFCCReverseAllowed(boolean allowed) {
    }

    float[] getFCCThrustCenterOffset();

    boolean isFCCActive();

    @Nullable
    default BlockPos getFCCLinkedComputerPos() {
        return null;
    }

    /**
     * Key shared by thrusters that throttle together; null means an independent throttle.
     */
    @Nullable
    default Object getFCCThrottleGroupKey() {
        return null;
    }

    default boolean hasFCCInstantThrottleResponse() {
        return false;
    }

    default double getFCCThrottleGroupResourceDemand() {
        return 0.0;
    }

    default float getFCCGroupCurrentThrust() {
        return 0f;
    }

    default void setFCCControlActive(boolean active) {}

    void setFCCAllocatedForce(double[] force);

    @Nullable
    default double[] getFCCDebugAllocatedForce() {
        return null;
    }

    default double getFCCDebugAllocatedForceMagnitude() {
        double[] force = getFCCDebugAllocatedForce();
        // Returns 0 for a missing or short array instead of throwing.
        return force == null || force.length < 3 ? 0.0 : Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }

    default double getFCCDebugAppliedForceMagnitude() {
        return 0.0;
    }

    default float getFCCDebugThrottle() {
        return 0.0f;
    }

    default boolean isFCCDebugControlActive() {
        return false;
    }

    default void setFCCThrottle(float throttle) {
    }
}
