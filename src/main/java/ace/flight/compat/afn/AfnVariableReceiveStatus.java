/*
 * Sample outcomes; only SCALAR, XYZ and POSE carry components.
 */
package ace.flight.compat.afn;

public enum AfnVariableReceiveStatus {
    WAITING_FOR_PAYLOAD,
    SCALAR,
    XYZ,
    UNSUPPORTED_PAYLOAD,
    MISSING_FREQUENCY_BOARD,
    INVALID_FREQUENCY,
    ERROR,
    POSE
}
