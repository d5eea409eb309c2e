package com.brarira.taczso.compat.sodium;

import com.brarira.taczso.inline.InlineScopePass;

import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Collects the sections of a Sodium region that the scope's culling planes can see onto a separate
 * {@link MultiDrawBatch} for the scope pass.
 */
@OnlyIn(Dist.CLIENT)
public final class ScopeSectionCuller {

    /**
     * Room for ModelQuadFacing.COUNT draws for each of 256 sections, plus one.
     */
    private static final int BATCH_CAPACITY = ModelQuadFacing.COUNT * 256 + 1;
    /**
     * Four planes, each stored as a, b, c, d at indices i to i + 3, in the camera-relative space
     * that noteSection uses.
     */
    private static final float[] planes = new float[16];

    private static boolean passActive;
    private static double cameraX, cameraY, cameraZ;

    private static MultiDrawBatch scopeBatch;
    private static MultiDrawBatch sourceBatch;
    private static boolean regionActive;
    private static int regionChunkX, regionChunkY, regionChunkZ;
    private static boolean sectionVisible;

    private ScopeSectionCuller() {
    }

    public static void beginPass(Matrix4fc projection, Matrix4fc modelView, double camX, double camY, double camZ) {
        passActive = InlineScopePass.wantsScopeCulling();
        // Cleared even when inactive, so scopeBatchFor never redirects a batch left over from an
        // earlier pass.
        sourceBatch = null;
        if (!passActive) return;

        // The projection is copied first, since Matrix4f.mul writes into its receiver and would
        // otherwise change the caller's matrix.
        InlineScopePass.scopeCullPlanes(new Matrix4f(projection).mul(modelView), planes);
        cameraX = camX;
        cameraY = camY;
        cameraZ = camZ;
    }

    public static boolean passActive() {
        return passActive;
    }

    public static void beginRegion(MultiDrawBatch batch, int originChunkX, int originChunkY, int originChunkZ) {
        regionActive = passActive;
        sourceBatch = null;
        if (!regionActive) return;

        // A single batch is allocated on first use and then reused. Clearing it drops the previous
        // region's draws.
        if (scopeBatch == null) scopeBatch = new MultiDrawBatch(BATCH_CAPACITY);
        scopeBatch.clear();
        sourceBatch = batch;
        regionChunkX = originChunkX;
        regionChunkY = originChunkY;
        regionChunkZ = originChunkZ;
    }

    public static void noteSection(int sectionIndex) {
        if (!regionActive) return;

        // Section origin in blocks, relative to the camera. Chunk 32 plus local 3 gives 35 << 4 =
        // 560, and a camera at 550.5 makes minX 9.5.
        double minX = ((regionChunkX + LocalSectionIndex.unpackX(sectionIndex)) << 4) - cameraX;
        double minY = ((regionChunkY + LocalSectionIndex.unpackY(sectionIndex)) << 4) - cameraY;
        double minZ = ((regionChunkZ + LocalSectionIndex.unpackZ(sectionIndex)) << 4) - cameraZ;
        sectionVisible = boxInside(minX, minY, minZ, minX + 16.0, minY + 16.0, minZ + 16.0);
    }

    /** The batch the current section may write to for the scope pass, or null to leave it out. */
    public static MultiDrawBatch scopeBatchForSection() {
        return regionActive && sectionVisible ? scopeBatch : null;
    }

    /** The scope batch if the given batch is the current region's source batch, otherwise the given batch. */
    public static MultiDrawBatch scopeBatchFor(MultiDrawBatch drawn) {
        return drawn == sourceBatch && scopeBatch != null ? scopeBatch : drawn;
    }

    /** True unless the box lies wholly behind one of the four planes. */
    private static boolean boxInside(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        for (int i = 0; i < 16; i += 4) {
            // Only the corner furthest along each normal is tested. A box outside the view may
            // still pass, but a box partly in front of every plane is never dropped.
            float a = planes[i], b = planes[i + 1], c = planes[i + 2], d = planes[i + 3];
            // Distance to the corner lying furthest along the normal.
            double distance = a * (a >= 0.0f ? maxX : minX)
                    + b * (b >= 0.0f ? maxY : minY)
                    + c * (c >= 0.0f ? maxZ : minZ)
                    + d;
            // A box touching a plane, at distance 0, still counts as inside.
            if (distance < 0.0) return false;
        }
        return true;
    }
}
