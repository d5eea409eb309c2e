// Stand-in for TaCZ's com.tacz.guns.api.item.builder.GunItemBuilder: builds a gun stack from its id and attachments.
package com.tacz.guns.api.item.builder;

import java.util.EnumMap;

import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation gunId;
    private int ammoCount;
    private boolean bulletInBarrel;
    private final EnumMap<AttachmentType, ResourceLocation> attachments = new EnumMap<>(AttachmentType.class);

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        gunId = id;
        return this;
    }

    public GunItemBuilder setAmmoCount(int count) {
        ammoCount = Math.max(count, 0);
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        bulletInBarrel = ammoInBarrel;
        return this;
    }

    public GunItemBuilder putAttachment(AttachmentType type, ResourceLocation attachmentId) {
        attachments.put(type, attachmentId);
        return this;
    }

    // Builds on TaCZ's default gun item without checking the gun index; no gun item is registered yet.
    public ItemStack forceBuild(HolderLookup.Provider provider) {
        return ItemStack.EMPTY;
    }
}
