/*
 * Gives the Synaxis flap contraption entity an orientation accessor and a wing sampler. The
 * sampler feeds the entity's local pose, rotation centre, angle and tilt axes, current angle and
 * tilt, and contraption surfaces into SynaxisWingGeometry to produce flap surfaces. A contraption
 * that is missing or not ready yields an empty list.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.neoforge.compat.ContraptionFlapSurfaces;
import ace.flight.neoforge.compat.SynaxisWingBridge;
import ace.flight.neoforge.compat.SynaxisWingGeometry;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(
        targets = "com.verr1.synaxis.content.blocks.flap.FlapContraptionEntity",
        remap = false
)
public abstract class SynaxisFlapContraptionMixin
        extends ControlledContraptionEntity
        implements KinematicContraption, SynaxisWingBridge {
    @Shadow private Vec3 localRotationCenter;

    protected SynaxisFlapContraptionMixin(
            final EntityType<?> type,
            final Level level) {
        super(type, level);
    }

    @Shadow public abstract Quaterniond getRot(float partial);
    @Shadow public abstract float getTilt(float partial);
    @Shadow public abstract Direction getAngleDirection();
    @Shadow public abstract Direction getTiltDirection();

    /**
     * Narrows partial to float so the shadowed getRot can supply the orientation.
     */
    public Quaterniond sable$getOrientation(final double partial) {
        return this.getRot((float) partial);
    }

    @Override
    public List<IFCCFlapBearing.FlapSurface> cfc$sampleWing(
            final double partial,
            final double poseOffset) {
        // Returns no surfaces while the entity is removed, its contraption is missing or
        // disassembled, or the mass tracker or its centre of mass is absent.
        if (this.isRemoved()
                || this.getContraption() == null
                || this.getContraption().disassembled
                || this.sable$getMassTracker() == null
                || this.sable$getMassTracker().getCenterOfMass() == null) {
            return List.of();
        }
        // Non-finite partials fall back to 1.0 and others are clamped to [0, 1]; for example, 1.4
        // becomes 1.0 and -0.2 becomes 0.0.
        final double t = Double.isFinite(partial)
                ? Math.max(0.0, Math.min(1.0, partial))
                : 1.0;
        // The angle and tilt directions become vectors from their integer normals, and the pose,
        // angle and tilt are all taken at the same clamped t.
        return SynaxisWingGeometry.surfaces(
                this.sable$getLocalPose(new Pose3d(), t),
                this.localRotationCenter,
                Vec3.atLowerCornerOf(this.getAngleDirection().getNormal()),
                Vec3.atLowerCornerOf(this.getTiltDirection().getNormal()),
                this.getAngle((float) t),
                this.getTilt((float) t),
                poseOffset,
                ContraptionFlapSurfaces.collect(
                        this.getContraption(),
                        true
                )
        );
    }
}
