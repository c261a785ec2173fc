/*
 * Replaces the position argument at the entry of getAirPressure with whatever
 * SailPreviewPressure.position returns for the level and the original position, so the rest of the
 * method uses that value.
 */
package ace.flight.mixin;

import ace.flight.physics.SailPreviewPressure;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import net.minecraft.world.level.Level;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets the sail preview replace the position at which Sable samples air
 * pressure.
 */
@Mixin(value = DimensionPhysicsData.class, remap = false)
public abstract class SailPreviewPressureMixin {

    /**
     * argsOnly with ordinal 0 targets the first Vector3dc parameter; the trailing handler
     * parameters mirror the target's arguments, so ignored is the same vector.
     */
    @ModifyVariable(
            method = "getAirPressure(Lnet/minecraft/world/level/Level;Lorg/joml/Vector3dc;)D",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static Vector3dc cfc$previewAltitude(
            final Vector3dc original,
            final Level level,
            final Vector3dc ignored
    ) {
        return SailPreviewPressure.position(level, original);
    }
}
