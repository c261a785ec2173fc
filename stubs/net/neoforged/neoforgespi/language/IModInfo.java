// Stand-in for NeoForge's IModInfo: only the members this mod calls.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    /** The mod's version; its toString() is the version text. */
    Object getVersion();
}
