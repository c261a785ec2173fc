/*
 * Measures, for each physics substep, where each structure's change in linear momentum comes from,
 * and logs the result. Callers report FCC computer steps and impulse applications, which build up
 * in a per-structure state in a weakly keyed map. The pre-tick hook drains those counts into a
 * snapshot with mass, velocity, gravity, drag and recorded force groups. The post-tick hook pairs
 * that snapshot with the velocity and position after integration. The momentum change since the
 * previous substep is then split into gravity, FCC, recorded-group and unexplained parts and
 * written as one log line, and nothing is recorded or logged while disabled.
 */
package ace.flight.physics;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

public final class SubstepImpulseDiagnostics {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed to FlightPhysicsController.getGravityWorld as its fallback value when building each
     * pre snapshot.
     */
    private static final double FALLBACK_GRAVITY = 10.0;
    /**
     * Weak keys let a sub-level's state go once nothing else refers to it; compound operations
     * such as computeIfAbsent still lock the map explicitly, since the synchronized wrapper only
     * guards single calls.
     */
    private static final Map<ServerSubLevel, StructureState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds only the sub-levels whose individual force tracking was switched on here, so disabling
     * switches off just those and leaves any that were already tracking as they were.
     */
    private static final Set<ServerSubLevel> TRACKING_ENABLED_BY_DIAGNOSTIC =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Volatile so the physics hooks and record calls see a toggle without taking the class lock.
     */
    private static volatile boolean enabled;
    /**
     * Both flags are read and written only inside static synchronized methods, so the class lock
     * guards them.
     */
    private static boolean hooksRegistered;
    private static boolean failureReported;

    private SubstepImpulseDiagnostics() {}

