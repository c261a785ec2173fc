// Stand-in for Create AFN's ChannelReception: only the members this mod calls.
package com.createafn.api.channel;

public class ChannelReception {
}
