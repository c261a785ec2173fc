/*
 * Holds an immutable plate or wedge shape measured in sixteenths of a block, and turns clicks into
 * new shapes. The compact constructor clamps every field, so each instance is valid however it was
 * built. The thickness, edge, tip and toggle methods return new instances; adjust picks one of
 * them from the clicked face and point. vAt and profile describe the sloped outline for collision
 * building and outline drawing. save and load move the fields through NBT, and load falls back
 * field by field.
 */
package ace.flight.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Persisted plate prism geometry in integer 1/16-block block-local coordinates.
 *
 * <p>A plate occupies U = 0..{@link #edgeU}, V = 0..{@link #edgeV}, and normal
 * thickness {@link #thicknessMin()}..{@link #thicknessMax()}. A slope descends
 * from {@code (edgeU, tipV)} to {@code (tipU, edgeV)}, so every U value has a
 * single V value.
 */
public record AdjustableBlockShape(int thicknessMin, int thicknessMax, int edgeU, int edgeV, boolean slope,
        int tipV, int tipU) {
	public static final AdjustableBlockShape FULL_BLOCK =
			new AdjustableBlockShape(0, 16, 16, 16, false);

	public AdjustableBlockShape(int min, int max, int u, int v, boolean slope) {
		this(min, max, u, v, slope, 0, 0);
	}

	public AdjustableBlockShape(int min, int max, int u, int v, boolean slope, int tipV) {
		this(min, max, u, v, slope, tipV, 0);
	}

	/**
	 * Clamps in declaration order, so tipV and tipU are bounded by the already clamped edges.
	 * Thickness is at least one sixteenth, edges are 1..16, and each tip is strictly below its
	 * edge, which keeps the vAt divisor edgeU - tipU at least 1; e.g. (20, 5, 0, 40) becomes min
	 * 15, max 16, U 1, V 16.
	 */
	public AdjustableBlockShape {
		thicknessMin = Math.clamp(thicknessMin, 0, 15);
		thicknessMax = Math.clamp(thicknessMax, thicknessMin + 1, 16);
		edgeU = Math.clamp(edgeU, 1, 16);
		edgeV = Math.clamp(edgeV, 1, 16);
		tipV = Math.clamp(tipV, 0, edgeV - 1);
		tipU = Math.clamp(tipU, 0, edgeU - 1);
	}

	/**
	 * The flag picks which face moves, and a positive delta thickens either way: max rises by
	 * delta or min falls by delta; e.g. min 0, max 8, positive, delta -1 gives max 7.
	 */
	public AdjustableBlockShape thickness(boolean positive, int delta) {
		return positive
				? new AdjustableBlockShape(thicknessMin,
						Math.clamp(thicknessMax + delta, thicknessMin + 1, 16), edgeU, edgeV, slope, tipV,
						tipU)
				: new AdjustableBlockShape(Math.clamp(thicknessMin - delta, 0, thicknessMax - 1),
						thicknessMax, edgeU, edgeV, slope, tipV, tipU);
	}

	/**
	 * A flat plate moves one edge directly and the constructor clamps the result. A slope walks
	 * one sixteenth per step: growing U past 16 raises tipV instead, and shrinking U lowers tipV
	 * first. E.g. edgeU 16, tipV 3, delta -2 gives tipV 1.
	 */
	public AdjustableBlockShape edge(boolean u, int delta) {
		if (!slope)
			return new AdjustableBlockShape(thicknessMin, thicknessMax, edgeU + (u ? delta : 0),
					edgeV + (u ? 0 : delta), false, tipV, tipU);
		var next = this;
		// The long cast keeps Math.abs(Integer.MIN_VALUE) positive; 32 steps exceed the 30 needed
		// to cross the whole edge-plus-tip range.
		for (int step = 0; step < Math.min(Math.abs((long) delta), 32); step++) {
			int nextU = next.edgeU;
			int nextV = next.edgeV;
			int nextTipV = next.tipV;
			int nextTipU = next.tipU;
			if (u)
				if (delta > 0)
					if (nextU < 16)
						nextU++;
					else
						nextTipV++;
				else if (nextTipV > 0)
					nextTipV--;
				else
					nextU--;
			else if (delta > 0)
				if (nextV < 16)
					nextV++;
				else
					nextTipU++;
			else if (nextTipU > 0)
				nextTipU--;
			else
				nextV--;
			next = new AdjustableBlockShape(thicknessMin, thicknessMax, nextU, nextV, true, nextTipV,
					nextTipU);
		}
		return next;
	}

	/**
	 * Applies even to flat shapes; the constructor clamps tipV to 0..edgeV-1.
	 */
	public AdjustableBlockShape tip(int delta) {
		return new AdjustableBlockShape(thicknessMin, thicknessMax, edgeU, edgeV, slope, tipV + delta,
				tipU);
	}

	public AdjustableBlockShape toggleShape() {
		return new AdjustableBlockShape(thicknessMin, thicknessMax, edgeU, edgeV, !slope, tipV, tipU);
	}

	/**
	 * u is a fraction of edgeU. On a slope V stays edgeV up to tipU, then falls linearly to tipV
	 * at edgeU; e.g. U 16, V 16, tipV 0, tipU 8, u 0.75 gives x 12 and (16 - 16*4/8)/16 = 0.5.
	 */
	public double vAt(double u) {
		if (!slope)
			return edgeV / 16.0;
		double x = u * edgeU;
		return (edgeV - (edgeV - tipV) * Math.max(0.0, x - tipU) / (edgeU - tipU)) / 16.0;
	}

	/** Footprint outline in local (U, 0, V) coordinates. */
	public List<Vec3> profile() {
		// Consecutive points form the outline's sides, and AdjustableShapeOutline closes the last
		// point back to the first.
		var points = new ArrayList<Vec3>();
		points.add(Vec3.ZERO);
		points.add(new Vec3(edgeU / 16.0, 0, 0));
		if (!slope)
			points.add(new Vec3(edgeU / 16.0, 0, edgeV / 16.0));
		else {
			// When tipV is 0 this corner equals (edgeU, 0), so it is skipped to avoid a
			// zero-length side; the same holds for tipU below.
			if (tipV > 0)
				points.add(new Vec3(edgeU / 16.0, 0, tipV / 16.0));
			points.add(new Vec3(tipU / 16.0, 0, edgeV / 16.0));
		}
		if (!slope || tipU > 0)
			points.add(new Vec3(0, 0, edgeV / 16.0));
		return List.copyOf(points);
	}

	/** Maps a point of the unit cube into this prism. */
	public Vec3 deform(Vec3 local) {
		// Y runs from min to max thickness, e.g. min 4, max 12, y 0.5 gives 8/16, and Z is scaled
		// by vAt so the far face follows the slope.
		return new Vec3(local.x * edgeU / 16.0,
				(thicknessMin + (thicknessMax - thicknessMin) * local.y) / 16.0,
				local.z * vAt(local.x));
	}

	/**
	 * Grows or shrinks the thickness or edge nearest to the clicked face and
	 * location by one step.
	 */
	public AdjustableBlockShape adjust(BlockPos pos, BlockHitResult hit,
			BlockShapeOrientation.Basis basis, boolean expand) {
		int delta = expand ? 1 : -1;
		// Either face on the normal axis changes thickness; the face equal to the normal moves
		// max.
		if (hit.getDirection().getAxis() == basis.normal().getAxis())
			return thickness(hit.getDirection() == basis.normal(), delta);
		if (slope) {
			if (hit.getDirection() == basis.side().getOpposite())
				return edge(true, delta);
			if (hit.getDirection() == basis.front().getOpposite())
				return edge(false, delta);
			// Squared distances in sixteenths from the hit to the U edge's corner (edgeU, tipV)
			// and the V edge's corner (tipU, edgeV) decide which edge moves; ties go to U.
			double u = BlockShapeOrientation.componentAlong(hit.getLocation(), pos, basis.front()) * 16;
			double v = BlockShapeOrientation.componentAlong(hit.getLocation(), pos, basis.side()) * 16;
			double uEdge = Math.pow(u - edgeU, 2) + Math.pow(v - tipV, 2);
			double vEdge = Math.pow(u - tipU, 2) + Math.pow(v - edgeV, 2);
			return edge(uEdge <= vEdge, delta);
		}
		// Dividing by each edge makes the plate's diagonal the split; e.g. U 16, V 8, hit at 12
		// and 6 gives 0.75 and 0.75, so U.
		double u = BlockShapeOrientation.componentAlong(hit.getLocation(), pos, basis.front()) * 16 / edgeU;
		double v = BlockShapeOrientation.componentAlong(hit.getLocation(), pos, basis.side()) * 16 / edgeV;
		return edge(u >= v, delta);
	}

	public VoxelShape collision(BlockShapeOrientation.Basis basis) {
		return AdjustableBlockShapes.collision(this, basis.front(), basis.normal(), basis.side());
	}

	/**
	 * Sloped shapes get their own outline because the collision shape is stepped boxes; a flat
	 * shape reuses the collision shape.
	 */
	public VoxelShape outline(BlockShapeOrientation.Basis basis) {
		var shape = collision(basis);
		return slope ? new AdjustableShapeOutline(shape, this, basis.front(), basis.normal(), basis.side())
				: shape;
	}

	public CompoundTag save() {
		var tag = new CompoundTag();
		tag.putInt("Min", thicknessMin);
		tag.putInt("Max", thicknessMax);
		tag.putInt("U", edgeU);
		tag.putInt("V", edgeV);
		tag.putBoolean("Slope", slope);
		tag.putInt("Tip", tipV);
		tag.putInt("TipU", tipU);
		return tag;
	}

	/**
	 * Without int Min and Max the whole fallback is returned; other fields fall back one at a
	 * time, Slope accepts any tag type, and the constructor re-clamps the loaded values.
	 */
	public static AdjustableBlockShape load(CompoundTag tag, AdjustableBlockShape fallback) {
		Objects.requireNonNull(fallback, "fallback");
		if (!tag.contains("Min", CompoundTag.TAG_INT)
				|| !tag.contains("Max", CompoundTag.TAG_INT))
			return fallback;
		return new AdjustableBlockShape(tag.getInt("Min"), tag.getInt("Max"),
				tag.contains("U", CompoundTag.TAG_INT) ? tag.getInt("U") : fallback.edgeU(),
				tag.contains("V", CompoundTag.TAG_INT) ? tag.getInt("V") : fallback.edgeV(),
				tag.contains("Slope") ? tag.getBoolean("Slope") : fallback.slope(),
				tag.contains("Tip", CompoundTag.TAG_INT) ? tag.getInt("Tip") : fallback.tipV(),
				tag.contains("TipU", CompoundTag.TAG_INT) ? tag.getInt("TipU") : fallback.tipU());
	}
}
