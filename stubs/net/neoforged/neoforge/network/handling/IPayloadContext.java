// Stand-in for NeoForge's IPayloadContext: only the members this mod calls.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
