// Stand-in for Minecraft's FeatureFlagSet: only the members this mod calls.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    private final Set<String> flags;

    FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + flags;
    }
}
