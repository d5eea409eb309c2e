// Stand-in for TaCZ's com.tacz.guns.client.event.FirstPersonRenderGunEvent: draws the held gun in first person.
package com.tacz.guns.client.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.opengl.GL11;

public class FirstPersonRenderGunEvent {
    /** Where the gun rests from the aiming view when not aimed, in blocks (right, down, forward). */
    private static final float IDLE_X = 0.09F;
    private static final float IDLE_Y = -0.06F;
    private static final float IDLE_Z = -0.03F;
    private static final BedrockGunModel GUN_MODEL = new BedrockGunModel();

    /** TaCZ's RenderHandEvent listener: replaces the hand with the held gun. */
    public static void onRenderHand(PoseStack poseStack, float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        ItemStack gunItem = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        if (!(gunItem.getItem() instanceof IGun)) {
            return;
        }
        float aimingProgress = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(partialTick);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.pushPose();
        applyFirstPersonPositioningTransform(poseStack, GUN_MODEL, gunItem, aimingProgress, 0.0F);
        GUN_MODEL.render(player.registryAccess(), poseStack, gunItem, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, 0xF000F0, 0);
        poseStack.popPose();
    }

    // Moves the gun from its idle view toward its aiming view by aimingProgress: aimed, the optic's eyepiece sits on
    // the view axis at the screen centre.
    private static void applyFirstPersonPositioningTransform(PoseStack poseStack, BedrockGunModel model,
                                                             ItemStack currentGunItem, float aimingProgress,
                                                             float refitScreenOpeningProgress) {
        float idle = 1.0F - aimingProgress;
        poseStack.translate(IDLE_X * idle, IDLE_Y * idle, IDLE_Z * idle);
    }
}
