// Stand-in for NeoForge's ICapabilityProvider: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    /** The capability of the object for the context, or null when it has none. */
    T getCapability(O object, C context);
}
