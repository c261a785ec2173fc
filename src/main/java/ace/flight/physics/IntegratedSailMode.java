package ace.flight.physics;

/**
 * How an integrated sail answers the allocation: as a one-sided sail, or as a symmetric flap.
 * The id is what is saved in NBT and sent through menus.
 */
public enum IntegratedSailMode {
    SAIL(0, "sail"),
    SYMMETRIC(1, "symmetric");

    /**
     * Saved and sent id: changing a constant's id would misread sails stored with the old one.
     */
    private final int id;
    private final String key;

    IntegratedSailMode(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int id() {
        return id;
    }

    /**
     * Suffix of the mode's translation key and its name in log lines.
     */
    public String key() {
        return key;
    }

    /**
     * Lets a caller tell an unknown id apart before fromId quietly turns it into SAIL.
     */
    public static boolean valid(int id) {
        for (IntegratedSailMode mode : values()) {
            if (mode.id == id) return true;
        }
        return false;
    }

    /**
     * Unknown ids read as SAIL.
     */
    public static IntegratedSailMode fromId(int id) {
        for (IntegratedSailMode mode : values()) {
            if (mode.id == id) return mode;
        }
        return SAIL;
    }
}
