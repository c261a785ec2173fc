/*
 * Denies block use on a right-click when the calculator is in the acting hand, or when the acting
 * hand is empty and the other hand holds it; only block use is set to FALSE, item use is not
 * touched.
 */
package ace.flight.neoforge;

import ace.flight.item.CalculatorItem;

import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Keeps the clicked block from being used while the player holds the calculator. */
final class CalculatorInteractions {
    private CalculatorInteractions() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(CalculatorInteractions::onRightClickBlock);
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The hand opposite the one that fired the event.
        InteractionHand otherHand = event.getHand() == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        // && binds tighter than ||, so with an empty main hand and the calculator in the off hand,
        // a main-hand click still matches.
        if (event.getItemStack().getItem() instanceof CalculatorItem
                || event.getItemStack().isEmpty()
                && event.getEntity().getItemInHand(otherHand).getItem() instanceof CalculatorItem) {
            event.setUseBlock(TriState.FALSE);
        }
    }
}
