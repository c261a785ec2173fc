// Stand-in for Minecraft (com.mojang)'s MapCodec: only the members this mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Turns a value into named entries of a map and back. */
public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public void encode(A ignored, Map<String, Object> output) {
            }

            @Override
            public A decode(Map<String, Object> input) {
                return value.get();
            }
        };
    }

    public abstract void encode(A value, Map<String, Object> output);

    public abstract A decode(Map<String, Object> input);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
