/*
 * Declares typed measurements that read values from a source of type S, and conditions that test
 * those values. A Builder checks names, types and duplicates, and build freezes both lists in
 * registration order. sample applies every reader to a source and produces a Snapshot that leaves
 * out null and non-finite values. A Condition accepts a Snapshot only if it comes from its own
 * schema, and it may take an int argument limited by an IntParameter.
 */
package ace.flight.observation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/** Facts and conditions exposed by Flight Control targets. */
public final class ObservableSchema<S> {
    /**
     * Identifies one measurement: id is its key in the snapshot map, and type is checked when the
     * value is read back.
     */
    public record Key<T>(String id, String labelKey, Class<T> type) {
        public Key {
            Objects.requireNonNull(id);
            Objects.requireNonNull(labelKey);
            Objects.requireNonNull(type);
        }
    }

    public record Snapshot(String schemaId, Map<String, Object> values) {
        public Snapshot {
            Objects.requireNonNull(schemaId);
            // The copy is immutable, and it rejects null keys and values; sample never puts nulls
            // in.
            values = Map.copyOf(values);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(Key<T> key) {
            Object value = values.get(key.id());
            // A missing value or one of the wrong type gives null instead of throwing.
            return key.type().isInstance(value) ? (T) value : null;
        }
    }

    public record IntParameter(String labelKey, int min, int max, int defaultValue) {
        public IntParameter {
            Objects.requireNonNull(labelKey);
            // The long cast keeps max - min from overflowing int, and a range may hold at most
            // 1025 values. Example: 1..64 gives 63, which is accepted.
            if (min > max || (long) max - min > 1024 || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Invalid observation parameter bounds");
            }
        }

        public boolean accepts(int value) {
            return value >= min && value <= max;
        }
    }

    public record Condition<T>(String id, String labelKey, String schemaId, Key<T> key,
            IntParameter parameter, BiPredicate<T, Integer> predicate) {
        public Condition {
            Objects.requireNonNull(id); Objects.requireNonNull(labelKey);
            Objects.requireNonNull(schemaId); Objects.requireNonNull(key); Objects.requireNonNull(predicate);
        }

        public boolean matches(Snapshot snapshot) {
            // A parameterized condition uses its default; an unparameterized one passes 0, which
            // its wrapped predicate ignores.
            return matches(snapshot, parameter == null ? 0 : parameter.defaultValue());
        }

        public boolean matches(Snapshot snapshot, int argument) {
            // An out-of-range argument fails before the snapshot is read.
            if (parameter != null && !parameter.accepts(argument)) {
                return false;
            }
            // Snapshots from another schema never match, even if they share key ids.
            if (snapshot == null || !schemaId.equals(snapshot.schemaId())) {
                return false;
            }
            T value = snapshot.get(key);
            // A missing value fails, and so does a non-finite Double from a snapshot built
            // directly rather than by sample.
            return value != null && (!(value instanceof Double number) || Double.isFinite(number))
                    && predicate.test(value, argument);
        }
    }

    private record Measurement<S, T>(Key<T> key, Function<S, T> reader) {
    }

    private final String id;
    private final List<Measurement<S, ?>> measurements;
    private final List<Condition<?>> conditions;

    private ObservableSchema(Builder<S> builder) {
        this.id = builder.id;
        // The LinkedHashMap values keep registration order, so keys() and conditions() follow the
        // builder calls.
        this.measurements = List.copyOf(builder.measurements.values());
        this.conditions = List.copyOf(builder.conditions.values());
    }

    public String id() {
        return id;
    }

    public List<Key<?>> keys() {
        return measurements.stream().<Key<?>>map(Measurement::key).toList();
    }

    public List<Condition<?>> conditions() {
        return conditions;
    }

