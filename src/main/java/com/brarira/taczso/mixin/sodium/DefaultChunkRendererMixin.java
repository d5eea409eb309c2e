/*
 * Mirrors Sodium's terrain draw commands into a second, in-scope batch during chunk rendering.
 * Each render call first hands the projection, model-view and camera position to
 * ScopeSectionCuller and brackets the call with TerrainCheck. While a scope pass is active, the
 * batch-filled check is forced to refill. Each fillCommandBuffer call first names its batch and
 * region to the culler. Then, for each section, the culler is told the section index before that
 * section's draw commands are added to both the pass batch and, when one exists, the section's
 * in-scope batch.
 */
package com.brarira.taczso.mixin.sodium;

import com.brarira.taczso.compat.sodium.ScopeSectionCuller;
import com.brarira.taczso.inline.TerrainCheck;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a scope-only view of the terrain pass. As each section's draw commands are
 * added to the pass batch, they are also added to an "in-scope" batch maintained
 * by {@link ScopeSectionCuller}.
 */
@Mixin(value = DefaultChunkRenderer.class, remap = false)
public abstract class DefaultChunkRendererMixin {

    /**
     * Runs at the head of render, so the culler has its matrices and camera before any region's
     * command buffer is filled.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void taczso$beginPass(ChunkRenderMatrices matrices, CommandList commandList,
                                 ChunkRenderListIterable renderLists, TerrainRenderPass renderPass,
                                 CameraTransform camera, boolean indexedRenderingEnabled,
                                 CallbackInfo ci) {
        ScopeSectionCuller.beginPass(matrices.projection(), matrices.modelView(),
                camera.x, camera.y, camera.z);
        // Begins TerrainCheck's pass here; the RETURN injection below ends it, so the two calls
        // bracket the whole render call.
        TerrainCheck.beginPass();
    }

    /**
     * Fires only on a normal return from render.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void taczso$endPass(CallbackInfo ci) {
        TerrainCheck.endPass();
    }

    /**
     * While a scope pass is active, a filled batch is cleared so that it is filled
     * again and the in-scope batch gets populated alongside it.
     */
    @Redirect(method = "render",
            at = @At(value = "FIELD",
                    target = "Lnet/caffeinemc/mods/sodium/client/gl/device/MultiDrawBatch;isFilled:Z",
                    opcode = Opcodes.GETFIELD))
    private boolean taczso$refillForScope(MultiDrawBatch batch) {
        // A batch filled by an earlier call would normally be drawn as is, skipping
        // fillCommandBuffer and leaving the in-scope batch empty for this pass.
        if (batch.isFilled && ScopeSectionCuller.passActive()) {
            batch.clear();
        }
        // The field is read again after clear, so render sees the state clear left rather than the
        // stale true.
        return batch.isFilled;
    }

    /**
     * Runs before any section of the region is processed, so the per-section notes and batch
     * lookups below belong to this batch and region.
     */
    @Inject(method = "fillCommandBuffer", at = @At("HEAD"))
    private static void taczso$beginRegion(MultiDrawBatch batch, RenderRegion region,
                                          SectionRenderDataStorage storage, ChunkRenderList renderList,
                                          CameraTransform camera, TerrainRenderPass pass,
                                          boolean useBlockFaceCulling, boolean useIndexedTessellation,
                                          CallbackInfo ci) {
        // The region's chunk coordinates are passed along with the pass batch the culler should
        // mirror.
        ScopeSectionCuller.beginRegion(batch, region.getChunkX(), region.getChunkY(), region.getChunkZ());
    }

    /** Records which section is being filled before its data pointer is read. */
    @Redirect(method = "fillCommandBuffer",
            at = @At(value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/data/SectionRenderDataStorage;getDataPointer(I)J"))
    private static long taczso$noteSection(SectionRenderDataStorage storage, int localSectionIndex) {
        // Noting comes first so the draw-command redirects that follow for this section ask the
        // culler about the right section.
        ScopeSectionCuller.noteSection(localSectionIndex);
        // The original pointer is returned unchanged, so Sodium's own fill is not altered.
        return storage.getDataPointer(localSectionIndex);
    }

    /**
     * The local and shared draw methods both add to the pass batch. Mirror each
     * section's commands into the in-scope batch when it has one.
     */
    @Redirect(method = "fillCommandBuffer",
            at = @At(value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer;addLocalIndexedDrawCommands(Lnet/caffeinemc/mods/sodium/client/gl/device/MultiDrawBatch;JI)V"))
    private static void taczso$addLocalToBoth(MultiDrawBatch batch, long pMeshData, int visibleFaces) {
        // The pass batch always gets the commands first, so the normal view draws exactly what
        // Sodium would have drawn.
        addLocalIndexedDrawCommands(batch, pMeshData, visibleFaces);
        MultiDrawBatch scope = ScopeSectionCuller.scopeBatchForSection();
        // A null result means the noted section has no in-scope batch, so only the pass batch is
        // written.
        if (scope != null) addLocalIndexedDrawCommands(scope, pMeshData, visibleFaces);
    }

    @Redirect(method = "fillCommandBuffer",
            at = @At(value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer;addSharedIndexedDrawCommands(Lnet/caffeinemc/mods/sodium/client/gl/device/MultiDrawBatch;JI)V"))
    private static void taczso$addSharedToBoth(MultiDrawBatch batch, long pMeshData, int visibleFaces) {
        // Same pattern as the local variant: the pass batch first, then the in-scope batch only
        // when the culler returns one.
        addSharedIndexedDrawCommands(batch, pMeshData, visibleFaces);
        MultiDrawBatch scope = ScopeSectionCuller.scopeBatchForSection();
        if (scope != null) addSharedIndexedDrawCommands(scope, pMeshData, visibleFaces);
    }

    /**
     * Mixin binds this stub to Sodium's private static method of the same signature, so the empty
     * body never runs.
     */
    @Shadow
    private static void addLocalIndexedDrawCommands(MultiDrawBatch batch, long pMeshData, int visibleFaces) {
    }

    @Shadow
    private static void addSharedIndexedDrawCommands(MultiDrawBatch batch, long pMeshData, int visibleFaces) {
    }
}
