/*
 * Builds block-space collision shapes for a geometry placed on three axis directions, and keeps at
 * most 256 of them in a shared LRU map. A flat plate becomes one box. A slope becomes 16 boxes
 * along U, each reaching the V of its slice start.
 */
package ace.flight.shape;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** LRU cache of Minecraft collision shapes for adjustable plate geometry. */
final class AdjustableBlockShapes {
	private record Key(AdjustableBlockShape geometry, Direction u, Direction normal, Direction v) {}

	/**
	 * Access order makes each hit refresh recency, and removeEldestEntry drops the least recently
	 * used entry once 257 are present.
	 */
	private static final Map<Key, VoxelShape> CACHE = new LinkedHashMap<>(256, .75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, VoxelShape> eldest) {
			return size() > 256;
		}
	};

	/**
	 * Synchronized because the static map is shared and access-order reads reorder it.
	 */
	public static synchronized VoxelShape collision(AdjustableBlockShape g, Direction u,
			Direction n, Direction v) {
		return CACHE.computeIfAbsent(new Key(g, u, n, v),
				key -> build(key.geometry(), key.u(), key.normal(), key.v()));
	}

	private static VoxelShape build(AdjustableBlockShape g, Direction u, Direction n,
			Direction v) {
		VoxelShape shape = Shapes.empty();
		int slices = g.slope() ? 16 : 1;
		for (int i = 0; i < slices; i++) {
			double startU = (double) i / slices;
			double endU = (i + 1.0) / slices;
			var start = BlockShapeOrientation.mapLocal(
					new Vec3(startU * g.edgeU() / 16.0, g.thicknessMin() / 16.0, 0), u, n, v);
			var end = BlockShapeOrientation.mapLocal(
					new Vec3(endU * g.edgeU() / 16.0, g.thicknessMax() / 16.0,
							g.vAt(startU)),
					u, n, v);
			// mapLocal may measure from the far side, so min and max reorder the corners.
			shape = Shapes.or(shape, Shapes.box(
					Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
					Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)));
		}
		return shape.optimize();
	}

	private AdjustableBlockShapes() {}
}
