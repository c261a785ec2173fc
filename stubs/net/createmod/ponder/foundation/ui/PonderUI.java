// Stand-in for Ponder's PonderUI: only the members this mod calls.
package net.createmod.ponder.foundation.ui;

public class PonderUI {
}
