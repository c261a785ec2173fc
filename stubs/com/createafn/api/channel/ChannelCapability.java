// Stand-in for Create AFN's ChannelCapability: only the members this mod calls.
package com.createafn.api.channel;

public enum ChannelCapability {
    TYPED_VALUES,
    LONG_SIGNAL
}
