// Stand-in for Sable's SubLevelSnapshotInterpolator: only the members this mod calls.
package dev.ryanhcode.sable.network.client;

public class SubLevelSnapshotInterpolator {
    public static class Snapshot {
    }
}
