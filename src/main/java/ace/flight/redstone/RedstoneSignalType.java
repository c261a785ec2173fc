/*
 * Enumerates three redstone signal kinds with no behaviour of their own.
 */
package ace.flight.redstone;

public enum RedstoneSignalType {
    ON_OFF,
    PULSE,
    LEVEL
}
