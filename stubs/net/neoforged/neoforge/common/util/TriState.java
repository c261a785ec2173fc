// Stand-in for NeoForge's TriState: only the members this mod calls.
package net.neoforged.neoforge.common.util;

public class TriState {
}
