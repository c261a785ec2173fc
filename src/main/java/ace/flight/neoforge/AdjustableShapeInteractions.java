/*
 * Claims Create wrench left-clicks on an adjustable shape block, provided the player may build and
 * interact there. It cancels the normal block-hitting interaction for every action of such a click
 * and adjusts geometry only on the START action. A fresh ray pick supplies the exact hit.
 */
package ace.flight.neoforge;

import ace.flight.shape.AdjustableShapeBlock;

import com.simibubi.create.AllItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Routes Create wrench left-clicks on an adjustable shape block to its geometry adjustment. */
@EventBusSubscriber(modid = "create_flight_control", bus = EventBusSubscriber.Bus.GAME)
public final class AdjustableShapeInteractions {
    /**
     * LOW priority lets listeners of higher priority see the click first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        Player player = event.getEntity();
        // Both tests must pass; otherwise the event is left untouched and vanilla handling
        // continues.
        if (!AllItems.WRENCH.isIn(event.getItemStack()) || !(level.getBlockState(pos).getBlock() instanceof AdjustableShapeBlock block)) {
            return;
        }
        // These checks come before cancelling, so a player without rights keeps ordinary
        // left-click behaviour.
        if (!player.mayBuild() || player.isSpectator() || !level.mayInteract(player, pos)) {
            return;
        }
        // Cancel the whole interaction; adjust only on the START action.
        event.setCanceled(true);
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        // The event carries only a position, so a pick at the player's block reach with fluids
        // ignored recovers the hit face and point; if it lands on another block, the click stays
        // cancelled with no adjustment.
        HitResult picked = player.pick(player.blockInteractionRange(), 1f, false);
        if (picked instanceof BlockHitResult hit && hit.getBlockPos().equals(pos)) {
            block.adjustGeometry(level, pos, player, hit);
        }
    }
}
