// Stand-in for TaCZ's com.tacz.guns.item.ModernKineticGunItem: the gun item; each stack keeps its installed optic.
package com.tacz.guns.item;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public static final ModernKineticGunItem INSTANCE = new ModernKineticGunItem();
    private final Map<ItemStack, ItemStack> scopes = Collections.synchronizedMap(new WeakHashMap<>());

    private ModernKineticGunItem() {
        super(new Properties());
    }

    /**
     * The type is ignored: any type gives the one installed attachment, where TaCZ keeps a slot
     * per attachment type.
     */
    @Override
    public ItemStack getAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type) {
        return scopes.getOrDefault(gun, ItemStack.EMPTY);
    }

    @Override
    public void installAttachment(HolderLookup.Provider provider, ItemStack gun, ItemStack attachment) {
        scopes.put(gun, attachment);
    }
}
