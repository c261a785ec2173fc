/*
 * Tracks which owner holds which navigation control domains, under leases that expire a fixed TTL
 * after a caller-supplied nanosecond time. Each mutating call holds the broker lock and follows
 * the same order: check that the clock has not gone backwards, expire overdue leases, validate the
 * caller, then change state. Two maps hold that state and are kept in step: leasesByOwner keeps
 * one lease per owner key, and claims maps each domain to the lease holding it. Every change
 * rebuilds an immutable frame and swaps it into an AtomicReference, so readers can take it without
 * the lock. A caller acquires to get a token, then passes that token to publish, renew, reconcile
 * or release.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registry for navigation command-domain ownership.
 *
 * <p>Callers supply the topology epoch and monotonic nanoseconds; every
 * ownership change is published through {@link #effectiveFrame()}.</p>
 */
public final class NavigationLeaseBroker {
    public enum Status {
        ACQUIRED,
        RECONCILED,
        RENEWED,
        RELEASED,
        PUBLISHED,
        CONFLICT,
        EMPTY_BUNDLE,
        TOPOLOGY_MISMATCH,
        OWNER_MISMATCH,
        STALE_TOKEN,
        NON_MONOTONIC_COMMAND_REVISION,
        COMMAND_DOMAIN_MISMATCH,
        COMMAND_TYPE_MISMATCH,
        INVALID_IDENTITY,
        COMPUTER_INACTIVE,
        INVALID_DOMAIN,
        WRONG_THREAD
    }

    /**
     * Opaque handle checked by identity. The issuer field ties it to one broker, topologyEpoch
     * fences it against later epochs, and generation is unique per lease within a broker.
     */
    public static final class LeaseToken {
        private final Object issuer;
        private final NavigationLeaseIdentity identity;
        private final long topologyEpoch;
        private final long generation;

        private LeaseToken(
            Object issuer,
            NavigationLeaseIdentity identity,
            long topologyEpoch,
            long generation
        ) {
            this.issuer = issuer;
            this.identity = identity;
            this.topologyEpoch = topologyEpoch;
            this.generation = generation;
        }

        @Override
        public String toString() {
            return "NavigationLeaseToken[opaque]";
        }
    }

    /**
     * Building one with null conflicts throws, because the set is copied with Set.copyOf. A
     * RELEASED result from reconcile counts as success but carries a null token.
     */
    public record BundleResult(
        Status status,
        LeaseToken token,
        Set<NavigationControlDomain> conflicts
    ) {
        public BundleResult {
            Objects.requireNonNull(status, "status");
            conflicts = Set.copyOf(conflicts);
        }

        public boolean succeeded() {
            return status == Status.ACQUIRED
                || status == Status.RECONCILED
                || status == Status.RELEASED;
        }

        private static BundleResult success(Status status, LeaseToken token) {
            return new BundleResult(status, token, Set.of());
        }

        private static BundleResult failure(
            Status status,
            Set<NavigationControlDomain> conflicts
        ) {
            return new BundleResult(status, null, conflicts);
        }
    }

    /**
     * A lease is changed only under the broker lock: commands, commandRevision and deadlineNanos
     * are updated in place. A commandRevision of -1 means only the default inherit commands are
     * installed, so a first publish may use revision 0.
     */
    private static final class Lease {
        private final NavigationLeaseIdentity identity;
        private final LeaseToken token;
        private final Set<NavigationControlDomain> domains;
        private Map<NavigationControlDomain, NavigationControlCommand>
            commands;
        private long commandRevision;
        private long deadlineNanos;

        private Lease(
            NavigationLeaseIdentity identity,
            LeaseToken token,
            Set<NavigationControlDomain> domains,
            Map<NavigationControlDomain, NavigationControlCommand> commands,
            long commandRevision,
            long deadlineNanos
        ) {
            this.identity = identity;
            this.token = token;
            this.domains = domains;
            this.commands = commands;
            this.commandRevision = commandRevision;
            this.deadlineNanos = deadlineNanos;
        }
    }

    /**
     * Exactly one field is set. Callers test status != null to tell a failure from a success.
     */
    private record Validation(Lease lease, Status status) {
        private static Validation success(Lease lease) {
            return new Validation(lease, null);
        }

        private static Validation failure(Status status) {
            return new Validation(null, status);
        }
    }

