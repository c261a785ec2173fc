package ace.flight.neoforge.compat;

/**
 * Turns a demanded force into the two vector coordinates of a Propulsion vector thruster: the
 * components of the force's direction across the thruster's face, each in -1..1.
 */
public final class PropulsionVectorMath {
    private PropulsionVectorMath() {
    }

    public record Coordinates(float x, float y) {
    }

    /**
     * Facing is the thruster's block facing as a unit grid vector. The face's first axis is world
     * X (world Z when facing along X); its second is world Y (world Z when facing along Y). A zero
     * or non-finite force gives centred coordinates.
     */
    public static Coordinates coordinates(double[] facing, double[] force) {
        double length = Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
        // A NaN or infinite component makes the length non-finite, so such a force also gives
        // centred coordinates.
        if (!Double.isFinite(length) || length < 1.0e-9) return new Coordinates(0f, 0f);
        double fx = force[0] / length, fy = force[1] / length, fz = force[2] / length;
        // A unit grid facing passes exactly one test; Z facing falls through to the last line.
        // Example: facing (1,0,0) and force (0,3,4) give (0.8, 0.6).
        if (Math.abs(facing[0]) > 0.5) return new Coordinates((float) fz, (float) fy);
        if (Math.abs(facing[1]) > 0.5) return new Coordinates((float) fx, (float) fz);
        return new Coordinates((float) fx, (float) fy);
    }
}
