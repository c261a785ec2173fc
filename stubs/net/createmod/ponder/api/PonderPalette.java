// Stand-in for Ponder's PonderPalette: only the members this mod calls.
package net.createmod.ponder.api;

public class PonderPalette {
}
