// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.ChatComponent: the chat log.
package net.minecraft.client.gui.components;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChatComponent {
    private static final Logger LOGGER = LogManager.getLogger();

    // Logged as vanilla does, with the colour the chat shows it in; drawing it needs the game.
    public void addMessage(Component message) {
        ChatFormatting format = message instanceof MutableComponent m ? m.getFormat() : null;
        LOGGER.info("[CHAT] {}{}", format != null ? "(" + format + ") " : "", message.getString());
    }
}
