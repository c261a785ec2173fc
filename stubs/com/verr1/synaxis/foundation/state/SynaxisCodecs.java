// Stand-in for Synaxis's SynaxisCodecs: only the members this mod calls.
package com.verr1.synaxis.foundation.state;

import com.verr1.synaxis.foundation.ui.Unit;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Stream codecs of Synaxis's own value types.
 */
public final class SynaxisCodecs {
    /** Writes nothing and reads the single unit value. */
    public static final StreamCodec<FriendlyByteBuf, Unit> UNIT = StreamCodec.of((buffer, value) -> {
    }, buffer -> Unit.INSTANCE);

    private SynaxisCodecs() {
    }
}
