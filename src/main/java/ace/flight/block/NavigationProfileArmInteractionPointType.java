/*
 * Mechanical-arm interaction point that behaves like Create's depot type but can be created only
 * on navigation profile holder blocks.
 */
package ace.flight.block;

import com.simibubi.create.content.kinetics.mechanicalArm.AllArmInteractionPointTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class NavigationProfileArmInteractionPointType extends AllArmInteractionPointTypes.DepotType {
    @Override
    public boolean canCreatePoint(Level level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof NavigationProfileHolderBlock;
    }
}
