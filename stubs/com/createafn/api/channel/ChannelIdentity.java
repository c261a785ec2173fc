// Stand-in for Create AFN's ChannelIdentity: only the members this mod calls.
package com.createafn.api.channel;

public class ChannelIdentity {
}
