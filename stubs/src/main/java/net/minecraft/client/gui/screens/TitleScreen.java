// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.TitleScreen: the title screen.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
