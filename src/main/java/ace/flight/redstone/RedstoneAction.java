/*
 * Describes an action that a target exposes to proxies, by its id, display translation key and
 * signal type.
 */
package ace.flight.redstone;

public record RedstoneAction(String id, String translationKey, RedstoneSignalType signalType, boolean repeatable) {
    public RedstoneAction {
        repeatable = true;
    }

    public RedstoneAction(String id, String translationKey, RedstoneSignalType signalType) {
        this(id, translationKey, signalType, true);
    }
}
