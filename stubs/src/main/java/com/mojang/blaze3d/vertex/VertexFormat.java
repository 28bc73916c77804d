// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.vertex.VertexFormat: a named vertex layout and the primitive modes.
package com.mojang.blaze3d.vertex;

/**
 * Only a name; Minecraft's holds element lists.
 */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
