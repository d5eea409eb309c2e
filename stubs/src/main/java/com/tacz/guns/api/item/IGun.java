// Stand-in for TaCZ's com.tacz.guns.api.item.IGun: a gun item and its installed attachments.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    ItemStack getAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type);

    void installAttachment(HolderLookup.Provider provider, ItemStack gun, ItemStack attachment);
}
