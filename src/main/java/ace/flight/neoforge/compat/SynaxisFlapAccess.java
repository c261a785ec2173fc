/*
 * Reads a flap block entity from another mod by reflection and turns its named getters and private
 * fields into readiness states, surface geometry and diagnostics. Lookups go through two per-class
 * caches: GETTERS for public no-argument methods and FIELDS for declared fields made accessible,
 * so a missing member shows up as a reflective exception. readiness gates snapshot, which rotates
 * config vectors by the flap's angle, offset and tilt; geometry then adds the surfaces of an
 * attached wing. Most public entry points catch reflective, runtime and linkage errors, log the
 * first one through warn, and return a neutral result such as false, null, zero or ACCESS_FAILED.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.SynaxisFlapAerodynamics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.LoggerFactory;

/**
 * Reflective adapter for the Synaxis compact flap.  Any access failure is
 * logged once and the native control is left in place.
 */
public final class SynaxisFlapAccess {
	private SynaxisFlapAccess() {}

	/**
	 * Identifier stamped on the single flap surface that Snapshot.geometry builds.
	 */
	private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("synaxis", "compact_flap");

	/**
	 * Set by the first logged failure and never cleared, so every later failure is silent.
	 */
	private static volatile boolean warned;

	/**
	 * Maps each zero-parameter public method, inherited ones included, by name, so a name maps to
	 * one method; the trySetAccessible result is ignored, so invoke still decides access.
	 */
	private static final ClassValue<Map<String, Method>> GETTERS = new ClassValue<>() {
		@Override
		protected Map<String, Method> computeValue(Class<?> type) {
			Map<String, Method> methods = new HashMap<>();
			for (Method method : type.getMethods()) {
				if (method.getParameterCount() != 0) continue;
				method.trySetAccessible();
				methods.put(method.getName(), method);
			}
			return methods;
		}
	};

