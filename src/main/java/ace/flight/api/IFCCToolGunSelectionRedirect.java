package ace.flight.api;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Optional redirect of a tool-gun selection to another block.
 */
public interface IFCCToolGunSelectionRedirect {
    /**
     * Returns the block the tool-gun selection should be redirected to.
     *
     * @return the anchor block, or null if there is none
     */
    @Nullable BlockPos getFCCToolGunSelectionAnchorPos();
}
