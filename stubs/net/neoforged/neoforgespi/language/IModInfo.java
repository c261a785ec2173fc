// Stand-in for NeoForge's IModInfo: only the members this mod calls.
package net.neoforged.neoforgespi.language;

public class IModInfo {
}
