// Stand-in for Ponder's PonderLevel: only the members this mod calls.
package net.createmod.ponder.api.level;

public class PonderLevel {
}
