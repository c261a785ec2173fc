// Stand-in for NeoForge's FMLCommonSetupEvent: only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
