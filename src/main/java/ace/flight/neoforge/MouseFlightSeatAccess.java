package ace.flight.neoforge;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.control.MouseFlightSeatBinding;
import ace.flight.physics.AttitudeTargetUtil;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Re-verifies a bound seat before the mouse may influence a source. */
public final class MouseFlightSeatAccess {
    private MouseFlightSeatAccess() {}

    /** True while the live player remains in its exact linked seat on the live controller. */
    public static boolean isSeatedPlayer(final MouseFlightControllerBlockEntity controller, final Player player) {
        // Every condition must hold for the player to count as seated; any missing piece returns
        // false.
        final BlockPos bound = controller.getLinkedMouseSeatPos();
        if (player == null || !player.isAlive() || player.isSpectator() || controller.isRemoved()
                || controller.getLevel() == null || player.level() != controller.getLevel() || bound == null) return false;
        final Entity vehicle = player.getVehicle();
        // The player must ride a live seat entity located exactly at the bound position, and that
        // position must still hold a loaded seat block.
        if (!(vehicle instanceof SeatEntity seat) || seat.isRemoved() || !seat.hasPassenger(player)
                || !bound.equals(seat.blockPosition()) || !controller.getLevel().hasChunkAt(bound)
                || !(controller.getLevel().getBlockState(bound).getBlock() instanceof SeatBlock)) return false;
        try {
            // The final check also requires the player's vehicle sub-level to be the controller's
            // seat structure.
            return MouseFlightSeatBinding.matches(bound, seat.blockPosition(), true,
                    controller.isMouseSeatStructure(AttitudeTargetUtil.getVehicleSubLevel(player)));
        } catch (final Exception unavailable) {
            // If optional Sable ownership cannot be verified safely, do not grant mouse authority.
            return false;
        }
    }
}
