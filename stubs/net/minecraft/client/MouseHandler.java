// Stand-in for Minecraft's MouseHandler: only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean isLeftPressed;

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    public void setLeftPressed(boolean pressed) {
        isLeftPressed = pressed;
    }
}