    /**
     * Sentinel compared by reference in validate, so tokens from any other broker instance are
     * rejected as STALE_TOKEN.
     */
    private final Object issuer = new Object();
    private final long ttlNanos;
    /**
     * Invariant: a lease appears in claims under each of its domains exactly when it is the value
     * for its owner key here. No domain is held by two leases.
     */
    private final Map<NavigationLeaseIdentity.OwnerKey, Lease>
        leasesByOwner = new HashMap<>();
    private final Map<NavigationControlDomain, Lease> claims =
        new HashMap<>();
    private final AtomicReference<NavigationEffectiveCommandFrame>
        effectiveFrame;

    private long topologyEpoch;
    private long nextLeaseGeneration;
    private long frameRevision;
    /**
     * False until the first clock observation, so the very first nowNanos is accepted whatever its
     * value.
     */
    private boolean observedClock;
    private long lastObservedNanos;

    public NavigationLeaseBroker(
        long initialTopologyEpoch,
        long ttlNanos
    ) {
        if (initialTopologyEpoch < 0L) {
            throw new IllegalArgumentException(
                "initialTopologyEpoch must not be negative"
            );
        }
        // The TTL is capped at half the long range because expiry is tested by subtraction (now -
        // deadline >= 0). With TTL 100 and now 1000, the deadline is 1100, and the lease expires
        // at 1100.
        if (ttlNanos <= 0L || ttlNanos > Long.MAX_VALUE / 2L) {
            throw new IllegalArgumentException(
                "ttlNanos must be in (0, Long.MAX_VALUE / 2]"
            );
        }
        this.topologyEpoch = initialTopologyEpoch;
        this.ttlNanos = ttlNanos;
        // The initial frame has revision 0, so the first publishFrame produces revision 1.
        this.effectiveFrame = new AtomicReference<>(
            NavigationEffectiveCommandFrame.empty(initialTopologyEpoch, 0L)
        );
    }

    public synchronized BundleResult tryAcquire(
        NavigationLeaseIdentity identity,
        long expectedTopologyEpoch,
        Set<NavigationControlDomain> requiredDomains,
        long nowNanos
    ) {
        Objects.requireNonNull(identity, "identity");
        Set<NavigationControlDomain> desired =
            immutableDomains(requiredDomains);
        // observeClock may throw after wiping every lease, so nothing below runs on a backwards
        // clock.
        observeClock(nowNanos);

        // Expiration frees dead claims before conflict calculation.
        expireInternal(nowNanos);

        // The owner's earlier lease is dropped before any check, so a failed acquire leaves the
        // owner with no lease. For example, an owner holding {A,B} that asks for {B,C} while C is
        // held elsewhere loses {A,B} and gets CONFLICT {C}.
        Lease previous = leasesByOwner.get(identity.ownerKey());
        boolean removedPrevious = previous != null;
        if (previous != null) {
            removeLeaseInternal(previous);
        }

        if (expectedTopologyEpoch != topologyEpoch) {
            // A frame is published only when the removal above actually changed ownership.
            publishIf(removedPrevious);
            return BundleResult.failure(
                Status.TOPOLOGY_MISMATCH,
                Set.of()
            );
        }
        if (desired.isEmpty()) {
            publishIf(removedPrevious);
            return BundleResult.failure(Status.EMPTY_BUNDLE, Set.of());
        }

        // No lease is ignored here because this owner's previous lease has already been removed.
        Set<NavigationControlDomain> conflicts =
            conflictingDomains(desired, null);
        if (!conflicts.isEmpty()) {
            publishIf(removedPrevious);
            return BundleResult.failure(Status.CONFLICT, conflicts);
        }

        Lease lease = createLease(identity, desired, nowNanos);
        installLease(lease);
        publishFrame();
        return BundleResult.success(Status.ACQUIRED, lease.token);
    }

