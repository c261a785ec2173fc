// Stand-in for Create AFN's ChannelIdentity: only the members this mod calls.
package com.createafn.api.channel;

import java.util.UUID;

/**
 * Which device, and which channel of it, an endpoint belongs to.
 */
public record ChannelIdentity(UUID deviceId, UUID channelId) {
}
