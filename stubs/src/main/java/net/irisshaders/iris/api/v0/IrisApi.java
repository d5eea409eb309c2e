// Stand-in for Iris's net.irisshaders.iris.api.v0.IrisApi: the public API other mods query.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private final IrisApiConfig config = new IrisApiConfig();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Iris.isPackInUse();
    }

    public IrisApiConfig getConfig() {
        return config;
    }
}