	/**
	 * Holds only fields declared on the exact runtime class, not on its superclasses, and only
	 * those that trySetAccessible could open; any other field looks missing to field().
	 */
	private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
		@Override
		protected Map<String, Field> computeValue(Class<?> type) {
			Map<String, Field> fields = new HashMap<>();
			for (Field field : type.getDeclaredFields()) {
				if (field.trySetAccessible()) fields.put(field.getName(), field);
			}
			return fields;
		}
	};

	/**
	 * Turns an absent getter into NoSuchMethodException so callers handle it together with their
	 * other reflective failures.
	 */
	private static Object get(Object target, String name) throws ReflectiveOperationException {
		Method method = GETTERS.get(target.getClass()).get(name);
		if (method == null) {
			throw new NoSuchMethodException(target.getClass().getName() + "." + name);
		}
		return method.invoke(target);
	}

	private static Object field(Object target, String name) throws ReflectiveOperationException {
		Field field = FIELDS.get(target.getClass()).get(name);
		if (field == null) {
			throw new NoSuchFieldException(target.getClass().getName() + "." + name);
		}
		return field.get(target);
	}

	/**
	 * Accepts any boxed numeric result; a non-number fails with ClassCastException, which callers
	 * catch as a RuntimeException.
	 */
	private static double number(Object target, String name) throws ReflectiveOperationException {
		return ((Number) get(target, name)).doubleValue();
	}

	/**
	 * Copies the vector because JOML's rotateAxis mutates in place, and snapshot rotates these
	 * results.
	 */
	private static Vector3d vector(Object target, String name) throws ReflectiveOperationException {
		return new Vector3d((Vector3dc) get(target, name));
	}

	private static void warn(Throwable error) {
		if (warned) return;
		warned = true;
		LoggerFactory.getLogger(SynaxisFlapAccess.class).warn(
			"[FCC] Synaxis compact flap adapter unavailable; native control retained", error
		);
	}

	/**
	 * True only when physicsConfig is non-null, its active() returns a Boolean of either value,
	 * and the owner has angle and tilt getters; the angle and tilt values themselves are not read.
	 */
	public static boolean bind(BlockEntity owner) {
		try {
			Object config = field(owner, "physicsConfig");
			return config != null
				&& get(config, "active") instanceof Boolean
				&& GETTERS.get(owner.getClass()).containsKey("angle")
				&& GETTERS.get(owner.getClass()).containsKey("tilt");
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			warn(error);
			return false;
		}
	}

	public enum Readiness {
		READY,
		REMOVED,
		NO_LEVEL,
		INACTIVE_CONFIG,
		NO_BODY,
		GROUND_BODY,
		BODY_NOT_SUBMITTED,
		ACCESS_FAILED
	}

	public static boolean ready(BlockEntity owner) {
		return readiness(owner) == Readiness.READY;
	}

	/**
	 * Copies the config record with its lift and drag components set to zero.
	 */
	public static Object decorativeConfig(Object config) {
		// Rebuilds the record through its canonical constructor, whose parameter types match the
		// record components in declaration order.
		try {
			RecordComponent[] components = config.getClass().getRecordComponents();
			Class<?>[] types = new Class<?>[components.length];
			Object[] values = new Object[components.length];
			for (int i = 0; i < components.length; i++) {
				types[i] = components[i].getType();
				// The 0.0 literal boxes to Double, which newInstance unboxes for a double
				// parameter.
				values[i] = components[i].getName().equals("lift")
					|| components[i].getName().equals("drag")
					? 0.0
					: components[i].getAccessor().invoke(config);
			}
			return config.getClass().getConstructor(types).newInstance(values);
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException("Synaxis flap config ABI", error);
		}
	}

	/**
	 * Reports whether any enabled redstone channel of the flap receives a
	 * signal.  When the state cannot be read, a signal is assumed.
	 */
	public static boolean hasRedstoneInput(BlockEntity owner) {
		if (owner.getLevel() == null) return true;
		try {
			// Each neighbour's signal is read at the adjacent position, with the direction passed
			// as the queried side.
			return redstoneInputActive(
				get(owner, "redstone"),
				direction -> owner.getLevel().getSignal(owner.getBlockPos().relative(direction), direction)
			);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			warn(error);
			return true;
		}
	}

	/**
	 * Walks every slot's active channels and returns true at the first channel whose enabled side
	 * input sees a positive signal, or whose Create-link wireless holds a positive latest signal.
	 * The signal lookup is passed in, so the walk itself needs no level.
	 */
	static boolean redstoneInputActive(Object proxy, ToIntFunction<Direction> signal)
		throws ReflectiveOperationException {
		for (Object slot : (List<?>) get(proxy, "slots")) {
			for (Object channel : (List<?>) get(slot, "activeChannels")) {
				Object side = get(channel, "side");
				if ((Boolean) get(side, "enabled")) {
					// Looked up for each channel because GETTERS holds only zero-parameter
					// methods.
					Method acceptsSide = side.getClass().getMethod("acceptsSide", Direction.class);
					for (Direction direction : Direction.values()) {
						if ((Boolean) acceptsSide.invoke(side, direction)
							&& signal.applyAsInt(direction) > 0) {
							return true;
						}
					}
				}
				// Wireless input is checked even when the side input is disabled or found nothing;
				// latestSignal is read as a field, not through a getter.
				Object wireless = get(channel, "wireless");
				if ((Boolean) get(wireless, "listensToCreateLink")
					&& ((Number) field(wireless, "latestSignal")).intValue() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks run in order and the first failure names the state. READY needs a present, non-ground
	 * body id equal to the submittedBody field, so a present body with a different or null
	 * submittedBody gives BODY_NOT_SUBMITTED.
	 */
	public static Readiness readiness(BlockEntity owner) {
		try {
			if (owner.isRemoved()) return Readiness.REMOVED;
			if (owner.getLevel() == null) return Readiness.NO_LEVEL;
			// A null or non-Boolean active value throws and is reported as ACCESS_FAILED.
			if (!(Boolean) get(field(owner, "physicsConfig"), "active")) {
				return Readiness.INACTIVE_CONFIG;
			}

			Optional<?> body = (Optional<?>) get(owner, "physicsBodyId");
			if (body.isEmpty()) return Readiness.NO_BODY;
			if ((Boolean) get(body.get(), "isGround")) return Readiness.GROUND_BODY;
			return body.get().equals(field(owner, "submittedBody"))
				? Readiness.READY
				: Readiness.BODY_NOT_SUBMITTED;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			warn(error);
			return Readiness.ACCESS_FAILED;
		}
	}

	/**
	 * Diagnostic snapshot of the flap's native body, config and geometry.
	 * Access failures are reported as an accessError property.
	 */
	public static JsonObject diagnosticState(BlockEntity owner) {
		// Properties added before a failure stay in the result next to accessError;
		// hasRedstoneInput catches its own errors, so it never ends the snapshot.
		JsonObject result = new JsonObject();
		try {
			Object config = field(owner, "physicsConfig");
			result.addProperty("body", String.valueOf(get(owner, "physicsBodyId")));
			result.addProperty("submittedBody", String.valueOf(field(owner, "submittedBody")));
			result.addProperty("nativeConfigActive", (Boolean) get(config, "active"));
			result.addProperty("redstoneInputActive", hasRedstoneInput(owner));
			result.addProperty("tiltDeg", number(owner, "tilt"));
			result.addProperty("offsetDeg", number(config, "offsetDegrees"));
			result.addProperty("lift", number(config, "lift"));
			result.addProperty("drag", number(config, "drag"));
			result.addProperty("legacyAerodynamics", (Boolean) get(config, "legacyAerodynamics"));

			Snapshot sample = snapshot(owner);
			result.addProperty("geometryAvailable", sample != null);
			if (sample != null) {
				result.add("centerLocal", diagnosticVector(sample.center()));
				result.add("axisLocal", diagnosticVector(sample.axis()));
				result.add("normalLocal", diagnosticVector(sample.normal()));
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			result.addProperty("accessError", error.getClass().getSimpleName());
		}
		return result;
	}

	private static JsonArray diagnosticVector(Vector3dc vector) {
		JsonArray result = new JsonArray();
		result.add(vector.x());
		result.add(vector.y());
		result.add(vector.z());
		return result;
	}

	/**
	 * Flap state in the config's local space: the raw, unwrapped angle, the flap centre, the
	 * tilted rotation axis and the surface normal.
	 */
	public record Snapshot(
		double angle,
		Vector3d center,
		Vector3d axis,
		Vector3d normal,
		SynaxisFlapAerodynamics.Sample aerodynamics
	) {
		/**
		 * Builds geometry with one surface at pos, using the centre both as the rotation anchor
		 * and as the surface centre.
		 */
		public IFCCFlapBearing.FlapGeometry geometry(BlockPos pos) {
			return new IFCCFlapBearing.FlapGeometry(
				angle,
				vec(axis),
				vec(center),
				List.of(new IFCCFlapBearing.FlapSurface(
					pos, ID, vec(center), vec(normal), 0.0, 0.0, aerodynamics
				))
			);
		}
	}

	/**
	 * Returns the moving wing attached to this flap, or null when it is
	 * missing, removed, disassembled or not attached to the owner.
	 */
	private static ControlledContraptionEntity wing(BlockEntity owner) throws ReflectiveOperationException {
		Object value = field(owner, "physicalWing");
		return value instanceof ControlledContraptionEntity entity
			&& !entity.isRemoved()
			&& entity.getContraption() != null
			&& !entity.getContraption().disassembled
			&& owner instanceof IControlContraption controller
			&& controller.isAttachedTo(entity)
			? entity
			: null;
	}

	/**
	 * Returns null when snapshot gives null, only the flap's own surface when no wing is attached,
	 * and null when the wing does not implement SynaxisWingBridge.
	 */
	public static IFCCFlapBearing.FlapGeometry geometry(BlockEntity owner, double partialTicks) {
		Snapshot sample = snapshot(owner);
		if (sample == null) return null;

		IFCCFlapBearing.FlapGeometry base = sample.geometry(owner.getBlockPos());
		try {
			ControlledContraptionEntity wing = wing(owner);
			if (wing == null) return base;
			if (!(wing instanceof SynaxisWingBridge bridge)) return null;
			// Copied into an ArrayList because base.surfaces() comes from List.of and cannot be
			// appended to; the flap's surface stays first.
			ArrayList<IFCCFlapBearing.FlapSurface> surfaces =
				new ArrayList<>(base.surfaces());
			surfaces.addAll(bridge.cfc$sampleWing(
				partialTicks,
				number(owner, "contraptionPoseOffset")
			));
			return new IFCCFlapBearing.FlapGeometry(
				base.currentAngleDeg(), base.rotationAxis(), base.rotationAnchor(), surfaces
			);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			warn(error);
			return null;
		}
	}

	public static Object assembly(BlockEntity owner) {
		try {
			ControlledContraptionEntity wing = wing(owner);
			return wing == null ? null : wing.getContraption();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			warn(error);
			return null;
		}
	}

	/**
	 * Counts the owning flap plus the surfaces of its attached moving wing.
	 */
	public static int surfaceCount(BlockEntity owner) {
		// The flap itself always counts as one, even when not ready, so a wing adding three
		// collected surfaces gives 4; any failure gives 0.
		try {
			ControlledContraptionEntity wing = wing(owner);
			return 1 + (wing == null ? 0 :
				ContraptionFlapSurfaces.collect(wing.getContraption(), true).size());
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			warn(error);
			return 0;
		}
	}

	public static Snapshot snapshot(BlockEntity owner) {
		try {
			// Every state other than READY, including ACCESS_FAILED, yields null here.
			if (!ready(owner)) return null;
			Object config = field(owner, "physicsConfig");
			double angle = number(owner, "angle");
			double tilt = number(owner, "tilt");
			double offset = number(config, "offsetDegrees");
			Vector3d front = vector(config, "angleAxisLocal");
			Vector3d left = vector(config, "tiltAxisLocal");
			// The normal must be computed before the axis, because rotateAxis on the next line
			// tilts front in place, while normal needs front untilted.
			Vector3d normal = normal(
				vector(config, "baseNormalLocal"), front, left, angle, tilt, offset
			);
			Vector3d axis = front.rotateAxis(Math.toRadians(wrap(tilt)), left.x, left.y, left.z);
			Vector3d center = vector(config, "flapCenterLocal");
			// Non-finite values, such as the NaN that normalizing a zero-length normal yields,
			// return null instead of a Snapshot.
			if (!Double.isFinite(angle) || !center.isFinite()
				|| !normal.isFinite() || !axis.isFinite()) {
				return null;
			}
			return new Snapshot(
				angle,
				center,
				axis,
				normal,
				new SynaxisFlapAerodynamics.Sample(
					number(config, "lift"),
					number(config, "drag"),
					(Boolean) get(config, "legacyAerodynamics")
				)
			);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			warn(error);
			return null;
		}
	}

	/**
	 * Rotates a copy of base by angle plus offset about front, then by tilt about left, and
	 * normalizes; base (0,1,0), front (1,0,0), angle 30, offset 0 and tilt 0 give (0, 0.866, 0.5).
	 */
	public static Vector3d normal(
		Vector3dc base,
		Vector3dc front,
		Vector3dc left,
		double angle,
		double tilt,
		double offset
	) {
		return new Vector3d(base).rotateAxis(
			Math.toRadians(wrap(angle + offset)), front.x(), front.y(), front.z()
		).rotateAxis(Math.toRadians(wrap(tilt)), left.x(), left.y(), left.z()).normalize();
	}

	/**
	 * Maps degrees into [-180, 180). Java's % keeps the dividend's sign, so 190 becomes -170, -190
	 * becomes 170 and 540 becomes -180.
	 */
	private static double wrap(double value) {
		double result = value % 360.0;
		if (result >= 180.0) result -= 360.0;
		if (result < -180.0) result += 360.0;
		return result;
	}

	private static Vec3 vec(Vector3dc v) {
		return new Vec3(v.x(), v.y(), v.z());
	}
}
