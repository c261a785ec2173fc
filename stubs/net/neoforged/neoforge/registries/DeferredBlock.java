// Stand-in for NeoForge's DeferredBlock: only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
