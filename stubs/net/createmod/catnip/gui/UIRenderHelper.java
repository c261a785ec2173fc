// Stand-in for Catnip's UIRenderHelper: only the members this mod calls.
package net.createmod.catnip.gui;

public class UIRenderHelper {
}
