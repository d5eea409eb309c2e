// Stand-in for TaCZ's com.tacz.guns.client.model.BedrockAttachmentModel: an attachment's model; in first person a
// scope or sight writes its oculars into the stencil buffer (ref i + 1 for ocular i) and draws the lens contents
// (ocular mask, division) through it, in TaCZ's order.
package com.tacz.guns.client.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

public class BedrockAttachmentModel {
    // Filled by the model loader: the root bones, and the node paths (root to node) of the named nodes.
    protected final List<BedrockPart> parts = new ArrayList<>();
    protected final List<List<BedrockPart>> ocularNodePaths = new ArrayList<>();
    protected final List<Boolean> isScopeOcular = new ArrayList<>();
    protected final List<List<BedrockPart>> divisionNodePaths = new ArrayList<>();
    protected @Nullable List<BedrockPart> scopeBodyPath;
    protected @Nullable List<BedrockPart> ocularRingPath;
    private boolean isScope;
    private boolean isSight;

    public void setIsScope(boolean isScope) {
        this.isScope = isScope;
    }

    public void setIsSight(boolean isSight) {
        this.isSight = isSight;
    }

    public boolean isScope() {
        return isScope;
    }

    public boolean isSight() {
        return isSight;
    }

    public void render(@Nullable ItemStack attachmentItem, ItemStack currentGunItem, PoseStack matrixStack,
                       ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        if (transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || transformType == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            if (isScope && isSight) {
                renderBoth(matrixStack, transformType, renderType, light, overlay);
            } else if (isScope) {
                renderScope(matrixStack, transformType, renderType, light, overlay);
            } else if (isSight) {
                renderSight(matrixStack, transformType, renderType, light, overlay);
            }
        } else {
            if (scopeBodyPath != null) {
                renderTempPart(matrixStack, transformType, renderType, light, overlay, scopeBodyPath);
            }
            if (ocularRingPath != null) {
                renderTempPart(matrixStack, transformType, renderType, light, overlay, ocularRingPath);
            }
        }
        render(matrixStack, transformType, renderType, light, overlay);
    }

    // The rest of the model: the visible root bones.
    public void render(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType, int light,
                       int overlay) {
        for (BedrockPart part : parts) {
            if (part.visible) {
                part.render(matrixStack, transformType, renderType, light, overlay);
            }
        }
    }

