/*
 * Redstone rules for the mouse view lock: an on/off signal enables the lock while it is low.
 */
package ace.flight.block;

import ace.flight.redstone.RedstoneSignalType;

final class MouseViewLockRedstoneLogic {
    static final RedstoneSignalType SIGNAL_TYPE = RedstoneSignalType.ON_OFF;

    private MouseViewLockRedstoneLogic() {
    }

    static boolean enabledForSignal(boolean signalHigh) {
        return !signalHigh;
    }

    /**
     * True only when the read comes from a client packet and the persisted flag is set; any other
     * read gives false.
     */
    static boolean enabledAfterRead(boolean persistedEnabled, boolean clientPacket) {
        return clientPacket && persistedEnabled;
    }
}
