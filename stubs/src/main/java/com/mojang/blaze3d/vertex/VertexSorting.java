// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexSorting: how translucent primitives are ordered.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = centroid -> centroid.lengthSquared();
    VertexSorting ORTHOGRAPHIC_Z = centroid -> -centroid.z();

    /** Sort key of a primitive's centroid; larger keys draw first. */
    float key(Vector3f centroid);
}
