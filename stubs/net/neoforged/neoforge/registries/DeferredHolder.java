// Stand-in for NeoForge's DeferredHolder: only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T1, T2> {
}
