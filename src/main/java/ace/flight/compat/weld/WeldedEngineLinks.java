/*
 * Keeps, for one flight control computer, the saved links to thrusters that sit on other sub-level
 * bodies fixed to the computer's body, and turns those links into live engine block entities on
 * each physics preparation. Edits (toggle, removeAt, pruneDestroyedLinks, clearEngines) replace
 * the immutable Reference list and then go through changed(), which zeroes actuators, drops the
 * physics snapshot and syncs the computer. prepare captures the structure group, validates it,
 * resolves references into Engine records and takes a snapshot; validForOutput and run then allow
 * output only while that capture still matches the world. Flap bearings are handled by the
 * WeldedFlapLinks companion, which is prepared, stopped, pruned and serialized alongside the
 * engines. The diagnostic methods build maps from the captured state and log them through a gate
 * keyed on a topology string.
 */
package ace.flight.compat.weld;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCThruster;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.physics.FccDiagnostics;
import ace.flight.physics.MotionStepWindow;
import ace.flight.structure.FixedStructureGraph;
import ace.flight.structure.FlightBodySnapshot;
import ace.flight.structure.FlightStructureQuery;
import ace.flight.structure.FlightStructureResolver;
import ace.flight.structure.FlightStructureRuntime;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

public final class WeldedEngineLinks {
	/**
	 * Saved form of a link. localPos is the anchor position relative to the center block of the
	 * engine body's plot, so the world position is rebuilt as centerBlock.offset(localPos). Record
	 * equality lets links.contains and the LinkedHashSet in read() treat equal references as one
	 * link.
	 */
	public record Reference(String dimension, UUID computerBody, UUID engineBody, BlockPos localPos) {
	}

	/**
	 * A link resolved during capture: the thruster block entity and the loaded body it sits on.
	 */
	public record Engine(BlockEntity entity, ServerSubLevel body) {
	}

	private final FlightControlComputerBlockEntity computer;
	private final WeldedFlapLinks flaps;
	/**
	 * Never mutated in place; every edit assigns a new unmodifiable list, so unsynchronized
	 * readers such as references(), size() and indexAt see a whole list.
	 */
	private volatile List<Reference> links = List.of();
	private volatile List<Engine> engines = List.of();
	/**
	 * Doubles as a translation key suffix in diagnostic(); only "ready" lets activeCount() report
	 * a count and lets run() proceed.
	 */
	private volatile String status = "unavailable";
	private volatile int memberCount;
	private volatile int activeCount;
	private volatile double mass;
	private volatile boolean managed;
	private final FlightStructureRuntime structure;

	/**
	 * Non-null only after a capture that passed every check; config changes, non-running lifecycle
	 * events, read() and capture failures all reset it to null.
	 */
	private FlightBodySnapshot snapshot;
	private FlightStructureQuery.Revision version;
	private FixedStructureGraph.Group capturedGroup;
	private FlightStructureQuery capturedQuery;

	private final WeldDiagnostics.Gate diagnosticGate = new WeldDiagnostics.Gate();
	private UUID rootId;
	private long diagnosticStep;
	private long sampleStep;
	private long sampleNanos;
	private long sampleTick = -1L;
	/**
	 * Diagnostic record of the last engines that were commanded to zero force, kept by
	 * stopEngines.
	 */
	private List<WeldedEngineLinks.Engine> lastZeroTargets = List.of();
	private long lastZeroStep;
	private long lastZeroTick = -1L;
	private String lifecycle = "created";
	private String lastLifecycleEvent = "created";
	private String captureError = "";
	private boolean diagnosticRelevant;
	private final MotionStepWindow motionWindow = new MotionStepWindow();

