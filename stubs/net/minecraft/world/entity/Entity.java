// Stand-in for Minecraft's Entity: only the members this mod calls.
package net.minecraft.world.entity;

public class Entity {
}
