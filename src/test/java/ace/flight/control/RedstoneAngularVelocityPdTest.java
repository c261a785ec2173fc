/*
 * Checks RedstoneAngularVelocityPd.step against worked numbers: a cold step yields only the
 * proportional term with the filter reset, and a warm step blends the derivative through a
 * first-order filter.
 */
package ace.flight.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RedstoneAngularVelocityPdTest {
    @Test
    void proportionalTermDrivesTowardTargetAndFilteredDerivativeDamps() {
        // Cold start: only P acts and the filter resets.
        RedstoneAngularVelocityPd.Output cold = RedstoneAngularVelocityPd.step(2.0, 0.5, 9.0, 4.0, 3.0, 1.0, 0.05, false);
        // 4.5 matches 3.0 × (2.0 − 0.5).
        assertEquals(4.5, cold.acceleration(), 1e-12);
        assertEquals(0.0, cold.filteredDerivative(), 1e-12);

        // Warm start: tau = max(0.10, 2 * 1.0 * 0.05) = 0.10, alpha = 1/3.
        RedstoneAngularVelocityPd.Output warm = RedstoneAngularVelocityPd.step(2.0, 0.5, 3.0, 0.0, 3.0, 1.0, 0.05, true);
        // 1.0 matches alpha × 3.0 + (1 − alpha) × 0.0, with alpha = 0.05 / (0.10 + 0.05).
        assertEquals(1.0, warm.filteredDerivative(), 1e-12);
        // 3.5 matches the proportional 4.5 less 1.0 × the filtered 1.0.
        assertEquals(3.5, warm.acceleration(), 1e-12);
    }
}
