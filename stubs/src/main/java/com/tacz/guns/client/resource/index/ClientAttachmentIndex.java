// Stand-in for TaCZ's com.tacz.guns.client.resource.index.ClientAttachmentIndex: an attachment's client data.
package com.tacz.guns.client.resource.index;

import com.tacz.guns.client.model.BedrockAttachmentModel;

public class ClientAttachmentIndex {
    // The zoom of each zoom number; null for no zoom.
    private final float[] zoom;
    private final boolean isScope;
    private final BedrockAttachmentModel attachmentModel;

    public ClientAttachmentIndex(float[] zoom, boolean isScope, BedrockAttachmentModel attachmentModel) {
        this.zoom = zoom;
        this.isScope = isScope;
        this.attachmentModel = attachmentModel;
    }

    public float[] getZoom() {
        return zoom;
    }

    public boolean isScope() {
        return isScope;
    }

    public BedrockAttachmentModel getAttachmentModel() {
        return attachmentModel;
    }
}
