/*
 * Listens on the NeoForge event bus for right-clicks on blocks. For a fixed set of block kinds, it
 * denies the block's own use action in two cases: when the clicking hand holds the tool gun, or
 * when that hand is empty and the other hand holds it. Only the block-use result is changed. Item
 * use is left at its default and the event is not cancelled.
 */
package ace.flight.neoforge;

import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.compat.firecontrol.FireControlMapCompat;
import ace.flight.fuel.ToolGunFluidTanks;
import ace.flight.item.FlightControlToolGunItem;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

final class FlightControlToolGunInteractionHandler {
    // Simulated's blocks are matched by registry id.
    private static final ResourceLocation SIMULATED_SWIVEL_BEARING =
            ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing");
    private static final ResourceLocation SIMULATED_SWIVEL_BEARING_LINK_BLOCK =
            ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing_link_block");
    private FlightControlToolGunInteractionHandler() {}

    /**
     * Each call adds one more listener, so calling this twice would run the handler twice per
     * click.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(FlightControlToolGunInteractionHandler::onRightClickBlock);
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The registry key is matched against the fire-control source set, the ender-tank set and
        // the two swivel bearing ids. The block entity and block class are checked separately for
        // the navigation builder and for any Create seat.
        final ResourceLocation block = BuiltInRegistries.BLOCK.getKey(
                event.getLevel().getBlockState(event.getPos()).getBlock());
        // Only blocks the tool gun interacts with are handled here.
        if (!FireControlMapCompat.isSourceBlock(block)
                && !ToolGunFluidTanks.isEnderTank(block)
                && !(event.getLevel().getBlockEntity(event.getPos())
                instanceof NavigationProfileBuilderBlockEntity)
                && !SIMULATED_SWIVEL_BEARING.equals(block)
                && !SIMULATED_SWIVEL_BEARING_LINK_BLOCK.equals(block)
                && !(event.getLevel().getBlockState(event.getPos()).getBlock()
                instanceof SeatBlock)) return;

        final Player player = event.getEntity();
        final ItemStack handStack = event.getItemStack();
        // Block use is suppressed for the tool gun hand, and for an empty hand while the other
        // hand holds the tool gun.
        final InteractionHand otherHand = event.getHand() == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Holds when the tool gun is in the hand the event fired for, whichever hand that is.
        final boolean clickingHeldItem = handStack.getItem() instanceof FlightControlToolGunItem;
        // The empty-hand case covers a click with the other hand. For example, an empty main hand
        // clicking a seat while the off hand holds the tool gun is denied. An empty main hand with
        // an empty off hand is not.
        final boolean emptyHandBeforeItem = handStack.isEmpty()
                && player.getItemInHand(otherHand).getItem() instanceof FlightControlToolGunItem;
        // Only block use is denied, so the rest of the interaction continues for the same hand.
        if (clickingHeldItem || emptyHandBeforeItem)
            event.setUseBlock(TriState.FALSE);
    }
}
