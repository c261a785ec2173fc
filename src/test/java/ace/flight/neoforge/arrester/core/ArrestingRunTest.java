package ace.flight.neoforge.arrester.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A hook sweeping across a wire spanned along z between anchors at z = -5 and z = +5. */
class ArrestingRunTest {
    private static final V3 A = new V3(0, 0, -5), B = new V3(0, 0, 5);
    private static final Capture.Segment WIRE = new Capture.Segment(A, B);

    /** Hook rod from its root above the deck back and down to the tip, flying along +x. */
    private static Capture.Segment hook(double x, double rootHeight) {
        V3 root = new V3(x, rootHeight, 0);
        // The rod runs 1.2 back and 1.6 down from the root. A root at 1.5 puts the tip at y =
        // -0.1.
        return new Capture.Segment(root, root.add(new V3(-0.6, -0.8, 0).mul(2)));
    }

    @Test
    void hookDippingBelowTheWireIsCaughtOnTheSweep() {
        // Tip 0.1 below the wire: the rod crosses it between the two samples, although neither
        // sample touches it.
        assertTrue(Capture.swept(hook(-0.5, 1.5), hook(2.5, 1.5), WIRE, WIRE, 0.12));
        assertFalse(Capture.distance(hook(-0.5, 1.5), WIRE) <= 0.12);
        assertFalse(Capture.distance(hook(2.5, 1.5), WIRE) <= 0.12);
    }

    @Test
    void shortRunOutIsExhaustedAndBrakingStops() {
        // With a 4-block run-out, a 1000 mass at 25 cannot be stopped, so the run ends exhausted
        // while still fast.
        Run run = run(DeviceConfig.defaults().setting("max_payout", 4), 1000, 25);
        assertTrue(run.exhausted);
        assertTrue(run.speed > 10, "speed left " + run.speed);
    }

    private record Run(double speed, boolean exhausted) {}

    /**
     * This is a 1-D run at 60 Hz for up to 30 s. The hook at (x, 0, 0) pulls the wire to
     * Brake.length, and the run stops on the first exhausted step.
     */
    private static Run run(DeviceConfig config, double mass, double speed) {
        double dt = 1 / 60.0, x = 0;
        Brake brake = new Brake(Brake.length(A, B, new V3(x, 0, 0)));
        Brake.Result out = null;
        for (int i = 0; i < 60 * 30; i++) {
            out = brake.step(Brake.length(A, B, new V3(x, 0, 0)), speed, mass, dt, config.brake());
            if (out.exhausted()) break;
            // Speed is updated before x, so each move uses the braked speed.
            speed -= out.force() / mass * dt;
            x += speed * dt;
        }
        return new Run(speed, out.exhausted());
    }
}
