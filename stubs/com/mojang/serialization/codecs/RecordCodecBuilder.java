// Stand-in for Minecraft (com.mojang)'s RecordCodecBuilder: only the members this mod calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record codec: how to read it from the record and how to code it. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /**
     * Only groups of one or two fields exist in this stub, while the library offers many more
     * sizes.
     */
    public static final class Instance<O> {
        private Instance() {
        }

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new P1<>(f1);
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }
    }

    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> constructor) {
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
                @Override
                public void encode(O value, Map<String, Object> output) {
                    f1.codec.encode(f1.getter.apply(value), output);
                }

                @Override
                public O decode(Map<String, Object> input) {
                    return constructor.apply(f1.codec.decode(input));
                }
            });
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
                @Override
                public void encode(O value, Map<String, Object> output) {
                    f1.codec.encode(f1.getter.apply(value), output);
                    f2.codec.encode(f2.getter.apply(value), output);
                }

                @Override
                public O decode(Map<String, Object> input) {
                    // A field that fails to decode throws here, while the library gathers field
                    // errors into a failed result.
                    return constructor.apply(f1.codec.decode(input), f2.codec.decode(input));
                }
            });
        }
    }
}
