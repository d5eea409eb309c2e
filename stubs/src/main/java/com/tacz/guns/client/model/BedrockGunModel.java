// Stand-in for TaCZ's com.tacz.guns.client.model.BedrockGunModel: a gun's Bedrock model; draws its body and the
// optic mounted on it. The optic's axis is the model's z axis.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockGunModel {
    // Low and short enough to stay out of the view through the eyepiece.
    private final BedrockPart body = new BedrockPart().box(-0.02F, -0.16F, -0.40F, 0.02F, -0.11F, -0.10F, 70, 60, 50)
            .box(-0.01F, -0.11F, -0.215F, 0.01F, -0.04F, -0.19F, 55, 55, 60);

    public void render(HolderLookup.Provider provider, PoseStack poseStack, ItemStack gunItem,
                       ItemDisplayContext transformType, int light, int overlay) {
        body.render(poseStack, transformType, RenderType.solid(), light, overlay);
        if (!(gunItem.getItem() instanceof IGun gun)) {
            return;
        }
        ItemStack scope = gun.getAttachment(provider, gunItem, AttachmentType.SCOPE);
        if (scope.getItem() instanceof IAttachment attachment) {
            TimelessAPI.getClientAttachmentIndex(attachment.getAttachmentId(scope))
                    .map(ClientAttachmentIndex::getAttachmentModel)
                    .ifPresent(model -> model.render(scope, gunItem, poseStack, transformType, RenderType.solid(), light, overlay));
        }
    }
}
