// Stand-in for Iris's net.irisshaders.iris.api.v0.IrisApiConfig: the shader on/off switch.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public class IrisApiConfig {
    public boolean areShadersEnabled() {
        return Iris.areShadersEnabled();
    }

    public void setShadersEnabledAndApply(boolean enabled) {
        Iris.setShadersEnabled(enabled);
    }
}
