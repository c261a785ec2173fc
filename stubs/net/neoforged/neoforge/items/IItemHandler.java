// Stand-in for NeoForge's IItemHandler: only the members this mod calls.
package net.neoforged.neoforge.items;

public interface IItemHandler {
}
