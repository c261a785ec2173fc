// Stand-in for Minecraft (com.mojang)'s Codec: only the members this mod calls.
package com.mojang.serialization;

import java.util.Map;

/** Turns values into plain Java data (booleans, numbers, strings, maps) and back. */
public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public Object encode(Boolean value) {
            return value;
        }

        @Override
        public Boolean decode(Object input) {
            if (input instanceof Boolean value) return value;
            throw new IllegalArgumentException("Not a boolean: " + input);
        }
    };

    static Codec<Integer> intRange(int min, int max) {
        return new Codec<>() {
            private Integer check(Integer value) {
                if (value < min || value > max) {
                    // The library's range check reports an out-of-range value as an error result,
                    // while this stub throws at once.
                    throw new IllegalArgumentException("Value " + value + " outside of range [" + min + ":" + max + "]");
                }
                return value;
            }

            @Override
            public Object encode(Integer value) {
                return check(value);
            }

            @Override
            public Integer decode(Object input) {
                if (input instanceof Number number) return check(number.intValue());
                throw new IllegalArgumentException("Not a number: " + input);
            }
        };
    }

    Object encode(A value);

    A decode(Object input);

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public void encode(A value, Map<String, Object> output) {
                output.put(name, codec.encode(value));
            }

            @Override
            public A decode(Map<String, Object> input) {
                if (!input.containsKey(name)) throw new IllegalArgumentException("No key " + name);
                return codec.decode(input.get(name));
            }
        };
    }
}
