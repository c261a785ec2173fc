// Stand-in for Create AFN's ChannelReception: only the members this mod calls.
package com.createafn.api.channel;

import java.util.Optional;

/**
 * What a receiving endpoint hears: a version that moves on each change and the strongest
 * sender's strength and value, if any.
 */
public record ChannelReception(long changeVersion, int strength, Optional<Received> value) {
    /** One received value with the signal strength it came with. */
    public record Received(int strength, ChannelValue value) {
    }
}
