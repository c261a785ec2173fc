// Stand-in for NeoForge's DeferredRegister: only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
    public static class Blocks {
    }
    public static class Items {
    }
}
