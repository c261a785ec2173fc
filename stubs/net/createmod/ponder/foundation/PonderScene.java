// Stand-in for Ponder's PonderScene: only the members this mod calls.
package net.createmod.ponder.foundation;

public class PonderScene {
}
