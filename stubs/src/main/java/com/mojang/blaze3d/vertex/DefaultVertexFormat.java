// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex layouts render types name.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * Only two formats here, of Minecraft's many.
     */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");

    private DefaultVertexFormat() {
    }
}
