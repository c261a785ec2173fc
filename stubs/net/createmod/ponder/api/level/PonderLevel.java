// Stand-in for Ponder's PonderLevel: only the members this mod calls.
package net.createmod.ponder.api.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

/** The small client-side world a scene is played in. */
public class PonderLevel extends Level {
    public PonderLevel(RegistryAccess registryAccess) {
        super(Level.OVERWORLD, registryAccess, true);
    }
}
