// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.Screen: a screen.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
