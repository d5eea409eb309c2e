/*
 * Keeps two separate sets of Iris state, one for the normal frame and one for the PiP render, and
 * swaps between them around each isolated level render. At the start of beginLevelRendering it
 * saves the normal flags, lists every shader-visible texture and buffer, snapshots them for
 * PipScopeRenderer, and then restores the PiP flags left by the previous PiP render. At the end of
 * finalizeLevelRendering it snapshots the same list as PiP output, saves the PiP flags and puts
 * the normal flags back. Between those two points, several redirects share one check to drop
 * shadow work. Each isolated begin must be matched by its finalize, because the saved lists and
 * flags live in fields.
 */
package com.brarira.taczso.mixin.iris;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.systems.RenderSystem;
import com.brarira.taczso.PipScopeRenderer;
import com.brarira.taczso.ShaderHistorySnapshot;
import com.brarira.taczso.inline.InlineScopePass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.irisshaders.iris.gl.buffer.ShaderStorageBuffer;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.gl.program.ComputeProgram;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.ClearPass;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Camera;

import org.lwjgl.opengl.GL11;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The pack-shader side of scope isolation, bracketed by {@code beginLevelRendering} and
 * {@code finalizeLevelRendering}:
 *
 * <ol>
 *   <li><b>Capture/restore the shader-visible per-frame state</b> around the PiP render: render
 *       target textures, custom images, shader storage buffers, and the render-target and shadow
 *       flags, so the next normal frame sees the state it left behind.</li>
 *   <li><b>Preserve the shadow inputs</b> during the PiP render by skipping the shadow pass, the
 *       shadow clears and the shadow computes.</li>
 * </ol>
 */
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class IrisRenderingPipelineMixin {

    @Shadow @Final private RenderTargets renderTargets;
    @Shadow @Final private Set<GlImage> customImages;
    @Shadow private ShaderStorageBufferHolder shaderStorageBufferHolder;
    @Shadow private ShadowRenderTargets shadowRenderTargets;
    @Shadow private ImmutableList<ClearPass> shadowClearPasses;
    @Shadow private ImmutableList<ClearPass> shadowClearPassesFull;
    @Shadow @Final private ComputeProgram[] shadowComputes;
    /**
     * References to the textures recorded at begin; the same list is captured again at finalize,
     * so both snapshots cover the same objects in the same order. Set back to null after each
     * restore.
     */
    @Unique private List<ShaderHistorySnapshot.TextureRef> taczso$pipTextures;
    @Unique private List<ShaderHistorySnapshot.BufferRef> taczso$pipBuffers;
    /**
     * A copy of the shadow flip states taken before the PiP render; the clone keeps it from
     * changing while the PiP render alters the live array.
     */
    @Unique private boolean[] taczso$normalShadowFlipped;
    /**
     * Normal-frame render-target flags, saved at begin and written back at finalize.
     */
    @Unique private boolean taczso$normalFullClear;
    @Unique private boolean taczso$normalTranslucentDepthDirty;
    @Unique private boolean taczso$normalHandDepthDirty;
    /**
     * PiP-render flags, saved at finalize and written back at the next isolated begin, so
     * successive PiP renders continue from their own state.
     */
    @Unique private boolean taczso$pipFullClear;
    @Unique private boolean taczso$pipTranslucentDepthDirty;
    @Unique private boolean taczso$pipHandDepthDirty;
    /**
     * False until the first PiP render finishes; until then, a PiP render starts from whatever
     * flags the normal frame left.
     */
    @Unique private boolean taczso$pipTargetFlagsValid;
    /**
     * Only the normal shadow flags are kept, with no PiP set: the PiP render skips shadow work,
     * and finalize always writes the normal values back.
     */
    @Unique private boolean taczso$normalShadowFullClear;
    @Unique private boolean taczso$normalShadowTranslucentDepthDirty;

    /** Publishes the pack-owned depth texture at the start of each level render. */
    @Inject(method = "beginLevelRendering", at = @At("HEAD"))
    private void taczso$publishDepth(CallbackInfo ci) {
        InlineScopePass.setPackDepth(renderTargets.getDepthTexture());
    }

    @Inject(method = "beginLevelRendering", at = @At("HEAD"))
    private void taczso$snapshotBeforePip(CallbackInfo ci) {
        // Outside isolation nothing is recorded, so normal frames run with Iris state left alone.
        if (!PipScopeRenderer.isIsolatingShaderPipeline()) return;
        var targetState = (RenderTargetsAccessor) renderTargets;
        taczso$normalFullClear = targetState.taczso$isFullClearRequired();
        taczso$normalTranslucentDepthDirty = targetState.taczso$isTranslucentDepthDirty();
        taczso$normalHandDepthDirty = targetState.taczso$isHandDepthDirty();
        List<ShaderHistorySnapshot.TextureRef> textures = new ArrayList<>();
        // Both the main and the alt texture of every non-null target are listed. For example, with
        // 3 targets and 2 custom images the list holds 3×2 + 2 depth copies + 2 = 10 references.
        for (int i = 0; i < renderTargets.getRenderTargetCount(); i++) {
            RenderTarget target = renderTargets.get(i);
            if (target == null) continue;
            textures.add(new ShaderHistorySnapshot.TextureRef(
                    target.getMainTexture(), GL11.GL_TEXTURE_2D));
            textures.add(new ShaderHistorySnapshot.TextureRef(
                    target.getAltTexture(), GL11.GL_TEXTURE_2D));
        }
        textures.add(new ShaderHistorySnapshot.TextureRef(
                renderTargets.getDepthTextureNoTranslucents().getTextureId(),
                GL11.GL_TEXTURE_2D));
        textures.add(new ShaderHistorySnapshot.TextureRef(
                renderTargets.getDepthTextureNoHand().getTextureId(),
                GL11.GL_TEXTURE_2D));
        // With no shadow targets, taczso$normalShadowFlipped stays null, and finalize skips the
        // copy back.
        if (shadowRenderTargets != null) {
            var shadowState = (ShadowRenderTargetsAccessor) shadowRenderTargets;
            boolean[] flipped = shadowState.taczso$getFlipped();
            taczso$normalShadowFlipped = flipped.clone();
            taczso$normalShadowFullClear = shadowState.taczso$isFullClearRequired();
            taczso$normalShadowTranslucentDepthDirty =
                    shadowState.taczso$isTranslucentDepthDirty();
        }
        // Custom images keep their own GL target type instead of GL_TEXTURE_2D.
        if (customImages != null) for (GlImage image : customImages) {
            textures.add(new ShaderHistorySnapshot.TextureRef(
                    image.getId(), image.getTarget().getGlType()));
        }
        List<ShaderHistorySnapshot.BufferRef> buffers = new ArrayList<>();
        if (shaderStorageBufferHolder != null) {
            var buffersAccessor = (ShaderStorageBufferHolderAccessor) shaderStorageBufferHolder;
            ShaderStorageBuffer[] shaderBuffers = buffersAccessor.taczso$getBuffers();
            if (shaderBuffers != null) for (ShaderStorageBuffer buffer : shaderBuffers) {
                if (buffer == null) continue;
                buffers.add(new ShaderHistorySnapshot.BufferRef(buffer.getId(), buffer.getSize()));
            }
        }
        taczso$pipTextures = textures;
        taczso$pipBuffers = buffers;
        // The snapshot is taken before the PiP flags are applied and before any PiP drawing, so it
        // holds the normal frame's results.
        PipScopeRenderer.beginShaderHistoryIsolation(
                ShaderHistorySnapshot.capture(textures, buffers));
        // Overwriting the live flags is safe here, because the normal values were already saved
        // above and finalize puts them back.
        if (taczso$pipTargetFlagsValid) {
            // Resume the PiP state produced by earlier passes.
            targetState.taczso$setFullClearRequired(taczso$pipFullClear);
            targetState.taczso$setTranslucentDepthDirty(taczso$pipTranslucentDepthDirty);
            targetState.taczso$setHandDepthDirty(taczso$pipHandDepthDirty);
        }
    }

    @Redirect(method = "renderShadows",
            at = @At(value = "INVOKE",
                    target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;"
                            + "renderShadows(Lnet/irisshaders/iris/mixin/LevelRendererAccessor;"
                            + "Lnet/minecraft/client/Camera;)V"))
    private void taczso$skipPipShadowPass(ShadowRenderer renderer,
            LevelRendererAccessor levelRenderer, Camera camera) {
        // Shadow work is skipped only while isolating and only when shadowRenderTargets is
        // non-null; otherwise the original call runs.
        if (taczso$skipsPipShadowWork()) return;
        renderer.renderShadows(levelRenderer, camera);
    }

    @Unique
    private boolean taczso$skipsPipShadowWork() {
        // The single check shared by the shadow pass, clear, clear-pass and compute redirects, so
        // they are always skipped together.
        return PipScopeRenderer.isIsolatingShaderPipeline() && shadowRenderTargets != null;
    }

    /** Skips the frame-start clear while the PiP render keeps the shadow data. */
    @Redirect(method = "beginLevelRendering",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderSystem;clear(IZ)V"))
    private void taczso$keepShadowDepth(int mask, boolean checkError) {
        // With no ordinal, this redirect applies to every RenderSystem.clear(int, boolean) call in
        // beginLevelRendering.
        if (taczso$skipsPipShadowWork()) return;
        RenderSystem.clear(mask, checkError);
    }

    /** Replaces the shadow clear passes with an empty list while the PiP render keeps the shadow data. */
    @Redirect(method = "beginLevelRendering",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                            + "shadowClearPasses:Lcom/google/common/collect/ImmutableList;"))
    private ImmutableList<ClearPass> taczso$keepShadowColor(IrisRenderingPipeline self) {
        // An empty list turns any loop over the clear passes into a no-op, and the field itself is
        // left unchanged.
        return taczso$skipsPipShadowWork() ? ImmutableList.of() : shadowClearPasses;
    }

    @Redirect(method = "beginLevelRendering",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                            + "shadowClearPassesFull:Lcom/google/common/collect/ImmutableList;"))
    private ImmutableList<ClearPass> taczso$keepShadowColorFull(IrisRenderingPipeline self) {
        // The full-clear list is emptied too, so neither clear path touches shadow color while
        // isolating.
        return taczso$skipsPipShadowWork() ? ImmutableList.of() : shadowClearPassesFull;
    }

    /** Skips the shadow computes while the PiP render keeps the shadow data. */
    @Redirect(method = "beginLevelRendering",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                            + "shadowComputes:[Lnet/irisshaders/iris/gl/program/ComputeProgram;"))
    private ComputeProgram[] taczso$skipShadowComputes(IrisRenderingPipeline self) {
        // A new zero-length array makes the compute loop do nothing, and the shadowComputes field
        // keeps its programs for later frames.
        return taczso$skipsPipShadowWork() ? new ComputeProgram[0] : shadowComputes;
    }

    /** Cancels the hand pass during the PiP render so it leaves the main depth history alone. */
    @Inject(method = "beginHand", at = @At("HEAD"), cancellable = true)
    private void taczso$preserveCenterDepthHistory(CallbackInfo ci) {
        if (PipScopeRenderer.isIsolatingShaderPipeline()) ci.cancel();
    }

    @Inject(method = "finalizeLevelRendering", at = @At("HEAD"))
    private void taczso$probeLensClearance(CallbackInfo ci) {
        // Runs at the start of every finalize, whether or not the pipeline is being isolated.
        PipScopeRenderer.probeLensClearance();
    }

    @Inject(method = "finalizeLevelRendering", at = @At("RETURN"))
    private void taczso$restoreAfterPip(CallbackInfo ci) {
        if (!PipScopeRenderer.isIsolatingShaderPipeline()) return;
        // Taken before any flag is switched back, so it records the PiP render's output for the
        // same textures and buffers listed at begin.
        ShaderHistorySnapshot pipSnapshot =
                ShaderHistorySnapshot.capture(taczso$pipTextures, taczso$pipBuffers);
        var targetState = (RenderTargetsAccessor) renderTargets;
        taczso$pipFullClear = targetState.taczso$isFullClearRequired();
        taczso$pipTranslucentDepthDirty = targetState.taczso$isTranslucentDepthDirty();
        taczso$pipHandDepthDirty = targetState.taczso$isHandDepthDirty();
        // From now on, later isolated begins resume these PiP flags instead of the normal ones.
        taczso$pipTargetFlagsValid = true;
        targetState.taczso$setFullClearRequired(taczso$normalFullClear);
        targetState.taczso$setTranslucentDepthDirty(taczso$normalTranslucentDepthDirty);
        targetState.taczso$setHandDepthDirty(taczso$normalHandDepthDirty);
        if (shadowRenderTargets != null) {
            var shadowState = (ShadowRenderTargetsAccessor) shadowRenderTargets;
            boolean[] flipped = shadowState.taczso$getFlipped();
            // The flip states are copied into the live array only if its length still matches the
            // saved copy; otherwise the flips are left as the PiP render set them.
            if (taczso$normalShadowFlipped != null
                    && flipped.length == taczso$normalShadowFlipped.length) {
                System.arraycopy(taczso$normalShadowFlipped, 0, flipped, 0, flipped.length);
            }
            shadowState.taczso$setFullClearRequired(taczso$normalShadowFullClear);
            shadowState.taczso$setTranslucentDepthDirty(
                    taczso$normalShadowTranslucentDepthDirty);
        }
        // Cleared so a later begin without shadow targets cannot restore this old copy.
        taczso$normalShadowFlipped = null;
        taczso$pipTextures = null;
        taczso$pipBuffers = null;
        // Called last, once all Iris state is back to the normal frame's.
        PipScopeRenderer.finishShaderHistoryIsolation(pipSnapshot);
    }
}
