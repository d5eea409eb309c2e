// Stand-in for Minecraft 1.21.1's net.minecraft.client.main.Main: reads the game arguments and runs the client.
package net.minecraft.client.main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;

/**
 * Reads only its own run options, such as frame count, window size and screenshot frames, and
 * skips the rest, where the game's Main parses launcher options like username and game directory.
 */
public class Main {
    public static void main(String[] args) {
        Minecraft.Script script = new Minecraft.Script();
        String out = "run";
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--out" -> out = args[++i];
                case "--frames" -> script.frames = Integer.parseInt(args[++i]);
                case "--size" -> {
                    String[] wh = args[++i].split("x");
                    script.width = Integer.parseInt(wh[0]);
                    script.height = Integer.parseInt(wh[1]);
                }
                case "--aim-at" -> script.aimAt = Integer.parseInt(args[++i]);
                case "--scope" -> script.scope = args[++i];
                case "--zoom-number" -> script.zoomNumber = Integer.parseInt(args[++i]);
                case "--yaw-flick" -> script.flickAt = value.matches("\\d+") ? Integer.parseInt(args[++i]) : 40;
                case "--screenshot" -> {
                    List<Integer> frames = new ArrayList<>();
                    for (String f : args[++i].split(",")) {
                        frames.add(Integer.parseInt(f.trim()));
                    }
                    script.screenshots = frames;
                }
                case "--no-channel" -> script.noChannel = true;
                case "--resourcepack" -> script.resourcePack = new File(args[++i]);
                default -> {
                    // Other launcher arguments are left alone.
                }
            }
        }
        int code = 0;
        try {
            new Minecraft(new File(out), script).run();
        } catch (Throwable t) {
            LogManager.getLogger().fatal("The game crashed", t);
            code = 1;
        }
        System.exit(code);
    }
}
