/*
 * Adds AeronauticsPropellerFCCThruster to an engine fan block entity by name; @Pseudo lets loading
 * continue when that class is absent.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.AeronauticsPropellerFCCThruster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
    targets = "com/cxw/aeroengineering/content/blockentity/EngineFanBlockEntity",
    remap = false
)
public abstract class AeroEngineFanFCCMixin implements AeronauticsPropellerFCCThruster {
}
