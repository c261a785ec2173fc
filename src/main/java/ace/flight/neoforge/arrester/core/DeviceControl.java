/*
 * Each face is 0 to 5 or -1; equal faces are rejected unless both are -1, so defaults may leave
 * both at -1.
 */
package ace.flight.neoforge.arrester.core;

public record DeviceControl(int toggleSide, int releaseSide) {
    public DeviceControl {
        if (toggleSide < -1 || toggleSide > 5 || releaseSide < -1 || releaseSide > 5)
            throw new IllegalArgumentException("Invalid input face");
        if (toggleSide >= 0 && toggleSide == releaseSide)
            throw new IllegalArgumentException("Choose different pulse input faces");
    }

    public static DeviceControl defaults() {
        return new DeviceControl(-1, -1);
    }
}
