// Stand-in for Minecraft's RegistryFriendlyByteBuf: only the members this mod calls.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    /**
     * Minecraft has no such constructor; its constructors always take a ByteBuf and a
     * RegistryAccess.
     */
    public RegistryFriendlyByteBuf() {
        this(RegistryAccess.EMPTY);
    }

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
