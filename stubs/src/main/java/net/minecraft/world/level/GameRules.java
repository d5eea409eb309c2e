// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.GameRules: the world's rules (the boolean ones the mod sets).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle");
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle");
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    /**
     * Only these two rules exist, so getRule gives null for any other key, unlike Minecraft, which
     * registers every rule.
     */
    public GameRules() {
        rules.put(RULE_DAYLIGHT, new BooleanValue());
        rules.put(RULE_WEATHER_CYCLE, new BooleanValue());
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        public Key(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        // No world ticks here, so nothing reads a rule.
        public void set(boolean value, MinecraftServer server) {
        }
    }
}
