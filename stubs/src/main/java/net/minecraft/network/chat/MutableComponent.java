// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent: literal chat text with a colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private ChatFormatting format;

    MutableComponent(String text) {
        this.text = text;
    }

    /**
     * Keeps only the last format; Minecraft merges each one into the style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        this.format = format;
        return this;
    }

    public ChatFormatting getFormat() {
        return format;
    }

    @Override
    public String getString() {
        return text;
    }
}