    /**
     * Idempotent, because registering twice would run each hook twice per substep and log
     * duplicate lines.
     */
    public static synchronized void registerHooks() {
        if (hooksRegistered) {
            return;
        }
        SableEventPlatform.INSTANCE.onPhysicsTick(SubstepImpulseDiagnostics::prePhysicsTick);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(SubstepImpulseDiagnostics::postPhysicsTick);
        hooksRegistered = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Toggling either way clears all structure state and re-arms the one-time failure warning, so
     * the first logged substep after a re-enable is warmup rather than a comparison with stale
     * snapshots.
     */
    public static synchronized void setEnabled(boolean enabled) {
        SubstepImpulseDiagnostics.enabled = enabled;
        failureReported = false;
        AngularSubstepDiagnostics.reset();
        synchronized (STATES) {
            STATES.clear();
        }
        if (!enabled) {
            restoreIndividualForceTracking();
        }
    }

    /**
     * The first call for a sub-level creates its state, and only sub-levels that have state are
     * inspected by the hooks; sub-levels of any other type are ignored.
     */
    public static void recordFccStepPresence(final Object subLevel) {
        if (!enabled || !(subLevel instanceof ServerSubLevel serverSubLevel)) {
            return;
        }
        stateFor(serverSubLevel).recordFccComputerTick();
        AngularSubstepDiagnostics.presence(subLevel);
    }

    public static void recordFccApplicationAttempt(final Object subLevel) {
        if (!enabled || !(subLevel instanceof ServerSubLevel serverSubLevel)) {
            return;
        }
        stateFor(serverSubLevel).recordFccApplicationAttempt();
    }

    /**
     * A null impulse is dropped without counting a success, so the success count and the summed
     * impulse stay in step.
     */
    public static void recordFccApplicationSuccess(final Object subLevel, final Vector3dc impulseBody) {
        if (!enabled || !(subLevel instanceof ServerSubLevel serverSubLevel) || impulseBody == null) {
            return;
        }
        stateFor(serverSubLevel).recordFccApplicationSuccess(impulseBody);
    }

    public static void recordFccApplicationFailure(final Object subLevel) {
        if (!enabled || !(subLevel instanceof ServerSubLevel serverSubLevel)) {
            return;
        }
        stateFor(serverSubLevel).recordFccApplicationFailure();
    }

    /**
     * Runs under the map lock so two callers recording for the same sub-level at once end up
     * sharing a single state.
     */
    private static StructureState stateFor(final ServerSubLevel subLevel) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(subLevel, ignored -> new StructureState());
        }
    }

    /**
     * Runs before integration; any throwable stops the loop for the remaining sub-levels of this
     * substep and is reported at most once per enable cycle.
     */
    private static void prePhysicsTick(final SubLevelPhysicsSystem system, final double timeStep) {
        if (!enabled) {
            return;
        }
        try {
            for (final ServerSubLevel subLevel : subLevels(system)) {
                final StructureState state;
                synchronized (STATES) {
                    state = STATES.get(subLevel);
                }
                if (state == null) {
                    continue;
                }
                final RigidBodyHandle handle = system.getPhysicsHandle(subLevel);
                if (handle == null || !handle.isValid()) {
                    continue;
                }

                // Returns whether tracking was already on before this call, so on the first
                // substep after this class turns it on the group snapshot is empty and the flag is
                // false.
                final boolean groupTrackingComplete = enableIndividualForceTracking(subLevel);
                // Drains everything reported since the last drain, so each FCC report is counted
                // in the next snapshot taken for this sub-level and never twice.
                final FccSubstep fcc = state.takePendingFccSubstep();
                // Converted on a copy so the snapshot keeps both the body-frame and the
                // world-frame impulse for the log.
                final Vector3d fccImpulseWorld = new Vector3d(fcc.impulseBody());
                AttitudeTargetUtil.bodyToWorld(subLevel, fccImpulseWorld);
                final GroupSnapshot groups = groupTrackingComplete
                        ? captureRecordedGroups(subLevel)
                        : GroupSnapshot.empty();

                // Clamped to at least 1 so substepIndex has a non-empty range and the wrap check
                // in isContiguous stays meaningful.
                final int substepsPerTick = Math.max(1, system.getConfig().substepsPerTick);
                final int substepIndex = substepIndex(system, substepsPerTick);
                final ServerLevel level = system.getLevel();
                // readMassKg throws on a missing or non-positive mass, which abandons this hook
                // for all remaining sub-levels.
                final PreSnapshot snapshot = new PreSnapshot(
                        level.getGameTime(),
                        substepIndex,
                        substepsPerTick,
                        timeStep,
                        readMassKg(subLevel),
                        handle.getLinearVelocity(new Vector3d()),
                        FlightPhysicsController.getGravityWorld(subLevel, FALLBACK_GRAVITY),
                        FlightPhysicsController.getUniversalDrag(subLevel, 0.0),
                        fcc,
                        fccImpulseWorld,
                        groups,
                        groupTrackingComplete);
                // Left for the matching post hook; a later pre hook overwrites it if no post hook
                // took it.
                state.setPreSnapshot(snapshot);
                AngularSubstepDiagnostics.beforeIntegration(
                        subLevel,
                        handle,
                        level.getGameTime(),
                        substepIndex,
                        substepsPerTick,
                        timeStep,
                        groupTrackingComplete);
            }
        } catch (final Throwable throwable) {
            reportFailureOnce("pre", throwable);
        }
    }

    /**
     * Runs after integration and logs either a warmup line or a full breakdown for each sub-level
     * that has a pending pre snapshot.
     */
    private static void postPhysicsTick(final SubLevelPhysicsSystem system, final double timeStep) {
        if (!enabled) {
            return;
        }
        try {
            for (final ServerSubLevel subLevel : subLevels(system)) {
                final StructureState state;
                synchronized (STATES) {
                    state = STATES.get(subLevel);
                }
                if (state == null) {
                    continue;
                }
                final RigidBodyHandle handle = system.getPhysicsHandle(subLevel);
                if (handle == null || !handle.isValid()) {
                    continue;
                }
                // Taking clears the stored snapshot, so a second post hook with no new pre hook
                // skips this sub-level.
                final PreSnapshot pre = state.takePreSnapshot();
                if (pre == null) {
                    continue;
                }
                AngularSubstepDiagnostics.afterIntegration(subLevel, handle);

                final Vector3d postVelocity = handle.getLinearVelocity(new Vector3d());
                final Vector3d postPosition = AttitudeTargetUtil.getLogicalPosition(subLevel);
                // The previous snapshot is read before the new one replaces it, and the new one is
                // stored even on warmup so the next substep has a start point.
                final PostSnapshot previous = state.previousPostSnapshot();
                final PostSnapshot current = new PostSnapshot(pre.gameTick(), pre.substepIndex(), postVelocity, postPosition);
                state.setPreviousPostSnapshot(current);

                // Warmup covers the first substep after enabling and any gap, for example a
                // substep skipped while the handle was invalid.
                if (previous == null || !isContiguous(previous, pre)) {
                    LOGGER.info("[SableImpulse] "
                                    + "structureUuid={} dimension={} gameTick={} substep={}/{} status=warmup groupTrackingComplete={}",
                            PhysicsStructureIdentity.display(subLevel),
                            system.getLevel().dimension().location(),
                            pre.gameTick(),
                            pre.substepIndex() + 1,
                            pre.substepsPerTick(),
                            pre.groupTrackingComplete());
                    continue;
                }

                // The start velocity is the previous post velocity rather than the pre-event one,
                // so the breakdown covers everything between two integrations, including changes
                // made before this hook.
                final Breakdown breakdown = computeBreakdown(
                        pre.massKg(),
                        previous.velocityWorld(),
                        postVelocity,
                        pre.gravityWorld(),
                        pre.timeStep(),
                        pre.fccImpulseWorld(),
                        pre.groups().nonGravityImpulseWorld());
                final Vector3d positionDelta = postPosition.sub(previous.positionWorld(), new Vector3d());
                // Momentum change from the end of the last integration to this substep's pre hook;
                // the next value covers from the pre hook to the end of integration, and the two
                // add up to the observed net impulse.
                final Vector3d preEventDeltaImpulse = pre.preEventVelocityWorld()
                        .sub(previous.velocityWorld(), new Vector3d())
                        .mul(pre.massKg());
                final Vector3d physicsAndQueuedDeltaImpulse = postVelocity
                        .sub(pre.preEventVelocityWorld(), new Vector3d())
                        .mul(pre.massKg());
                // Gravity plus drag for one step as modelled by SableVelocitySemantics, logged
                // beside the observed values for comparison.
                final Vector3d predictedNativeEnvironmentImpulse =
                        SableVelocitySemantics.predictLinearEnvironmentStep(
                                pre.preEventVelocityWorld(),
                                pre.gravityWorld(),
                                pre.massKg(),
                                pre.universalDrag(),
                                pre.timeStep()).environmentImpulse();

                LOGGER.info("[SableImpulse] "
                                + "structureUuid={} dimension={} gameTick={} substep={}/{} dt={} massKg={} "
                                + "universalDrag={} groupTrackingComplete={} fccComputerTicks={} fccApplyAttempts={} "
                                + "fccApplySuccesses={} fccApplyFailures={} "
                                + "positionStartWorldM={} positionPostWorldM={} deltaPositionWorldM={} "
                                + "velocityStartWorldMps={} velocityPreEventWorldMps={} velocityPostWorldMps={} "
                                + "observedNetImpulseWorldNs={} gravityImpulseWorldNs={} fccDirectPropulsionImpulseBodyNs={} "
                                + "fccDirectPropulsionImpulseWorldNs={} otherObservedOrConstraintImpulseWorldNs={} "
                                + "recordedForceGroupsWorldNs={} recordedOtherNonGravityImpulseWorldNs={} "
                                + "unrecordedOrConstraintImpulseWorldNs={} "
                                + "preEventDeltaImpulseWorldNs={} physicsAndQueuedDeltaImpulseWorldNs={} "
                                + "predictedNativeGravityAndDragImpulseWorldNs={}",
                        PhysicsStructureIdentity.display(subLevel),
                        system.getLevel().dimension().location(),
                        pre.gameTick(),
                        pre.substepIndex() + 1,
                        pre.substepsPerTick(),
                        formatScalar(pre.timeStep()),
                        formatScalar(pre.massKg()),
                        formatScalar(pre.universalDrag()),
                        pre.groupTrackingComplete(),
                        pre.fcc().computerTicks(),
                        pre.fcc().applicationAttempts(),
                        pre.fcc().applicationSuccesses(),
                        pre.fcc().applicationFailures(),
                        formatVector(previous.positionWorld()),
                        formatVector(postPosition),
                        formatVector(positionDelta),
                        formatVector(previous.velocityWorld()),
                        formatVector(pre.preEventVelocityWorld()),
                        formatVector(postVelocity),
                        formatVector(breakdown.observedNetImpulseWorld()),
                        formatVector(breakdown.gravityImpulseWorld()),
                        formatVector(pre.fcc().impulseBody()),
                        formatVector(pre.fccImpulseWorld()),
                        formatVector(breakdown.otherObservedOrConstraintImpulseWorld()),
                        pre.groups().formattedWorld(),
                        formatVector(breakdown.recordedOtherNonGravityImpulseWorld()),
                        formatVector(breakdown.unrecordedOrConstraintImpulseWorld()),
                        formatVector(preEventDeltaImpulse),
                        formatVector(physicsAndQueuedDeltaImpulse),
                        formatVector(predictedNativeEnvironmentImpulse));
            }
        } catch (final Throwable throwable) {
            reportFailureOnce("post", throwable);
        }
    }

    /**
     * Example: mass 100, start velocity 0, post (0,-0.3,0), gravity (0,-10,0), dt 0.05, fcc
     * (0,20,0), recorded (0,30,0) give observed (0,-30,0), gravity (0,-50,0), other observed 0,
     * recorded other (0,10,0) and unrecorded (0,-10,0); the recorded groups are taken to already
     * contain the FCC impulse.
     */
    static Breakdown computeBreakdown(
            final double massKg,
            final Vector3dc startVelocityWorld,
            final Vector3dc postVelocityWorld,
            final Vector3dc gravityWorld,
            final double timeStep,
            final Vector3dc fccImpulseWorld,
            final Vector3dc recordedNonGravityImpulseWorld) {
        final Vector3d observed = new Vector3d(postVelocityWorld).sub(startVelocityWorld).mul(massKg);
        final Vector3d gravity = new Vector3d(gravityWorld).mul(massKg * timeStep);
        final Vector3d otherObserved = new Vector3d(observed).sub(gravity).sub(fccImpulseWorld);
        final Vector3d recordedOther = new Vector3d(recordedNonGravityImpulseWorld).sub(fccImpulseWorld);
        final Vector3d unrecorded = new Vector3d(otherObserved).sub(recordedOther);
        return new Breakdown(observed, gravity, otherObserved, recordedOther, unrecorded);
    }

    /**
     * Yields an empty list when the level's container is not a server container, so both hooks
     * then do nothing.
     */
    private static List<ServerSubLevel> subLevels(final SubLevelPhysicsSystem system) {
        if (SubLevelContainer.getContainer(system.getLevel()) instanceof final ServerSubLevelContainer container) {
            return container.getAllSubLevels();
        }
        return List.of();
    }

    /**
     * With 4 substeps a partial tick of 0.5 gives round(2)-1 = 1, 1.0 gives 3, and 0 gives -1,
     * which is clamped to 0; a non-finite partial also maps to 0.
     */
    private static int substepIndex(final SubLevelPhysicsSystem system, final int substepsPerTick) {
        final double partial = system.getPartialPhysicsTick();
        if (!Double.isFinite(partial)) {
            return 0;
        }
        final int index = (int) Math.round(partial * substepsPerTick) - 1;
        return Math.max(0, Math.min(substepsPerTick - 1, index));
    }

    /**
     * Contiguous means the next index in the same tick, or a wrap from the last substep of one
     * tick to index 0 of the next; with 4 substeps, (tick 10, index 3) followed by (tick 11, index
     * 0) passes.
     */
    private static boolean isContiguous(final PostSnapshot previous, final PreSnapshot current) {
        if (current.substepIndex() == previous.substepIndex() + 1
                && current.gameTick() == previous.gameTick()) {
            return true;
        }
        return previous.substepIndex() == current.substepsPerTick() - 1
                && current.substepIndex() == 0
                && current.gameTick() == previous.gameTick() + 1L;
    }

    /**
     * Reports the state from before this call, which the pre hook uses to decide whether recorded
     * groups are complete.
     */
    private static boolean enableIndividualForceTracking(final ServerSubLevel subLevel) {
        final boolean wasTracking = isIndividualForceTrackingEnabled(subLevel);
        if (!wasTracking) {
            setIndividualForceTracking(subLevel, true);
            TRACKING_ENABLED_BY_DIAGNOSTIC.add(subLevel);
        }
        return wasTracking;
    }

    /**
     * The set is copied and cleared under its lock, and the reflective calls run outside it; a
     * failure on one sub-level is reported and the rest are still restored.
     */
    private static void restoreIndividualForceTracking() {
        final Object[] subLevels;
        synchronized (TRACKING_ENABLED_BY_DIAGNOSTIC) {
            subLevels = TRACKING_ENABLED_BY_DIAGNOSTIC.toArray();
            TRACKING_ENABLED_BY_DIAGNOSTIC.clear();
        }
        for (final Object candidate : subLevels) {
            if (candidate instanceof final ServerSubLevel subLevel) {
                try {
                    setIndividualForceTracking(subLevel, false);
                } catch (final Throwable throwable) {
                    reportFailureOnce("restore-tracking", throwable);
                }
            }
        }
    }

    /**
     * Reads the queued groups reflectively, sums each group's recorded point forces in the body
     * frame, converts the sum to world frame and keys it by id. The TreeMap sorts ids so the
     * logged order is stable, and the non-gravity total leaves out groups that isGravityGroup
     * matches.
     */
    private static GroupSnapshot captureRecordedGroups(final ServerSubLevel subLevel) throws Exception {
        final Map<String, Vector3d> byGroup = new TreeMap<>();
        final Vector3d nonGravity = new Vector3d();
        final Object groupsObject = subLevel.getClass().getMethod("getQueuedForceGroups").invoke(subLevel);
        if (!(groupsObject instanceof final Map<?, ?> groups)) {
            return GroupSnapshot.empty();
        }
        for (final Map.Entry<?, ?> entry : groups.entrySet()) {
            if (!(entry.getKey() instanceof final ForceGroup forceGroup)
                    || !(entry.getValue() instanceof final QueuedForceGroup queuedGroup)) {
                continue;
            }
            final Vector3d impulseBody = new Vector3d();
            for (final QueuedForceGroup.PointForce pointForce : queuedGroup.getRecordedPointForces()) {
                impulseBody.add(pointForce.force());
            }
            final Vector3d impulseWorld = new Vector3d(impulseBody);
            AttitudeTargetUtil.bodyToWorld(subLevel, impulseWorld);
            final String id = forceGroupId(forceGroup);
            byGroup.put(id, impulseWorld);
            if (!isGravityGroup(id)) {
                nonGravity.add(impulseWorld);
            }
        }
        // Copied into an insertion-ordered map, which keeps the sorted order, and wrapped so the
        // snapshot can't be changed after capture.
        final Map<String, Vector3d> immutable = new LinkedHashMap<>();
        byGroup.forEach((key, value) -> immutable.put(key, new Vector3d(value)));
        return new GroupSnapshot(Collections.unmodifiableMap(immutable), nonGravity);
    }

    /**
     * Reads the mass reflectively and throws for a non-number, a non-finite value, zero or a
     * negative value.
     */
    private static double readMassKg(final ServerSubLevel subLevel) throws Exception {
        final Object massTracker = subLevel.getClass().getMethod("getMassTracker").invoke(subLevel);
        final Object value = massTracker.getClass().getMethod("getMass").invoke(massTracker);
        if (!(value instanceof final Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() <= 0.0) {
            throw new IllegalStateException("invalid Sable mass: " + value);
        }
        return number.doubleValue();
    }

    /**
     * Any non-Boolean result counts as not tracking; reflective failures become
     * IllegalStateException, which the calling hook reports.
     */
    private static boolean isIndividualForceTrackingEnabled(final ServerSubLevel subLevel) {
        try {
            final Object value = subLevel.getClass()
                    .getMethod("isTrackingIndividualQueuedForces")
                    .invoke(subLevel);
            return value instanceof final Boolean tracking && tracking;
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot read Sable force tracking state", exception);
        }
    }

    private static void setIndividualForceTracking(final ServerSubLevel subLevel, final boolean enabled) {
        try {
            subLevel.getClass()
                    .getMethod("enableIndividualQueuedForcesTracking", boolean.class)
                    .invoke(subLevel, enabled);
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot update Sable force tracking state", exception);
        }
    }

    /**
     * Matches any id ending in ":gravity", such as "foo:gravity", but not "foo:antigravity".
     */
    private static boolean isGravityGroup(final String id) {
        return id.equals("sable:gravity") || id.endsWith(":gravity");
    }

    /**
     * Prefers the registry key and falls back to the group's display name when the key is null or
     * the lookup throws.
     */
    private static String forceGroupId(final ForceGroup group) {
        try {
            final ResourceLocation id = ForceGroups.REGISTRY.getKey(group);
            if (id != null) {
                return id.toString();
            }
        } catch (final Throwable ignored) {
            // Registry lookup failed; fall back to the group's display name below.
        }
        return group.name().getString();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale is, so the log
     * lines parse the same everywhere.
     */
    private static String formatScalar(final double value) {
        return String.format(Locale.ROOT, "%.9f", value);
    }

    private static String formatVector(final Vector3dc vector) {
        return String.format(Locale.ROOT, "(%.9f,%.9f,%.9f)",
                vector.x(), vector.y(), vector.z());
    }

    /**
     * Only the first error of an enable cycle is logged, to avoid a warning on every substep;
     * setEnabled re-arms it.
     */
    private static synchronized void reportFailureOnce(final String stage, final Throwable throwable) {
        if (failureReported) {
            return;
        }
        failureReported = true;
        LOGGER.warn("[SableImpulse] status=error stage={} type={} message={}",
                stage,
                throwable.getClass().getName(),
                throwable.getMessage());
    }

    /**
     * Counts and the summed body-frame impulse drained from one structure for one substep.
     */
    private record FccSubstep(
            int computerTicks,
            int applicationAttempts,
            int applicationSuccesses,
            int applicationFailures,
            Vector3d impulseBody) {
    }

    /**
     * Per-group world impulses keyed by id, plus their total without gravity groups; empty() is
     * used when tracking was only just turned on.
     */
    private record GroupSnapshot(
            Map<String, Vector3d> impulseWorldByGroup,
            Vector3d nonGravityImpulseWorld) {

        private static GroupSnapshot empty() {
            return new GroupSnapshot(Map.of(), new Vector3d());
        }

        /**
         * Produces, for example, "{a:x=(...)|b:y=(...)}"; a builder longer than one character
         * already holds an entry, so a separator is needed.
         */
        private String formattedWorld() {
            if (impulseWorldByGroup.isEmpty()) {
                return "{}";
            }
            final StringBuilder builder = new StringBuilder("{");
            impulseWorldByGroup.forEach((id, impulse) -> {
                if (builder.length() > 1) {
                    builder.append('|');
                }
                builder.append(id).append('=').append(formatVector(impulse));
            });
            return builder.append('}').toString();
        }
    }

    /**
     * Everything the post hook needs, taken before integration; preEventVelocityWorld is the
     * velocity read in the pre hook.
     */
    private record PreSnapshot(
            long gameTick,
            int substepIndex,
            int substepsPerTick,
            double timeStep,
            double massKg,
            Vector3d preEventVelocityWorld,
            Vector3d gravityWorld,
            double universalDrag,
            FccSubstep fcc,
            Vector3d fccImpulseWorld,
            GroupSnapshot groups,
            boolean groupTrackingComplete) {
    }

    /**
     * The end state of one substep, kept as the start point for the next substep's breakdown.
     */
    private record PostSnapshot(
            long gameTick,
            int substepIndex,
            Vector3d velocityWorld,
            Vector3d positionWorld) {
    }

    /**
     * Package-private, unlike the other records, because computeBreakdown returns it and is
     * package-private too.
     */
    record Breakdown(
            Vector3d observedNetImpulseWorld,
            Vector3d gravityImpulseWorld,
            Vector3d otherObservedOrConstraintImpulseWorld,
            Vector3d recordedOtherNonGravityImpulseWorld,
            Vector3d unrecordedOrConstraintImpulseWorld) {
    }

    /**
     * Every method locks the instance, so counter updates and the drain in takePendingFccSubstep
     * never interleave.
     */
    private static final class StructureState {
        private int pendingComputerTicks;
        private int pendingApplicationAttempts;
        private int pendingApplicationSuccesses;
        private int pendingApplicationFailures;
        private final Vector3d pendingFccImpulseBody = new Vector3d();
        private PreSnapshot preSnapshot;
        private PostSnapshot previousPostSnapshot;

        private synchronized void recordFccComputerTick() {
            pendingComputerTicks++;
        }

        private synchronized void recordFccApplicationAttempt() {
            pendingApplicationAttempts++;
        }

        private synchronized void recordFccApplicationSuccess(final Vector3dc impulseBody) {
            pendingApplicationSuccesses++;
            pendingFccImpulseBody.add(impulseBody);
        }

        private synchronized void recordFccApplicationFailure() {
            pendingApplicationFailures++;
        }

        /**
         * The impulse is copied before zeroing, so the reset can't change the returned snapshot,
         * and the next substep starts from zero.
         */
        private synchronized FccSubstep takePendingFccSubstep() {
            final FccSubstep result = new FccSubstep(
                    pendingComputerTicks,
                    pendingApplicationAttempts,
                    pendingApplicationSuccesses,
                    pendingApplicationFailures,
                    new Vector3d(pendingFccImpulseBody));
            pendingComputerTicks = 0;
            pendingApplicationAttempts = 0;
            pendingApplicationSuccesses = 0;
            pendingApplicationFailures = 0;
            pendingFccImpulseBody.zero();
            return result;
        }

        private synchronized void setPreSnapshot(final PreSnapshot snapshot) {
            preSnapshot = snapshot;
        }

        private synchronized PreSnapshot takePreSnapshot() {
            final PreSnapshot result = preSnapshot;
            preSnapshot = null;
            return result;
        }

        private synchronized PostSnapshot previousPostSnapshot() {
            return previousPostSnapshot;
        }

        private synchronized void setPreviousPostSnapshot(final PostSnapshot snapshot) {
            previousPostSnapshot = snapshot;
        }
    }
}
