/*
 * Tracks the flight structure for one block entity. prepare runs a physics-refresh inspection
 * around a root body and resolves the member bodies from the container. It checks that the owner
 * is the only flight computer and, for welded groups, captures a FlightBodySnapshot. Before each
 * output, validForOutput re-checks the stored capture against the live world and the provider
 * revisions, and run executes an action through the snapshot only if that check passes. Status
 * strings say why no capture was made or why one was invalidated.
 */
package ace.flight.structure;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class FlightStructureRuntime {
    /**
     * This bundle is replaced as a whole, so a validator that reads it once sees a consistent set.
     */
    private record Capture(ServerSubLevel root, ServerSubLevelContainer container,
                           FlightStructureQuery query, Map<UUID, ServerSubLevel> members,
                           FlightBodySnapshot snapshot) {}
    private final BlockEntity owner;
    private volatile Capture capture;
    private volatile FlightStructureQuery query;
    /**
     * Set to true by prepare and clear, and false only after a successful capture of an unwelded
     * group.
     */
    private volatile boolean managed;
    private volatile String status = "not_sampled";
    private volatile String error = "";
    public FlightStructureRuntime(BlockEntity owner) { this.owner = owner; }
    public boolean managed() { return managed; }
    public String status() { return status; }
    public String error() { return error; }
    public FlightStructureQuery query() { return query; }
    public FlightBodySnapshot snapshot() { Capture value = capture; return value == null ? null : value.snapshot(); }
    public void prepare(ServerSubLevel root, ServerSubLevelContainer container,
                        SubLevelPhysicsSystem system) {
        // Reset first so an early return or exception leaves no stale capture or query.
        capture = null;
        query = null;
        managed = true;
        status = "unavailable";
        error = "";
        try {
            query = FlightStructureResolver.inspect(root.getLevel(), root.getUniqueId(),
                    FlightStructureResolver.QueryMode.PHYSICS_REFRESH);
            FixedStructureGraph.Group group = query.group();
            status = group.reason();
            // An unwelded group with one of these reasons still proceeds as a lone body, even when
            // the group is not valid.
            boolean singleBody = !group.welded() && switch (group.reason()) {
                case "ready", "unsupported_joint", "grounded" -> true;
                default -> false;
            };
            if (!group.valid() && !singleBody) return;
            // A null revision means the inspection failed, so nothing can later be checked for
            // staleness.
            if (query.version() == null) {
                status = "unavailable";
                return;
            }
            status = "ready";
            Map<UUID, ServerSubLevel> members = resolve(container, group);
            if (members == null) {
                status = "unloaded";
                return;
            }
            // The resolved root must be the same instance passed in, and it must still host the
            // owner's actor.
            if (members.get(root.getUniqueId()) != root || !containsOwner(root)) {
                status = "changed";
                return;
            }
            // Only welded groups must have this owner as their only flight computer.
            if (group.welded() && !singleOwner(List.copyOf(members.values()), owner)) {
                status = "multiple_computers";
                return;
            }
            FlightBodySnapshot snapshot = group.welded()
                    ? FlightBodySnapshot.capture(root, List.copyOf(members.values()), system)
                    : null;
            capture = new Capture(root, container, query, Map.copyOf(members), snapshot);
            // An unwelded capture has no snapshot, so run returns false for it.
            managed = group.welded();
        } catch (RuntimeException failure) {
            error = failure.toString();
            status = "invalid_physics";
        }
    }
    private static Map<UUID, ServerSubLevel> resolve(ServerSubLevelContainer container,
                                                     FixedStructureGraph.Group group) {
        LinkedHashMap<UUID, ServerSubLevel> members = new LinkedHashMap<>();
        // Sorted ids give a deterministic member order. A body that is missing, removed or in
        // another level makes the whole group unresolvable.
        for (UUID id : new TreeSet<>(group.members())) {
            if (container.getSubLevel(id) instanceof ServerSubLevel body
                    && !body.isRemoved() && body.getLevel() == container.getLevel()) {
                members.put(id, body);
            } else return null;
        }
        return members;
    }
    /**
     * Unlike prepare, this makes no lone-body exception: an invalid group returns its own reason.
     */
    public static String validateGroup(ServerSubLevelContainer container,
                                       FixedStructureGraph.Group group,
                                       BlockEntity owner) {
        if (!group.valid()) return group.reason();
        Map<UUID, ServerSubLevel> members = resolve(container, group);
        if (members == null) return "unloaded";
        return singleOwner(List.copyOf(members.values()), owner)
                ? "ready" : "multiple_computers";
    }
    /**
     * Counts every live flight computer of either kind across all bodies. It is true only when
     * there is exactly one and it is owner, so two computers, even with owner among them, give
     * false.
     */
    public static boolean singleOwner(List<ServerSubLevel> bodies, BlockEntity owner) {
        int count = 0;
        boolean found = false;
        for (ServerSubLevel body : bodies) {
            for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                if (actor instanceof BlockEntity be && !be.isRemoved()
                        && (be instanceof FlightControlComputerBlockEntity
                        || be instanceof CreativeFlightControlComputerBlockEntity)) {
                    count++;
                    found |= be == owner;
                }
            }
        }
        return found && count == 1;
    }
    public boolean validForOutput() {
        try {
            return validateOutput();
        } catch (RuntimeException | LinkageError failure) {
            error = failure.toString();
            return changed();
        }
    }

    private boolean validateOutput() {
        Capture expected = capture;
        // Any status other than "ready" means prepare never finished or an earlier check already
        // invalidated the capture.
        if (!status.equals("ready") || owner.isRemoved() || expected == null) return false;
        // The owner must still be the block entity at its position in the captured level, still on
        // the root body, and provider revisions must be unchanged.
        if (owner.getLevel() != expected.container().getLevel()
                || expected.container().getLevel().getBlockEntity(owner.getBlockPos()) != owner
                || !containsOwner(expected.root())
                || !expected.query().version()
                .equals(FlightStructureResolver.version(owner.getLevel()))) return changed();
        for (Map.Entry<UUID, ServerSubLevel> member : expected.members().entrySet()) {
            if (member.getValue().isRemoved()
                    || expected.container().getSubLevel(member.getKey()) != member.getValue()
                    || member.getValue().getLevel() != expected.container().getLevel()) return changed();
        }
        if (expected.snapshot() != null && !expected.snapshot().currentPhysics()) return changed();
        // The capture == expected check catches a concurrent prepare or clear that replaced the
        // capture during validation.
        return capture == expected && (!expected.query().group().welded()
                || singleOwner(List.copyOf(expected.members().values()), owner))
                || changed();
    }

    private boolean containsOwner(ServerSubLevel root) {
        for (BlockEntitySubLevelActor actor : root.getPlot().getBlockEntityActors()) {
            if (actor == owner) return true;
        }
        return false;
    }

    /**
     * Always returns false so callers can write return changed().
     */
    private boolean changed() {
        status = "changed";
        return false;
    }
    public boolean run(Runnable action) {
        // Reads the capture once so the snapshot used matches the one validated; only welded
        // captures have a snapshot.
        Capture expected = capture;
        if (expected == null || expected.snapshot() == null || !validForOutput()) return false;
        expected.snapshot().run(action);
        return true;
    }
    /**
     * Unlike prepare's reset, this reports "unloaded".
     */
    public void clear() {
        capture = null;
        query = null;
        managed = true;
        status = "unloaded";
        error = "";
    }
}
