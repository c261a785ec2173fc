// Stand-in for Create AFN's ChannelEndpoint: only the members this mod calls.
package com.createafn.api.channel;

public interface ChannelEndpoint {
}
