// Stand-in for Minecraft's MultiPlayerGameMode: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Hands the player's menu clicks to the open menu, as the server does on receiving them. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        LocalPlayer player = minecraft.player;
        if (player != null && player.containerMenu != null && player.containerMenu.containerId == containerId) {
            // Minecraft instead sends it to the server.
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }
}
