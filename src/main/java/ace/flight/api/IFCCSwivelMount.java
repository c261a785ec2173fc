package ace.flight.api;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Contract for swivel mounts linked to a flight computer, with their mounted thrusters,
 * flap bearings and sensors.
 */
public interface IFCCSwivelMount {

    void setFCCMountLinked(BlockPos mountPos, BlockPos computerPos);

    void clearFCCMountLinked();

    boolean isFCCMountLinked();

    @Nullable
    default BlockPos getFCCMountLinkedComputerPos() {
        // Returns null unless overridden, even while isFCCMountLinked is true.
        return null;
    }

    /**
     * Resolves the clicked block to the anchor used for linking. Defaults to the clicked block.
     * Analogous to {@link IFCCFlapBearing#getFCCFlapBearingLinkAnchorPos}.
     */
    default BlockPos getFCCMountLinkAnchorPos(BlockPos clickedPos) {
        return clickedPos;
    }

    /**
     * Selection bounds for the anchor resolved by {@link #getFCCMountLinkAnchorPos(BlockPos)}.
     * Defaults to the anchor's block cell.
     */
    default AABB getFCCMountSelectionBounds(BlockPos resolvedLinkPos) {
        return new AABB(resolvedLinkPos);
    }

    boolean isFCCMountAssembled();

    /**
     * Typed as Object, so callers must check the runtime type before use.
     */
    @Nullable
    Object getFCCMountedSubLevel();

    double getFCCMountTargetAngleDeg();

    double getFCCMountCurrentAngleDeg();

    /** Rotation axis in the parent frame. Defaults to +Y. */
    default Vector3d getFCCMountAxisParent() {
        // Returns a new vector on each call, so callers may modify it freely.
        return new Vector3d(0.0D, 1.0D, 0.0D);
    }

    /**
     * Optional anchor on the parent side of the mount.
     */
    @Nullable
    default BlockPos getFCCMountParentAnchorPos() {
        return null;
    }

    /**
     * Optional anchor on the rotating side of the mount.
     */
    @Nullable
    default BlockPos getFCCMountChildAnchorPos() {
        return null;
    }

    void addFCCMountedThruster(BlockPos thrusterPos);

    void removeFCCMountedThruster(BlockPos thrusterPos);

    /** Removes only the stored reference; defaults to a full removal. */
    default void removeFCCMountedThrusterReferenceOnly(BlockPos thrusterPos) {
        removeFCCMountedThruster(thrusterPos);
    }

    boolean hasFCCMountedThruster(BlockPos thrusterPos);

    List<BlockPos> getFCCMountedThrusters();

    void clearFCCMountedThrusters();

    @Nullable
    default BlockEntity getFCCMountedThrusterBlockEntity(BlockPos thrusterPos) {
        return null;
    }

    /**
     * Optional flap bearings on the rotating assembly. No-ops by default.
     */
    default void addFCCMountedFlapBearing(BlockPos bearingPos) {
    }

    default void removeFCCMountedFlapBearing(BlockPos bearingPos) {
    }

    default void removeFCCMountedFlapBearingReferenceOnly(BlockPos bearingPos) {
    }

    default boolean hasFCCMountedFlapBearing(BlockPos bearingPos) {
        // The default list is empty, so this returns false unless the host overrides the getter or
        // this method.
        return getFCCMountedFlapBearings().contains(bearingPos);
    }

    default List<BlockPos> getFCCMountedFlapBearings() {
        return List.of();
    }

    @Nullable
    default BlockEntity getFCCMountedFlapBearingBlockEntity(BlockPos bearingPos) {
        return null;
    }

    default void releaseFCCMountedFlapControl() {
    }

    /**
     * Optional optical sensors on the rotating assembly. No-ops by default.
     */
    default void addFCCMountedSensor(BlockPos sensorPos) {
    }

    default void removeFCCMountedSensor(BlockPos sensorPos) {
    }

    default boolean hasFCCMountedSensor(BlockPos sensorPos) {
        return false;
    }

    default List<BlockPos> getFCCMountedSensors() {
        return List.of();
    }

    default void clearFCCMountedSensors() {
    }

    @Nullable
    default BlockEntity getFCCMountedSensorBlockEntity(BlockPos sensorPos) {
        return null;
    }

    /**
     * Hook for keeping the mounted assembly locked to its parent. No-op unless the host
     * overrides it.
     */
    default void enforceFCCKinematicLock(Object parentSubLevel, double dtSeconds) {
    }
}
