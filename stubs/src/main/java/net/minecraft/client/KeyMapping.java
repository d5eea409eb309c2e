// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping: a key binding and whether it is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private boolean isDown;

    // Tests press keys through setDown, so the binding itself is not kept.
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }
}
