// Stand-in for Ponder's Selection: only the members this mod calls.
package net.createmod.ponder.api.scene;

public class Selection {
}
