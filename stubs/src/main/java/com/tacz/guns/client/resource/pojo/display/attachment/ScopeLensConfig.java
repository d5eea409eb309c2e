// Stand-in for TaCZ's com.tacz.guns.client.resource.pojo.display.attachment.ScopeLensConfig: an optic's lens
// effects, read from its display json.
package com.tacz.guns.client.resource.pojo.display.attachment;

import com.google.gson.annotations.SerializedName;
import com.tacz.guns.client.renderer.scope.ScopeVisionMode;

public class ScopeLensConfig {
    @SerializedName("vision_mode")
    private ScopeVisionMode visionMode = ScopeVisionMode.NORMAL;
    @SerializedName("vision_gain")
    private float visionGain = 3.0f;
    @SerializedName("vision_noise")
    private float visionNoise = 0.025f;

    public ScopeVisionMode getVisionMode() {
        return visionMode;
    }

    public float getVisionGain() {
        return visionGain;
    }

    public float getVisionNoise() {
        return visionNoise;
    }
}
