// Stand-in for Minecraft's DefaultVertexFormat: the vertex layouts the code names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
