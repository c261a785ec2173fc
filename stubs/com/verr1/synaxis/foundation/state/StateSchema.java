// Stand-in for Synaxis's StateSchema: only the members this mod calls.
package com.verr1.synaxis.foundation.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The fields of a block's state: each bound to a getter and (unless read-only) a setter, with a
 * validity check and where it is synced.
 */
public final class StateSchema {
    private final Map<StateKey<?>, Field<?>> fields;

    private StateSchema(Map<StateKey<?>, Field<?>> fields) {
        this.fields = Collections.unmodifiableMap(fields);
    }

    public List<StateKey<?>> keys() {
        return new ArrayList<>(fields.keySet());
    }

    @SuppressWarnings("unchecked")
    public <T> Field<T> field(StateKey<T> key) {
        return (Field<T>) fields.get(key);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One bound field. */
    public static final class Field<T> {
        private final StateKey<T> key;
        private boolean runtime;
        private boolean editable;
        private boolean serverOnly;
        private SyncTarget sync;
        private Predicate<T> validator = value -> true;
        private Supplier<T> getter;
        private Consumer<T> setter;

        Field(StateKey<T> key) {
            this.key = key;
            this.getter = key::defaultValue;
        }

        public StateKey<T> key() {
            return key;
        }

        public boolean isRuntime() {
            return runtime;
        }

        public boolean isEditable() {
            return editable && setter != null;
        }

        public boolean isServerOnly() {
            return serverOnly;
        }

        public SyncTarget syncTarget() {
            return sync;
        }

        public T get() {
            return getter.get();
        }

        /** Sets a valid value through the setter; reports whether it was taken. */
        public boolean set(T value) {
            if (setter == null || !validator.test(value)) return false;
            setter.accept(value);
            return true;
        }
    }

    /** Declares fields one by one. */
    public static final class Builder {
        private final Map<StateKey<?>, Field<?>> fields = new LinkedHashMap<>();

        public <T> FieldBuilder<T> field(StateKey<T> key) {
            Field<T> field = new Field<>(key);
            fields.put(key, field);
            return new FieldBuilder<>(field);
        }

        public StateSchema build() {
            return new StateSchema(new LinkedHashMap<>(fields));
        }
    }

    /** Settings of one field. */
    public static final class FieldBuilder<T> {
        private final Field<T> field;

        FieldBuilder(Field<T> field) {
            this.field = field;
        }

        /** Not saved with the block: the value lives in the bound object. */
        public FieldBuilder<T> runtime() {
            field.runtime = true;
            return this;
        }

        public FieldBuilder<T> editable() {
            field.editable = true;
            return this;
        }

        public FieldBuilder<T> serverOnly() {
            field.serverOnly = true;
            return this;
        }

        public FieldBuilder<T> sync(SyncTarget target) {
            field.sync = target;
            return this;
        }

        public FieldBuilder<T> validate(Predicate<T> validator) {
            field.validator = validator;
            return this;
        }

        public FieldBuilder<T> bind(Supplier<T> getter, Consumer<T> setter) {
            field.getter = getter;
            field.setter = setter;
            return this;
        }

        public FieldBuilder<T> readOnly(Supplier<T> getter) {
            field.getter = getter;
            field.setter = null;
            field.editable = false;
            return this;
        }
    }
}
