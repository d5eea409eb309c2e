// Stand-in for TaCZ's com.tacz.guns.api.item.builder.GunItemBuilder: builds a gun stack from its id and attachments.
package com.tacz.guns.api.item.builder;

import java.util.EnumMap;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps one attachment id per slot (a repeat replaces it), and forceBuild installs each one on a
 * new gun stack. The id and ammo setters drop their values, unlike TaCZ's builder.
 */
public final class GunItemBuilder {
    private final EnumMap<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        // The stand-in has one gun.
        return this;
    }

    public GunItemBuilder setAmmoCount(int count) {
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachmentId) {
        attachments.put(type, attachmentId);
        return this;
    }

    // Builds TaCZ's gun item with its attachments installed; ammunition is not modelled.
    public ItemStack forceBuild(HolderLookup.Provider provider) {
        ItemStack gun = new ItemStack(ModernKineticGunItem.INSTANCE);
        attachments.forEach((type, id) -> {
            ItemStack attachment = new ItemStack(AttachmentItem.INSTANCE);
            AttachmentItem.INSTANCE.setAttachmentId(attachment, id);
            ModernKineticGunItem.INSTANCE.installAttachment(provider, gun, attachment);
        });
        return gun;
    }
}
