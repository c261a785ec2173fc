package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The flare starts at the arrest height: clearance 0.25 + sink x response + sink^2 / 2a. Below it
 * the commanded sink is cut to the safe sink sqrt(2a (h - 0.25 - sink x response)).
 */
class FixedWingLandingDescentTest {
    // Recovery acceleration 1 per s^2, response 1 s; falling at 2 gives 0.25 + 2 + 4/2 = 4.25.
    private static final FixedWingLandingBudget BUDGET = new FixedWingLandingBudget(1.0, 1.0);

    @Test
    void flareCutsTheSinkOnlyBelowTheArrestHeight() {
        // Each case uses a fresh descent object, since update keeps flaring state.
        FixedWingLandingDescent above = new FixedWingLandingDescent();
        // At 4.5 the craft is above the 4.25 arrest height, so the commanded sink of -2 passes
        // unchanged.
        assertEquals(-2.0, above.update(0.05, BUDGET, 4.5, -2.0, 0.0, 0.0, -2.0, 0.0), 1e-9);
        assertFalse(above.flaring());

        // At 2.75: sqrt(2 * 1 * (2.75 - 0.25 - 2)) = 1.
        FixedWingLandingDescent below = new FixedWingLandingDescent();
        assertEquals(-1.0, below.update(0.05, BUDGET, 2.75, -2.0, 0.0, 0.0, -2.0, 0.0), 1e-9);
        // The cut sink and the flaring flag come from the same update.
        assertTrue(below.flaring());
    }
}
