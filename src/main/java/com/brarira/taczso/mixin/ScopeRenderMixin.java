/*
 * Hooks TaCZ's optic render at two points. For scopes, right after the second stencilOp call in
 * renderOcularAndDivision, each ocular's pose is rebuilt by replaying its node path on the pose
 * stack. Its centre and radius then feed the inline pass, followed by the mask capture, the lens
 * and vision draws and the glass setup for the first ocular, and the glass is applied when the
 * method returns. For sights, renderDivisionOnly first measures the window's screen rectangle and
 * applies the glass on return. The static arrays are scratch space reused by every call.
 */
package com.brarira.taczso.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.taczso.PipScopeRenderer;
import com.brarira.taczso.glass.ScopeGlass;
import com.brarira.taczso.inline.InlineScopePass;
import com.brarira.taczso.vision.ScopeVision;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.pojo.display.attachment.ScopeLensConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * TaCZ's optic render. Scopes: once the aperture stencil (ref ~(i + 1) for ocular i) is written,
 * each lens is recorded and measured, the mask is captured, the FAKE/REAL image and the vision mode
 * are drawn into it and the glass is prepared; the glass is drawn after the division. Sights: the
 * window is noted and gets its glass around the division.
 */
@Mixin(value = BedrockAttachmentModel.class, remap = false)
public abstract class ScopeRenderMixin {
    /**
     * Oculars past this count are ignored, because taczso$refs has this many slots.
     */
    @Unique
    private static final int TACZSO_MAX_OCULARS = 8;
    /**
     * Stencil refs, one per ocular. They are filled in the first loop and read by captureMask,
     * drawLens and ScopeVision.apply, so those calls must come after that loop.
     */
    @Unique
    private static final int[] taczso$refs = new int[TACZSO_MAX_OCULARS];
    /**
     * Output buffer for projectLens. Only index 2 is read here, and only when projectLens returns
     * true.
     */
    @Unique
    private static final float[] taczso$lens = new float[4];

    /**
     * One node path per ocular, running from the root part to the ocular part. The last part
     * supplies the radius and the window mesh.
     */
    @Shadow
    @Final
    protected List<List<BedrockPart>> ocularNodePaths;

    @Shadow
    public abstract ScopeLensConfig getScopeLensConfig();

    @Inject(method = "renderOcularAndDivision", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;stencilOp(III)V", ordinal = 1, shift = At.Shift.AFTER),
            remap = false)
    private void taczso$lensWritten(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType,
                                    int light, int overlay, CallbackInfo ci) {
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        Matrix4f modelView = RenderSystem.getModelViewMatrix();
        int count = Math.min(ocularNodePaths.size(), TACZSO_MAX_OCULARS);
        Vector3f first = null;
        float firstRadius = 0;
        for (int i = 0; i < count; i++) {
            List<BedrockPart> path = ocularNodePaths.get(i);
            Matrix4f pose = taczso$pose(poseStack, path);
            Vector3f center = pose.transformPosition(new Vector3f());
            // The radius is carried as a direction along x, so translation is dropped and only the
            // pose's scale and rotation count. For example, a part radius of 0.5 under a uniform
            // scale of 2 gives 1.0.
            float radius = pose.transformDirection(new Vector3f(path.get(path.size() - 1).radius(), 0, 0)).length();
            // A key for each ocular of each optic. For example, optic key 3 and ocular 1 give 31 *
            // 3 + 1 = 94.
            InlineScopePass.recordLens(31 * PipScopeRenderer.getOpticKey() + i, center.x, center.y, center.z, radius,
                    0, 0, 0, 0, projection, modelView);
            if (InlineScopePass.projectLens(center.x, center.y, center.z, radius, 0, 0, 0, 0, projection, modelView,
                    taczso$lens)) {
                // The centre is copied because transformPosition overwrites its argument, and
                // center may still be kept as first. Camera-space z is negative in front of the
                // eye, so negating it gives a positive distance.
                InlineScopePass.noteEyepiece(-modelView.transformPosition(new Vector3f(center)).z, taczso$lens[2]);
            }
            // Ocular 0 gets ~1 & 0xFF = 254, ocular 1 gets 253, and so on, matching the stencil
            // refs TaCZ wrote for the apertures.
            taczso$refs[i] = ~(i + 1) & 0xFF;
            if (first == null) {
                first = center;
                firstRadius = radius;
            }
        }
        // This is reached only when count is 0. In that case nothing is captured or drawn, and no
        // glass is prepared.
        if (first == null) {
            return;
        }
        InlineScopePass.captureMask(taczso$refs, count);
        ScopeVision.setOptic(getScopeLensConfig());
        for (int i = 0; i < count; i++) {
            PipScopeRenderer.drawLens(taczso$refs[i]);
            ScopeVision.apply(taczso$refs[i]);
        }
        // One glass is prepared at a time: the main eyepiece's.
        ScopeGlass.prepareScope(taczso$refs[0], first.x, first.y, first.z, firstRadius, 0, 0, 0, 0,
                projection, modelView);
    }

    @Inject(method = "renderOcularAndDivision", at = @At("RETURN"), remap = false)
    private void taczso$scopeDrawn(CallbackInfo ci) {
        ScopeGlass.apply();
    }

    @Inject(method = "renderDivisionOnly", at = @At("HEAD"), remap = false)
    private void taczso$sightWindow(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType,
                                    int light, int overlay, CallbackInfo ci) {
        float aiming = PipScopeRenderer.getAimingProgress();
        InlineScopePass.noteSight(aiming);
        if (ocularNodePaths.isEmpty()) {
            return;
        }
        // The window's screen rectangle, from its mesh.
        List<BedrockPart> path = ocularNodePaths.get(0);
        // Projection × model-view × node pose, so each mesh-local vertex goes straight to clip
        // space.
        Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix())
                .mul(taczso$pose(poseStack, path));
        var main = Minecraft.getInstance().getMainRenderTarget();
        // The bounds start inverted, so the first vertex sets all four.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        Vector4f v = new Vector4f();
        for (float[] quad : path.get(path.size() - 1).quads) {
            // Each quad holds 12 floats: four vertices of x, y, z.
            for (int k = 0; k < 12; k += 3) {
                mvp.transform(v.set(quad[k], quad[k + 1], quad[k + 2], 1.0F));
                // Perspective divide, then NDC [-1, 1] to pixels. For example, NDC 0 with width
                // 320 gives x = 160.
                float x = (v.x / v.w * 0.5F + 0.5F) * main.width;
                float y = (v.y / v.w * 0.5F + 0.5F) * main.height;
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
            }
        }
        ScopeGlass.prepareSight(1, x0, y0, x1, y1, true, aiming);
    }

    @Inject(method = "renderDivisionOnly", at = @At("RETURN"), remap = false)
    private void taczso$sightDrawn(CallbackInfo ci) {
        ScopeGlass.apply();
    }

    /** The pose at the end of a node path. */
    @Unique
    private static Matrix4f taczso$pose(PoseStack poseStack, List<BedrockPart> path) {
        poseStack.pushPose();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(poseStack);
        }
        // A copy, because the stack entry is discarded by popPose on the next line.
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();
        return pose;
    }
}
