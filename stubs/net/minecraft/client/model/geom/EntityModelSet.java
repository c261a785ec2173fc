// Stand-in for Minecraft's EntityModelSet: only the members this mod calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
