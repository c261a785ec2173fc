// Stand-in for Catnip's ScreenElement: only the members this mod calls.
package net.createmod.catnip.gui.element;

public class ScreenElement {
}
