/*
 * Names the loader platform this build targets, always answering with the fixed string for
 * NeoForge.
 */
package architectury_inject_createflightcontrol_common_04fb2900ee614d6c862b61c927b94cd7_4d8f6a28d35609def12aa9ad4ccf6ba3b74c800b2d745584c90a6e5534d9bd25create_flight_controlcommon083devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
