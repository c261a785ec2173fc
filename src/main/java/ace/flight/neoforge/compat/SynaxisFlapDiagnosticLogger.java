/*
 * Builds one JSON diagnostic line per flap event on the logical server when diagnostics are
 * enabled. It derives a single reason from binding, link, readiness, redstone, rotation and
 * control state. It then asks the gate whether this combination of event, reason, link and
 * readiness should be logged at the current tick. Only then does it gather the full
 * SynaxisFlapAccess state and the command lease.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs Synaxis flap diagnostics on the server when diagnostics are enabled. */
public final class SynaxisFlapDiagnosticLogger {
	private static final Logger LOGGER = LoggerFactory.getLogger(SynaxisFlapDiagnosticLogger.class);

	private SynaxisFlapDiagnosticLogger() {}

	public static void sample(
		BlockEntity owner,
		IFCCFlapBearing flap,
		SynaxisFlapCommand command,
		SynaxisFlapDiagnostics.Gate gate,
		String event
	) {
		if (!SynaxisFlapDiagnostics.isEnabled()) return;
		// A missing level or a client-side level logs nothing; getGameTime below needs a level.
		if (owner.getLevel() == null || owner.getLevel().isClientSide) return;
		try {
			long currentTick = owner.getLevel().getGameTime();
			boolean bound = flap.isFCCFlapBearingSupported();
			SynaxisFlapAccess.Readiness readiness = SynaxisFlapAccess.readiness(owner);
			BlockPos linked = flap.getFCCFlapBearingLinkedComputerPos();
			boolean fullControl = flap.isFCCFlapControlActive();
			// Lease liveness only separates the final two reasons: a live lease without full
			// control reports CONTROL_INACTIVE.
			boolean leaseActive = command.active(currentTick);
			// First failing condition decides the reported reason.
			String reason = !bound ? "BINDING_UNAVAILABLE"
					: linked == null ? "UNLINKED"
					: readiness != SynaxisFlapAccess.Readiness.READY ? readiness.name()
					: SynaxisFlapAccess.hasRedstoneInput(owner) ? "REDSTONE_OVERRIDE"
					: flap instanceof SynaxisFlapBridge bridge
						&& !bridge.cfc$isFlapRotationEnabled() ? "ROTATION_DISABLED"
					: fullControl ? "FCC_ACTIVE"
					: leaseActive ? "CONTROL_INACTIVE"
					: "NO_LIVE_LEASE";

			// Gating comes before diagnosticState, so declined samples skip the reflective reads.
			if (!gate.shouldLog(currentTick, event + ":" + reason + ":" + linked + ":" + readiness)) {
				return;
			}

			JsonObject data = SynaxisFlapAccess.diagnosticState(owner);
			data.addProperty("event", event);
			// Any event other than "sample" is labelled lifecycle_release.
			data.addProperty("phase", event.equals("sample") ? "server_tick_tail" : "lifecycle_release");
			data.addProperty("dimension", owner.getLevel().dimension().location().toString());
			data.addProperty("tick", currentTick);
			data.addProperty("flap", owner.getBlockPos().toShortString());
			// An unlinked flap writes a JSON null owner.
			data.addProperty("owner", linked == null ? null : linked.toShortString());
			data.addProperty("bound", bound);
			data.addProperty("readiness", readiness.name());
			data.addProperty("reason", reason);
			data.addProperty("controlActive", fullControl);
			// Rotation control counts only while full control is also active.
			data.addProperty("rotationControlActive", fullControl && flap.isFCCFlapRotationControlAvailable());
			data.addProperty("leaseAlive", leaseActive);
			data.addProperty("leaseAgeTicks", command.leaseAgeTicks(currentTick));
			data.addProperty("nativeAngleDeg", flap.getFCCFlapNativeTargetAngleDeg());
			data.addProperty("commandAngleDeg", command.target());
			data.addProperty("effectiveAngleDeg", flap.getFCCFlapCurrentAngleDeg());
			data.addProperty("forceSource", "synaxis_native_only");
			LOGGER.info("[SynaxisFlap] {}", data);
		} catch (RuntimeException | LinkageError error) {
			LOGGER.debug("[SynaxisFlap] Could not sample diagnostics", error);
		}
	}

}
