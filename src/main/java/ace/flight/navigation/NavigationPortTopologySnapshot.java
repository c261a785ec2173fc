/*
 * Immutable map of navigation ports by controller index at one topology epoch. It is used to test
 * whether a control domain can be driven and to turn an effective command frame into
 * per-controller command views. supports and locallyClaimedDomains match a domain to its port by
 * index and node incarnation, then consult that port's local authority and capabilities.
 * resolveBundles groups frame entries by lease identity and generation, validates each group in
 * resolveBundle, and drops bundles whose controllers are used by another valid bundle.
 * ResolvedBundle records the result so isCurrentIn can tell whether a later frame still carries
 * the same commands.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record NavigationPortTopologySnapshot(long topologyEpoch,
		Map<Integer, NavigationPortTopologySnapshot.Port> ports) {
	public NavigationPortTopologySnapshot {
		if (topologyEpoch < 0L) {
			throw new IllegalArgumentException("topologyEpoch must not be negative");
		}
		// Map.copyOf detaches the snapshot from the caller's map and rejects null keys or values.
		ports = Map.copyOf(Objects.requireNonNull(ports, "ports"));
	}

	public static NavigationPortTopologySnapshot empty(long topologyEpoch) {
		return new NavigationPortTopologySnapshot(topologyEpoch, Map.of());
	}

	/**
	 * A port replaced under a new incarnation makes domains naming the old incarnation
	 * unsupported. Participation domains need the participation capability; axis domains need
	 * support for their semantic axis.
	 */
	public boolean supports(NavigationControlDomain domain) {
		Objects.requireNonNull(domain, "domain");
		Port port = this.ports.get(domain.controllerIndex());
		if (port == null || !port.nodeIncarnation().equals(nodeIncarnation(domain))) {
			return false;
		}
		if (port.localAuthority().blocksNavigation(domain)) {
			return false;
		}
		if (domain instanceof NavigationControlDomain.Participation) {
			return port.capabilities().participation();
		}
		// Any domain that is not Participation is cast to Axis; another subtype would throw
		// ClassCastException.
		NavigationControlDomain.Axis axis = (NavigationControlDomain.Axis) domain;
		return port.capabilities().supports(axis.semanticAxis());
	}

	/**
	 * Returns the immutable subset of domains whose current port, with matching incarnation, has
	 * local authority blocking them. Null entries are skipped, and domains with unknown or stale
	 * ports are left out.
	 */
	public Set<NavigationControlDomain> locallyClaimedDomains(Set<NavigationControlDomain> domains) {
		Objects.requireNonNull(domains, "domains");
		Set<NavigationControlDomain> claimed = new HashSet<>();
		for (NavigationControlDomain domain : domains) {
			if (domain == null) {
				continue;
			}
			Port port = this.ports.get(domain.controllerIndex());
			if (port != null
					&& port.nodeIncarnation().equals(nodeIncarnation(domain))
					&& port.localAuthority().blocksNavigation(domain)) {
				claimed.add(domain);
			}
		}
		return Set.copyOf(claimed);
	}

	public static java.util.UUID nodeIncarnation(NavigationControlDomain domain) {
		if (domain instanceof NavigationControlDomain.Participation participation) {
			return participation.nodeIncarnation();
		}
		NavigationControlDomain.Axis axis = (NavigationControlDomain.Axis) domain;
		return axis.nodeIncarnation();
	}

	/**
	 * Flattens the bundles into one map; resolveBundles already removed bundles that share a
	 * controller, so putAll never overwrites another bundle's view.
	 */
	public Map<Integer, NavigationControllerCommandView> resolve(
			NavigationEffectiveCommandFrame frame,
			long nowNanos,
			String dimensionId,
			UUID structureId,
			UUID sourceBootNonce) {
		Map<Integer, NavigationControllerCommandView> result = new HashMap<>();
		for (ResolvedBundle bundle : resolveBundles(
				frame, nowNanos, dimensionId, structureId, sourceBootNonce)) {
			result.putAll(bundle.views());
		}
		return Map.copyOf(result);
	}

	public List<ResolvedBundle> resolveBundles(
			NavigationEffectiveCommandFrame frame,
			long nowNanos,
			String dimensionId,
			UUID structureId,
			UUID sourceBootNonce) {
		Objects.requireNonNull(frame, "frame");
		Objects.requireNonNull(dimensionId, "dimensionId");
		Objects.requireNonNull(structureId, "structureId");
		Objects.requireNonNull(sourceBootNonce, "sourceBootNonce");
		// The nonce is stamped into every view as its source, so it may not equal the
		// NO_SOURCE_BOOT_NONCE marker.
		if (sourceBootNonce.equals(NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE)) {
			throw new IllegalArgumentException("sourceBootNonce must identify this FCC boot");
		}
		// A frame from another epoch yields no bundles at all rather than a partial set.
		if (frame.topologyEpoch() != this.topologyEpoch) {
			return List.of();
		}
		// LinkedHashMap keeps the groups in the order their first entry appears in the frame's
		// iteration.
		Map<BundleKey, List<DomainEntry>> grouped = new LinkedHashMap<>();
		for (Map.Entry<NavigationControlDomain, NavigationEffectiveCommandFrame.Entry> item : frame.commands().entrySet()) {
			NavigationEffectiveCommandFrame.Entry entry = item.getValue();
			grouped.computeIfAbsent(
					new BundleKey(entry.identity(), entry.leaseGeneration()),
					ignored -> new ArrayList<>()).add(new DomainEntry(item.getKey(), entry));
		}
		List<ResolvedBundle> validBundles = new ArrayList<>();
		// Counts how many valid bundles produce a view for each controller index; rejected groups
		// are not counted.
		Map<Integer, Integer> controllerUseCounts = new HashMap<>();
		for (Map.Entry<BundleKey, List<DomainEntry>> groupedEntry : grouped.entrySet()) {
			ResolvedBundle resolved = resolveBundle(
					groupedEntry.getKey(), groupedEntry.getValue(), nowNanos,
					dimensionId, structureId, sourceBootNonce);
			if (resolved == null) {
				continue;
			}
			validBundles.add(resolved);
			for (int controllerIndex : resolved.views().keySet()) {
				controllerUseCounts.merge(controllerIndex, 1, Integer::sum);
			}
		}
		// Example: bundle A has views for controllers {1,2}, B for {2} and C for {3}. The counts
		// are 1→1, 2→2, 3→1, so A and B are both dropped for touching index 2, and only C is kept.
		List<ResolvedBundle> result = new ArrayList<>();
		for (ResolvedBundle bundle : validBundles) {
			boolean collides = bundle.views().keySet().stream()
					.anyMatch(index -> controllerUseCounts.getOrDefault(index, 0) != 1);
			if (!collides) {
				result.add(bundle);
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Returns null to reject the whole group if any entry fails, so a bundle is never partially
	 * applied. All entries must share the first entry's revision and deadline, be live at
	 * nowNanos, name distinct supported domains and carry a command that fits their domain.
	 */
	private ResolvedBundle resolveBundle(
			BundleKey key,
			List<DomainEntry> entries,
			long nowNanos,
			String dimensionId,
			UUID structureId,
			UUID sourceBootNonce) {
		// The lease identity must name the same dimension and structure as the caller.
		if (entries.isEmpty()
				|| !key.identity().dimensionId().equals(dimensionId)
				|| !key.identity().structureId().equals(structureId)) {
			return null;
		}
		NavigationEffectiveCommandFrame.Entry first = entries.getFirst().entry();
		long commandRevision = first.commandRevision();
		long deadlineNanos = first.deadlineNanos();
		if (commandRevision < 0L) {
			return null;
		}
		Map<Integer, MutableView> builders = new HashMap<>();
		Set<NavigationControlDomain> seenDomains = new HashSet<>();
		for (DomainEntry item : entries) {
			NavigationControlDomain domain = item.domain();
			NavigationEffectiveCommandFrame.Entry entry = item.entry();
			// A false result from seenDomains.add means the same domain appears twice within the
			// group.
			if (!seenDomains.add(domain)
					|| !entry.identity().equals(key.identity())
					|| entry.leaseGeneration() != key.leaseGeneration()
					|| entry.commandRevision() != commandRevision
					|| entry.deadlineNanos() != deadlineNanos
					|| !entry.isLiveAt(nowNanos)
					|| !supports(domain)
					|| !commandMatches(domain, entry.command())) {
				return null;
			}
			Port port = this.ports.get(domain.controllerIndex());
			// port is non-null here because supports already found it for this index.
			MutableView builder = builders.computeIfAbsent(
					domain.controllerIndex(), ignored -> new MutableView(port));
			if (domain instanceof NavigationControlDomain.Participation) {
				builder.participation = (NavigationControlCommand.Participation) entry.command();
				continue;
			}
			NavigationControlDomain.Axis axis = (NavigationControlDomain.Axis) domain;
			// The casts rely on commandMatches having accepted this command type for the domain.
			// FLIGHT_DIRECTION fills the direction field, and every other axis goes into targets.
			if (axis.semanticAxis() == NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION) {
				builder.direction = (NavigationControlCommand.Direction) entry.command();
			} else {
				builder.targets.put(axis.semanticAxis(),
						(NavigationControlCommand.Axis) entry.command());
			}
		}
		Map<Integer, NavigationControllerCommandView> views = new HashMap<>();
		for (Map.Entry<Integer, MutableView> builderEntry : builders.entrySet()) {
			MutableView builder = builderEntry.getValue();
			// Each view is stamped with the port's incarnation and authority revision in this
			// snapshot, the caller's boot nonce, and the bundle's generation and revision. It also
			// carries a planning context of owner key, epoch and planning session.
			views.put(builderEntry.getKey(), new NavigationControllerCommandView(
					builder.port.nodeIncarnation(),
					builder.port.localAuthorityRevision(),
					sourceBootNonce,
					key.leaseGeneration(),
					commandRevision,
					builder.participation,
					builder.targets,
					builder.direction,
					new NavigationControllerCommandView.PlanningContext(
							key.identity().ownerKey(), this.topologyEpoch,
							key.identity().planningSession())));
		}
		return new ResolvedBundle(
				this.topologyEpoch, key.identity(), key.leaseGeneration(),
				commandRevision, Set.copyOf(seenDomains), Map.copyOf(views));
	}

	private static boolean commandMatches(
			NavigationControlDomain domain, NavigationControlCommand command) {
		return NavigationControlCommand.matches(domain, command);
	}

	private record BundleKey(NavigationLeaseIdentity identity, long leaseGeneration) {
	}

	private record DomainEntry(NavigationControlDomain domain,
			NavigationEffectiveCommandFrame.Entry entry) {
	}

	/**
	 * Per-controller accumulator: direction and participation stay INHERIT unless the bundle names
	 * them, and targets holds only the axes the bundle gave.
	 */
	private static final class MutableView {
		private final Port port;
		private NavigationControlCommand.Direction direction = NavigationControlCommand.Direction.INHERIT;
		private NavigationControlCommand.Participation participation = NavigationControlCommand.Participation.INHERIT;
		private final Map<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> targets = new HashMap<>();

		private MutableView(Port port) {
			this.port = port;
		}
	}

	/**
	 * Requires a positive index, non-negative revisions, and an authority snapshot whose revision
	 * equals localAuthorityRevision. The shorter constructors default controlBasisRevision to 0,
	 * and the four-argument form also defaults to an unclaimed authority at the same revision,
	 * which passes that equality check.
	 */
	public record Port(
			int controllerIndex,
			java.util.UUID nodeIncarnation,
			NavigationControllerCapabilities capabilities,
			long localAuthorityRevision,
			long controlBasisRevision,
			NavigationLocalAuthoritySnapshot localAuthority) {
		public Port {
			if (controllerIndex <= 0) {
				throw new IllegalArgumentException("controllerIndex must be positive");
			}
			Objects.requireNonNull(nodeIncarnation, "nodeIncarnation");
			Objects.requireNonNull(capabilities, "capabilities");
			if (localAuthorityRevision < 0L) {
				throw new IllegalArgumentException("localAuthorityRevision must not be negative");
			}
			if (controlBasisRevision < 0L) {
				throw new IllegalArgumentException("controlBasisRevision must not be negative");
			}
			Objects.requireNonNull(localAuthority, "localAuthority");
			if (localAuthority.revision() != localAuthorityRevision) {
				throw new IllegalArgumentException("local authority revision does not match snapshot");
			}
		}

		public Port(
				int controllerIndex,
				java.util.UUID nodeIncarnation,
				NavigationControllerCapabilities capabilities,
				long localAuthorityRevision,
				NavigationLocalAuthoritySnapshot localAuthority) {
			this(controllerIndex, nodeIncarnation, capabilities,
					localAuthorityRevision, 0L, localAuthority);
		}

		public Port(
				int controllerIndex,
				java.util.UUID nodeIncarnation,
				NavigationControllerCapabilities capabilities,
				long localAuthorityRevision) {
			this(controllerIndex, nodeIncarnation, capabilities,
					localAuthorityRevision, 0L,
					NavigationLocalAuthoritySnapshot.unclaimed(localAuthorityRevision));
		}
	}

	public record ResolvedBundle(
			long topologyEpoch,
			NavigationLeaseIdentity identity,
			long leaseGeneration,
			long commandRevision,
			Set<NavigationControlDomain> domains,
			Map<Integer, NavigationControllerCommandView> views) {
		/**
		 * Domains and views are copied, and each must be non-empty, so an accepted bundle always
		 * drives at least one controller.
		 */
		public ResolvedBundle {
			if (topologyEpoch < 0L) {
				throw new IllegalArgumentException("topologyEpoch must not be negative");
			}
			Objects.requireNonNull(identity, "identity");
			if (leaseGeneration <= 0L) {
				throw new IllegalArgumentException("leaseGeneration must be positive");
			}
			if (commandRevision < 0L) {
				throw new IllegalArgumentException("commandRevision must not be negative");
			}
			domains = Set.copyOf(Objects.requireNonNull(domains, "domains"));
			if (domains.isEmpty()) {
				throw new IllegalArgumentException("resolved bundle must contain domains");
			}
			views = Map.copyOf(Objects.requireNonNull(views, "views"));
			if (views.isEmpty()) {
				throw new IllegalArgumentException("resolved bundle must not be empty");
			}
		}

		/**
		 * A bundle stays current only if the epoch matches and every recorded domain still has a
		 * live entry with the same identity, generation and revision.
		 */
		public boolean isCurrentIn(
				NavigationEffectiveCommandFrame frame,
				long nowNanos) {
			Objects.requireNonNull(frame, "frame");
			if (frame.topologyEpoch() != this.topologyEpoch) {
				return false;
			}
			for (NavigationControlDomain domain : this.domains) {
				NavigationEffectiveCommandFrame.Entry entry = frame.commands().get(domain);
				if (entry == null
						|| !entry.identity().equals(this.identity)
						|| entry.leaseGeneration() != this.leaseGeneration
						|| entry.commandRevision() != this.commandRevision
						|| !entry.isLiveAt(nowNanos)) {
					return false;
				}
			}
			// A frame that adds a domain under the same identity and generation also makes the
			// bundle stale, even when every recorded domain is unchanged.
			for (Map.Entry<NavigationControlDomain, NavigationEffectiveCommandFrame.Entry> item
					: frame.commands().entrySet()) {
				NavigationEffectiveCommandFrame.Entry entry = item.getValue();
				if (entry.identity().equals(this.identity)
						&& entry.leaseGeneration() == this.leaseGeneration
						&& !this.domains.contains(item.getKey())) {
					return false;
				}
			}
			return true;
		}
	}
}
