package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FlightControlComputerBlockEntity extends PoweredFlightControllerBlockEntity {
    public FlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) PlatformHooks.CONTROL_COMPUTER_BE_TYPE, pos, state);
    }

    public static final class ThrusterEntry {}
    public static final class ControllerEntry {}
    public static final class MountEntry {}
    public static final class FlapBearingEntry {}
}
