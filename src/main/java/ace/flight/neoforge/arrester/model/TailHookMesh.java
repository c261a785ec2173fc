package ace.flight.neoforge.arrester.model;

import ace.flight.neoforge.arrester.core.HookGeometry;

/**
 * Faces of the tail hook mesh in the space of {@link TailHookModelGeometry}. Each row is a part
 * index, then x, y, z, u, v for each of four vertices. The rod runs the unit length (scaled by the
 * hook length); the head is a short block below the rod's end.
 */
public final class TailHookMesh {
    private static final double R = HookGeometry.ROD_WIDTH / 2;
    /**
     * The rod spans x 0..1 before stretching. The head spans x -0.06..0.18 from the rod's end and
     * y down to 0.1375 plus half a rod width.
     */
    public static final double[][] FACES = concat(
        box(TailHookModelGeometry.ROD, 0, -R, -R, 1, R, R),
        box(TailHookModelGeometry.HEAD, -0.06, -R, -R, 0.18, 0.1375 + R, R));

    private TailHookMesh() {}

    private static double[][] box(int part, double x0, double y0, double z0, double x1, double y1, double z1) {
        double[][] quads = {
            {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
            {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1},
            {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
            {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
            {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
            {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1}};
        double[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        double[][] faces = new double[quads.length][];
        for (int f = 0; f < quads.length; f++) {
            // 21 values: the part index, then four vertices of x, y, z, u, v.
            double[] row = new double[21];
            row[0] = part;
            for (int v = 0; v < 4; v++) {
                // Vertices go in reverse: the renderer's frame (side = down x direction) is
                // left-handed, so this winding points the normals out.
                System.arraycopy(quads[f], (3 - v) * 3, row, 1 + v * 5, 3);
                // Each face maps the whole texture 0..1. UVs follow output order while positions
                // are taken in reverse.
                row[4 + v * 5] = uv[v][0];
                row[5 + v * 5] = uv[v][1];
            }
            faces[f] = row;
        }
        return faces;
    }

    private static double[][] concat(double[][] a, double[][] b) {
        double[][] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