    /**
     * Acquire a bundle and install its initial commands in one step.  Any
     * previous lease of the same owner is removed first, even when the
     * acquisition then fails.
     */
    public synchronized BundleResult tryAcquireAndPublish(
        NavigationLeaseIdentity identity,
        long expectedTopologyEpoch,
        Set<NavigationControlDomain> requiredDomains,
        long commandRevision,
        Map<NavigationControlDomain, NavigationControlCommand> commands,
        long nowNanos
    ) {
        // Inputs are copied and null-checked before the clock is observed, so a null argument
        // throws without changing any state.
        Objects.requireNonNull(identity, "identity");
        Set<NavigationControlDomain> desired =
            immutableDomains(requiredDomains);
        Map<NavigationControlDomain, NavigationControlCommand> candidate =
            immutableCommands(commands);
        observeClock(nowNanos);
        expireInternal(nowNanos);

        Lease previous = leasesByOwner.get(identity.ownerKey());
        boolean removedPrevious = previous != null;
        if (previous != null) {
            removeLeaseInternal(previous);
        }

        if (expectedTopologyEpoch != topologyEpoch) {
            publishIf(removedPrevious);
            return BundleResult.failure(
                Status.TOPOLOGY_MISMATCH,
                Set.of()
            );
        }
        if (desired.isEmpty()) {
            publishIf(removedPrevious);
            return BundleResult.failure(Status.EMPTY_BUNDLE, Set.of());
        }
        // Zero is accepted because a new lease starts at -1. This matches publish's rule that the
        // revision must exceed the current one.
        if (commandRevision < 0L) {
            publishIf(removedPrevious);
            return BundleResult.failure(
                Status.NON_MONOTONIC_COMMAND_REVISION,
                Set.of()
            );
        }
        // The command map must cover exactly the requested domains: no missing or extra keys.
        if (!candidate.keySet().equals(desired)) {
            publishIf(removedPrevious);
            return BundleResult.failure(
                Status.COMMAND_DOMAIN_MISMATCH,
                Set.of()
            );
        }
        for (Map.Entry<NavigationControlDomain, NavigationControlCommand>
            entry : candidate.entrySet()) {
            if (!commandMatchesDomain(entry.getKey(), entry.getValue())) {
                publishIf(removedPrevious);
                return BundleResult.failure(
                    Status.COMMAND_TYPE_MISMATCH,
                    Set.of()
                );
            }
        }

        Set<NavigationControlDomain> conflicts =
            conflictingDomains(desired, null);
        if (!conflicts.isEmpty()) {
            publishIf(removedPrevious);
            return BundleResult.failure(Status.CONFLICT, conflicts);
        }

        Lease lease = createLease(identity, desired, nowNanos);
        // The defaults set by createLease are replaced before installLease, so the first published
        // frame already shows these commands.
        lease.commands = candidate;
        lease.commandRevision = commandRevision;
        installLease(lease);
        publishFrame();
        return BundleResult.success(Status.ACQUIRED, lease.token);
    }

    /**
     * Replace the current bundle with the desired domains.  A topology
     * mismatch or conflict revokes the current lease.
     */
    public synchronized BundleResult reconcile(
        NavigationLeaseIdentity identity,
        LeaseToken token,
        long expectedTopologyEpoch,
        Set<NavigationControlDomain> desiredDomains,
        long nowNanos
    ) {
        Objects.requireNonNull(identity, "identity");
        Set<NavigationControlDomain> desired =
            immutableDomains(desiredDomains);
        observeClock(nowNanos);
        expireInternal(nowNanos);

        // A validation failure returns without revoking anything; only expiry may have changed
        // state by now.
        Validation validation = validate(identity, token);
        if (validation.status != null) {
            return BundleResult.failure(validation.status, Set.of());
        }
        Lease current = validation.lease;

        // After validation, each failure revokes the caller's current lease and publishes the
        // resulting frame.
        if (expectedTopologyEpoch != topologyEpoch) {
            removeLeaseInternal(current);
            publishFrame();
            return BundleResult.failure(
                Status.TOPOLOGY_MISMATCH,
                Set.of()
            );
        }

        // An empty desired set acts as a release: it returns success with a null token.
        if (desired.isEmpty()) {
            removeLeaseInternal(current);
            publishFrame();
            return BundleResult.success(Status.RELEASED, null);
        }

        Set<NavigationControlDomain> conflicts =
            conflictingDomains(desired, current);
        if (!conflicts.isEmpty()) {
            removeLeaseInternal(current);
            publishFrame();
            return BundleResult.failure(Status.CONFLICT, conflicts);
        }

        // For an unchanged bundle only the deadline is extended. The token, commands and command
        // revision are kept.
        if (desired.equals(current.domains)) {
            current.deadlineNanos = deadlineFrom(nowNanos);
            publishFrame();
            return BundleResult.success(Status.RECONCILED, current.token);
        }

        // The old lease must go before installLease, or its claims on shared domains would trip
        // the installLease check. The replacement has a new generation token and default commands
        // with revision -1, so earlier published commands are dropped and the caller must switch
        // to the new token.
        removeLeaseInternal(current);
        Lease replacement = createLease(identity, desired, nowNanos);
        installLease(replacement);
        publishFrame();
        return BundleResult.success(
            Status.RECONCILED,
            replacement.token
        );
    }

