/*
 * Lists attitude hold policies; only LEVEL_NO_YAW, LEVEL and HOLD_CURRENT map to and from control
 * indices.
 */
package ace.flight.control;

public enum AttitudeHoldMode {
    OFF,
    LEVEL,
    LEVEL_NO_YAW,
    HOLD_CURRENT,
    CUSTOM;

    public static AttitudeHoldMode fromControlIndex(int index) {
        return switch (index) {
            case 1 -> LEVEL;
            case 2 -> HOLD_CURRENT;
            // Any index other than 1 or 2, including 0, gives LEVEL_NO_YAW, so OFF and CUSTOM
            // never come from an index.
            default -> LEVEL_NO_YAW;
        };
    }

    public int controlIndex() {
        return switch (this) {
            case LEVEL -> 1;
            case HOLD_CURRENT -> 2;
            default -> 0;
        };
    }

    public boolean isBlockControlMode() {
        return this == LEVEL_NO_YAW || this == LEVEL || this == HOLD_CURRENT;
    }
}
