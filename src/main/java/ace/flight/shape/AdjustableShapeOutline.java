/*
 * Outline shape that answers coordinate queries from the collision shape's discrete shape and
 * coordinates, but draws the true prism edges. The constructor maps each profile point at min and
 * max thickness into block space. forAllEdges then emits every profile side on the bottom and top
 * layers, plus one vertical edge per point.
 */
package ace.flight.shape;

import ace.flight.mixin.VoxelShapeAccessor;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Outline that draws the sloped prism edges while reusing the collision shape's coordinates. */
final class AdjustableShapeOutline extends VoxelShape {
	private final VoxelShape delegate;
	private final Vec3[] vertices;

	public AdjustableShapeOutline(VoxelShape delegate, AdjustableBlockShape g, Direction u,
			Direction n, Direction v) {
		// The mixin accessor exposes the collision shape's discrete shape so the superclass state
		// matches it.
		super(((VoxelShapeAccessor) delegate).cfc$getDiscreteShape());
		this.delegate = delegate;
		var profile = g.profile();
		// The bottom layer fills indices 0..n-1 and the top layer fills n..2n-1, so i and i + n
		// are the same profile point.
		vertices = new Vec3[profile.size() * 2];
		for (int layer = 0; layer < 2; layer++) {
			double y = (layer == 0 ? g.thicknessMin() : g.thicknessMax()) / 16.0;
			for (int i = 0; i < profile.size(); i++) {
				var point = profile.get(i);
				vertices[layer * profile.size() + i] = BlockShapeOrientation.mapLocal(
						new Vec3(point.x, y, point.z), u, n, v);
			}
		}
	}

	@Override public DoubleList getCoords(Direction.Axis axis) { return delegate.getCoords(axis); }

	@Override
	public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
		int profile = vertices.length / 2;
		for (int i = 0; i < profile; i++) {
			// The modulo closes each loop back to point 0; a four-point flat profile yields 12
			// edges.
			edge(consumer, i, (i + 1) % profile);
			edge(consumer, i + profile, (i + 1) % profile + profile);
			edge(consumer, i, i + profile);
		}
	}

	private void edge(Shapes.DoubleLineConsumer consumer, int a, int b) {
		var start = vertices[a];
		var end = vertices[b];
		consumer.consume(start.x, start.y, start.z, end.x, end.y, end.z);
	}
}