    public synchronized Status renew(
        NavigationLeaseIdentity identity,
        LeaseToken token,
        long nowNanos
    ) {
        Objects.requireNonNull(identity, "identity");
        observeClock(nowNanos);
        expireInternal(nowNanos);
        Validation validation = validate(identity, token);
        if (validation.status != null) {
            return validation.status;
        }
        // The frame is republished even though only the deadline changed, because frame entries
        // carry each lease's deadline.
        validation.lease.deadlineNanos = deadlineFrom(nowNanos);
        publishFrame();
        return Status.RENEWED;
    }

    public synchronized Status release(
        NavigationLeaseIdentity identity,
        LeaseToken token,
        long nowNanos
    ) {
        Objects.requireNonNull(identity, "identity");
        observeClock(nowNanos);
        expireInternal(nowNanos);
        Validation validation = validate(identity, token);
        if (validation.status != null) {
            return validation.status;
        }
        removeLeaseInternal(validation.lease);
        publishFrame();
        return Status.RELEASED;
    }

    public synchronized Status publish(
        NavigationLeaseIdentity identity,
        LeaseToken token,
        long commandRevision,
        Map<NavigationControlDomain, NavigationControlCommand> commands,
        long nowNanos
    ) {
        Objects.requireNonNull(identity, "identity");
        Map<NavigationControlDomain, NavigationControlCommand> candidate =
            immutableCommands(commands);
        observeClock(nowNanos);
        expireInternal(nowNanos);
        Validation validation = validate(identity, token);
        if (validation.status != null) {
            return validation.status;
        }

        Lease lease = validation.lease;
        // The revision must strictly increase. If the last one was 5, then 5 is rejected and 6 is
        // accepted. A rejected publish leaves the lease unchanged.
        if (
            commandRevision < 0L
                || commandRevision <= lease.commandRevision
        ) {
            return Status.NON_MONOTONIC_COMMAND_REVISION;
        }
        if (!candidate.keySet().equals(lease.domains)) {
            return Status.COMMAND_DOMAIN_MISMATCH;
        }
        for (Map.Entry<NavigationControlDomain, NavigationControlCommand>
            entry : candidate.entrySet()) {
            if (!commandMatchesDomain(entry.getKey(), entry.getValue())) {
                return Status.COMMAND_TYPE_MISMATCH;
            }
        }

        lease.commands = candidate;
        lease.commandRevision = commandRevision;
        publishFrame();
        return Status.PUBLISHED;
    }

    /**
     * Fence all old epochs and revoke every lease.
     */
    public synchronized int advanceTopology(
        long newTopologyEpoch,
        long nowNanos
    ) {
        // This throws before the clock is observed, so a bad epoch changes nothing.
        if (newTopologyEpoch <= topologyEpoch) {
            throw new IllegalArgumentException(
                "newTopologyEpoch must increase strictly"
            );
        }
        observeClock(nowNanos);
        expireInternal(nowNanos);
        // The count excludes leases that expired just above. Every old token now carries a stale
        // epoch, so validate rejects it with STALE_TOKEN.
        int revoked = leasesByOwner.size();
        leasesByOwner.clear();
        claims.clear();
        topologyEpoch = newTopologyEpoch;
        publishFrame();
        return revoked;
    }

    public synchronized int revokeAll(long nowNanos) {
        observeClock(nowNanos);
        expireInternal(nowNanos);
        int revoked = leasesByOwner.size();
        // Unlike advanceTopology, this publishes only when something was actually revoked.
        if (revoked > 0) {
            leasesByOwner.clear();
            claims.clear();
            publishFrame();
        }
        return revoked;
    }

