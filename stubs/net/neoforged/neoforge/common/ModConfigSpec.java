// Stand-in for NeoForge's ModConfigSpec: only the members this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    /** What save() wrote, by dotted path: the stand-in for the config file. */
    private final Map<String, Object> saved = new LinkedHashMap<>();

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
            saved.put(value.getPathString(), value.getDefault());
        }
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public Map<String, Object> getSaved() {
        return Collections.unmodifiableMap(saved);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without push()");
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, defaultValue));
        }

        /**
         * This stub ignores min and max, so nothing holds the value in range, while NeoForge
         * corrects config values that fall outside it.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), comment, defaultValue));
        }

        /**
         * Like the int form, this stub drops min and max, which NeoForge enforces.
         */
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), comment, defaultValue));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("push() without pop(): " + path);
            return new ModConfigSpec(values);
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private T value;
        ModConfigSpec spec;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Gives the default until set() is called, whereas NeoForge throws when a value is read
         * before its config is loaded.
         */
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        /** Writes the current value to the spec's saved values. */
        public void save() {
            if (spec == null) throw new IllegalStateException("Config value " + getPathString() + " is not built into a spec");
            // Nothing reaches a file here, unlike NeoForge, whose save writes the config to disk.
            spec.saved.put(getPathString(), value);
        }

        String getPathString() {
            return String.join(".", path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue) {
            super(path, comment, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue) {
            super(path, comment, defaultValue);
        }
    }
}
