// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client's own player; TaCZ's mixin makes
// it the gun operator, whose aiming progress follows the aim key over a few ticks.
package net.minecraft.client.player;

import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.client.input.AimKey;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player implements IClientPlayerGunOperator {
    /** Aiming progress gained per tick (TaCZ's aim time of a quick optic). */
    private static final float AIM_STEP = 0.25F;
    private boolean aimKeyDown;
    private boolean aiming;
    private float aimingProgress;
    private float aimingProgressO;

    public void tick() {
        yRotO = getYRot();
        // TaCZ's aim key handler: a press or release of the key aims or stops.
        if (AimKey.AIM_KEY.isDown() != aimKeyDown) {
            aimKeyDown = !aimKeyDown;
            aim(aimKeyDown);
        }
        aimingProgressO = aimingProgress;
        aimingProgress = Mth.clamp(aimingProgress + (aiming ? AIM_STEP : -AIM_STEP), 0.0F, 1.0F);
    }

    // Firing needs ammunition and the server, which the stand-in has not got.
    @Override
    public ShootResult shoot() {
        return ShootResult.UNKNOWN_FAIL;
    }

    @Override
    public void aim(boolean isAim) {
        aiming = isAim;
    }

    @Override
    public float getClientAimingProgress(float partialTicks) {
        return aimingProgressO + (aimingProgress - aimingProgressO) * partialTicks;
    }
}