    public synchronized int preemptDomains(
        Set<NavigationControlDomain> domains,
        long nowNanos
    ) {
        Set<NavigationControlDomain> requested =
            immutableDomains(domains);
        observeClock(nowNanos);
        // An empty request returns before expiry runs, though the clock has still been observed.
        if (requested.isEmpty()) {
            return 0;
        }
        expireInternal(nowNanos);

        // Any lease holding any requested domain is revoked whole, including its other domains.
        // The result counts leases, not domains: one lease holding {A,B} preempted on {A,B} counts
        // as 1.
        Set<Lease> victims = new HashSet<>();
        for (NavigationControlDomain domain : requested) {
            Lease claimant = claims.get(domain);
            if (claimant != null) {
                victims.add(claimant);
            }
        }
        for (Lease victim : victims) {
            removeLeaseInternal(victim);
        }
        if (!victims.isEmpty()) {
            publishFrame();
        }
        return victims.size();
    }

    public synchronized int expireLeases(long nowNanos) {
        observeClock(nowNanos);
        return expireInternal(nowNanos);
    }

    public synchronized int compensateForSimulationPause(
        long pausedNanos
    ) {
        // This does not observe the clock. It pushes every deadline forward by the pause length,
        // so time spent paused does not expire leases.
        if (pausedNanos <= 0L || pausedNanos > Long.MAX_VALUE / 2L) {
            throw new IllegalArgumentException(
                "pausedNanos must be in (0, Long.MAX_VALUE / 2]"
            );
        }
        if (leasesByOwner.isEmpty()) {
            return 0;
        }
        for (Lease lease : leasesByOwner.values()) {
            lease.deadlineNanos += pausedNanos;
        }
        int shifted = leasesByOwner.size();
        publishFrame();
        return shifted;
    }

    /**
     * Lock-free snapshot of the most recently published command frame.
     */
    public NavigationEffectiveCommandFrame effectiveFrame() {
        return effectiveFrame.get();
    }

    public synchronized long topologyEpoch() {
        return topologyEpoch;
    }

    public long ttlNanos() {
        return ttlNanos;
    }

    public synchronized int activeBundleCount() {
        return leasesByOwner.size();
    }

    /**
     * Generations come from one broker-wide counter, so a replacement lease never reuses an
     * earlier token's generation.
     */
    private Lease createLease(
        NavigationLeaseIdentity identity,
        Set<NavigationControlDomain> domains,
        long nowNanos
    ) {
        long generation = increment(
            nextLeaseGeneration,
            "lease generation"
        );
        nextLeaseGeneration = generation;
        LeaseToken token = new LeaseToken(
            issuer,
            identity,
            topologyEpoch,
            generation
        );
        return new Lease(
            identity,
            token,
            domains,
            defaultCommands(domains),
            -1L,
            deadlineFrom(nowNanos)
        );
    }

    /**
     * Precondition: the caller has already checked for conflicts and removed this owner's earlier
     * lease. Any domain still claimed throws IllegalStateException.
     */
    private void installLease(Lease lease) {
        leasesByOwner.put(lease.identity.ownerKey(), lease);
        for (NavigationControlDomain domain : lease.domains) {
            Lease previous = claims.put(domain, lease);
            if (previous != null) {
                throw new IllegalStateException(
                    "domain installed without conflict check: " + domain
                );
            }
        }
    }

    private void removeLeaseInternal(Lease lease) {
        // Does nothing for a lease that is no longer the current one for its owner.
        // claims.remove(key, value) likewise removes only mappings that still point at this lease.
        if (leasesByOwner.get(lease.identity.ownerKey()) != lease) {
            return;
        }
        leasesByOwner.remove(lease.identity.ownerKey());
        // Only drop claims that are still held by this lease.
        for (NavigationControlDomain domain : lease.domains) {
            claims.remove(domain, lease);
        }
    }

    private int expireInternal(long nowNanos) {
        // Expired leases are collected first and removed afterwards, because removing them while
        // iterating leasesByOwner.values() would break the iteration. The frame is published once
        // for the whole batch.
        ArrayList<Lease> expired = new ArrayList<>();
        for (Lease lease : leasesByOwner.values()) {
            if (isExpired(nowNanos, lease.deadlineNanos)) {
                expired.add(lease);
            }
        }
        for (Lease lease : expired) {
            removeLeaseInternal(lease);
        }
        if (!expired.isEmpty()) {
            publishFrame();
        }
        return expired.size();
    }

