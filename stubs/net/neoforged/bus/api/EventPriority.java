// Stand-in for NeoForge's EventPriority: only the members this mod calls.
package net.neoforged.bus.api;

public enum EventPriority {
    /**
     * Only three levels; NeoForge also has HIGHEST and LOWEST.
     */
    HIGH, NORMAL, LOW;
}
