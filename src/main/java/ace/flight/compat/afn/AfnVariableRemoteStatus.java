/*
 * Remote outcomes for a batch; the default sampleBatch sets LOCAL_ONLY or REGISTRATION_FAILED.
 */
package ace.flight.compat.afn;

public enum AfnVariableRemoteStatus {
    LOCAL_ONLY,
    ACTIVE,
    AFN_REMOTE_DISABLED,
    AUTH_BOARD_REQUIRED,
    AUTH_BOARD_INVALID,
    OWNER_MISMATCH,
    OWNER_GENERATION_CHANGED,
    STRUCTURE_UNAVAILABLE,
    REGISTRATION_FAILED,
    ERROR
}
