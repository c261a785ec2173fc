/*
 * Defines what a rotating flap host exposes to the flight computer: links to a computer by
 * position, a geometry snapshot of angle, axis, anchor and aerodynamic surfaces, and optional
 * angle control. The optional capabilities default to off and chain into each other. Angle-control
 * support feeds control availability, which in turn feeds rotation-control availability. A
 * separate flag for instant response sets the default angular speed. A host that overrides
 * supportsFCCFlapAngleControl alone turns on all three availability checks.
 */
package ace.flight.api;

import ace.flight.physics.DeferredFlapMotion;
import ace.flight.physics.IntegratedFlapAerodynamics;
import ace.flight.physics.SynaxisFlapAerodynamics;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Host contract for rotating control blocks whose aerodynamic geometry lives on flap pieces.
 */
public interface IFCCFlapBearing {

    /**
     * One aerodynamic piece on a rotating flap.
     */
    record FlapSurface(BlockPos localPos,
                       ResourceLocation blockId,
                       Vec3 worldCenter,
                       Vec3 worldNormal,
                       double parallelDragScalar,
                       double directionlessDragScalar,
                       @Nullable SynaxisFlapAerodynamics.Sample synaxis,
                       @Nullable IntegratedFlapAerodynamics integrated,
                       @Nullable DeferredFlapMotion deferredMotion) {

        public FlapSurface(BlockPos localPos,
                           ResourceLocation blockId,
                           Vec3 worldCenter,
                           Vec3 worldNormal,
                           double parallelDragScalar,
                           double directionlessDragScalar,
                           @Nullable SynaxisFlapAerodynamics.Sample synaxis,
                           @Nullable IntegratedFlapAerodynamics integrated) {
            this(localPos, blockId, worldCenter, worldNormal, parallelDragScalar,
                    directionlessDragScalar, synaxis, integrated, null);
        }

        public FlapSurface(BlockPos localPos,
                           ResourceLocation blockId,
                           Vec3 worldCenter,
                           Vec3 worldNormal,
                           double parallelDragScalar,
                           double directionlessDragScalar,
                           @Nullable SynaxisFlapAerodynamics.Sample synaxis) {
            this(localPos, blockId, worldCenter, worldNormal, parallelDragScalar,
                    directionlessDragScalar, synaxis, null);
        }

        /**
         * The six-argument form chains through the seven- and eight-argument forms, so synaxis,
         * integrated and deferredMotion all end up null.
         */
        public FlapSurface(BlockPos localPos,
                           ResourceLocation blockId,
                           Vec3 worldCenter,
                           Vec3 worldNormal,
                           double parallelDragScalar,
                           double directionlessDragScalar) {
            this(localPos, blockId, worldCenter, worldNormal, parallelDragScalar,
                    directionlessDragScalar, null);
        }
    }

    /**
     * Rotation and surfaces captured together.
     */
    record FlapGeometry(double currentAngleDeg,
                        Vec3 rotationAxis,
                        Vec3 rotationAnchor,
                        List<FlapSurface> surfaces) {
        public FlapGeometry {
            // The list is copied so that later changes to the host's surface list do not alter a
            // captured snapshot. List.copyOf also throws NullPointerException for a null list or
            // null elements, and the copy is unmodifiable.
            surfaces = List.copyOf(surfaces);
        }
    }

    /**
     * Samples the current angle, rotation axis, anchor and surfaces. The default reads the
     * separate accessors and ignores the partial tick.
     */
    default FlapGeometry sampleFCCFlapGeometry(double physicsPartialTick) {
        // The four accessors are called one after another, so a host whose state changes between
        // calls can return an angle and surfaces from different moments. Overriding this method
        // lets a host capture them together.
        return new FlapGeometry(getFCCFlapCurrentAngleDeg(),
                getFCCFlapRotationAxis(),
                getFCCFlapRotationAnchor(),
                getFCCFlapSurfaces());
    }

