// Stand-in for TaCZ's com.tacz.guns.client.event.CameraSetupEvent: the stock scope zoom, TaCZ's answer to NeoForge's
// ViewportEvent.ComputeFov (called straight from GameRenderer.getFov here).
package com.tacz.guns.client.event;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.util.math.MathUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Without an aimed scope that has zooms, fov comes back unchanged. Otherwise the zoom number wraps
 * (2 on [8, 12] picks 8), and fov moves toward that zoom's FOV in proportion to aiming progress.
 */
public class CameraSetupEvent {
    /** The world's FOV while an optic is aimed: narrowed to its zoom, by aiming progress. */
    public static double applyScopeMagnification(double fov, float partialTick, boolean usedConfiguredFov) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!usedConfiguredFov || player == null || !(player.getMainHandItem().getItem() instanceof IGun gun)) {
            return fov;
        }
        ItemStack scope = gun.getAttachment(player.registryAccess(), player.getMainHandItem(), AttachmentType.SCOPE);
        if (!(scope.getItem() instanceof IAttachment attachment)) {
            return fov;
        }
        ClientAttachmentIndex index = TimelessAPI.getClientAttachmentIndex(attachment.getAttachmentId(scope)).orElse(null);
        float aim = IClientPlayerGunOperator.fromLocalPlayer(player).getClientAimingProgress(partialTick);
        if (index == null || index.getZoom() == null || aim <= 0) {
            return fov;
        }
        float zoom = index.getZoom()[Math.floorMod(attachment.getZoomNumber(scope), index.getZoom().length)];
        return fov + (MathUtil.magnificationToFov(zoom, fov) - fov) * aim;
    }
}
