// Stand-in for Create's RedstoneLinkNetworkHandler: only the members this mod calls.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkNetworkHandler {
    public static class Frequency {
    }
}
