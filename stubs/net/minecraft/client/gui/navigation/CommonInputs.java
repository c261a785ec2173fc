// Stand-in for Minecraft's CommonInputs: only the members this mod calls.
package net.minecraft.client.gui.navigation;

public class CommonInputs {
    public static boolean selected(int keyCode) {
        // Enter, Space and keypad Enter.
        return keyCode == 257 || keyCode == 32 || keyCode == 335;
    }
}
