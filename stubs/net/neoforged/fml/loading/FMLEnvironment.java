// Stand-in for NeoForge's FMLEnvironment: only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side: the stand-in host is a client that holds the integrated server. */
    public static Dist dist = Dist.CLIENT;
}
