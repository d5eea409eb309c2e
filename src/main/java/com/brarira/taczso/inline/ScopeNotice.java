package com.brarira.taczso.inline;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Queues error notices and shows them in chat, in red, on the next client
 * tick that has a player.
 */
@EventBusSubscriber(modid = "taczso", value = Dist.CLIENT)
public final class ScopeNotice {
    private ScopeNotice() {}

    /**
     * Longer reasons are cut to this many characters, plus "...".
     */
    private static final int MAX_REASON = 300;

    /** Pending notices as {what, why}; may be posted from any thread. */
    private static final Queue<String[]> pending = new ConcurrentLinkedQueue<>();

    public static void post(String what, Throwable cause) {
        post(what, reason(cause));
    }

    public static void post(String what, String error) {
        // The reason is shortened here, when the notice is posted, not when it is shown.
        pending.add(new String[]{what, firstLine(error)});
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (pending.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();

        // Notices stay queued until a player exists, then all are shown on that tick.
        if (minecraft.player == null) {
            return;
        }

        String[] notice;

        // Each notice adds three red chat lines.
        while ((notice = pending.poll()) != null) {
            var chat = minecraft.gui.getChat();

            chat.addMessage(Component.literal("[TaCZ: Scope Overhaul] " + notice[0] + ".").withStyle(ChatFormatting.RED));
            chat.addMessage(Component.literal("Why: " + notice[1]).withStyle(ChatFormatting.RED));
            chat.addMessage(Component.literal("Please report this, with your logs/latest.log, on our Discord or the TaCZ: Scope Overhaul mod page.").withStyle(ChatFormatting.RED));
        }
    }

    /** The first non-blank message along the cause chain, or the exception's class name. */
    private static String reason(Throwable error) {
        // error must not be null, since the fallback below reads its class.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && !cause.getMessage().isBlank()) {
                return cause.getMessage();
            }
        }

        // Uses the outermost exception's name, not that of a cause.
        return error.getClass().getSimpleName();
    }

    private static String firstLine(String text) {
        if (text == null || text.isBlank()) {
            return "no error was given";
        }

        String line = text.strip();
        int newline = line.indexOf('\n');

        if (newline >= 0) {
            line = line.substring(0, newline).strip();
        }

        // Drop a prefix that is repeated right after itself ("Foo: Foo: bar").
        int colon = line.indexOf(": ");

        // Example: "IOException: IOException: disk full" becomes "IOException: disk full". Only
        // one repeat is dropped, and a line starting with ": " is left as it is.
        if (colon > 0 && line.startsWith(line.substring(0, colon + 2), colon + 2)) {
            line = line.substring(colon + 2);
        }

        // A 350-character line becomes its first 300 characters plus "...".
        return line.length() > MAX_REASON ? line.substring(0, MAX_REASON) + "..." : line;
    }
}
