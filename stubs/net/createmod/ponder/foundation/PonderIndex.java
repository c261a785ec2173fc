// Stand-in for Ponder's PonderIndex: only the members this mod calls.
package net.createmod.ponder.foundation;

public class PonderIndex {
}
