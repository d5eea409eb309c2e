// Stand-in for TaCZ's com.tacz.guns.client.event.FirstPersonRenderGunEvent: draws the held gun in first person.
package com.tacz.guns.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.world.item.ItemStack;

public class FirstPersonRenderGunEvent {
    // Moves the gun from its idle view toward its aiming view by aimingProgress; the view nodes come with the
    // game's gun models.
    private static void applyFirstPersonPositioningTransform(PoseStack poseStack, BedrockGunModel model,
                                                             ItemStack currentGunItem, float aimingProgress,
                                                             float refitScreenOpeningProgress) {
    }
}
