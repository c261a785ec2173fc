// Stand-in for Create AFN's LongSignalStatus: only the members this mod calls.
package com.createafn.api.channel;

/**
 * Whether an endpoint is registered for long (unlimited range) signalling, whether that is in
 * effect, and if not, why.
 */
public record LongSignalStatus(boolean registered, boolean effective, Reason reason) {
    public static final LongSignalStatus NONE = new LongSignalStatus(false, false, Reason.REGISTRATION_MISSING);

    public enum Reason {
        NONE,
        REGISTRATION_MISSING,
        FEATURE_DISABLED,
        AUTHENTICATION_REQUIRED,
        AUTHENTICATION_UNBOUND,
        PHYSICAL_UNAVAILABLE,
        FAILED
    }
}
