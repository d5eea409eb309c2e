// Stand-in for TaCZ's com.tacz.guns.client.resource.index.ClientAttachmentIndex: an attachment's client data.
package com.tacz.guns.client.resource.index;

public class ClientAttachmentIndex {
    // The zoom of each zoom number; null for no zoom.
    private float[] zoom;
    private boolean isScope;

    public float[] getZoom() {
        return zoom;
    }

    public boolean isScope() {
        return isScope;
    }
}
