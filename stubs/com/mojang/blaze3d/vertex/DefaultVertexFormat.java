// Stand-in for Minecraft (com.mojang)'s DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
