// Stand-in for NeoForge's IClientItemExtensions: only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}