    boolean isFCCFlapBearingSupported();

    void setFCCFlapBearingLinked(BlockPos bearingPos, BlockPos computerPos);

    void clearFCCFlapBearingLinked();

    boolean isFCCFlapBearingLinked();

    @Nullable
    BlockPos getFCCFlapBearingLinkedComputerPos();

    /**
     * Resolves the clicked block to the anchor used for linking. Defaults to the clicked block.
     */
    default BlockPos getFCCFlapBearingLinkAnchorPos(BlockPos clickedPos) {
        return clickedPos;
    }

    /**
     * Selection bounds for the resolved link anchor. Defaults to the anchor's block cell.
     */
    default AABB getFCCFlapBearingSelectionBounds(BlockPos resolvedLinkPos) {
        // new AABB(BlockPos) spans the unit cube from the position's corner, for example from
        // (2,5,3) to (3,6,4).
        return new AABB(resolvedLinkPos);
    }

    boolean isFCCFlapBearingAssembled();

    Vec3 getFCCFlapRotationAxis();

    Vec3 getFCCFlapRotationAnchor();

    List<FlapSurface> getFCCFlapSurfaces();

    /**
     * Number of flap surfaces. Defaults to the size of {@link #getFCCFlapSurfaces()}.
     */
    default int getFCCFlapSurfaceCount() {
        // This builds the whole surface list just to count it, unless the host overrides it.
        return getFCCFlapSurfaces().size();
    }

    double getFCCFlapCurrentAngleDeg();

    double getFCCFlapTargetAngleDeg();

    /** Defaults to the current angle. */
    default double getFCCFlapNativeTargetAngleDeg() {
        return getFCCFlapCurrentAngleDeg();
    }

    default boolean supportsFCCFlapAngleControl() {
        return false;
    }

    /**
     * By default this equals supportsFCCFlapAngleControl, and isFCCFlapRotationControlAvailable in
     * turn equals this. Overriding one level therefore changes the levels below it, unless those
     * are overridden too.
     */
    default boolean isFCCFlapControlAvailable() {
        return supportsFCCFlapAngleControl();
    }

    default boolean isFCCFlapRotationControlAvailable() {
        return isFCCFlapControlAvailable();
    }

    default boolean predictsFCCFlapWhenUnavailable() {
        return false;
    }

    default double getFCCFlapMaxAngularSpeedDegPerSecond() {
        // Hosts with instant angle response get 24 degrees per second by default. All other hosts
        // report 0 unless they override this.
        return hasFCCInstantFlapAngleResponse() ? 24.0 : 0.0;
    }

    default boolean hasFCCInstantFlapAngleResponse() {
        return false;
    }

    /**
     * The default target range is 45 degrees on either side of zero, narrower than the full-turn
     * default of the decorative mount.
     */
    default double getFCCFlapMinTargetAngleDeg() {
        return -45.0;
    }

    default double getFCCFlapMaxTargetAngleDeg() {
        return 45.0;
    }

    void setFCCFlapTargetAngleDeg(double targetAngleDeg);

    /**
     * This is a no-op by default. IFCCDecorativeFlapMount declares the same default method, so a
     * class implementing both interfaces inherits two conflicting defaults and has to override it
     * to compile.
     */
    default void setFCCDecorativeSpeedRpm(double speedRpm) {
    }

    void setFCCFlapControlActive(boolean active);

    boolean isFCCFlapControlActive();

    /**
     * Passes per-piece sail coefficients keyed by local position. Returns false when the host
     * does not take them.
     */
    default boolean setFCCAssembledSailCoefficients(Map<Long, Double> coefficientsByLocalPos) {
        return false;
    }

    default double getFCCAssembledSailCoefficient(long localPos) {
        // Reports 1.0 for every local position by default, whatever was passed to
        // setFCCAssembledSailCoefficients, because that method's default discards the map.
        return 1.0;
    }
}
