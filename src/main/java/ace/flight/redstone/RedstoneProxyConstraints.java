/*
 * Sets caps of 256 on linked entries and channel inputs. canAddLinkedEntry allows an addition only
 * while the count is below 256, while a snapshot may hold exactly 256.
 */
package ace.flight.redstone;

public final class RedstoneProxyConstraints {
    public static final int MAX_LINKED_ENTRIES = 256;
    public static final int MAX_CHANNEL_INPUTS = 256;

    private RedstoneProxyConstraints() {}

    public static boolean canAddLinkedEntry(int currentCount) {
        return currentCount >= 0 && currentCount < MAX_LINKED_ENTRIES;
    }

    public static boolean isSnapshotLinkCountSupported(int count) {
        return count >= 0 && count <= MAX_LINKED_ENTRIES;
    }
}
