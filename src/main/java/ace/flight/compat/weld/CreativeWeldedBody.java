/*
 * Couples a creative flight control computer to a flight structure runtime that is built once from
 * that computer and does preparation, readiness checks and guarded execution for the bodies it
 * manages. Most methods pass straight through to that runtime. The class adds a diagnostic report
 * keyed by the computer's position and a rate-limited log publisher whose sampler state persists
 * between calls.
 */
package ace.flight.compat.weld;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.physics.FccDiagnostics;
import ace.flight.structure.FlightStructureQuery;
import ace.flight.structure.FlightStructureRuntime;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class CreativeWeldedBody {
    private final BlockEntity computer;
    private final FlightStructureRuntime structure;
    /**
     * Keeps the last published state and the next detailed-log time, so the same instance must be
     * reused across calls for the throttling to work.
     */
    private final WeldDiagnostics.Gate diagnostics = new WeldDiagnostics.Gate();

    public CreativeWeldedBody(CreativeFlightControlComputerBlockEntity computer) {
        this.computer = computer;
        this.structure = new FlightStructureRuntime(computer);
    }

    public boolean managed() { return structure.managed(); }

    public String status() { return structure.status(); }

    public void prepare(ServerSubLevel root, ServerSubLevelContainer container, SubLevelPhysicsSystem system) {
        structure.prepare(root, container, system);
    }

    static boolean singleOwner(List<ServerSubLevel> bodies, BlockEntity owner) {
        return FlightStructureRuntime.singleOwner(bodies, owner);
    }

    public boolean validForOutput() { return structure.validForOutput(); }

    public boolean run(Runnable action) { return structure.run(action); }

    public void clear() { structure.clear(); }

    public Map<String, Object> diagnostic() {
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        report.put("computer", computer.getBlockPos().toShortString());
        report.put("status", status());
        // Managed and ready gives fixed_group, managed but not ready gives blocked, and an
        // unmanaged computer reports single_body whatever its status.
        report.put("execution", managed() ? status().equals("ready") ? "fixed_group" : "blocked" : "single_body");
        report.put("query", structure.query());
        report.put("captureError", structure.error());
        report.put("physics", structure.snapshot() == null ? null : structure.snapshot().diagnostic());
        return report;
    }

    public void publishDiagnostics() {
        FlightStructureQuery query = structure.query();
        // Sampling is active only while managed or while a query exists. The state string joins
        // status, query JSON and capture error, so a change in any of the three counts as a new
        // state.
        var decision = diagnostics.sample(managed() || query != null,
                status() + "/" + WeldDiagnostics.json(query) + "/" + structure.error(), System.nanoTime());
        // A status that is not ready, or a query group whose reason is not ready, is logged only
        // on the sample where the state changes, so a lasting failure is reported once. Other
        // reports go out only when FccDiagnostics is enabled and the gate grants details.
        boolean discoveryFailed = (!status().equals("ready") || query != null && !query.group().valid())
                && decision.stateChanged();
        if (!discoveryFailed && (!FccDiagnostics.isEnabled() || !decision.details())) return;
        WeldDiagnostics.log("CreativeWeldGroup", diagnostic());
    }
}
