/*
 * Names the three rotation axes with lowercase names and indices 0 to 2, and looks them up from
 * either.
 */
package ace.flight.control;

public enum RotationControlMode {
    X("x", 0),
    Y("y", 1),
    Z("z", 2);

    private final String serializedName;
    private final int controlIndex;

    RotationControlMode(String serializedName, int controlIndex) {
        this.serializedName = serializedName;
        this.controlIndex = controlIndex;
    }

    public String serializedName() {
        return serializedName;
    }

    public int controlIndex() {
        return controlIndex;
    }

    /**
     * Any index outside 0 to 2 maps to X.
     */
    public static RotationControlMode fromControlIndex(int controlIndex) {
        for (RotationControlMode mode : values()) {
            if (mode.controlIndex == controlIndex) {
                return mode;
            }
        }
        return X;
    }

    /**
     * Matching ignores case; null or an unknown name gives X.
     */
    public static RotationControlMode fromSerializedName(String serializedName) {
        if (serializedName == null) {
            return X;
        }
        for (RotationControlMode mode : values()) {
            if (mode.serializedName.equalsIgnoreCase(serializedName)) {
                return mode;
            }
        }
        return X;
    }
}
