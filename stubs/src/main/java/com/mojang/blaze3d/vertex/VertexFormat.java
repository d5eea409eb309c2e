// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexFormat: named, interleaved vertex attributes.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public class VertexFormat {
    record Element(String name, int count, int glType, boolean normalized, int bytes) {
    }

    static final Element POSITION = new Element("Position", 3, GL11.GL_FLOAT, false, 12);
    static final Element COLOR = new Element("Color", 4, GL11.GL_UNSIGNED_BYTE, true, 4);
    static final Element UV0 = new Element("UV0", 2, GL11.GL_FLOAT, false, 8);

    private final Element[] elements;
    private final int vertexSize;

    VertexFormat(Element... elements) {
        this.elements = elements;
        int size = 0;
        for (Element e : elements) {
            size += e.bytes();
        }
        vertexSize = size;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public List<String> getElementAttributeNames() {
        List<String> names = new ArrayList<>();
        for (Element e : elements) {
            names.add(e.name());
        }
        return names;
    }

    /** Byte offset of {@code element} within a vertex, or -1 if absent. */
    int offsetOf(Element element) {
        int offset = 0;
        for (Element e : elements) {
            if (e == element) {
                return offset;
            }
            offset += e.bytes();
        }
        return -1;
    }

    /** Points attribute i at element i of the bound GL_ARRAY_BUFFER (the bound vertex array keeps it). */
    public void setupBufferState() {
        int offset = 0;
        for (int i = 0; i < elements.length; i++) {
            Element e = elements[i];
            GL20.glEnableVertexAttribArray(i);
            GL20.glVertexAttribPointer(i, e.count(), e.glType(), e.normalized(), vertexSize, offset);
            offset += e.bytes();
        }
    }

    public enum Mode {
        TRIANGLES(GL11.GL_TRIANGLES),
        TRIANGLE_STRIP(GL11.GL_TRIANGLE_STRIP),
        TRIANGLE_FAN(GL11.GL_TRIANGLE_FAN),
        QUADS(GL11.GL_TRIANGLES);

        public final int asGLMode;

        Mode(int asGLMode) {
            this.asGLMode = asGLMode;
        }

        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }
}
