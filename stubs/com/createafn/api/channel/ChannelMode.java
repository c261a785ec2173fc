// Stand-in for Create AFN's ChannelMode: only the members this mod calls.
package com.createafn.api.channel;

public enum ChannelMode {
    SEND,
    RECEIVE
}
