// Stand-in for Minecraft (com.mojang)'s VertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elementNames;

    /**
     * Keeps only element names, while Minecraft's VertexFormat also holds each element's type,
     * size and offset.
     */
    VertexFormat(List<String> elementNames) {
        this.elementNames = List.copyOf(elementNames);
    }

    public enum Mode {
        LINES(2),
        TRIANGLES(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
