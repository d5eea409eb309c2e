// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker: the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    final class Timer implements DeltaTracker {
        private final float msPerTick;
        private long lastMs;
        private float partialTick;

        public Timer(float ticksPerSecond, long time) {
            msPerTick = 1000.0F / ticksPerSecond;
            lastMs = time;
        }

        // Returns how many whole ticks passed since the last call.
        public int advanceTime(long time) {
            partialTick += (time - lastMs) / msPerTick;
            lastMs = time;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return ticks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
