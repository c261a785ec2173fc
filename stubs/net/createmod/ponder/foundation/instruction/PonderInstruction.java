// Stand-in for Ponder's PonderInstruction: only the members this mod calls.
package net.createmod.ponder.foundation.instruction;

public class PonderInstruction {
}
