// Stand-in for Minecraft (com.mojang)'s VertexConsumer: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
