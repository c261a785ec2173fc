package ace.flight.physics;

/** Server input-shaping authority selected by the validated aerodynamic capability. */
public enum FccAirframeMode {
    GENERAL,
    FIXED_WING;

    public static FccAirframeMode fromId(int id) {
        // Any id other than 1 falls back to GENERAL.
        return id == 1 ? FIXED_WING : GENERAL;
    }

    public static FccAirframeMode fromName(String name) {
        // Unknown or null names fall back to GENERAL.
        return "FIXED_WING".equals(name) ? FIXED_WING : GENERAL;
    }
}
