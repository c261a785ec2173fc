// Stand-in for Minecraft (com.mojang)'s DefaultVertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(List.of("Position"));
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
}
