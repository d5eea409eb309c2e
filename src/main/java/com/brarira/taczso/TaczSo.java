/*
 * Registers the configs and the network when the mod is constructed and, on the client only,
 * resets the network state, the inline pass and the scope glass when the player leaves a server.
 */
package com.brarira.taczso;

import com.brarira.taczso.config.TaczSoConfig;
import com.brarira.taczso.glass.ScopeGlass;
import com.brarira.taczso.inline.InlineScopePass;
import com.brarira.taczso.network.TaczSoNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("taczso")
public class TaczSo {

    public TaczSo(IEventBus modBus, ModContainer container, Dist dist) {
        TaczSoConfig.registerConfigs(container);
        TaczSoNetwork.register(modBus);
        // The logging-out listener is added only on the client, where the lens state it releases
        // exists.
        if (dist.isClient()) {
            NeoForge.EVENT_BUS.addListener(TaczSo::onLoggingOut);
        }
    }

    /**
     * Leaving a server drops its policy and the lens state, so the next world starts clean.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TaczSoNetwork.clear();
        InlineScopePass.cleanup();
        ScopeGlass.release();
    }
}
