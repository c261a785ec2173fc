// Stand-in for Create AFN's ChannelCapability: only the members this mod calls.
package com.createafn.api.channel;

public class ChannelCapability {
}
