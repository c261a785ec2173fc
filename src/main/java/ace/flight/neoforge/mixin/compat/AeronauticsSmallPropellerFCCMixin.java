/*
 * Marks three small propeller block entity classes as flight-control thrusters by adding
 * AeronauticsPropellerFCCThruster to them. @Pseudo lets the mixin be skipped when those classes
 * are absent.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.AeronauticsPropellerFCCThruster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = {
    "dev.eriksonn.aeronautics.content.blocks.propeller.small.smart_propeller.SmartPropellerBlockEntity",
    "dev.eriksonn.aeronautics.content.blocks.propeller.small.andesite.AndesitePropellerBlockEntity",
    "dev.eriksonn.aeronautics.content.blocks.propeller.small.wooden.WoodenPropellerBlockEntity"
}, remap = false)
public abstract class AeronauticsSmallPropellerFCCMixin implements AeronauticsPropellerFCCThruster {
}
