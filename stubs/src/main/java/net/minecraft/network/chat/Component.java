// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component: chat text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
