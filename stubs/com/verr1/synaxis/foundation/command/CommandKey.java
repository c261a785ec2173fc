// Stand-in for Synaxis's CommandKey: only the members this mod calls.
package com.verr1.synaxis.foundation.command;

import com.verr1.synaxis.foundation.state.StateKey;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * A named command with the codec of its argument, or one that sets a state field.
 */
public record CommandKey<T>(ResourceLocation id, StreamCodec<? super FriendlyByteBuf, T> codec, StateKey<T> stateKey) {
    public static <T> CommandKey<T> of(ResourceLocation id, StreamCodec<? super FriendlyByteBuf, T> codec) {
        return new CommandKey<>(id, codec, null);
    }

    /** A command whose argument is the new value of the state field. */
    public static <T> CommandKey<T> fromState(ResourceLocation id, StateKey<T> key) {
        return new CommandKey<>(id, null, key);
    }
}
