// Stand-in for Create AFN's AFNChannelApi: only the members this mod calls.
package com.createafn.api.channel;

public class AFNChannelApi {
}
