// Stand-in for TaCZ's com.tacz.guns.api.item.IAttachment: an attachment item (a scope keeps its zoom number).
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAttachment {
    ResourceLocation getAttachmentId(ItemStack attachmentStack);

    int getZoomNumber(ItemStack attachmentStack);

    void setZoomNumber(ItemStack attachmentStack, int zoomNumber);
}
