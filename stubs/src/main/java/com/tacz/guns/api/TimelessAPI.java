// Stand-in for TaCZ's com.tacz.guns.api.TimelessAPI: looks up the loaded gun pack indexes.
package com.tacz.guns.api;

import java.util.Optional;

import com.tacz.guns.client.resource.index.ClientAttachmentIndex;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    // Client attachment indexes come from the game's gun packs; none are loaded yet.
    public static Optional<ClientAttachmentIndex> getClientAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.empty();
    }
}