	/**
	 * Extends diagnosticReport with a fresh read-only query of the structure currently around the
	 * computer's body, so the live topology can be compared with the captured one.
	 */
	public synchronized Map<String, Object> inspect() {
		Map<String, Object> value = diagnosticReport();
		if (computer != null && computer.getLevel() instanceof ServerLevel level) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			ServerSubLevel root = bodyAt(container, computer.getBlockPos());
			FlightStructureQuery query = root == null ? null
					: FlightStructureResolver.inspect(level, root.getUniqueId(),
							FlightStructureResolver.QueryMode.READ_ONLY);
			value.put("currentQuery", query);
			value.put("currentOwners", query == null ? List.of() : owners(container, query.group()));
			value.put("currentValidation",
					query == null ? "unloaded"
							: !query.group().valid() ? query.group().reason() : validateGroup(container, query.group()));
			// True only when both the structure revision and the member set equal those captured
			// by the last prepare.
			value.put("sampleTopologyMatchesCurrent",
					query != null && version != null && version.equals(query.version()) && capturedGroup != null
							&& capturedGroup.members().equals(query.group().members()));
		}
		return value;
	}

	/**
	 * Lists every computer block entity found in the group's loaded members. Members are iterated
	 * through a TreeSet so the output order is stable between calls; "thisComputer" marks the
	 * entity this instance belongs to.
	 */
	private List<java.util.Map<String, Object>> owners(
			ServerSubLevelContainer container,
			FixedStructureGraph.Group group) {
		java.util.ArrayList<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
		for (UUID id : new java.util.TreeSet<>(group.members())) {
			if (container.getSubLevel(id) instanceof ServerSubLevel member && !member.isRemoved()) {
				for (BlockEntitySubLevelActor actor : member.getPlot().getBlockEntityActors()) {
					if (actor instanceof BlockEntity entity && !entity.isRemoved()
							&& (entity instanceof FlightControlComputerBlockEntity
									|| entity instanceof CreativeFlightControlComputerBlockEntity)) {
						result.add(
								java.util.Map.of(
										"structureUuid",
										id,
										"position",
										entity.getBlockPos().toShortString(),
										"type",
										entity instanceof FlightControlComputerBlockEntity ? "ordinary" : "creative",
										"thisComputer",
										entity == computer));
					}
				}
			}
		}
		return java.util.List.copyOf(result);
	}

	/**
	 * Builds an ordered map from the fields set by prepare, the saved link lists, the last
	 * snapshot and the last zero request; it reads state only and changes nothing.
	 */
	public synchronized Map<String, Object> diagnosticReport() {
		Map<String, Object> value = new LinkedHashMap<>();
		value.put("structureUuid", rootId);
		value.put("computer", computer == null ? null : computer.getBlockPos().toShortString());
		value.put(
				"dimension",
				computer == null || computer.getLevel() == null ? null
						: computer.getLevel().dimension().location().toString());
		value.put("step", diagnosticStep);
		value.put("status", status);
		value.put("lifecycle", lifecycle);
		value.put("lastLifecycleEvent", lastLifecycleEvent);
		value.put("captureError", captureError);
		value.put("managed", managed);
		value.put("activeEngines", activeCount());
		value.put("working", computer != null && computer.working);
		value.put("mode", computer == null ? -1 : computer.mode);
		value.put("dryRun", computer != null && computer.workDryRun);
		value.put("capturedQuery", capturedQuery);
		value.put(
				"links",
				links.stream()
						.map(
								reference -> java.util.Map.of(
										"dimension",
										reference.dimension(),
										"computerBody",
										reference.computerBody(),
										"engineBody",
										reference.engineBody(),
										"plotRelativePos",
										reference.localPos().toShortString()))
						.toList());
		value.put(
				"flapLinks",
				flaps.references().stream()
						.map(
								reference -> java.util.Map.of(
										"dimension",
										reference.dimension(),
										"computerBody",
										reference.computerBody(),
										"bearingBody",
										reference.bearingBody(),
										"plotRelativePos",
										reference.localPos().toShortString()))
						.toList());
		value.put("capturedEngines", engines.size());
		value.put("capturedFlaps", flaps.capturedCount());
		value.put("sampleAvailable", snapshot != null);
		value.put("sampleStep", sampleStep);
		value.put("sampleTick", sampleTick);
		// -1 means no sample since construction or since read() reset sampleNanos to 0; Math.max
		// keeps the age from going negative.
		value.put("sampleAgeMs", sampleNanos == 0L ? -1D : Math.max(0L, System.nanoTime() - sampleNanos) / 1.0E6D);
		value.put("physics", snapshot == null ? null : snapshot.diagnostic());
		value.put("motionWindow", motionWindow.report());
		value.put(
				"lastZeroRequest",
				java.util.Map.of(
						"step",
						lastZeroStep,
						"tick",
						lastZeroTick,
						"meaning",
						"command_zero_requested_not_measured_force",
						"targets",
						lastZeroTargets.stream().map(
								engine -> java.util.Map.of(
										"structureUuid",
										engine.body().getUniqueId(),
										"position",
										engine.entity().getBlockPos().toShortString())).toList()));
		// Added only when a group was captured and the computer is on a server level, since
		// owners() needs the server container.
		if (capturedGroup != null && computer != null
				&& computer.getLevel() instanceof ServerLevel level) {
			value.put(
					"capturedGroupCurrentOwners",
					owners(SubLevelContainer.getContainer(level), capturedGroup));
		}
		return value;
	}

	/**
	 * Catches runtime exceptions so a diagnostics failure cannot break lifecycle(), capture or the
	 * callers of this method.
	 */
	public synchronized void publishDiagnostics() {
		try {
			publishDiagnosticsUnchecked();
		} catch (RuntimeException exception) {
			WeldDiagnostics.log("WeldDiagnosticError", exception.toString());
		}
	}

	private void publishDiagnosticsUnchecked() {
		// Sticky: once this computer was managed or had links, diagnostics stay relevant even
		// after both go away.
		diagnosticRelevant |= managed || !links.isEmpty();
		boolean enabled = FccDiagnostics.isEnabled() && diagnosticRelevant;
		if (!enabled) {
			diagnosticGate.sample(false, "", System.nanoTime());
			return;
		}
		// Every value whose change should count as a new state is joined into one string for the
		// gate to compare; for example, toggling a link changes the links part, and switching dry
		// run changes the last part.
		String topology = status + "/" + lifecycle + "/" + WeldDiagnostics.json(version) + "/"
				+ (capturedGroup == null ? "" : new TreeSet<>(capturedGroup.members())) + "/" + links + "/"
				+ flaps.references() + "/" + (computer != null && computer.working) + "/"
				+ (computer == null ? -1 : computer.mode) + "/" + (computer != null && computer.workDryRun);
		WeldDiagnostics.Decision decision = diagnosticGate.sample(enabled, topology, System.nanoTime());
		// WeldGroup is logged on every detailed decision and WeldState only when the gate saw a
		// state change; the motion window moves on after logging so each report covers the samples
		// since the previous one.
		if (decision.details()) {
			Map<String, Object> value = diagnosticReport();
			if (decision.stateChanged())
				WeldDiagnostics.log("WeldState", value);
			WeldDiagnostics.log("WeldGroup", value);
			motionWindow.nextWindow();
		}
	}

	/**
	 * Any event other than "running" discards the structure runtime, the snapshot and the motion
	 * samples, so run() stays blocked until the next prepare captures again.
	 */
	public synchronized void lifecycle(String event) {
		lifecycle = event;
		lastLifecycleEvent = event;
		if (!event.equals("running")) {
			structure.clear();
			snapshot = null;
			motionWindow.clear();
		}
		publishDiagnostics();
	}

	/**
	 * Logs one engine's allocation only when a snapshot exists and the entity belongs to the
	 * current capture. worldArm is measured from the snapshot's center of mass, so the world point
	 * is COM plus arm; torque is arm × force, e.g. arm (1,0,0) with force (0,0,2) gives (0,-2,0).
	 */
	public synchronized void logEngine(
			Object root,
			Object body,
			BlockEntity entity,
			int index,
			boolean reverse,
			Vector3d worldArm,
			Vector3d worldAxis,
			Vector3d worldForce,
			double[] reportedCommand,
			long fccStep,
			boolean directSubmittal) {
		if (snapshot == null || !contains(entity)) {
			return;
		}
		try {
			Vector3d worldPoint = new Vector3d(snapshot.mass().centerOfMass()).add(worldArm);
			Map<String, Object> value = new java.util.LinkedHashMap<>();
			value.put("structureUuid", rootId);
			value.put("computer", computer.getBlockPos().toShortString());
			value.put("engineBody", body instanceof ServerSubLevel child ? child.getUniqueId() : null);
			value.put("enginePosition", entity.getBlockPos().toShortString());
			value.put("slot", index);
			value.put("reverse", reverse);
			value.put("sampleStep", sampleStep);
			value.put("sampleTick", sampleTick);
			value.put("fccStep", fccStep);
			value.put("version", version);
			value.put("pointLocal", WeldDiagnostics.vector(snapshot.point(root, body, worldPoint)));
			value.put("pointFcc", WeldDiagnostics.vector(worldPoint));
			value.put("axisLocal", WeldDiagnostics.vector(snapshot.vector(root, body, worldAxis)));
			value.put("axisFcc", WeldDiagnostics.vector(worldAxis));
			value.put("armFcc", WeldDiagnostics.vector(worldArm));
			value.put("allocatedForceFcc", WeldDiagnostics.vector(worldForce));
			value.put("allocatedForceLocal", WeldDiagnostics.vector(snapshot.vector(root, body, worldForce)));
			value.put("allocatedTorqueFcc", WeldDiagnostics.vector(new Vector3d(worldArm).cross(worldForce)));
			value.put("reportedCommandLocal", reportedCommand);
			value.put("directSubmitted", directSubmittal);
			value.put("dryRun", computer.workDryRun);
			value.put("mode", computer.mode);
			// IFCCThruster engines report through their own debug getters, which may trail the
			// command; other engines take the computer's force directly.
			value.put("application", entity instanceof IFCCThruster ? "native_report_may_lag" : "fcc_direct_submission");
			if (entity instanceof IFCCThruster thruster) {
				value.put("reportedThrottle", thruster.getFCCDebugThrottle());
				value.put("reportedAppliedMagnitude", thruster.getFCCDebugAppliedForceMagnitude());
				value.put("reportedControlActive", thruster.isFCCDebugControlActive());
			}
			WeldDiagnostics.log("WeldEngine", value);
		} catch (RuntimeException exception) {
			WeldDiagnostics.log("WeldDiagnosticError", exception.toString());
		}
	}

	/**
	 * The flap links and the structure runtime are built for the same computer, so all three
	 * resolve the same root body.
	 */
	public WeldedEngineLinks(FlightControlComputerBlockEntity computer) {
		this.computer = computer;
		this.flaps = new WeldedFlapLinks(computer);
		this.structure = new FlightStructureRuntime(computer);
	}

	public WeldedFlapLinks flaps() {
		return flaps;
	}

	public List<Reference> references() {
		return links;
	}

	public List<Engine> engines() {
		return engines;
	}

	public int size() {
		return links.size();
	}

	/**
	 * A stale count is hidden whenever the last capture did not end ready; write() also goes
	 * through this, so non-ready states save 0.
	 */
	public int activeCount() {
		return status.equals("ready") ? activeCount : 0;
	}

	/**
	 * Negative counts are clamped to 0.
	 */
	public void setActiveCount(int value) {
		activeCount = Math.max(0, value);
	}

	/**
	 * Returns the 1-based slot of the link whose rebuilt world position equals position, or 0 when
	 * none matches or the computer has no level. Only references for the current dimension with a
	 * loaded engine body can match.
	 */
	public int indexAt(BlockPos position) {
		Level level = computer.getLevel();
		if (level == null) {
			return 0;
		}
		SubLevelContainer container = SubLevelContainer.getContainer(level);
		List<Reference> saved = links;
		for (int index = 0; index < saved.size(); index++) {
			Reference reference = saved.get(index);
			if (reference.dimension.equals(level.dimension().location().toString())) {
				SubLevel body = container.getSubLevel(reference.engineBody);
				if (body != null && body.getPlot().getCenterBlock().offset(reference.localPos).equals(position)) {
					return index + 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Compares by identity, so an equal but different block entity at the same position does not
	 * count.
	 */
	public boolean contains(BlockEntity entity) {
		return engines.stream().anyMatch(engine -> engine.entity == entity);
	}

	public boolean managed() {
		return managed;
	}

	public String status() {
		return status;
	}

	/**
	 * memberCount and mass come from the last capture, or from the client packet on the client;
	 * mass is rounded to a whole number for display.
	 */
	public Component diagnostic() {
		return Component.translatable(
				"weld.create_flight_control.status",
				memberCount,
				links.size(),
				Component.translatable("weld.create_flight_control." + status),
				Math.round(mass));
	}

	public static boolean supported(BlockEntity entity) {
		return entity instanceof SmartVectorThrusterBlockEntity || entity instanceof IFCCThruster;
	}

	/**
	 * Links are stored at the anchor rather than at the clicked block: a vector thruster maps to
	 * its cluster controller, and an IFCCThruster chooses its own anchor, so clicking any block of
	 * one engine names the same link.
	 */
	public static BlockPos anchor(BlockEntity entity, BlockPos clicked) {
		if (entity instanceof SmartVectorThrusterBlockEntity vector) {
			return vector.getClusterControllerPosOrSelf();
		}
		if (entity instanceof IFCCThruster thruster) {
			return thruster.getFCCLinkAnchorPos(clicked);
		}
		return clicked;
	}

	/**
	 * Flap bearings go to the flap links and everything else to the engine toggle. The result key
	 * is shown as a translated action-bar message, and the tool's selection is cleared only on
	 * "linked" or "unlinked", so a rejected attempt keeps it.
	 */
	public static void tool(FlightControlComputerBlockEntity computer, BlockPos clicked, Player player,
			ItemStack stack) {
		String result = computer.getLevel() != null
				&& computer.getLevel().getBlockEntity(clicked) instanceof IFCCFlapBearing
						? computer.weldedEngines().flaps().toggle(clicked) : computer.weldedEngines().toggle(clicked);
		player.displayClientMessage(Component.translatable("weld.create_flight_control." + result), true);
		if (result.equals("linked") || result.equals("unlinked")) {
			FlightControlToolGunItem.clearSelected(stack);
		}
	}

	/**
	 * An existing link is removed before any group checks, so links to engines that are no longer
	 * connected can still be removed. A new link must pass, in order: supported entity, valid
	 * group containing the engine body, group validation, no linked mounts, and no other owner.
	 */
	public synchronized String toggle(BlockPos clicked) {
		if (!(computer.getLevel() instanceof ServerLevel level)) {
			return "unavailable";
		}
		BlockPos position = anchor(level.getBlockEntity(clicked), clicked);
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		ServerSubLevel root = bodyAt(container, computer.getBlockPos());
		ServerSubLevel child = bodyAt(container, position);
		// An engine on the computer's own body is not a welded link.
		if (root == null || child == null || root == child) {
			return "not_connected";
		}
		// Built from the anchor and the child plot's center, so it equals the saved reference when
		// the same engine is clicked again.
		Reference reference = new Reference(
				level.dimension().location().toString(),
				root.getUniqueId(),
				child.getUniqueId(),
				position.subtract(child.getPlot().getCenterBlock()));
		if (links.contains(reference)) {
			java.util.ArrayList<Reference> next = new java.util.ArrayList<>(links);
			next.remove(reference);
			links = List.copyOf(next);
			BlockEntity entity = level.getBlockEntity(position);
			// The entity's link is cleared only if it points to this computer, so another
			// computer's ownership stays untouched.
			if (ownedBy(entity, computer.getBlockPos())) {
				unlink(entity);
			}
			changed();
			return "unlinked";
		}
		BlockEntity entity = level.getBlockEntity(position);
		if (!supported(entity)) {
			return "unsupported_engine";
		}
		FixedStructureGraph.Group group = FlightStructureResolver
				.inspect(level, root.getUniqueId(), FlightStructureResolver.QueryMode.READ_ONLY).group();
		if (!group.valid()) {
			return group.reason();
		}
		if (!group.members().contains(child.getUniqueId())) {
			return "not_connected";
		}
		String validation = validateGroup(container, group);
		if (!validation.equals("ready")) {
			return validation;
		}
		if (computer.getLinkedMountCountForDisplay() > 0) {
			return "unsupported_joint";
		}
		if (ActuatorLinkOwner.conflictsWith(entity, computer.getBlockPos())) {
			return "engine_owned";
		}
		// A vector thruster already driven by a swivel mount is treated as owned.
		if (entity instanceof SmartVectorThrusterBlockEntity vector && vector.getLinkedSwivelMountPos() != null) {
			return "engine_owned";
		}
		java.util.ArrayList<Reference> committed = new java.util.ArrayList<>(links);
		committed.add(reference);
		links = List.copyOf(committed);
		// Bound and zeroed before changed(), which then stops every engine and drops the snapshot
		// so the next prepare recaptures with the new link.
		bind(entity);
		stop(entity);
		changed();
		return "linked";
	}

	/**
	 * Order matters: actuators are zeroed and the snapshot is dropped first;
	 * lifecycle("config_changed") then clears the structure runtime and publishes diagnostics, and
	 * the computer is finally marked for saving and synced to clients.
	 */
	void changed() {
		stop();
		snapshot = null;
		lifecycle("config_changed");
		computer.invalidateIntegratedSailEstimate();
		computer.setChanged();
		computer.sendData();
	}

	/**
	 * Engine and flap links are pruned with the same rule, and changed() runs once if either list
	 * shrank.
	 */
	public synchronized void pruneDestroyedLinks() {
		if (!(computer.getLevel() instanceof ServerLevel level)) {
			return;
		}
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		boolean changed = pruneDestroyed(
				reference -> destroyed(
						level,
						container,
						reference.dimension,
						reference.engineBody,
						reference.localPos));
		changed |= flaps.pruneDestroyed(
				reference -> destroyed(
						level,
						container,
						reference.dimension(),
						reference.bearingBody(),
						reference.localPos()));
		if (changed) {
			changed();
		}
	}

	/**
	 * Stops the current capture before replacing the list, so engines still held from the old
	 * capture are zeroed. Returns whether any reference was removed.
	 */
	boolean pruneDestroyed(Predicate<Reference> destroyed) {
		List<Reference> retained = links.stream().filter(reference -> !destroyed.test(reference)).toList();
		if (retained.size() == links.size()) {
			return false;
		}
		stop();
		links = retained;
		return true;
	}

	/**
	 * A link counts as destroyed only in the current dimension, with its body loaded and not
	 * removed, when the block is in a loaded chunk and has no block entity; links on other
	 * dimensions or unloaded bodies are kept.
	 */
	private static boolean destroyed(
			ServerLevel level,
			ServerSubLevelContainer container,
			String dimension,
			UUID body,
			BlockPos local) {
		if (!dimension.equals(level.dimension().location().toString())) {
			return false;
		}
		SubLevel linked = container.getSubLevel(body);
		if (linked == null || linked.isRemoved()) {
			return false;
		}
		return loadedBlockMissing(level, linked.getPlot().getCenterBlock().offset(local));
	}

	/**
	 * Chunk coordinates come from an arithmetic shift by 4, e.g. x = 37 gives chunk 2 and x = -1
	 * gives chunk -1, so an unloaded chunk never reads as a missing block.
	 */
	static boolean loadedBlockMissing(Level level, BlockPos position) {
		return level.hasChunk(position.getX() >> 4, position.getZ() >> 4)
				&& !level.getBlockState(position).hasBlockEntity() && level.getBlockEntity(position) == null;
	}

	/**
	 * Removes any link whose body and plot-relative position match the given world position. The
	 * position is used as given, without anchor mapping, and the entity's own link is left as it
	 * is.
	 */
	public synchronized void removeAt(BlockPos position) {
		if (!(computer.getLevel() instanceof ServerLevel level)) {
			return;
		}
		ServerSubLevel body = bodyAt(
				SubLevelContainer.getContainer(level),
				position);
		if (body == null) {
			return;
		}
		List<Reference> remaining = links.stream().filter(
				reference -> !reference.engineBody.equals(body.getUniqueId())
						|| !reference.localPos.equals(position.subtract(body.getPlot().getCenterBlock()))).toList();
		if (remaining.size() != links.size()) {
			links = remaining;
			changed();
		}
	}

	/**
	 * Runs the same group, membership, validation and mount checks as toggle for a new link,
	 * returning "ready" or the first failing reason.
	 */
	String validateTarget(ServerLevel level, ServerSubLevel root, ServerSubLevel child) {
		FixedStructureGraph.Group group = FlightStructureResolver
				.inspect(level, root.getUniqueId(), FlightStructureResolver.QueryMode.READ_ONLY).group();
		if (!group.valid()) {
			return group.reason();
		}
		if (!group.members().contains(child.getUniqueId())) {
			return "not_connected";
		}
		String validation = validateGroup(
				SubLevelContainer.getContainer(level),
				group);
		if (!validation.equals("ready")) {
			return validation;
		}
		return computer.getLinkedMountCountForDisplay() > 0 ? "unsupported_joint" : "ready";
	}

	/**
	 * && binds tighter than ||, so this is true for any welded group, or for an invalid group when
	 * links exist.
	 */
	static boolean requiresGroupPhysics(FixedStructureGraph.Group group, boolean hasLinks) {
		return group.welded() || !group.valid() && hasLinks;
	}

	/**
	 * Converts a FixedWeldGraph group into the structure graph group and applies the same rule.
	 */
	static boolean requiresGroupPhysics(FixedWeldGraph.Group group, boolean hasLinks) {
		return requiresGroupPhysics(
				new FixedStructureGraph.Group(group.members(), group.welded(), group.reason()),
				hasLinks);
	}

	/**
	 * A saved reference applies only while the group is valid, the dimension matches, the computer
	 * still sits on the body recorded as computerBody, and the engine body is a group member other
	 * than the root.
	 */
	static boolean referenceInGroup(
			String dimension,
			UUID computerBody,
			UUID engineBody,
			String currentDimension,
			UUID root,
			FixedStructureGraph.Group group) {
		return group.valid() && dimension.equals(currentDimension) && computerBody.equals(root)
				&& !engineBody.equals(root) && group.members().contains(engineBody);
	}

	static boolean referenceInGroup(
			String dimension,
			UUID computerBody,
			UUID engineBody,
			String currentDimension,
			UUID root,
			FixedWeldGraph.Group group) {
		return referenceInGroup(
				dimension,
				computerBody,
				engineBody,
				currentDimension,
				root,
				new FixedStructureGraph.Group(group.members(), group.welded(), group.reason()));
	}

	private String validateGroup(ServerSubLevelContainer container, FixedStructureGraph.Group group) {
		return FlightStructureRuntime.validateGroup(container, group, computer);
	}

	/**
	 * Any runtime exception from capture becomes "invalid_physics" with output stopped. The
	 * finally block stops the flaps whenever capture did not end ready with a snapshot, which also
	 * covers every early return.
	 */
	public synchronized void prepare(
			ServerSubLevel root,
			ServerSubLevelContainer container,
			SubLevelPhysicsSystem physics) {
		try {
			prepareCapture(root, container, physics);
		} catch (RuntimeException exception) {
			captureError = exception.toString();
			snapshot = null;
			status = "invalid_physics";
			stop();
		} finally {
			if (snapshot == null || !status.equals("ready")) {
				flaps.stop();
			}
		}
	}

	/**
	 * Resets the previous capture, then refines status step by step; any return before the
	 * snapshot leaves snapshot null, so run() stays blocked.
	 */
	private void prepareCapture(
			ServerSubLevel root,
			ServerSubLevelContainer container,
			SubLevelPhysicsSystem physics) {
		diagnosticStep++;
		// Runs before engines is cleared so the engines from the previous capture receive the zero
		// command.
		stopEngines();
		snapshot = null;
		engines = List.of();
		mass = 0;
		rootId = root.getUniqueId();
		lifecycle = "running";
		captureError = "";
		structure.prepare(root, container, physics);
		capturedQuery = structure.query();
		// With no query, managed is forced true so validForOutput takes the strict branch, which
		// fails because snapshot is null.
		if (capturedQuery == null) {
			managed = true;
			status = structure.status();
			captureError = structure.error();
			return;
		}
		FixedStructureGraph.Group group = capturedQuery.group();
		capturedGroup = group;
		version = capturedQuery.version();
		managed = structure.managed();
		memberCount = group.members().size();
		// An unmanaged structure resolves no engines and no flap bindings; output is then gated
		// only by the structure runtime's own check in validForOutput.
		if (!managed) {
			flaps.commitBindings(List.of());
			status = structure.status();
			return;
		}
		status = structure.status();
		captureError = structure.error();
		if (!status.equals("ready")) {
			return;
		}
		status = validateGroup(container, group);
		if (!status.equals("ready")) {
			return;
		}
		if (computer.getLinkedMountCountForDisplay() > 0) {
			status = "unsupported_joint";
			return;
		}
		List<Engine> resolved = new ArrayList<>();
		Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		// References outside the group are skipped quietly, but a reference inside the group whose
		// body is missing or removed aborts the whole capture as "unloaded".
		for (Reference reference : links) {
			if (!referenceInGroup(
					reference.dimension,
					reference.computerBody,
					reference.engineBody,
					root.getLevel().dimension().location().toString(),
					root.getUniqueId(),
					group)) {
				continue;
			}
			if (!(container.getSubLevel(reference.engineBody) instanceof ServerSubLevel body) || body.isRemoved()) {
				status = "unloaded";
				return;
			}
			BlockPos position = body.getPlot().getCenterBlock().offset(reference.localPos);
			BlockEntity entity = root.getLevel().getBlockEntity(position);
			// supported() is false for null, so isRemoved is never called on null. The stored
			// position must still be its own anchor, and an IFCCThruster that is already linked
			// must report a valid link configuration.
			if (!supported(entity) || !position.equals(anchor(entity, position)) || entity.isRemoved()
					|| entity instanceof IFCCThruster thruster
							&& (thruster.isFCCLinked() && !thruster.isFCCLinkConfigurationValid())) {
				status = "unsupported_engine";
				return;
			}
			BlockPos owner = owner(entity);
			if (ActuatorLinkOwner.conflictsWith(root.getLevel(), owner, computer.getBlockPos())) {
				status = "engine_owned";
				return;
			}
			// The identity set keeps one Engine when several references resolve to the same block
			// entity.
			if (seen.add(entity)) {
				resolved.add(new Engine(entity, body));
			}
		}
		status = flaps.prepare(root, container, group);
		if (!status.equals("ready")) {
			return;
		}
		try {
			snapshot = structure.snapshot();
			if (snapshot == null) {
				status = "invalid_physics";
				return;
			}
			sampleStep = diagnosticStep;
			sampleNanos = System.nanoTime();
			sampleTick = root.getLevel().getGameTime();
			mass = snapshot.mass().mass();
			// Motion is sampled only while diagnostics are on; otherwise old samples are cleared
			// so a later report does not mix stale data.
			if (FccDiagnostics.isEnabled())
				motionWindow.sample(snapshot.positionWorld(), snapshot.rawVelocity(), sampleNanos);
			else
				motionWindow.clear();
			// Engines are published before binding so that a failure below still lets stop() zero
			// them. If an engine does not report this computer as its owner after binding, or its
			// link configuration is invalid, the capture is abandoned.
			engines = List.copyOf(resolved);
			for (Engine engine : engines) {
				bind(engine.entity);
				stop(engine.entity);
				if (!ownedBy(engine.entity, computer.getBlockPos())
						|| engine.entity instanceof IFCCThruster thruster && !thruster.isFCCLinkConfigurationValid()) {
					snapshot = null;
					status = "unsupported_engine";
					stop();
					return;
				}
			}
		} catch (RuntimeException exception) {
			captureError = exception.toString();
			snapshot = null;
			status = "invalid_physics";
			stop();
		}
	}

	/**
	 * When unmanaged, output is allowed unless a live structure query reports invalid. When
	 * managed, the capture must be ready, the snapshot and version present, this computer still
	 * the block entity at its position, and every engine and flap still in place and owned; each
	 * failure sets a status and stops all actuators.
	 */
	public synchronized boolean validForOutput() {
		if (!managed) {
			if (structure.query() != null && !structure.validForOutput()) {
				status = structure.status();
				stop();
				return false;
			}
			return true;
		}
		if (!status.equals("ready")) {
			stop();
			return false;
		}
		if (snapshot == null || version == null || !(computer.getLevel() instanceof ServerLevel level)
				|| computer.isRemoved() || level.getBlockEntity(computer.getBlockPos()) != computer
				|| !structure.validForOutput()) {
			status = "changed";
			stop();
			return false;
		}
		for (Engine engine : engines) {
			if (engine.entity.isRemoved() || level.getBlockEntity(engine.entity.getBlockPos()) != engine.entity
					|| !ownedBy(engine.entity, computer.getBlockPos())
					|| engine.entity instanceof IFCCThruster thruster && !thruster.isFCCLinkConfigurationValid()) {
				status = "unsupported_engine";
				stop();
				return false;
			}
		}
		if (!flaps.validForOutput()) {
			status = "unsupported_flap";
			stop();
			return false;
		}
		return true;
	}

	/**
	 * Short-circuiting ensures the action reaches structure.run only after every check passes; its
	 * result becomes the return value.
	 */
	public synchronized boolean run(Runnable action) {
		return snapshot != null && status.equals("ready") && validForOutput() && structure.run(action);
	}

	public synchronized void stop() {
		stopEngines();
		flaps.stop();
	}

	/**
	 * Zeroes every captured engine and resets activeCount; for owned integrated sails it calls the
	 * lift suppression with false while the computer is not working.
	 */
	private void stopEngines() {
		activeCount = 0;
		for (Engine engine : engines) {
			stop(engine.entity);
			if (computer != null && !computer.working && ownedBy(engine.entity, computer.getBlockPos())
					&& engine.entity instanceof IntegratedSailBlockEntity sail) {
				sail.suppressLiftForStoppedComputer(false);
			}
		}
		// Recorded only when there were engines, so an empty stop does not overwrite the last real
		// zero request.
		if (!engines.isEmpty()) {
			lastZeroTargets = engines;
			lastZeroStep = diagnosticStep;
			lastZeroTick = computer == null || computer.getLevel() == null ? -1L : computer.getLevel().getGameTime();
		}
	}

	public synchronized void clear() {
		flaps.clear();
		clearEngines();
	}

	/**
	 * Unlinks owned entities on loaded bodies; references to unloaded bodies are dropped without
	 * touching their entities.
	 */
	public synchronized void clearEngines() {
		stop();
		if (computer.getLevel() instanceof ServerLevel level) {
			ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
			for (Reference reference : links) {
				SubLevel body = container.getSubLevel(reference.engineBody);
				if (body == null) {
					continue;
				}
				BlockEntity entity = level.getBlockEntity(body.getPlot().getCenterBlock().offset(reference.localPos));
				if (ownedBy(entity, computer.getBlockPos())) {
					unlink(entity);
				}
			}
		}
		links = List.of();
		engines = List.of();
		changed();
	}

	/**
	 * No-op when already owned by this computer; otherwise the entity is pointed at this
	 * computer's position.
	 */
	private void bind(BlockEntity entity) {
		if (ownedBy(entity, computer.getBlockPos())) {
			return;
		}
		if (entity instanceof SmartVectorThrusterBlockEntity vector) {
			vector.setLinkedComputer(entity.getBlockPos(), computer.getBlockPos());
		} else if (entity instanceof IFCCThruster thruster) {
			thruster.setFCCLinked(entity.getBlockPos(), computer.getBlockPos());
		}
	}

	/**
	 * Returns null for unsupported entities, which makes ownedBy false because
	 * position.equals(null) is false.
	 */
	public static BlockPos owner(BlockEntity entity) {
		if (entity instanceof SmartVectorThrusterBlockEntity vector) {
			return vector.getLinkedComputerPos();
		}
		return entity instanceof IFCCThruster thruster ? thruster.getFCCLinkedComputerPos() : null;
	}

	private static boolean ownedBy(BlockEntity entity, BlockPos position) {
		return position.equals(owner(entity));
	}

	/**
	 * Sends a zero force vector; an IFCCThruster is also set inactive with throttle 0.
	 */
	public static void stop(BlockEntity entity) {
		if (entity instanceof SmartVectorThrusterBlockEntity vector) {
			vector.setAllocatedForce(new double[3]);
		} else if (entity instanceof IFCCThruster thruster) {
			thruster.setFCCAllocatedForce(new double[3]);
			thruster.setFCCControlActive(false);
			thruster.setFCCThrottle(0.0F);
		}
	}

	private static void unlink(BlockEntity entity) {
		stop(entity);
		if (entity instanceof SmartVectorThrusterBlockEntity vector) {
			vector.clearLinkedComputer();
		} else if (entity instanceof IFCCThruster thruster) {
			thruster.clearFCCLinked();
		}
	}

	/**
	 * Finds the body whose plot contains the chunk of position; returns null when there is no
	 * plot, the plot's sub-level is not a server one, or the body is removed.
	 */
	public static ServerSubLevel bodyAt(ServerSubLevelContainer container, BlockPos position) {
		LevelPlot plot = container.getPlot(new ChunkPos(position));
		return plot != null && plot.getSubLevel() instanceof ServerSubLevel body && !body.isRemoved() ? body : null;
	}

	/**
	 * Saves the flaps, the references with positions packed by asLong, and the display fields;
	 * runtime capture state is not saved.
	 */
	public void write(CompoundTag tag) {
		flaps.write(tag);
		ListTag list = new ListTag();
		for (Reference reference : links) {
			CompoundTag value = new CompoundTag();
			value.putString("dimension", reference.dimension);
			value.putUUID("computerBody", reference.computerBody);
			value.putUUID("engineBody", reference.engineBody);
			value.putLong("localPos", reference.localPos.asLong());
			list.add(value);
		}
		tag.put("weldedEngines", list);
		tag.putBoolean("weldManaged", managed);
		tag.putInt("weldActiveEngines", activeCount());
		tag.putString("weldStatus", status);
		tag.putInt("weldMembers", memberCount);
		tag.putDouble("weldMass", mass);
	}

	/**
	 * Drops all runtime capture state first. List type 10 is the NBT compound id. Entries without
	 * both UUIDs or localPos are skipped, duplicates collapse in insertion order, and loading
	 * stops at 1024 unique links.
	 */
	public synchronized void read(CompoundTag tag, boolean clientPacket) {
		flaps.read(tag);
		stop();
		snapshot = null;
		engines = List.of();
		Set<Reference> loaded = new LinkedHashSet<>();
		for (Tag value : tag.getList("weldedEngines", 10)) {
			CompoundTag entry = (CompoundTag) value;
			if (entry.hasUUID("computerBody") && entry.hasUUID("engineBody") && entry.contains("localPos")) {
				loaded.add(
						new Reference(
								entry.getString("dimension"),
								entry.getUUID("computerBody"),
								entry.getUUID("engineBody"),
								BlockPos.of(entry.getLong("localPos"))));
			}
			if (loaded.size() >= 1024)
				break;
		}
		links = List.copyOf(loaded);
		// Display fields are trusted only from a client packet; a server load starts unmanaged and
		// "unloaded" until the next prepare.
		managed = clientPacket && tag.getBoolean("weldManaged");
		status = clientPacket ? tag.getString("weldStatus") : "unloaded";
		memberCount = clientPacket ? tag.getInt("weldMembers") : 0;
		activeCount = clientPacket ? tag.getInt("weldActiveEngines") : 0;
		mass = clientPacket ? tag.getDouble("weldMass") : 0;
		capturedQuery = null;
		capturedGroup = null;
		version = null;
		rootId = null;
		sampleStep = 0L;
		sampleNanos = 0L;
		sampleTick = -1L;
		lastZeroTargets = List.of();
		lastZeroStep = 0L;
		lastZeroTick = -1L;
		captureError = "";
		// On the server, reload_pending also clears the structure runtime and snapshot through
		// lifecycle() and publishes diagnostics.
		if (!clientPacket) {
			lifecycle("reload_pending");
		}
	}
}
