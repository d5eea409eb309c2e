// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker: the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    // The stand-in runs one tick per frame and draws each frame at the end of its tick, so a run repeats exactly.
    final class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 1.0F;
        }
    }
}
