// Stand-in for TaCZ's com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator: the local player's gun controls.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.api.entity.ShootResult;

import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    // As in TaCZ, the local player itself implements this interface.
    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return (IClientPlayerGunOperator) player;
    }

    ShootResult shoot();

    void aim(boolean isAim);

    float getClientAimingProgress(float partialTicks);
}
