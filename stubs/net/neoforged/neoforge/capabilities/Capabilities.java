// Stand-in for NeoForge's Capabilities: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class EnergyStorage {
    }
    public static class FluidHandler {
    }
    public static class ItemHandler {
    }
}
