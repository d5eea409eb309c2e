// Stand-in for Sodium 0.6's model.quad.properties.ModelQuadFacing: the facing slices of a section mesh.
package net.caffeinemc.mods.sodium.client.model.quad.properties;

public enum ModelQuadFacing {
    POS_X, POS_Y, POS_Z, NEG_X, NEG_Y, NEG_Z, UNASSIGNED;

    public static final int COUNT = values().length;
}
