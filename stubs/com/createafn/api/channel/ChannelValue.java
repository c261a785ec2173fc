// Stand-in for Create AFN's ChannelValue: only the members this mod calls.
package com.createafn.api.channel;

public class ChannelValue {
    public static class Real {
    }
}
