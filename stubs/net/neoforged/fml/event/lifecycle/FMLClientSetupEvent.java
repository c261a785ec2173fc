// Stand-in for NeoForge's FMLClientSetupEvent: only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
