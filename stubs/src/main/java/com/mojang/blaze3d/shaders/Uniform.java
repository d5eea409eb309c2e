// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.Uniform: a GLSL uniform value, uploaded when dirty.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

public class Uniform {
    public static final int UT_INT1 = 0;
    public static final int UT_FLOAT1 = 4;
    public static final int UT_MAT2 = 8;
    public static final int UT_MAT3 = 9;
    public static final int UT_MAT4 = 10;
    private final String name;
    private final int type;
    private final IntBuffer ints;
    private final FloatBuffer floats;
    private int location = -1;
    private boolean dirty = true;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        ints = type < UT_FLOAT1 ? BufferUtils.createIntBuffer(count) : null;
        floats = type < UT_FLOAT1 ? null : BufferUtils.createFloatBuffer(count);
    }

    /** The type of a json "type" with "count" components: int/float 1..4 or a matrix; -1 if unknown. */
    public static int getTypeFromString(String type, int count) {
        return switch (type) {
            case "int" -> UT_INT1 + Math.min(count, 4) - 1;
            case "float" -> UT_FLOAT1 + Math.min(count, 4) - 1;
            case "matrix2x2" -> UT_MAT2;
            case "matrix3x3" -> UT_MAT3;
            case "matrix4x4" -> UT_MAT4;
            default -> -1;
        };
    }

    public String getName() {
        return name;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    /** Sets component {@code index}, converted to the uniform's own type. */
    public void put(int index, float value) {
        if (ints != null) {
            ints.put(index, (int) value);
        } else {
            floats.put(index, value);
        }
        dirty = true;
    }

    public void set(float x) {
        put(0, x);
    }

    public void set(float x, float y) {
        put(0, x);
        put(1, y);
    }

    public void set(float x, float y, float z) {
        set(x, y);
        put(2, z);
    }

    public void set(float x, float y, float z, float w) {
        set(x, y, z);
        put(3, w);
    }

    public void set(int x) {
        put(0, x);
    }

    public void set(int x, int y) {
        put(0, x);
        put(1, y);
    }

    public void set(int x, int y, int z, int w) {
        set(x, y);
        put(2, z);
        put(3, w);
    }

    public void set(Matrix4f matrix) {
        matrix.get(floats);
        dirty = true;
    }

    public void upload() {
        if (!dirty || location == -1) {
            return;
        }
        dirty = false;
        switch (type) {
            case 0 -> GL20.glUniform1iv(location, ints);
            case 1 -> GL20.glUniform2iv(location, ints);
            case 2 -> GL20.glUniform3iv(location, ints);
            case 3 -> GL20.glUniform4iv(location, ints);
            case 4 -> GL20.glUniform1fv(location, floats);
            case 5 -> GL20.glUniform2fv(location, floats);
            case 6 -> GL20.glUniform3fv(location, floats);
            case 7 -> GL20.glUniform4fv(location, floats);
            case UT_MAT2 -> GL20.glUniformMatrix2fv(location, false, floats);
            case UT_MAT3 -> GL20.glUniformMatrix3fv(location, false, floats);
            // Every type past 9 falls through to a 4x4 upload here; Minecraft's Uniform logs a
            // warning and skips types outside 0 to 10.
            default -> GL20.glUniformMatrix4fv(location, false, floats);
        }
    }
}