    private Validation validate(
        NavigationLeaseIdentity identity,
        LeaseToken token
    ) {
        // Checks run in order: foreign or null token, then a full identity mismatch (taskId and
        // planningSession included), then an old epoch, then a token that is no longer the lease's
        // current one. A token replaced by reconcile or by a later acquire fails the last check.
        if (token == null || token.issuer != issuer) {
            return Validation.failure(Status.STALE_TOKEN);
        }
        if (!token.identity.equals(identity)) {
            return Validation.failure(Status.OWNER_MISMATCH);
        }
        if (token.topologyEpoch != topologyEpoch) {
            return Validation.failure(Status.STALE_TOKEN);
        }
        Lease lease = leasesByOwner.get(identity.ownerKey());
        if (lease == null
            || lease.token != token
            || lease.token.generation != token.generation) {
            return Validation.failure(Status.STALE_TOKEN);
        }
        return Validation.success(lease);
    }

    private Set<NavigationControlDomain> conflictingDomains(
        Set<NavigationControlDomain> desired,
        Lease ignored
    ) {
        Set<NavigationControlDomain> conflicts = new HashSet<>();
        for (NavigationControlDomain domain : desired) {
            Lease claimant = claims.get(domain);
            if (claimant != null && claimant != ignored) {
                conflicts.add(domain);
            }
        }
        return Set.copyOf(conflicts);
    }

    /**
     * Each domain appears once in the frame because claims are disjoint. Entry order follows
     * HashMap iteration over the owners.
     */
    private void publishFrame() {
        long nextRevision = increment(frameRevision, "frame revision");
        frameRevision = nextRevision;
        Map<NavigationControlDomain, NavigationEffectiveCommandFrame.Entry>
            entries = new LinkedHashMap<>();
        for (Lease lease : leasesByOwner.values()) {
            for (NavigationControlDomain domain : lease.domains) {
                entries.put(
                    domain,
                    new NavigationEffectiveCommandFrame.Entry(
                        lease.identity,
                        lease.token.generation,
                        lease.commandRevision,
                        lease.deadlineNanos,
                        lease.commands.get(domain)
                    )
                );
            }
        }
        effectiveFrame.set(new NavigationEffectiveCommandFrame(
            topologyEpoch,
            nextRevision,
            entries
        ));
    }

    private void publishIf(boolean changed) {
        if (changed) {
            publishFrame();
        }
    }

    private Map<NavigationControlDomain, NavigationControlCommand>
        defaultCommands(Set<NavigationControlDomain> domains) {
        Map<NavigationControlDomain, NavigationControlCommand> defaults =
            new LinkedHashMap<>();
        for (NavigationControlDomain domain : domains) {
            defaults.put(
                domain,
                NavigationControlCommand.inherit(domain)
            );
        }
        return Map.copyOf(defaults);
    }

    /**
     * The copy detaches the lease from later changes to the caller's set. Null elements make
     * Set.copyOf throw.
     */
    private static Set<NavigationControlDomain> immutableDomains(
        Set<NavigationControlDomain> domains
    ) {
        return Set.copyOf(Objects.requireNonNull(domains, "domains"));
    }

    private static Map<NavigationControlDomain,
        NavigationControlCommand> immutableCommands(
        Map<NavigationControlDomain, NavigationControlCommand> commands
    ) {
        return Map.copyOf(Objects.requireNonNull(commands, "commands"));
    }

    private static boolean commandMatchesDomain(
        NavigationControlDomain domain,
        NavigationControlCommand command
    ) {
        return NavigationControlCommand.matches(domain, command);
    }

    private long deadlineFrom(long nowNanos) {
        return nowNanos + ttlNanos;
    }

    /**
     * A backwards clock wipes every lease and publishes an empty frame before throwing.
     * lastObservedNanos is still updated, so after last=500 a call at 400 throws, and the next
     * call at 400 proceeds.
     */
    private void observeClock(long nowNanos) {
        if (observedClock && nowNanos - lastObservedNanos < 0L) {
            leasesByOwner.clear();
            claims.clear();
            lastObservedNanos = nowNanos;
            publishFrame();
            throw new IllegalArgumentException(
                "nowNanos moved backwards"
            );
        }
        observedClock = true;
        lastObservedNanos = nowNanos;
    }

    private static boolean isExpired(long nowNanos, long deadlineNanos) {
        return nowNanos - deadlineNanos >= 0L;
    }

    /**
     * Throws instead of wrapping, so frame revisions and lease generations never repeat.
     */
    private static long increment(long value, String label) {
        if (value == Long.MAX_VALUE) {
            throw new IllegalStateException(label + " exhausted");
        }
        return value + 1L;
    }
}
