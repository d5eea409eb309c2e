// Stand-in for TaCZ's com.tacz.guns.compat.iris.IrisCompat: asks Iris, when installed, about shader packs.
package com.tacz.guns.compat.iris;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.neoforged.fml.ModList;

public final class IrisCompat {
    public static boolean isRenderShadow() {
        return ModList.get().isLoaded("iris") && ShadowRenderer.ACTIVE;
    }

    public static boolean isUsingRenderPack() {
        return ModList.get().isLoaded("iris") && IrisApi.getInstance().isShaderPackInUse();
    }
}
