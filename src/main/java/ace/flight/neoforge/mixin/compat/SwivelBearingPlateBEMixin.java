/*
 * Exposes the plate block entity's shadowed parent position as the tool-gun selection anchor, so
 * selecting the plate resolves to its swivel bearing.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCToolGunSelectionRedirect;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Makes the plate entity report its anchoring swivel as the tool-gun anchor. */
@Mixin(
        targets = "dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity",
        remap = false
)
public abstract class SwivelBearingPlateBEMixin implements IFCCToolGunSelectionRedirect {

    @Shadow
    private BlockPos parent;

    @Override
    public @Nullable BlockPos getFCCToolGunSelectionAnchorPos() {
        // Null when the plate has no parent recorded.
        return this.parent;
    }
}
