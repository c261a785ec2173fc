// Stand-in for Create AFN's ChannelFrequencyPair: only the members this mod calls.
package com.createafn.api.channel;

public class ChannelFrequencyPair {
}
