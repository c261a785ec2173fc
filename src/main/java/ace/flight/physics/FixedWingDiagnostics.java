/*
 * Writes FCC diagnostics through SLF4J and does nothing while FccDiagnostics is disabled. Trim
 * inputs are copied into a schema-2 record and encoded as JSON in a single log line, and a passive
 * model that is present but not frozen is only noted as skipped. Every line carries the structure,
 * dimension, computer and tick context followed by key=value extras. RateLimit is a separate
 * per-caller gate for throttling repeated messages.
 */
package ace.flight.physics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.util.List;

import org.joml.Vector3d;
import org.slf4j.Logger;

/** Frozen trim input capture and throttled FCC diagnostic logging. */
public final class FixedWingDiagnostics {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Allows NaN and infinite values to be serialized as numbers instead of making Gson throw.
	 */
	private static final Gson JSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	private FixedWingDiagnostics() {
	}

	public record Context(String structureUuid, String dimension, String computer, long sampleTick) {
	}

	public record TrimInput(int schema, List<FixedWingPerformance.Wing> wings, Vector3d forward, Vector3d center,
							double mass, double weight, FixedWingFlapSnapshot.Input flaps,
							boolean passivePresent, FixedWingPassiveSnapshot passive) {
	}

	/** Serializes the frozen trim input when diagnostics are enabled. */
	public static void trimInput(Context context, long tick, List<FixedWingPerformance.Wing> wings, Vector3d forward,
								 Vector3d center, double mass, double weight, FixedWingFlapSnapshot.Input flaps,
								 FixedWingPerformance.PassiveModel passive) {
		if (!FccDiagnostics.isEnabled()) return;
		// Only a frozen snapshot is encoded, so a live passive model is logged as skipped rather
		// than captured.
		if (passive.present() && !(passive instanceof FixedWingPassiveSnapshot)) {
			log(context, "fixed_wing_trim_input", "skipped", "unfrozen_passive_model", tick);
			return;
		}
		try {
			// The wing list and both vectors are copied before encoding.
			TrimInput value = new TrimInput(2, List.copyOf(wings), new Vector3d(forward), new Vector3d(center),
					mass, weight, flaps, passive.present(), passive instanceof FixedWingPassiveSnapshot frozen ? frozen : null);
			log(context, "fixed_wing_trim_input", "captured", "frozen_numeric_input", tick, "inputJson", JSON.toJson(value));
		} catch (RuntimeException failure) {
			error(context, "fixed_wing_trim_input", "input_encoding_error", tick, failure);
		}
	}

	public static void log(Context context, String type, String stage, String reason,
							long tick, Object... fields) {
		if (!FccDiagnostics.isEnabled()) return;
		LOGGER.info("[FCCDebug] type={} source=fcc_prediction structureUuid={} dimension={} computer={} sampleTick={} tick={} stage={} reason={} {}",
				type, context.structureUuid(), context.dimension(), context.computer(), context.sampleTick(), tick, stage, reason, fields(fields));
	}

	public static void error(Context context, String type, String stage, long tick,
							  Throwable error, Object... fields) {
		if (!FccDiagnostics.isEnabled()) return;
		// The exception message fills the reason slot; the Throwable is passed as an extra final
		// argument, so SLF4J prints its stack trace.
		LOGGER.warn("[FCCDebug] type={} source=fcc_prediction structureUuid={} dimension={} computer={} sampleTick={} tick={} stage={} reason={} {}",
				type, context.structureUuid(), context.dimension(), context.computer(), context.sampleTick(), tick, stage, error.getMessage(), fields(fields), error);
	}

	/**
	 * Reads the varargs as alternating key and value; an odd trailing element is dropped.
	 */
	private static String fields(Object[] fields) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			if (!text.isEmpty()) text.append(' ');
			text.append(fields[i]).append('=').append(fields[i + 1]);
		}
		return text.toString();
	}

	public static final class RateLimit {
		private final long intervalNanos;
		private long nextNanos;

		public RateLimit() {
			this(1000L);
		}

		public RateLimit(long intervalMillis) {
			if (intervalMillis <= 0) throw new IllegalArgumentException("Diagnostic interval");
			// Throws ArithmeticException if the interval overflows when converted to nanoseconds.
			intervalNanos = Math.multiplyExact(intervalMillis, 1_000_000L);
		}

		/**
		 * Synchronized so concurrent callers cannot both pass in the same interval.
		 */
		public synchronized boolean due() {
			if (!FccDiagnostics.isEnabled()) {
				// Clearing the deadline while disabled makes the first call after re-enabling fire
				// immediately.
				nextNanos = 0L;
				return false;
			}
			long now = System.nanoTime();
			if (now < nextNanos) return false;
			nextNanos = now + intervalNanos;
			return true;
		}
	}
}
