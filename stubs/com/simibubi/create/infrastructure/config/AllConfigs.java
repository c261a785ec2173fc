// Stand-in for Create's AllConfigs: only the members this mod calls.
package com.simibubi.create.infrastructure.config;

/**
 * Create's server settings that this mod reads, holding their defaults until set.
 */
public final class AllConfigs {
    private static final Server SERVER = new Server();

    private AllConfigs() {
    }

    public static Server server() {
        return SERVER;
    }

    public static final class Server {
        public final Logistics logistics = new Logistics();
    }

    public static final class Logistics {
        /** Maximum distance between redstone links, in blocks. */
        public final Value<Integer> linkRange = new Value<>(256);
    }

    /** A setting with its current value. */
    public static final class Value<T> {
        private T value;

        Value(T defaultValue) {
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
