// Stand-in for NeoForge's RegisterParticleProvidersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent {
}
