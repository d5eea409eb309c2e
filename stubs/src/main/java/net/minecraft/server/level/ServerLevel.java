// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: a server world's time and weather.
package net.minecraft.server.level;

public class ServerLevel {
    private long dayTime;
    private int clearWeatherTime;
    private int rainTime;
    private boolean raining;
    private boolean thundering;

    public void setDayTime(long time) {
        dayTime = time;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        clearWeatherTime = clearTime;
        rainTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }
}
