/*
 * Redirects glDrawElements in Distant Horizons' terrain shader render, in both targeted terrain
 * program classes, so LOD terrain can be drawn a second time with InlineScopePass's scope view
 * bound. The repeat happens only when beginOwnTargetDraw approves, given DhCompat's drawsBothViews
 * flag.
 */
package com.brarira.taczso.mixin.compat.dh;

import com.brarira.taczso.compat.dh.DhCompat;
import com.brarira.taczso.inline.InlineScopePass;
import com.seibel.distanthorizons.lwjgl.ILWJGLService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = {"com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram", "com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge"}, remap = false)
public abstract class TerrainDrawMixin {

    @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/lwjgl/ILWJGLService;glDrawElements(IIII)V"), remap = false)
    private void taczso$drawBothViews(ILWJGLService gl, int mode, int count, int type, int indices) {
        // A false result leaves only the single original terrain draw.
        boolean both = InlineScopePass.beginOwnTargetDraw(DhCompat.drawsBothViews());
        gl.glDrawElements(mode, count, type, indices);
        if (!both) {
            return;
        }
        InlineScopePass.bindScopeView();
        try {
            // The repeat uses identical arguments, so the scope view receives the same terrain
            // geometry.
            gl.glDrawElements(mode, count, type, indices);
        } finally {
            // Placed in finally so the normal view is rebound even if the repeated draw throws.
            InlineScopePass.bindNormalView();
        }
    }
}
