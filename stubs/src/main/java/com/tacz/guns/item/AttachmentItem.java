// Stand-in for TaCZ's com.tacz.guns.item.AttachmentItem: an attachment item; each stack keeps its id and zoom number.
package com.tacz.guns.item;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.tacz.guns.api.item.IAttachment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AttachmentItem extends Item implements IAttachment {
    public static final AttachmentItem INSTANCE = new AttachmentItem();
    /**
     * Keyed by the stack object: a copied stack has no id here (null), unlike TaCZ, which keeps
     * the id in the stack's data.
     */
    private final Map<ItemStack, ResourceLocation> ids = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<ItemStack, Integer> zoomNumbers = Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentItem() {
        super(new Properties());
    }

    @Override
    public ResourceLocation getAttachmentId(ItemStack attachmentStack) {
        return ids.get(attachmentStack);
    }

    public void setAttachmentId(ItemStack attachmentStack, ResourceLocation id) {
        ids.put(attachmentStack, id);
    }

    @Override
    public int getZoomNumber(ItemStack attachmentStack) {
        return zoomNumbers.getOrDefault(attachmentStack, 0);
    }

    @Override
    public void setZoomNumber(ItemStack attachmentStack, int zoomNumber) {
        zoomNumbers.put(attachmentStack, zoomNumber);
    }
}
