// Stand-in for TaCZ's com.tacz.guns.client.renderer.scope.ScopeThermalRenderer: the heat mask of this frame's
// warm entities, drawn into its own colour target.
package com.tacz.guns.client.renderer.scope;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.resource.pojo.display.attachment.ScopeLensConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ScopeThermalRenderer {
    // The scene's one warm entity, a mob-sized body (the yellow box at 40 blocks): its face toward the player.
    private static final float[] WARM = {-0.6F, 1.02F, 0.6F, 2.22F, 40};
    // Created by the thermal pass at the main target's size; null until then.
    private static TextureTarget target;

    private ScopeThermalRenderer() {
    }

    public static boolean isReady(int width, int height) {
        return target != null && target.width == width && target.height == height;
    }

    public static int textureOr(int fallback, int width, int height) {
        return isReady(width, height) ? target.getColorTextureId() : fallback;
    }

    /** In the level pass, while a thermal optic is held: the warm entities in red over black, then the main target again. */
    public static void renderHeat(Matrix4f frustumMatrix, Vec3 eye) {
        if (!thermalOptic()) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (target == null) {
            target = new TextureTarget(main.width, main.height, true, false);
        } else if (!isReady(main.width, main.height)) {
            target.resize(main.width, main.height, false);
        }
        target.setClearColor(0, 0, 0, 0);
        target.clear(false);
        target.bindWrite(true);
        Matrix4f pose = new Matrix4f(frustumMatrix).translate((float) -eye.x, (float) -eye.y, (float) -eye.z);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Vector3f v = new Vector3f();
        for (int i = 0; i < 4; i++) {
            // Wound as the level's box faces: (x0, y0), (x0, y1), (x1, y1), (x1, y0).
            pose.transformPosition(WARM[i < 2 ? 0 : 2], WARM[i == 1 || i == 2 ? 3 : 1], WARM[4], v);
            builder.addVertex(v.x, v.y, v.z).setColor(255, 0, 0, 255);
        }
        BufferUploader.drawWithShader(builder.buildOrThrow());
        main.bindWrite(true);
    }

    private static boolean thermalOptic() {
        LocalPlayer player = Minecraft.getInstance().player;
        ItemStack gun = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        if (!(gun.getItem() instanceof IGun iGun)) {
            return false;
        }
        ItemStack scope = iGun.getAttachment(player.registryAccess(), gun, AttachmentType.SCOPE);
        if (!(scope.getItem() instanceof IAttachment attachment)) {
            return false;
        }
        ScopeLensConfig lens = TimelessAPI.getClientAttachmentIndex(attachment.getAttachmentId(scope))
                .map(index -> index.getAttachmentModel().getScopeLensConfig()).orElse(null);
        return lens != null && lens.getVisionMode().isThermal();
    }
}
