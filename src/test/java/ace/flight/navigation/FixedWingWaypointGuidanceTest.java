package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * The aim point lies one lookahead (3 s of speed, at least 10) down the course to the waypoint.
 * Far out it crosses the course line by half the vehicle's offset (gain 1.5); within one lookahead
 * of the waypoint the gain falls to 1, so the aim sits on the line, here the waypoint itself.
 */
class FixedWingWaypointGuidanceTest {
    private static final Vector3d EAST = new Vector3d(1, 0, 0);

    @Test
    void aimCrossesTheLineFarOutAndLandsOnItNearTheWaypoint() {
        // 8 to the side of a course that ends 100 ahead and 10 higher; lookahead 3 * 10 = 30.
        Vector3d far = FixedWingWaypointGuidance.aim(new Vector3d(0, 100, 8),
                new Vector3d(100, 110, 0), EAST, 10.0, 5.0);
        // One 30-block lookahead down the east course from x = 0.
        assertEquals(30.0, far.x, 1e-9);
        // 8 - 12 = -4: the aim crosses the line by half the offset.
        assertEquals(8.0 - 1.5 * 8.0, far.z, 1e-9);
        // Climbs 10 over 100.32 horizontally, taken over the 32.31 to the aim point.
        assertEquals(100.0 + 10.0 * Math.sqrt(30 * 30 + 12 * 12) / Math.sqrt(100 * 100 + 8 * 8), far.y, 1e-9);

        // Same offset, waypoint 20 ahead: the reach shortens to 20 and the aim is the waypoint.
        Vector3d near = FixedWingWaypointGuidance.aim(new Vector3d(0, 100, 8),
                new Vector3d(20, 100, 0), EAST, 10.0, 5.0);
        // The waypoint is only 20 ahead, inside the 30 lookahead, so the reach stops at the
        // waypoint.
        assertEquals(20.0, near.x, 1e-9);
        assertEquals(100.0, near.y, 1e-9);
        // Gain 1 puts the aim on the line itself, z = 0.
        assertEquals(0.0, near.z, 1e-9);
    }
}
