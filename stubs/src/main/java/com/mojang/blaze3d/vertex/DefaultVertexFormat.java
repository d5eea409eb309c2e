// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex formats in use.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(VertexFormat.POSITION);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(VertexFormat.POSITION, VertexFormat.COLOR);
    public static final VertexFormat POSITION_TEX = new VertexFormat(VertexFormat.POSITION, VertexFormat.UV0);
}