    @SuppressWarnings("unchecked")
    public Snapshot sample(S source) {
        var values = new LinkedHashMap<String, Object>();
        // A null source gives an empty snapshot carrying this schema's id, so every condition on
        // it is false.
        if (source != null) {
            for (Measurement<S, ?> measurement : measurements) {
                // The wildcard cast lets any measurement's reader be applied to the source.
                Object value = ((Measurement<S, Object>) measurement).reader().apply(source);
                if (value == null || value instanceof Double number && !Double.isFinite(number)) {
                    continue;
                }
                values.put(measurement.key().id(), value);
            }
        }
        return new Snapshot(id, values);
    }

    public static <S> Builder<S> builder(String id) {
        return new Builder<>(id);
    }

    public static final class Builder<S> {
        private final String id;
        private final Map<String, Measurement<S, ?>> measurements = new LinkedHashMap<>();
        private final Map<String, Condition<?>> conditions = new LinkedHashMap<>();

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
            // Needs namespace:path in lower case, for example
            // create_flight_control:navigation_terminal.
            if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Expected namespaced schema ID: " + id);
            }
        }

        public <T> Key<T> register(String name, String labelKey, Class<T> type, Function<S, T> reader) {
            // Measurement names may not contain "/", unlike condition names.
            if (!name.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("Invalid metric: " + name);
            }
            // Only Boolean, Double and enum values are allowed.
            if (type != Boolean.class && type != Double.class && !type.isEnum()) {
                throw new IllegalArgumentException("Measurements must be Boolean, Double or enum values");
            }
            Key<T> key = new Key<>(name, labelKey, type);
            // putIfAbsent keeps the first registration, and a repeated name throws.
            if (measurements.putIfAbsent(name, new Measurement<>(key, Objects.requireNonNull(reader))) != null) {
                throw new IllegalArgumentException("Duplicate metric: " + name);
            }
            return key;
        }

        public Key<Boolean> flag(String name, String labelKey, Function<S, Boolean> reader) {
            Key<Boolean> key = register(name, labelKey, Boolean.class, reader);
            // Adds name/true and name/false conditions, with labels labelKey.true and
            // labelKey.false.
            condition(name + "/true", labelKey + ".true", key, Boolean.TRUE::equals);
            condition(name + "/false", labelKey + ".false", key, Boolean.FALSE::equals);
            return key;
        }

        public <E extends Enum<E>> Key<E> choice(String name, String labelKey, Class<E> type,
                Function<S, E> reader) {
            Key<E> key = register(name, labelKey, type, reader);
            for (E value : type.getEnumConstants()) {
                // The enum constant RUNNING gives the condition phase/running and the label
                // labelKey.running.
                String suffix = value.name().toLowerCase(Locale.ROOT);
                condition(name + "/" + suffix, labelKey + "." + suffix, key, value::equals);
            }
            return key;
        }

        public <T> Builder<S> condition(String name, String labelKey, Key<T> key, Predicate<T> predicate) {
            Objects.requireNonNull(predicate);
            // Wraps the predicate as a parameterized condition with no parameter, and it ignores
            // the argument.
            return parameterizedCondition(name, labelKey, key, null, (value, ignored) -> predicate.test(value));
        }

        public <T> Builder<S> parameterizedCondition(String name, String labelKey, Key<T> key,
                IntParameter parameter, BiPredicate<T, Integer> predicate) {
            if (!name.matches("[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Invalid condition: " + name);
            }
            Measurement<S, ?> measurement = measurements.get(key.id());
            // This compares identity, so an equal Key built elsewhere or taken from another
            // builder is rejected.
            if (measurement == null || measurement.key() != key) {
                throw new IllegalArgumentException("Condition must use a key from this schema");
            }
            // The full id joins the schema id and the name, for example
            // create_flight_control:navigation_terminal/enabled/true.
            String conditionId = id + "/" + name;
            Condition<T> condition = new Condition<>(conditionId, labelKey, id, key, parameter, predicate);
            if (conditions.putIfAbsent(conditionId, condition) != null) {
                throw new IllegalArgumentException("Duplicate condition: " + conditionId);
            }
            return this;
        }

        public ObservableSchema<S> build() {
            return new ObservableSchema<>(this);
        }
    }
}
