/*
 * Handles direction algebra for mounted shapes. A Basis stores normal and front and derives the
 * side by cross product, optionally mirrored. mapLocal places local (U, thickness, V) coordinates
 * into the block, measuring negative directions from the far side, and componentAlong is the
 * per-axis inverse. faceAxes, chooseTip and heightDirection pick in-face directions from a face
 * and a hit point.
 */
package ace.flight.shape;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Describes a mounted block's orientation as an explicit axis basis: a normal
 * (thickness axis), a front (U axis) and a side (V axis) derived from their
 * cross product, optionally mirrored.
 */
public final class BlockShapeOrientation {
	private BlockShapeOrientation() {}

	public record FaceAxes(Direction u, Direction v) {}

	public record Basis(Direction normal, Direction front, boolean mirrored) {
		/**
		 * Parallel axes would make cross throw, so they are rejected here.
		 */
		public Basis {
			if (normal.getAxis() == front.getAxis())
				throw new IllegalArgumentException("Shape axes must be perpendicular");
		}

		public Vec3 mapLocal(Vec3 local) {
			return BlockShapeOrientation.mapLocal(local, front, normal, side());
		}

		public Direction mapLocalDirection(Direction local) {
			return BlockShapeOrientation.mapLocalDirection(local, front, normal, side());
		}

		/**
		 * E.g. normal UP and front EAST give (0, 0, -1), which is NORTH, or SOUTH when mirrored.
		 */
		public Direction side() {
			var side = cross(normal, front);
			return mirrored ? side.getOpposite() : side;
		}

		/**
		 * mirrored is recomputed so the transformed side stays op(side) even when op flips
		 * handedness.
		 */
		public Basis transform(UnaryOperator<Direction> op) {
			var nextNormal = op.apply(normal);
			var nextFront = op.apply(front);
			var nextSide = op.apply(side());
			return new Basis(nextNormal, nextFront, cross(nextNormal, nextFront) != nextSide);
		}
	}

	public static FaceAxes faceAxes(Direction face) {
		return switch (face) {
			case UP -> new FaceAxes(Direction.EAST, Direction.SOUTH);
			case DOWN -> new FaceAxes(Direction.EAST, Direction.NORTH);
			case NORTH -> new FaceAxes(Direction.WEST, Direction.UP);
			case SOUTH -> new FaceAxes(Direction.EAST, Direction.UP);
			case WEST -> new FaceAxes(Direction.NORTH, Direction.UP);
			case EAST -> new FaceAxes(Direction.SOUTH, Direction.UP);
		};
	}

	/** A tip parallel to the face normal is replaced by the face's U axis. */
	public static Direction normalizeTip(Direction normal, Direction requestedTip) {
		return normal.getAxis() == requestedTip.getAxis() ? faceAxes(normal).u() : requestedTip;
	}

	/** Picks the in-face direction pointing from the face center towards the hit location. */
	public static Direction chooseTip(Direction normal, Vec3 hitLocation, BlockPos pos) {
		// Measures from the face center; e.g. u 0.9, v 0.4 gives 0.4 against -0.1, so U; ties
		// prefer U.
		var axes = faceAxes(normal);
		double u = componentAlong(hitLocation, pos, axes.u()) - .5;
		double v = componentAlong(hitLocation, pos, axes.v()) - .5;
		if (Math.abs(u) >= Math.abs(v))
			return u >= 0 ? axes.u() : axes.u().getOpposite();
		return v >= 0 ? axes.v() : axes.v().getOpposite();
	}

	/** Direction perpendicular to both the face normal and the tip. */
	public static Direction heightDirection(Direction normal, Direction requestedTip) {
		// On a side face the height is UP unless the tip is vertical; on a top or bottom face it
		// is normal × tip.
		var tip = normalizeTip(normal, requestedTip);
		if (normal.getAxis() != Direction.Axis.Y)
			return tip.getAxis() == Direction.Axis.Y ? faceAxes(normal).u() : Direction.UP;
		return cross(normal, tip);
	}

	public static Direction cross(Direction a, Direction b) {
		int ax = a.getStepX(), ay = a.getStepY(), az = a.getStepZ();
		int bx = b.getStepX(), by = b.getStepY(), bz = b.getStepZ();
		// Integer cross product of unit steps; parallel inputs give the zero vector and throw.
		return fromUnitVector(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
	}

	public static Vec3 mapLocal(Vec3 local, Direction u, Direction n, Direction v) {
		// Each component goes to its direction's axis, so the three directions must lie on
		// distinct axes or one overwrites another; e.g. WEST with x 0.25 gives 0.75.
		double[] result = new double[3];
			assign(result, u, local.x);
			assign(result, n, local.y);
			assign(result, v, local.z);
		return new Vec3(result[0], result[1], result[2]);
	}

	public static Direction mapLocalDirection(Direction local, Direction u, Direction n, Direction v) {
		return switch (local) {
			case EAST -> u;
			case WEST -> u.getOpposite();
			case UP -> n;
			case DOWN -> n.getOpposite();
			case SOUTH -> v;
			case NORTH -> v.getOpposite();
		};
	}

	public static double componentAlong(Vec3 point, BlockPos pos, Direction direction) {
		double local = switch (direction.getAxis()) {
			case X -> point.x - pos.getX();
			case Y -> point.y - pos.getY();
			case Z -> point.z - pos.getZ();
		};
		return direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? local : 1 - local;
	}

	private static void assign(double[] result, Direction direction, double component) {
		// Negative directions measure from the far side of the block.
		double value = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE
				? component : 1 - component;
		result[direction.getAxis().ordinal()] = value;
	}

	/**
	 * Checks x, then y, then z, and returns the first nonzero component's direction.
	 */
	private static Direction fromUnitVector(int x, int y, int z) {
		if (x > 0) return Direction.EAST;
		if (x < 0) return Direction.WEST;
		if (y > 0) return Direction.UP;
		if (y < 0) return Direction.DOWN;
		if (z > 0) return Direction.SOUTH;
		if (z < 0) return Direction.NORTH;
		throw new IllegalArgumentException("Directions are parallel");
	}
}
