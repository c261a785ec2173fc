/*
 * Traces WireRecovery.point for a wire released off its anchor line. At time 0 it must be at the
 * release point, at DROP_SECONDS on the deck straight below, and at DURATION on the line between
 * the anchors. ready() must turn true exactly at DURATION. A sampled sweep then checks that the
 * path never dips under the deck, rises, or moves back outward. A second test checks that a start
 * below the deck is lifted onto it.
 */
package ace.flight.neoforge.arrester.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A wire released 3 blocks out and 0.8 up from its deck anchors, which lie on the plane y = 0. */
class WireRecoveryTest {
    private static final V3 A = new V3(0, 0, -5), B = new V3(0, 0, 5), UP = new V3(0, 1, 0);

    @Test
    void releasedWireDropsToTheDeckThenRetractsOntoTheAnchorLine() {
        V3 released = new V3(3, 0.8, 1);
        assertClose(released, WireRecovery.point(released, A, B, UP, 0));
        double midDrop = WireRecovery.point(released, A, B, UP, WireRecovery.DROP_SECONDS / 2).y();
        assertTrue(midDrop > 0 && midDrop < 0.8, "half way down: " + midDrop);
        // With UP along y and the anchors on y = 0, the drop only zeroes y: (3, 0.8, 1) becomes
        // (3, 0, 1).
        assertClose(new V3(3, 0, 1), WireRecovery.point(released, A, B, UP, WireRecovery.DROP_SECONDS));
        // Retraction then takes away the 3 blocks of x offset, leaving the point at z = 1 on the
        // anchor line.
        assertClose(new V3(0, 0, 1), WireRecovery.point(released, A, B, UP, WireRecovery.DURATION));
        assertFalse(WireRecovery.ready(WireRecovery.DURATION - 0.01));
        assertTrue(WireRecovery.ready(WireRecovery.DURATION));
        // Falls and then pulls in steadily, never below the deck and never back outward.
        V3 last = released;
        for (double t = 0; t <= WireRecovery.DURATION; t += 0.05) {
            V3 p = WireRecovery.point(released, A, B, UP, t);
            // The 1e-12 slack lets steps where a coordinate stays the same pass despite rounding.
            assertTrue(p.y() >= 0 && p.y() <= last.y() + 1e-12 && p.x() <= last.x() + 1e-12, "at " + t + ": " + p);
            last = p;
        }
    }

    @Test
    void wireHeldBelowTheDeckStartsItsRecoveryOnTheDeck() {
        assertClose(new V3(3, 0, 1), WireRecovery.point(new V3(3, -0.5, 1), A, B, UP, 0));
    }

    /**
     * Compares by distance, so all three coordinates must agree within 1e-9 together.
     */
    private static void assertClose(V3 expected, V3 actual) {
        assertEquals(0, expected.sub(actual).length(), 1e-9, () -> "expected " + expected + " but was " + actual);
    }
}
