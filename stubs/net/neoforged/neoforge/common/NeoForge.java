// Stand-in for NeoForge's NeoForge: only the members this mod calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
