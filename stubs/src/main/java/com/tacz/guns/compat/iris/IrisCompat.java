// Stand-in for TaCZ's com.tacz.guns.compat.iris.IrisCompat: asks Iris, when installed, about shader packs.
package com.tacz.guns.compat.iris;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

public final class IrisCompat {
    // TaCZ asks Iris whether its shadow pass is rendering; the Iris stand-in has no such query yet.
    public static boolean isRenderShadow() {
        return false;
    }

    public static boolean isUsingRenderPack() {
        return ModList.get().isLoaded("iris") && IrisApi.getInstance().isShaderPackInUse();
    }
}
