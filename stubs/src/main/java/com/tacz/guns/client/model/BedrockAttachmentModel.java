// Stand-in for TaCZ's com.tacz.guns.client.model.BedrockAttachmentModel: an attachment's model; in first person a
// scope or sight writes its oculars into the stencil buffer (ref i + 1 for ocular i) and draws the lens contents
// (ocular mask, division) through it, in TaCZ's order. A scope's aperture opens with aiming: a disc over the ocular
// inverts its ref (to ~(i + 1)), where the division shows; the rest of the ocular stays dark.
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
import com.tacz.guns.client.resource.pojo.display.attachment.ScopeLensConfig;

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

/**
 * Draws an optic attachment, then every root part in parts. In a first-person hand a scope or
 * sight goes through a stencil pass; in other views the body and ring are drawn plainly. For a
 * sight, ocular i writes ref i + 1 wherever the stored value is lower, and division i then draws,
 * depth test off, only where the stencil equals i + 1. For a scope, the ring draws before the
 * oculars are marked and the body draws only where the stencil is still 0. A fan disc of the
 * ocular's radius times aiming progress then inverts ref 1 to 254, so the ocular shows where 1
 * remains and the division shows where 254 is. Half aimed, the disc has half the lens radius, so
 * the reticle fills the central half and the rim stays dark.
 */
public class BedrockAttachmentModel {
    // Filled by the model loader: the root bones, and the node paths (root to node) of the named nodes.
    protected final List<BedrockPart> parts = new ArrayList<>();
    protected final List<List<BedrockPart>> ocularNodePaths = new ArrayList<>();
    protected final List<List<BedrockPart>> divisionNodePaths = new ArrayList<>();
    protected @Nullable List<BedrockPart> scopeBodyPath;
    protected @Nullable List<BedrockPart> ocularRingPath;
    private @Nullable ScopeLensConfig scopeLensConfig;
    private boolean isScope;
    private boolean isSight;

    public void setScopeLensConfig(@Nullable ScopeLensConfig config) {
        scopeLensConfig = config;
    }

    /** The optic's lens effects from its display file; null for none. */
    public @Nullable ScopeLensConfig getScopeLensConfig() {
        return scopeLensConfig;
    }

    public void render(@Nullable ItemStack attachmentItem, ItemStack currentGunItem, PoseStack matrixStack,
                       ItemDisplayContext transformType, RenderType renderType, int light, int overlay) {
        if (transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || transformType == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            if (isScope) {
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
        for (BedrockPart part : parts) {
            part.render(matrixStack, transformType, renderType, light, overlay);
        }
    }

    /** The pose at the end of a node path, left on a pushed pose. */
    private static Matrix4f pushPath(PoseStack poseStack, List<BedrockPart> path) {
        poseStack.pushPose();
        for (BedrockPart part : path) {
            part.translateAndRotateAndScale(poseStack);
        }
        return poseStack.last().pose();
    }

    private void renderTempPart(PoseStack poseStack, ItemDisplayContext transformType, RenderType renderType,
                                int light, int overlay, List<BedrockPart> path) {
        pushPath(poseStack, path.subList(0, path.size() - 1));
        BedrockPart part = path.get(path.size() - 1);
        part.visible = true;
        part.render(poseStack, transformType, renderType, light, overlay);
        part.visible = false;
        poseStack.popPose();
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
                                     int light, int overlay) {
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        RenderSystem.stencilMask(0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
        for (int i = ocularNodePaths.size() - 1; i >= 0; i--) {
            RenderSystem.stencilFunc(GL11.GL_GREATER, i + 1, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, ocularNodePaths.get(i));
        }
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
    }

    private void renderDivisionOnly(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                                    int light, int overlay) {
        RenderSystem.disableDepthTest();
        for (int i = 0; i < divisionNodePaths.size(); i++) {
            RenderSystem.stencilFunc(GL11.GL_EQUAL, i + 1, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, divisionNodePaths.get(i));
        }
        RenderSystem.enableDepthTest();
    }

    private void renderOcularAndDivision(PoseStack matrixStack, ItemDisplayContext transformType,
                                         RenderType renderType, int light, int overlay) {
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_INVERT);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.depthMask(false);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        float open = player == null ? 0.0F : IClientPlayerGunOperator.fromLocalPlayer(player)
                .getClientAimingProgress(mc.getTimer().getGameTimeDeltaPartialTick(true));
        RenderSystem.setShader(GameRenderer::getPositionShader);
        for (int i = 0; i < ocularNodePaths.size(); i++) {
            RenderSystem.stencilFunc(GL11.GL_EQUAL, i + 1, 0xFF);
            List<BedrockPart> path = ocularNodePaths.get(i);
            Matrix4f pose = pushPath(matrixStack, path);
            float rad = path.get(path.size() - 1).radius() * open;
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN,
                    DefaultVertexFormat.POSITION);
            Vector3f v = pose.transformPosition(new Vector3f());
            builder.addVertex(v.x, v.y, v.z);
            for (int j = 0; j <= 90; j++) {
                float angle = j * ((float) Math.PI * 2F) / 90.0F;
                pose.transformPosition(Mth.cos(angle) * rad, Mth.sin(angle) * rad, 0.0F, v);
                builder.addVertex(v.x, v.y, v.z);
            }
            matrixStack.popPose();
            BufferUploader.drawWithShader(builder.buildOrThrow());
        }
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        for (int i = 0; i < ocularNodePaths.size() && i < divisionNodePaths.size(); i++) {
            RenderSystem.stencilFunc(GL11.GL_EQUAL, i + 1, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, ocularNodePaths.get(i));
            RenderSystem.stencilFunc(GL11.GL_EQUAL, ~(i + 1) & 0xFF, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, divisionNodePaths.get(i));
        }
    }

    private void renderScope(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                             int light, int overlay) {
        beginStencil();
        if (ocularRingPath != null) {
            RenderSystem.stencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, ocularRingPath);
        }
        renderOcularStencil(matrixStack, transformType, renderType, light, overlay);
        if (scopeBodyPath != null) {
            RenderSystem.stencilFunc(GL11.GL_EQUAL, 0, 0xFF);
            renderTempPart(matrixStack, transformType, renderType, light, overlay, scopeBodyPath);
        }
        renderOcularAndDivision(matrixStack, transformType, renderType, light, overlay);
        endStencil();
    }

    private void renderSight(PoseStack matrixStack, ItemDisplayContext transformType, RenderType renderType,
                             int light, int overlay) {
        beginStencil();
        renderOcularStencil(matrixStack, transformType, renderType, light, overlay);
        renderDivisionOnly(matrixStack, transformType, renderType, light, overlay);
        endStencil();
        if (scopeBodyPath != null) {
            renderTempPart(matrixStack, transformType, renderType, light, overlay, scopeBodyPath);
        }
    }

    /** Builds an optic: the eyepiece (ocular), its division (reticle), ring and body; sights have no ring. */
    public static BedrockAttachmentModel optic(boolean scope, BedrockPart ocular, BedrockPart division,
                                               @Nullable BedrockPart ring, BedrockPart body) {
        BedrockAttachmentModel model = new BedrockAttachmentModel();
        model.isScope = scope;
        model.isSight = !scope;
        for (BedrockPart part : new BedrockPart[]{ocular, division, ring, body}) {
            if (part != null) {
                part.visible = false;
            }
        }
        model.ocularNodePaths.add(List.of(ocular));
        model.divisionNodePaths.add(List.of(division));
        model.ocularRingPath = ring == null ? null : List.of(ring);
        model.scopeBodyPath = List.of(body);
        return model;
    }
}
