// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: a server world's time and weather.
package net.minecraft.server.level;

public class ServerLevel {
    // No world ticks here, so nothing reads the time or the weather.
    public void setDayTime(long time) {
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
    }
}
