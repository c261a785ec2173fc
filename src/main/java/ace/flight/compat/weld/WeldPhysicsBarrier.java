/*
 * Each physics pass over one sub-level container runs here in a fixed order: first the engines
 * that the previous pass commanded are stopped, then every live body is scanned for flight control
 * computers, creative computers and engines with stale owners. After that each computer's welded
 * links are prepared, and welded physics runs at the substep time step. The engines that were
 * commanded this pass are recorded so the next pass can stop them. Computers with managed engines
 * are kept in a second map that validateSailOutputs reads once. Both maps are weak-keyed by
 * container, guarded by their own monitor, and removed when read.
 */
package ace.flight.compat.weld;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.physics.OutputSyncBatch;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Shared welded-physics phase: stop old loads, prepare links, run welded physics and remember the commanded set. */
public final class WeldPhysicsBarrier {
	/**
	 * Engines commanded by the last pass, per container. The entry is removed, not read, at the
	 * start of the next pass, so each recorded engine is stopped at most once.
	 */
	private static final Map<ServerSubLevelContainer, List<WeakReference<BlockEntity>>> PREVIOUS = new WeakHashMap<>();
	/**
	 * Flight computers whose engines were managed after the last prepare. validateSailOutputs
	 * consumes this entry, so a second call finds nothing.
	 */
	private static final Map<ServerSubLevelContainer,List<WeakReference<FlightControlComputerBlockEntity>>> SAIL_OWNERS=new WeakHashMap<>();

	private WeldPhysicsBarrier() {}

	/** Prepares every computer in the container and runs its welded physics inside one output sync batch. */
	public static void prepare(ServerSubLevelContainer container, SubLevelPhysicsSystem system) {
		// The try-with-resources block closes the batch even when preparation or physics throws.
		try (OutputSyncBatch syncBatch=OutputSyncBatch.begin()) {prepareAndAllocate(container,system);}
	}

	private static void prepareAndAllocate(ServerSubLevelContainer container,SubLevelPhysicsSystem system) {
		List<WeakReference<BlockEntity>> previous;
		synchronized(PREVIOUS) {previous=PREVIOUS.remove(container);}
		// References that were collected, or whose block entity was removed, are skipped rather
		// than stopped.
		if(previous!=null)for(WeakReference<BlockEntity> ref:previous){BlockEntity be=ref.get();if(be!=null&&!be.isRemoved())WeldedEngineLinks.stop(be);}
		ArrayList<Computer> computers=new ArrayList<>();ArrayList<CreativeComputer> creativeComputers=new ArrayList<>();
		for(ServerSubLevel body:container.getAllSubLevels()) {
			if(body.isRemoved())continue;
			for(BlockEntitySubLevelActor actor:body.getPlot().getBlockEntityActors()) {
				if(actor instanceof FlightControlComputerBlockEntity cc&&!cc.isRemoved())computers.add(new Computer(cc,body));
				if(actor instanceof CreativeFlightControlComputerBlockEntity cc&&!cc.isRemoved())creativeComputers.add(new CreativeComputer(cc,body));
				// An engine keeps its link when its owner block entity exists and is either not a
				// flight computer or sits on this same body. Otherwise the link is stopped here.
				if (actor instanceof BlockEntity be&&WeldedEngineLinks.owner(be)!=null) {
					BlockPos ownerPos=WeldedEngineLinks.owner(be);BlockEntity owner=container.getLevel().getBlockEntity(ownerPos);
					if(owner!=null&&(!(owner instanceof FlightControlComputerBlockEntity)||WeldedEngineLinks.bodyAt(container,ownerPos)==body))continue;
					WeldedEngineLinks.stop(be);
				}
			}
		}
		for(Computer cc:computers)cc.entity.weldedEngines().prepare(cc.body,container,system);
		for(CreativeComputer cc:creativeComputers)cc.entity.weldedBody().prepare(cc.body,container,system);
		// Only computers whose engines report managed right after their own prepare are recorded
		// for the later sail check.
		synchronized(SAIL_OWNERS){SAIL_OWNERS.put(container,computers.stream().filter(cc->cc.entity.weldedEngines().managed()).map(cc->new WeakReference<>(cc.entity)).toList());}
		// One tick is 0.05 s, split over the configured substeps. For example, 4 substeps give dt
		// = 0.0125.
		ArrayList<WeakReference<BlockEntity>> commanded=new ArrayList<>();double dt=0.05/system.getConfig().substepsPerTick;
		// The finally block publishes creative diagnostics even if physics throws. Creative
		// computers add nothing to the commanded list.
		for(CreativeComputer cc:creativeComputers)try{if(cc.entity.weldedBody().managed())cc.entity.runWeldedPhysics(cc.body,system.getPhysicsHandle(cc.body),dt);}finally{cc.entity.weldedBody().publishDiagnostics();}
		for(Computer cc:computers) {
			// Unmanaged computers still publish diagnostics but skip physics and are not recorded
			// as commanded.
			if(!cc.entity.weldedEngines().managed()){cc.entity.weldedEngines().publishDiagnostics();continue;}
			try{cc.entity.runWeldedPhysics(cc.body,system.getPhysicsHandle(cc.body),dt);}finally{cc.entity.weldedEngines().publishDiagnostics();}
			for(WeldedEngineLinks.Engine engine:cc.entity.weldedEngines().engines())commanded.add(new WeakReference<>(engine.entity()));
		}
		// An immutable copy is stored, to be stopped at the start of the next prepare for this
		// container.
		synchronized(PREVIOUS){PREVIOUS.put(container,List.copyOf(commanded));}
	}

	/**
	 * Calls validForOutput on each recorded computer that is still reachable. It returns at once
	 * when no prepare has recorded this container since the last call.
	 */
	public static void validateSailOutputs(ServerSubLevelContainer container) {
		List<WeakReference<FlightControlComputerBlockEntity>> owners;synchronized(SAIL_OWNERS){owners=SAIL_OWNERS.remove(container);}
		if(owners==null)return;
		for(WeakReference<FlightControlComputerBlockEntity> reference:owners){FlightControlComputerBlockEntity computer=reference.get();if(computer!=null)computer.weldedEngines().validForOutput();}
	}

	/**
	 * Pairs a computer with the body it was found on during the scan, so prepare and physics use
	 * that exact body.
	 */
	private record Computer(FlightControlComputerBlockEntity entity, ServerSubLevel body) {}
	private record CreativeComputer(CreativeFlightControlComputerBlockEntity entity, ServerSubLevel body) {}
}
