/*
 * Rebuilds block model quads into a cut-down shape. crop squeezes every quad's height between the
 * geometry's two thickness values and clips it by the profile planes, capping each cut. panels
 * moves the top and bottom faces to those thicknesses and lays the model's side faces along each
 * profile edge as repeated, trimmed walls. Both paths turn quads into Face polygons of ShapeVertex
 * records, which keep position, UV and the raw per-vertex int data, and pass them through clip.
 * bake then turns each polygon back into quads in the orientation basis, rewinding each one so its
 * front matches the face's intended normal after mapping.
 */
package ace.flight.neoforge.client.shape;

import ace.flight.shape.AdjustableBlockShape;
import ace.flight.shape.BlockShapeOrientation;

import com.simibubi.create.foundation.model.BakedQuadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class AdjustableShapeMesh {
    /**
     * Tolerance for plane tests, vertex merging and outer-face checks, in the units of quad
     * positions, where the block spans 0 to 1.
     */
    private static final double EPSILON = 1e-7;

    private AdjustableShapeMesh() {}

    /**
     * Only quads flush with the block's top or bottom are used for panels; each keeps its x and z
     * and moves to thicknessMax/16 if it faces up or thicknessMin/16 if down. With doubleSided,
     * every face is also baked facing the other way.
     */
    public static List<BakedQuad> panels(
        List<BakedQuad> source,
        AdjustableBlockShape geometry,
        BlockShapeOrientation.Basis basis,
        boolean doubleSided
    ) {
        List<Face> faces = new ArrayList<>();
        for (BakedQuad quad : source) {
            if (!onOuterFace(quad) || quad.getDirection().getAxis() != Direction.Axis.Y) {
                continue;
            }
            double height =
                (quad.getDirection() == Direction.UP ? geometry.thicknessMax() : geometry.thicknessMin()) / 16.0;
            faces.add(map(quad, point -> new Vec3(point.x, height, point.z),
                Vec3.atLowerCornerOf(quad.getDirection().getNormal())));
        }
        // Open clip: the panels are trimmed by the profile planes but no caps are added along the
        // cut.
        faces = clipProfile(faces, geometry, false);

        List<Vec3> profile = geometry.profile();
        // The profile is a closed loop, so the last edge joins the last point back to the first.
        // Its points are used as positions unchanged, unlike the edge and thickness values, which
        // are divided by 16.
        for (int edge = 0; edge < profile.size(); edge++) {
            Vec3 a = profile.get(edge);
            Vec3 b = profile.get((edge + 1) % profile.size());
            // A quarter turn from a→b in the horizontal plane, e.g. a=(0,0,0), b=(1,0,0) gives
            // (0,0,-1); which side that is depends on the order of the profile points.
            Vec3 outward = new Vec3(b.z - a.z, 0, a.x - b.x).normalize();
            // Any edge whose perpendicular has a z part beyond EPSILON takes NORTH or SOUTH, so
            // diagonal edges use the north/south side texture; only edges running exactly along z
            // take EAST or WEST.
            Direction direction = Math.abs(outward.z) > EPSILON
                ? outward.z > 0 ? Direction.SOUTH : Direction.NORTH
                : outward.x > 0 ? Direction.EAST : Direction.WEST;
            boolean alongZ = direction.getAxis() == Direction.Axis.X;
            // start is the endpoint with the smaller coordinate along the edge, so tiles run
            // toward positive x or z whichever way the profile is wound.
            Vec3 start = (alongZ ? a.z <= b.z : a.x <= b.x) ? a : b;
            Vec3 end = start == a ? b : a;
            double length = a.distanceTo(b);
            Vec3 tangent = end.subtract(start).scale(1 / length);
            // Repeat the side texture once per block along the edge, then trim to the edge and thickness
            for (int tile = 0; tile < Math.ceil(length - EPSILON); tile++) {
                // Effectively final copy for the lambda below. The tile count is ceil(length -
                // EPSILON): length 1 gives one tile, 1.5 gives two, the second later trimmed to
                // half.
                int offset = tile;
                List<Face> wall = new ArrayList<>();
                for (BakedQuad quad : source) {
                    if (quad.getDirection() == direction && onOuterFace(quad)) {
                        // Each wall vertex moves to start plus (its x or z plus the tile index)
                        // along the tangent and keeps its y, so a full-width side quad covers one
                        // block of edge.
                        wall.add(map(quad,
                            point -> start.add(tangent.scale((alongZ ? point.z : point.x) + offset)).add(0, point.y, 0),
                            outward));
                    }
                }
                // Trims the last tile's overshoot past the edge end, then keeps heights between
                // thicknessMin/16 and thicknessMax/16; the plane with normal (0,-1,0) and offset
                // -min/16 keeps y ≥ min/16.
                wall = clip(wall, new Plane(tangent, tangent.dot(start) + length, false), false);
                wall = clip(wall, new Plane(new Vec3(0, -1, 0), -geometry.thicknessMin() / 16.0, false), false);
                wall = clip(wall, new Plane(new Vec3(0, 1, 0), geometry.thicknessMax() / 16.0, false), false);
                faces.addAll(wall);
            }
        }
        return bake(faces, basis, doubleSided);
    }

    /**
     * True when all four vertices lie within EPSILON of the block boundary the quad faces:
     * coordinate 1 for positive directions, 0 for negative, e.g. an UP quad needs every y at 1.
     */
    private static boolean onOuterFace(BakedQuad quad) {
        Direction direction = quad.getDirection();
        double boundary = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        for (int i = 0; i < 4; i++) {
            Vec3 p = BakedQuadHelper.getXYZ(quad.getVertices(), i);
            double component = direction.getAxis() == Direction.Axis.X ? p.x
                : direction.getAxis() == Direction.Axis.Y ? p.y : p.z;
            if (Math.abs(component - boundary) > EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Squeezes each vertex's y linearly from 0..1 into thicknessMin/16..thicknessMax/16, e.g. min
     * 4 and max 12 put y 0.5 at 8/16, keeping x, z, UV and raw data. Clipping here adds caps, so
     * cut-open sides are closed, and the result is single-sided.
     */
    public static List<BakedQuad> crop(List<BakedQuad> source, AdjustableBlockShape geometry, BlockShapeOrientation.Basis basis) {
        List<Face> faces = new ArrayList<>(source.size());
        for (BakedQuad quad : source) {
            List<ShapeVertex> vertices = new ArrayList<>(4);
            int[] data = quad.getVertices();
            for (int i = 0; i < 4; i++) {
                Vec3 point = BakedQuadHelper.getXYZ(data, i);
                point = new Vec3(point.x,
                    (geometry.thicknessMin() + point.y * (geometry.thicknessMax() - geometry.thicknessMin())) / 16,
                    point.z);
                vertices.add(new ShapeVertex(point, BakedQuadHelper.getU(data, i), BakedQuadHelper.getV(data, i),
                    Arrays.copyOfRange(data, i * BakedQuadHelper.VERTEX_STRIDE,
                        (i + 1) * BakedQuadHelper.VERTEX_STRIDE)));
            }
            faces.add(new Face(quad, vertices, Vec3.atLowerCornerOf(quad.getDirection().getNormal())));
        }
        return bake(clipProfile(faces, geometry, true), basis, false);
    }

    private static List<BakedQuad> bake(List<Face> faces, BlockShapeOrientation.Basis basis, boolean doubleSided) {
        List<BakedQuad> result = new ArrayList<>(faces.size());
        for (Face face : faces) {
            bake(result, face, basis);
            if (doubleSided) {
                // The reversed copy shares the vertices and only negates the normal; the per-quad
                // bake then flips its winding so it faces the other way.
                bake(result, new Face(face.source, face.vertices, face.normal.scale(-1)), basis);
            }
        }
        return result;
    }

    /**
     * Keeps x ≤ edgeU/16 and z ≤ edgeV/16, then a vertical diagonal plane when slope is set. Later
     * planes also clip the caps made by earlier ones.
     */
    private static List<Face> clipProfile(List<Face> faces, AdjustableBlockShape geometry, boolean close) {
        faces = clip(faces, new Plane(new Vec3(1, 0, 0), geometry.edgeU() / 16.0, true), close);
        faces = clip(faces, new Plane(new Vec3(0, 0, 1), geometry.edgeV() / 16.0, false), close);
        if (geometry.slope()) {
            // The slope plane passes through (edgeU, tipV) and (tipU, edgeV) in sixteenths: edge
            // 16,16 and tip 8,8 give normal (8,0,8), offset 12, keeping x + z ≤ 1.5. The normal is
            // not unit length, so distances and the EPSILON test scale with it.
            Vec3 normal = new Vec3(
                geometry.edgeV() - geometry.tipV(),
                0,
                geometry.edgeU() - geometry.tipU()
            );
            Vec3 endpoint = new Vec3(geometry.edgeU() / 16.0, 0, geometry.tipV() / 16.0);
            faces = clip(faces, new Plane(normal, normal.dot(endpoint), false), close);
        }
        return faces;
    }

    private static void bake(List<BakedQuad> result, Face face, BlockShapeOrientation.Basis basis) {
        List<ShapeVertex> vertices = face.vertices;
        // Three vertices repeat the last as the fourth, giving a degenerate quad; four are used as
        // they are.
        if (vertices.size() <= 4) {
            bake(result, face, vertices.get(0), vertices.get(1), vertices.get(2), vertices.get(vertices.size() - 1), basis);
            return;
        }
        // Larger polygons are fanned into degenerate quads (triangles)
        for (int i = 1; i + 1 < vertices.size(); i++) {
            // Fans from vertex 0, so a pentagon becomes three triangles, each with its third
            // vertex doubled.
            bake(result, face, vertices.get(0), vertices.get(i), vertices.get(i + 1), vertices.get(i + 1), basis);
        }
    }

    // Keeps the part of each face on the non-positive side of the plane; when closing, fills the cut with cap faces
    private static List<Face> clip(List<Face> faces, Plane plane, boolean close) {
        List<Face> result = new ArrayList<>();
        List<Segment> boundary = new ArrayList<>();
        for (Face face : faces) {
            List<ShapeVertex> kept = new ArrayList<>();
            // Walks each edge from previous to current vertex, starting with the closing edge from
            // last to first.
            ShapeVertex previous = face.vertices.getLast();
            double previousDistance = plane.distance(previous.point);
            for (ShapeVertex current : face.vertices) {
                double distance = plane.distance(current.point);
                boolean previousVisible = previousDistance <= EPSILON;
                boolean currentVisible = distance <= EPSILON;
                // On a crossing the cut point is inserted: previous distance 0.25 and current
                // -0.75 give fraction 0.25. Points within EPSILON of the plane count as kept.
                if (previousVisible != currentVisible) {
                    append(kept, previous.interpolate(current,
                        Math.clamp(previousDistance / (previousDistance - distance), 0, 1)));
                }
                if (distance <= EPSILON) {
                    append(kept, current);
                }
                previous = current;
                previousDistance = distance;
            }
            // Drops a last vertex that duplicates the first, since append only compares with the
            // preceding vertex.
            if (kept.size() > 1 && kept.getFirst().point.distanceToSqr(kept.getLast().point) < EPSILON * EPSILON) {
                kept.removeLast();
            }
            // Faces cut to a sliver, with under three vertices or near-zero area, are discarded.
            if (kept.size() < 3 || areaNormal(kept).lengthSqr() < 1e-20) {
                continue;
            }
            result.add(new Face(face.source, kept, face.normal));
            // Edges of the kept polygon lying in the plane become boundary segments; segments from
            // all faces are capped together after the loop.
            if (close) {
                previous = kept.getLast();
                for (ShapeVertex current : kept) {
                    if (Math.abs(plane.distance(previous.point)) <= EPSILON
                        && Math.abs(plane.distance(current.point)) <= EPSILON) {
                        boundary.add(new Segment(previous, current, face.source));
                    }
                    previous = current;
                }
            }
        }
        if (close) {
            cap(result, boundary, plane);
        }
        return result;
    }

    private static void append(List<ShapeVertex> vertices, ShapeVertex vertex) {
        // Skips a vertex within EPSILON of the last one, so a cut landing on an existing vertex is
        // not doubled.
        if (vertices.isEmpty() || vertices.getLast().point.distanceToSqr(vertex.point) >= EPSILON * EPSILON) {
            vertices.add(vertex);
        }
    }

    // Fills the region between boundary segments on the plane, band by band between consecutive heights
    private static void cap(List<Face> result, List<Segment> boundary, Plane plane) {
        // Every segment endpoint height, sorted and with repeats; consecutive distinct values
        // bound the bands.
        List<Double> heights = boundary.stream()
            .flatMap(segment -> Stream.of(segment.a.point.y, segment.b.point.y))
            .sorted().toList();
        for (int i = 1; i < heights.size(); i++) {
            double low = heights.get(i - 1);
            double high = heights.get(i);
            if (high - low <= EPSILON) {
                continue;
            }
            double middle = (low + high) / 2;
            // Only segments strictly spanning the band's middle count, so flat segments are
            // ignored and Segment.at never divides by zero. Sorted along the plane, they pair up
            // even-odd. E.g. a cube cut at x = edgeU/16 leaves vertical segments at z 0 and 1 from
            // its north and south faces, giving one cap between them.
            List<Segment> crossings = boundary.stream()
                .filter(segment -> middle > Math.min(segment.a.point.y, segment.b.point.y)
                    && middle < Math.max(segment.a.point.y, segment.b.point.y))
                .sorted(Comparator.comparingDouble(segment -> plane.horizontal(segment.at(middle).point)))
                .toList();
            for (int j = 0; j + 1 < crossings.size(); j += 2) {
                Segment left = crossings.get(j);
                Segment right = crossings.get(j + 1);
                if (plane.horizontal(right.at(middle).point) - plane.horizontal(left.at(middle).point)
                    <= EPSILON) {
                    continue;
                }
                // The whole cap takes UV and raw data from the left segment at mid-height, so it
                // shows a single texture coordinate stretched over its area.
                ShapeVertex shade = left.at(middle);
                List<ShapeVertex> vertices = new ArrayList<>();
                for (ShapeVertex point : List.of(left.at(low), right.at(low), right.at(high), left.at(high))) {
                    append(vertices, new ShapeVertex(point.point, shade.u, shade.v, shade.attributes));
                }
                if (vertices.size() > 1
                    && vertices.getFirst().point.distanceToSqr(vertices.getLast().point) < EPSILON * EPSILON) {
                    vertices.removeLast();
                }
                if (vertices.size() >= 3) {
                    result.add(new Face(left.source, vertices, plane.normal));
                }
            }
        }
    }

    /**
     * Sum of fan cross products, twice the polygon's vector area; used only to reject near-flat
     * polygons.
     */
    private static Vec3 areaNormal(List<ShapeVertex> vertices) {
        Vec3 normal = Vec3.ZERO, origin = vertices.getFirst().point;
        for (int i = 1; i + 1 < vertices.size(); i++) {
            normal = normal.add(vertices.get(i).point.subtract(origin).cross(vertices.get(i + 1).point.subtract(origin)));
        }
        return normal;
    }

    /**
     * Each vertex keeps its UV and raw stride of int data; only the position goes through
     * transform.
     */
    private static Face map(BakedQuad quad, UnaryOperator<Vec3> transform, Vec3 normal) {
        List<ShapeVertex> vertices = new ArrayList<>(4);
        int[] data = quad.getVertices();
        for (int i = 0; i < 4; i++) {
            vertices.add(new ShapeVertex(transform.apply(BakedQuadHelper.getXYZ(data, i)),
                BakedQuadHelper.getU(data, i), BakedQuadHelper.getV(data, i),
                Arrays.copyOfRange(data, i * BakedQuadHelper.VERTEX_STRIDE, (i + 1) * BakedQuadHelper.VERTEX_STRIDE)));
        }
        return new Face(quad, vertices, normal);
    }

    private static void bake(List<BakedQuad> result, Face face, ShapeVertex a, ShapeVertex b, ShapeVertex c, ShapeVertex d,
                             BlockShapeOrientation.Basis basis) {
        ShapeVertex[] vertices = new ShapeVertex[] {a, b, c, d};
        // Mapping the normal as a point and subtracting the mapped origin leaves only how mapLocal
        // turns directions.
        Vec3 expected = basis.mapLocal(face.normal).subtract(basis.mapLocal(Vec3.ZERO));
        Vec3[] points = Arrays.stream(vertices).map(v -> basis.mapLocal(v.point)).toArray(Vec3[]::new);
        // Sum of the normals of triangles (0,1,2) and (0,2,3), so a quad with a doubled vertex
        // still gets the normal of its remaining triangle.
        Vec3 normal = points[1].subtract(points[0]).cross(points[2].subtract(points[0]))
            .add(points[2].subtract(points[0]).cross(points[3].subtract(points[0])));
        if (normal.lengthSqr() < 1e-20) {
            return;
        }
        // Swapping vertices 1 and 3 reverses the winding so the front faces the expected side;
        // points is swapped with it to stay matched.
        if (normal.dot(expected) < 0) {
            ShapeVertex vertex = vertices[1];
            vertices[1] = vertices[3];
            vertices[3] = vertex;
            Vec3 point = points[1];
            points[1] = points[3];
            points[3] = point;
            normal = normal.scale(-1);
        }
        normal = normal.normalize();
        int[] data = new int[4 * BakedQuadHelper.VERTEX_STRIDE];
        for (int i = 0; i < 4; i++) {
            // Starts from the vertex's raw data so colour and other elements are kept, then
            // overwrites position, UV and normal.
            System.arraycopy(vertices[i].attributes, 0, data, i * BakedQuadHelper.VERTEX_STRIDE, BakedQuadHelper.VERTEX_STRIDE);
            BakedQuadHelper.setXYZ(data, i, points[i]);
            BakedQuadHelper.setU(data, i, vertices[i].u);
            BakedQuadHelper.setV(data, i, vertices[i].v);
            AdjustableShapeQuads.writeNormal(data, i, normal);
        }
        // Tint, sprite, shading and ambient occlusion come from the source quad; the direction
        // follows the new normal.
        result.add(new BakedQuad(data, face.source.getTintIndex(), Direction.getNearest(normal),
            face.source.getSprite(), face.source.isShade(), face.source.hasAmbientOcclusion()));
    }

    private record ShapeVertex(Vec3 point, float u, float v, int[] attributes) {
        /**
         * Position and UV are blended; the raw attributes stay this vertex's, not mixed.
         */
        ShapeVertex interpolate(ShapeVertex other, double fraction) {
            return new ShapeVertex(point.lerp(other.point, fraction),
                (float) (u + (other.u - u) * fraction), (float) (v + (other.v - v) * fraction), attributes);
        }
    }

    private record Face(BakedQuad source, List<ShapeVertex> vertices, Vec3 normal) {}
    /**
     * A point is kept when distance ≤ EPSILON. alongZ makes z the coordinate along the plane for
     * ordering cap pieces, else x.
     */
    private record Plane(Vec3 normal, double offset, boolean alongZ) {
        double distance(Vec3 point) {
            return normal.dot(point) - offset;
        }

        double horizontal(Vec3 point) {
            return alongZ ? point.z : point.x;
        }
    }

    private record Segment(ShapeVertex a, ShapeVertex b, BakedQuad source) {
        ShapeVertex at(double y) {
            // The fraction comes from height alone, so a and b must differ in y.
            return a.interpolate(b, (y - a.point.y) / (b.point.y - a.point.y));
        }
    }
}
