/*
 * Checks two bank limiters of mouse flight against a 30 degree limit with 0.05 s steps. The first
 * test feeds the acceleration from limitAutomaticBankAcceleration into a 5 s integration and
 * expects the bank to rest at 29.75 degrees. The second starts 40 degrees past either side. The
 * third steps BoundedBankTrajectory for 10 s toward a 40 degree target and expects it to end
 * exactly at the limit, never above it, with a rate no higher than 0.5.
 */
package ace.flight.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The automatic bank of mouse flight stays inside its bank, rate and acceleration limits. */
class MouseFlightBankLimitTest {
    private static final double LIMIT = Math.toRadians(30);
    private static final double DT = 0.05;

    @Test
    void aFullOutwardRequestComesToRestJustInsideTheLimit() {
        double bank = 0;
        double rate = 0;
        for (int i = 0; i < 100; i++) {
            // Rate is updated before bank, so each bank step uses the rate just limited for this
            // step.
            rate += MouseFlightControlMath.limitAutomaticBankAcceleration(2.0, bank, rate, LIMIT, 2.0, 1.0, DT) * DT;
            bank += rate * DT;
        }
        // Held at the limit less its 0.25 degree guard margin.
        assertEquals(Math.toRadians(29.75), bank, 1e-4);
        assertEquals(0.0, rate, 1e-6);
    }

    @Test
    void protectionPushesBackFromBeyondTheLimitWhateverIsRequested() {
        // 40 degrees is 10 past the limit, so even a full request further out must give an
        // acceleration back toward zero; the second line mirrors the case on the negative side.
        assertTrue(MouseFlightControlMath.limitAutomaticBankAcceleration(2.0, Math.toRadians(40), 0, LIMIT, 2.0, 1.0, DT) < 0);
        assertTrue(MouseFlightControlMath.limitAutomaticBankAcceleration(-2.0, Math.toRadians(-40), 0, LIMIT, 2.0, 1.0, DT) > 0);
    }

    @Test
    void plannedBankSettlesOnTheLimitedTargetWithoutOvershootOrExcessRate() {
        BoundedBankTrajectory.State state = new BoundedBankTrajectory.State(0, 0, 0);
        double maxAngle = 0;
        double maxRate = 0;
        for (int i = 0; i < 200; i++) {
            // The 40 degree target lies beyond LIMIT, so the planned angle has to stop short of
            // it; the rate bound asserted below equals the 0.5 passed here.
            state = BoundedBankTrajectory.step(state, Math.toRadians(40), 0, 0.5, 1.0, LIMIT, DT);
            maxAngle = Math.max(maxAngle, state.angle());
            maxRate = Math.max(maxRate, Math.abs(state.rate()));
        }
        assertTrue(maxAngle <= LIMIT);
        assertTrue(maxRate <= 0.5);
        // The comparison is exact: after 200 steps the angle must be exactly LIMIT and both other
        // components exactly zero.
        assertEquals(new BoundedBankTrajectory.State(LIMIT, 0, 0), state);
    }
}
