// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.MainTarget: the game's main RenderTarget (with depth).
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        resize(width, height, false);
    }
}
