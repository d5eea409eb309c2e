// Stand-in for NeoForge 1.21.1's net.neoforged.neoforge.common.ModConfigSpec: values with comments, ranges and
// validators, held on the night-config CommentedConfig that the loader hands over (values throw until then, as NeoForge's).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import org.apache.commons.lang3.tuple.Pair;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return config != null;
    }

    private CommentedConfig loaded() {
        CommentedConfig c = config;
        if (c == null) {
            throw new IllegalStateException("Cannot get config value before config is loaded.");
        }
        return c;
    }

    /**
     * Only the defined values are tested, so a file that also holds keys the spec never defined
     * counts as correct here, whereas NeoForge's check reports such a file as needing correction.
     */
    @Override
    public boolean isCorrect(CommentedConfig config) {
        return values.stream().allMatch(v -> v.valid.test(config.get(v.path)));
    }

    /**
     * Correction here only resets invalid defined values to their defaults and rewrites comments;
     * unlike NeoForge, which also removes entries the spec does not define, extra keys stay in the
     * config.
     */
    @Override
    public void correct(CommentedConfig config) {
        for (ConfigValue<?> v : values) {
            if (!v.valid.test(config.get(v.path))) {
                v.reset(config);
            }
            config.setComment(v.path, v.comment);
        }
        sectionComments.forEach(config::setComment);
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        correct(config);
        this.config = config;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sections = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) {
                sections.put(List.copyOf(path), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue), null);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(key(name), defaultValue, o -> o != null && validator.test(o)), null);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            EnumValue<V> v = new EnumValue<>(key(name), defaultValue);
            return add(v, "Allowed Values: " + Arrays.stream(v.type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", ")));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, build());
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sections);
        }

        private List<String> key(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return List.copyOf(p);
        }

        private <V extends ConfigValue<?>> V add(V value, String extra) {
            ConfigValue<?> v = value;
            v.comment = comment == null ? extra : extra == null ? comment : comment + "\n" + extra;
            comment = null;
            values.add(v);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private String comment;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        public T get() {
            Object raw = spec.loaded().get(path);
            return raw == null ? defaultValue : convert(raw);
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            spec.loaded().set(path, store(value));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object store(T value) {
            return value;
        }

        private void reset(CommentedConfig config) {
            config.set(path, store(defaultValue));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, Boolean.class::isInstance);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    /** Stored by name, as in the TOML file; read back ignoring case. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue) {
            this(path, defaultValue, defaultValue.getDeclaringClass());
        }

        private EnumValue(List<String> path, T defaultValue, Class<T> type) {
            super(path, defaultValue, o -> parse(type, o) != null);
            this.type = type;
        }

        @Override
        T convert(Object raw) {
            T v = parse(type, raw);
            return v == null ? getDefault() : v;
        }

        @Override
        Object store(T value) {
            return value.name();
        }

        private static <T extends Enum<T>> T parse(Class<T> type, Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            for (T c : type.getEnumConstants()) {
                if (raw instanceof String s && c.name().equalsIgnoreCase(s)) {
                    return c;
                }
            }
            return null;
        }
    }
}
