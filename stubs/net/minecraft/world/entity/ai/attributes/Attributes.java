// Stand-in for Minecraft's Attributes: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

/** The attributes are given directly; the stand-in has no registry holders for them. */
public class Attributes {
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("attribute.name.player.block_interaction_range", 4.5);
}
