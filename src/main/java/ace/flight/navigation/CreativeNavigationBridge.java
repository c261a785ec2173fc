/*
 * Mediates between navigation controllers and computer terminals competing for control of a
 * vehicle. publish() turns controller snapshots into an immutable Configuration with a port
 * topology. Per-controller authority revisions and a topology epoch are bumped as things change,
 * and the lease broker is kept in step. acquire, renew, publishCommands and release check the
 * enabled flag and terminal membership before handing off to the shared broker. resolve() builds a
 * Frame of the broker's effective commands. canCommit() later accepts that frame only if the same
 * Configuration instance is still current and each bundle is still live. Every method that touches
 * the broker or configuration is synchronized. The volatile configuration field lets
 * configuration() read without the lock.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class CreativeNavigationBridge {
    public static final int ATTITUDE = 1;
    public static final int ALTITUDE = 2;
    public static final int VELOCITY = 3;
    public static final int ANGULAR = 4;
    public static final int FLIGHT_TERMINAL = 5;
    /**
     * Lease lifetime: 750 ms expressed in nanoseconds, which is 750,000,000.
     */
    public static final long TTL_NANOS = 750L * 1_000_000L;

    /**
     * A random value per bridge instance, passed to topology bundle resolution.
     */
    private final UUID bootNonce = UUID.randomUUID();
    /**
     * One random id for each role constant, ATTITUDE through FLIGHT_TERMINAL.
     */
    private final List<UUID> nodes = List.of(
            UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
            UUID.randomUUID(), UUID.randomUUID());
    private final NavigationLeaseBroker broker = new NavigationLeaseBroker(0L, TTL_NANOS);
    private final NavigationSimulationPauseTracker pause = new NavigationSimulationPauseTracker();
    /**
     * Starts disabled at revision 0 with an empty topology at epoch 0. A new Configuration object
     * replaces this one on every change, so instance identity works as a version check.
     */
    private volatile Configuration configuration = new Configuration(
            false, 0L, 0L, NavigationPortTopologySnapshot.empty(0L), List.of(), Set.of());
    /**
     * Starts at -1 so that the first publish with any other basis counts as changed and bumps the
     * topology epoch.
     */
    private long basisRevision = -1L;

    /**
     * Roles are 1-based: role 1 maps to list index 0, and a role outside 1–5 throws
     * IndexOutOfBoundsException.
     */
    public UUID nodeId(int role) { return nodes.get(role - 1); }

    public Configuration configuration() { return configuration; }

    public synchronized void publish(boolean enabled, List<NavigationControllerSnapshot> snapshots,
                                     Set<Long> terminals, long basisRevision, long now) {
        Configuration old = configuration;
        List<NavigationControllerSnapshot> indexed = new ArrayList<>();
        for (NavigationControllerSnapshot current : snapshots) {
            // Matches the previous snapshot by controller index, taking the first match. A
            // controller seen for the first time has none.
            NavigationControllerSnapshot previous = old.controllers().stream()
                    .filter(p -> p.index() == current.index()).findFirst().orElse(null);
            NavigationLocalAuthoritySnapshot authority = current.localAuthority();
            // The authority revision carries over and rises by one when participation, claimed
            // axes or the redstone-only flag change. For example, previous revision 3 with a new
            // claimed axis gives 4. A new index starts at 0.
            long revision = previous == null ? 0L : previous.localAuthorityRevision();
            if (previous != null && (previous.localAuthority().participationClaimed()
                    != authority.participationClaimed()
                    || !previous.localAuthority().claimedTargetAxes()
                    .equals(authority.claimedTargetAxes())
                    || previous.localAuthority().redstoneOnly()
                    != authority.redstoneOnly())) {
                revision++;
            }
            // Mouse-flight controllers keep the revision their own authority reports, overriding
            // the one computed above.
            if (current.kind() == NavigationControllerKind.MOUSE_FLIGHT) {
                revision = authority.revision();
            }
            // The authority is rebuilt so that its revision and the snapshot's
            // localAuthorityRevision always agree.
            authority = new NavigationLocalAuthoritySnapshot(
                    revision, authority.participationClaimed(),
                    authority.claimedTargetAxes(), authority.redstoneOnly());
            indexed.add(new NavigationControllerSnapshot(
                    current.index(), current.position(), current.blockDescriptionId(),
                    current.loaded(), current.linkedToComputer(), current.contributing(),
                    current.kind(), current.settings(), current.inputs(),
                    current.nodeIncarnation(), current.capabilities(),
                    revision, authority));
        }
        indexed = List.copyOf(indexed);
        boolean basisChanged = this.basisRevision != basisRevision;
        boolean terminalsChanged = !old.terminals().equals(terminals);
        // Only a change in count or in identity-like fields counts as a topology change:
        // incarnation, kind, capabilities, loaded or linked. Changes to settings, inputs or
        // authority alone do not bump the epoch.
        boolean topologyChanged = old.controllers().size() != indexed.size()
                || indexed.stream().anyMatch(current -> old.controllers().stream()
                .noneMatch(previous -> previous.index() == current.index()
                && previous.nodeIncarnation().equals(current.nodeIncarnation())
                && previous.kind() == current.kind()
                && previous.capabilities().equals(current.capabilities())
                && previous.loaded() == current.loaded()
                && previous.linkedToComputer() == current.linkedToComputer()));
        // When nothing changed, the existing Configuration instance is kept, so frames resolved
        // earlier still pass canCommit. Leases are still revoked again if the bridge stays
        // disabled.
        if (!basisChanged && !terminalsChanged && old.enabled() == enabled
                && old.controllers().equals(indexed)) {
            if (!enabled) broker.revokeAll(now);
            return;
        }
        long epoch = old.topology().topologyEpoch();
        // The epoch rises by exactly one per qualifying publish, and the broker is moved to that
        // epoch before the new topology is built.
        if (basisChanged || terminalsChanged || topologyChanged) {
            epoch++;
            broker.advanceTopology(epoch, now);
        }
        this.basisRevision = basisRevision;
        Map<Integer, NavigationPortTopologySnapshot.Port> ports = new HashMap<>();
        for (NavigationControllerSnapshot current : indexed) {
            // Only controllers that are both loaded and linked to the computer become ports. Each
            // port records the current basis revision.
            if (current.loaded() && current.linkedToComputer()) {
                ports.put(current.index(), new NavigationPortTopologySnapshot.Port(
                        current.index(), current.nodeIncarnation(),
                        current.capabilities(), current.localAuthorityRevision(),
                        basisRevision, current.localAuthority()));
            }
        }
        NavigationPortTopologySnapshot topology =
                new NavigationPortTopologySnapshot(epoch, ports);
        // Commands already in force for domains the new topology can no longer serve are
        // pre-empted, so stale control does not persist.
        Set<NavigationControlDomain> unsupported = broker.effectiveFrame().commands().keySet()
                .stream().filter(domain -> !topology.supports(domain)).collect(Collectors.toSet());
        broker.preemptDomains(unsupported, now);
        // Even when disabled, a fresh Configuration is still published below, so its revision and
        // topology stay current.
        if (!enabled) broker.revokeAll(now);
        // The control revision rises by one only when some controller is new or its tuning differs
        // under sameTuning.
        boolean settingsChanged = indexed.stream().anyMatch(current -> old.controllers().stream()
                .noneMatch(previous -> previous.index() == current.index()
                && sameTuning(previous.settings(), current.settings())));
        configuration = new Configuration(enabled, old.revision() + 1L,
                old.controlRevision() + (settingsChanged ? 1L : 0L),
                topology, indexed, terminals);
    }

    public synchronized void observeMain(long now, boolean paused) {
        // The pause tracker reports how much lease time to give back after a simulation pause.
        // Only the main-thread observation also expires leases.
        long compensation = pause.observeMain(now, TTL_NANOS);
        if (compensation > 0L) broker.compensateForSimulationPause(compensation);
        broker.expireLeases(now);
    }

    public synchronized void observePhysics(long now, boolean paused) {
        long compensation = pause.observePhysics(now, TTL_NANOS, paused);
        if (compensation > 0L) broker.compensateForSimulationPause(compensation);
    }

    /**
     * Checks run in order: bridge enabled, terminal known, no locally claimed domain requested,
     * every domain supported. A CONFLICT result carries the set of domains claimed locally. Only
     * when every check passes does the broker acquire and publish in one step.
     */
    public synchronized NavigationLeaseBroker.BundleResult acquire(
            NavigationLeaseIdentity identity, long epoch,
            Set<NavigationControlDomain> local, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands, long now) {
        if (!configuration.enabled()) {
            return failure(NavigationLeaseBroker.Status.COMPUTER_INACTIVE);
        }
        if (!configuration.terminals().contains(identity.terminalPosition())) {
            return failure(NavigationLeaseBroker.Status.INVALID_IDENTITY);
        }
        if (!configuration.topology().locallyClaimedDomains(local).isEmpty()) {
            broker.tryAcquire(identity, epoch, Set.of(), now);
            return new NavigationLeaseBroker.BundleResult(
                    NavigationLeaseBroker.Status.CONFLICT, null,
                    configuration.topology().locallyClaimedDomains(local));
        }
        if (local.stream().anyMatch(domain -> !configuration.topology().supports(domain))) {
            broker.tryAcquire(identity, epoch, Set.of(), now);
            return failure(NavigationLeaseBroker.Status.INVALID_DOMAIN);
        }
        return broker.tryAcquireAndPublish(
                identity, epoch, local, revision, commands, now);
    }

    public synchronized NavigationLeaseBroker.Status renew(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token, long now) {
        // Gates on the enabled flag and terminal membership before renewing.
        if (!configuration.enabled()) return NavigationLeaseBroker.Status.COMPUTER_INACTIVE;
        if (!configuration.terminals().contains(identity.terminalPosition())) {
            return NavigationLeaseBroker.Status.INVALID_IDENTITY;
        }
        return broker.renew(identity, token, now);
    }

    public synchronized NavigationLeaseBroker.Status publishCommands(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token,
            long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands, long now) {
        if (!configuration.enabled()) return NavigationLeaseBroker.Status.COMPUTER_INACTIVE;
        if (!configuration.terminals().contains(identity.terminalPosition())) {
            return NavigationLeaseBroker.Status.INVALID_IDENTITY;
        }
        // A command for an unsupported domain releases the caller's lease entirely, not just
        // rejecting the command.
        if (commands.keySet().stream().anyMatch(domain -> !configuration.topology().supports(domain))) {
            broker.release(identity, token, now);
            return NavigationLeaseBroker.Status.INVALID_DOMAIN;
        }
        return broker.publish(identity, token, revision, commands, now);
    }

    /**
     * Not gated, so a terminal can release its lease even after the bridge is disabled or the
     * terminal is dropped.
     */
    public synchronized NavigationLeaseBroker.Status release(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token, long now) {
        return broker.release(identity, token, now);
    }

    /**
     * Revokes all leases and publishes a disabled configuration with no terminals. The revision
     * bump makes every outstanding Frame fail canCommit. Topology and control revision are kept.
     */
    public synchronized void invalidate(long now) {
        broker.revokeAll(now);
        Configuration old = configuration;
        configuration = new Configuration(false, old.revision() + 1L, old.controlRevision(),
                old.topology(), old.controllers(), Set.of());
    }

    public synchronized Frame resolve(NavigationVehicleStateSnapshot vehicle, long now) {
        // Reads the configuration once, so the frame is built against a single consistent view.
        Configuration view = configuration;
        NavigationEffectiveCommandFrame effective = broker.effectiveFrame();
        // With the bridge disabled or the vehicle unavailable, the frame has no bundles. Bundles
        // whose terminal is no longer listed are dropped.
        List<NavigationPortTopologySnapshot.ResolvedBundle> bundles = view.enabled() && vehicle.available()
                ? view.topology().resolveBundles(effective, now, vehicle.dimensionId(),
                vehicle.structureId(), bootNonce).stream()
                .filter(bundle -> view.terminals().contains(bundle.identity().terminalPosition()))
                .toList()
                : List.of();
        Map<Integer, NavigationControllerCommandView> views = new HashMap<>();
        for (NavigationPortTopologySnapshot.ResolvedBundle bundle : bundles) {
            // Views are merged across bundles by controller index. A later bundle overwrites an
            // earlier one for the same index.
            views.putAll(bundle.views());
        }
        return new Frame(view, bundles, views);
    }

    public synchronized boolean canCommit(Frame frame, long now) {
        // Compares by reference: any publish that did not take the early return, and any
        // invalidate, makes older frames uncommittable. A frame with no bundles commits whenever
        // its configuration is still current.
        return frame.configuration() == configuration && frame.bundles().stream()
                .allMatch(bundle -> bundle.isCurrentIn(broker.effectiveFrame(), now)
                && configuration.terminals().contains(bundle.identity().terminalPosition()));
    }

    /**
     * Builds a failed result with no token and no domains.
     */
    public static NavigationLeaseBroker.BundleResult failure(NavigationLeaseBroker.Status status) {
        return new NavigationLeaseBroker.BundleResult(status, null, Set.of());
    }

    /**
     * Attitude hold compares only kp, kd and bodyForward, and altitude hold compares only kp and
     * kd. Other fields of those two types do not affect the control revision. All other settings
     * types fall back to full equality.
     */
    private static boolean sameTuning(NavigationControllerSettings previous,
                                      NavigationControllerSettings current) {
        if (previous instanceof NavigationControllerSettings.AttitudeHold a
                && current instanceof NavigationControllerSettings.AttitudeHold b) {
            return a.kp() == b.kp() && a.kd() == b.kd()
                    && a.bodyForward() == b.bodyForward();
        }
        if (previous instanceof NavigationControllerSettings.AltitudeHold a
                && current instanceof NavigationControllerSettings.AltitudeHold b) {
            return a.kp() == b.kp() && a.kd() == b.kd();
        }
        return previous.equals(current);
    }

    public record Configuration(boolean enabled, long revision, long controlRevision,
                                NavigationPortTopologySnapshot topology,
                                List<NavigationControllerSnapshot> controllers, Set<Long> terminals) {
        /**
         * Stores immutable copies. List.copyOf and Set.copyOf reject null elements, so a null
         * controller or terminal throws here.
         */
        public Configuration {
            controllers = List.copyOf(controllers);
            terminals = Set.copyOf(terminals);
        }
    }

    public record Frame(Configuration configuration,
                        List<NavigationPortTopologySnapshot.ResolvedBundle> bundles,
                        Map<Integer, NavigationControllerCommandView> views) {
        /**
         * Copies keep the frame immutable after resolve returns it. Map.copyOf rejects null keys
         * or values.
         */
        public Frame {
            bundles = List.copyOf(bundles);
            views = Map.copyOf(views);
        }
    }
}
