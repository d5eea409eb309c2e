package com.brarira.taczso;

import com.brarira.taczso.config.PipSettings;
import com.brarira.taczso.config.TaczSoConfig;
import com.brarira.taczso.inline.InlineScopePass;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PipScope {

    private PipScope() {
    }

    /**
     * The effective mode: OFF when the server disallows picture-in-picture, else the player's
     * option, with INLINE behaving as REAL once the inline pass has failed this session.
     */
    public static PipScopeMode mode() {
        if (!PipSettings.pipAllowed()) {
            return PipScopeMode.OFF;
        }
        PipScopeMode mode = TaczSoConfig.CLIENT.mode.get();
        return mode == PipScopeMode.INLINE && !InlineScopePass.isSupported() ? PipScopeMode.REAL : mode;
    }
}
