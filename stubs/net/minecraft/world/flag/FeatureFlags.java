// Stand-in for Minecraft's FeatureFlags: only the members this mod calls.
package net.minecraft.world.flag;

public class FeatureFlags {
}
