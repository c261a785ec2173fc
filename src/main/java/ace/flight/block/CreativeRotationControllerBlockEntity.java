/*
 * Creative rotation controller block entity that needs no kinetic supply. It reports zero required
 * and applied stress, always counts as powered, never counts as overstressed, and shows its own
 * translated name.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeRotationControllerBlockEntity extends RotationControllerBlockEntity {
    public CreativeRotationControllerBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<? extends RotationControllerBlockEntity>) PlatformHooks.CREATIVE_ROTATION_CONTROLLER_BE_TYPE, pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.creative_rotation_controller");
    }

    @Override
    public double getRequiredStress() {
        return 0;
    }

    @Override
    public float calculateStressApplied() {
        // Also sets the cached lastStressApplied to zero, so the stored value agrees with the
        // returned one instead of keeping an earlier figure.
        lastStressApplied = 0;
        return 0;
    }

    @Override
    protected boolean hasKineticPower() {
        return true;
    }

    @Override
    protected boolean isControlOverStressed() {
        return false;
    }
}