    private static Vector3f getBedrockPartCenter(PoseStack poseStack, List<BedrockPart> path) {
        Matrix4f pose = poseStack.last().pose();
        Matrix4f saved = new Matrix4f(pose);
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(poseStack);
        }
        Vector3f center = new Vector3f(pose.m30(), pose.m31(), pose.m32());
        pose.set(saved);
        return center;
    }

    private void renderTempPart(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType,
                                int light, int overlay, List<BedrockPart> path) {
        Matrix4f pose = poseStack.last().pose();
        Matrix4f saved = new Matrix4f(pose);
        for (int i = 0; i < path.size() - 1; i++) {
            path.get(i).translateAndRotateAndScale(poseStack);
        }
        BedrockPart part = path.get(path.size() - 1);
        part.visible = true;
        part.render(poseStack, transformType, renderType, light, overlay);
        part.visible = false;
        pose.set(saved);
    }

    private static void beginStencil() {
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        RenderSystem.stencilMask(0xFF);
        GL11.glClearStencil(0);
        RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, false);
    }

    private static void endStencil() {
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
    }

    private void renderOcularStencil(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                                     int light, int overlay, boolean isScope) {
        if (ocularNodePaths.isEmpty()) {
            return;
        }
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        RenderSystem.stencilMask(0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
        for (int i = ocularNodePaths.size() - 1; i >= 0; i--) {
            if (isScope == isScopeOcular.get(i)) {
                RenderSystem.stencilFunc(GL11.GL_GREATER, i + 1, 0xFF);
                renderTempPart(matrixStack, transformType, renderType, light, overlay, ocularNodePaths.get(i));
            }
        }
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
    }

    private void renderDivisionOnly(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                                    int light, int overlay) {
        if (divisionNodePaths.isEmpty()) {
            return;
        }
        RenderSystem.disableDepthTest();
        for (int i = 0; i < divisionNodePaths.size(); i++) {
            RenderSystem.stencilFunc(GL11.GL_EQUAL, i + 1, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, divisionNodePaths.get(i));
        }
        RenderSystem.enableDepthTest();
    }

    // Inverts a disc (radius 80 x aiming progress) over each ocular: inside it the ocular's ref becomes ~ref and
    // shows the division, around it the ocular mask stays.
    private void renderOcularAndDivision(PoseStack matrixStack, ItemDisplayContext transformType,
                                         RenderType renderType, int light, int overlay, boolean selective) {
        if (ocularNodePaths.isEmpty()) {
            return;
        }
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_INVERT);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        float rad = 80;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null) {
            rad *= IClientPlayerGunOperator.fromLocalPlayer(player)
                    .getClientAimingProgress(mc.getTimer().getGameTimeDeltaPartialTick(true));
        }
        RenderSystem.setShader(GameRenderer::getPositionShader);
        for (int i = 0; i < ocularNodePaths.size(); i++) {
            if (selective && !isScopeOcular.get(i)) {
                continue;
            }
            RenderSystem.stencilFunc(GL11.GL_EQUAL, i + 1, 0xFF);
            Vector3f center = getBedrockPartCenter(matrixStack, ocularNodePaths.get(i));
            float cx = center.x() * 16 * 90;
            float cy = center.y() * 16 * 90;
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN,
                    DefaultVertexFormat.POSITION);
            builder.addVertex(cx, cy, -90.0F);
            for (int j = 0; j <= 90; j++) {
                float angle = j * ((float) Math.PI * 2F) / 90.0F;
                builder.addVertex(cx + Mth.cos(angle) * rad, cy + Mth.sin(angle) * rad, -90.0F);
            }
            BufferUploader.drawWithShader(builder.buildOrThrow());
        }
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        for (int i = 0; i < ocularNodePaths.size() && i < divisionNodePaths.size(); i++) {
            RenderSystem.stencilFunc(GL11.GL_EQUAL, i + 1, 0xFF);
            if (selective && !isScopeOcular.get(i)) {
                renderTempPart(matrixStack, transformType, renderType, light, overlay, divisionNodePaths.get(i));
            } else {
                renderTempPart(matrixStack, transformType, renderType, light, overlay, ocularNodePaths.get(i));
                RenderSystem.stencilFunc(GL11.GL_EQUAL, ~(i + 1) & 0xFF, 0xFF);
                renderTempPart(matrixStack, transformType, renderType, light, overlay, divisionNodePaths.get(i));
            }
        }
    }

    private void renderRingAndStencil(PoseStack matrixStack, ItemDisplayContext transformType,
                                      RenderType renderType, int light, int overlay, boolean scopeOculars) {
        beginStencil();
        if (ocularRingPath != null) {
            RenderSystem.stencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
            RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, ocularRingPath);
        }
        renderOcularStencil(matrixStack, transformType, renderType, light, overlay, scopeOculars);
        if (scopeBodyPath != null) {
            RenderSystem.stencilFunc(GL11.GL_EQUAL, 0, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, scopeBodyPath);
        }
    }

    private void renderBoth(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                            int light, int overlay) {
        renderRingAndStencil(matrixStack, transformType, renderType, light, overlay, true);
        renderOcularStencil(matrixStack, transformType, renderType, light, overlay, false);
        renderOcularAndDivision(matrixStack, transformType, renderType, light, overlay, true);
        endStencil();
    }

    private void renderScope(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                             int light, int overlay) {
        renderRingAndStencil(matrixStack, transformType, renderType, light, overlay, false);
        renderOcularAndDivision(matrixStack, transformType, renderType, light, overlay, false);
        endStencil();
    }

    private void renderSight(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                             int light, int overlay) {
        beginStencil();
        renderOcularStencil(matrixStack, transformType, renderType, light, overlay, false);
        renderDivisionOnly(matrixStack, transformType, renderType, light, overlay);
        endStencil();
        if (scopeBodyPath != null) {
            renderTempPart(matrixStack, transformType, renderType, light, overlay, scopeBodyPath);
        }
    }
}
