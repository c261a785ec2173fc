// Stand-in for Create's ValueSettingsInputHandler: only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-clicking a value box opens its board. The board is client GUI and is not rebuilt; on
 * the server a click on a block with value settings is taken (cancelled) when the player may
 * build, so the block's own use action does not run.
 */
public final class ValueSettingsInputHandler {
    private ValueSettingsInputHandler() {
    }

    public static void onBlockActivated(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player == null || player.isShiftKeyDown() || !player.mayBuild()) return;
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof SmartBlockEntity smart)) return;
        for (BlockEntityBehaviour behaviour : smart.getAllBehaviours()) {
            if (behaviour instanceof ValueSettingsBehaviour) {
                event.setCanceled(true);
                return;
            }
        }
    }
}
