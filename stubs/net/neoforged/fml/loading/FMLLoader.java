// Stand-in for NeoForge's FMLLoader: only the members this mod calls.
package net.neoforged.fml.loading;

public class FMLLoader {
}
