/*
 * One computer's links to flap bearings on other welded bodies are stored here as persistent
 * references. Each reference holds a dimension, the computer's body UUID, the bearing's body UUID
 * and an offset from that body's plot center. toggle adds or removes references. prepare resolves
 * the references in one group into bindings, all or nothing, and commitBindings claims or releases
 * bearings to match them. validForOutput re-checks every binding right before output. Both lists
 * are immutable and replaced whole, and they are volatile so readers see either the old list or
 * the new one.
 */
package ace.flight.compat.weld;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.structure.FixedStructureGraph;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Welded-group flap links of one computer, keyed by the computer body and the bearing's child body. */
public final class WeldedFlapLinks {
	private final FlightControlComputerBlockEntity computer;
	/**
	 * localPos is the bearing position minus its body's plot center block, so it is re-added to
	 * that center when the reference is resolved.
	 */
	public record Reference(String dimension, UUID computerBody, UUID bearingBody, BlockPos localPos) {}
	public record Binding(BlockEntity entity, SubLevel body) {
		public IFCCFlapBearing bearing() { return (IFCCFlapBearing) entity; }
	}
	/**
	 * Capped at 1024 entries by both toggle and read.
	 */
	private volatile List<Reference> links = List.of();
	/** Only bearings accepted by {@link #prepare} may be commanded before output validation. */
	private volatile List<Binding> captured = List.of();
	public WeldedFlapLinks(FlightControlComputerBlockEntity computer) { this.computer = computer; }
	public int size() { return links.size(); }
	public int capturedCount() { return captured.size(); }
	public List<Reference> references() { return links; }
	/**
	 * Compares block entities by identity, not by position.
	 */
	public boolean captured(BlockEntity entity) { return captured.stream().anyMatch(b -> b.entity == entity); }
	public static boolean supported(BlockEntity entity) {
		return entity instanceof IFCCFlapBearing bearing
			&& bearing.isFCCFlapBearingSupported()&&bearing.supportsFCCFlapAngleControl();
	}
	/**
	 * A bearing counts as owned when its stored linked-computer position equals this computer's
	 * block position.
	 */
	private boolean owned(Binding binding){return computer.getBlockPos().equals(binding.bearing().getFCCFlapBearingLinkedComputerPos());}
	/**
	 * References from another dimension, or whose body or bearing is unloaded or unsupported, are
	 * skipped rather than reported.
	 */
	public List<Binding> displayBindings() {
		if (computer == null || computer.getLevel() == null) return List.of();
		Level level = computer.getLevel();SubLevelContainer container = SubLevelContainer.getContainer(level);
		ArrayList<Binding> result = new ArrayList<>();
		for (Reference ref : links) {
			if (!ref.dimension.equals(level.dimension().location().toString()))continue;
			SubLevel body = container.getSubLevel(ref.bearingBody);if(body==null||body.isRemoved())continue;
			BlockEntity be = level.getBlockEntity(body.getPlot().getCenterBlock().offset(ref.localPos));
			if (supported(be) && !be.isRemoved()) result.add(new Binding(be, body));
		}
		return List.copyOf(result);
	}
	/**
	 * Returns a status word. All later work uses the anchor position that the clicked bearing
	 * reports, not the clicked position itself.
	 */
	public String toggle(BlockPos clicked) {
		if (!(computer.getLevel() instanceof ServerLevel level)) return "unavailable";
		BlockEntity be = level.getBlockEntity(clicked);
		if(!(be instanceof IFCCFlapBearing initialFlap))return "unsupported_flap";
		BlockPos pos = initialFlap.getFCCFlapBearingLinkAnchorPos(clicked);
		be = level.getBlockEntity(pos);
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		ServerSubLevel root = WeldedEngineLinks.bodyAt(container, computer.getBlockPos());
		ServerSubLevel child = WeldedEngineLinks.bodyAt(container, pos);
		// A flap on the computer's own body, or on no body, is rejected.
		if (root == null || child == null || root == child) return "not_connected";
		Reference ref = new Reference(level.dimension().location().toString(), root.getUniqueId(), child.getUniqueId(),
			pos.subtract(child.getPlot().getCenterBlock()));
		// An existing link is removed before the support check, so a bearing that is no longer
		// supported can still be unlinked.
		if (links.contains(ref)) { removeAt(pos); return "unlinked"; }
		if (!supported(be)) return "unsupported_flap";
		String validation = computer.weldedEngines().validateTarget(level, root, child);
		if (!validation.equals("ready")) return validation;
		IFCCFlapBearing flap = (IFCCFlapBearing) be;
		if(ActuatorLinkOwner.conflictsWith(be,computer.getBlockPos()))return "engine_owned";
		if (links.size() >= 1024) return "unsupported_flap";
		ArrayList<Reference> next = new ArrayList<>(links); next.add(ref); links = List.copyOf(next);
		// The new flap is claimed but left inactive until prepare and commitBindings stage it.
		flap.setFCCFlapBearingLinked(pos, computer.getBlockPos()); flap.setFCCFlapControlActive(false);
		computer.weldedEngines().changed();return "linked";
	}
	/** Stage all flaps belonging to a freshly captured subgroup. Atomic: one rejection rejects the batch. */
	String prepare(ServerSubLevel root, ServerSubLevelContainer container, FixedStructureGraph.Group group) {
		ArrayList<Binding> next = new ArrayList<>();
		for (Reference ref : links) {
			if (!WeldedEngineLinks.referenceInGroup(ref.dimension, ref.computerBody, ref.bearingBody,
				root.getLevel().dimension().location().toString(), root.getUniqueId(), group)) continue;
			SubLevel body = container.getSubLevel(ref.bearingBody);if(body==null||body.isRemoved())return "unloaded";
			BlockPos pos = body.getPlot().getCenterBlock().offset(ref.localPos);
			BlockEntity be = root.getLevel().getBlockEntity(pos);
			if (!supported(be) || be.isRemoved() || WeldedEngineLinks.bodyAt(container, pos) != body)
				return "unsupported_flap";
			IFCCFlapBearing bearing=(IFCCFlapBearing)be;
			// The bearing must be its own anchor, which matches the anchor rule in toggle.
			if(!pos.equals(bearing.getFCCFlapBearingLinkAnchorPos(pos)))return "unsupported_flap";
			BlockPos old=bearing.getFCCFlapBearingLinkedComputerPos();
			// Fails when the bearing's current owner conflicts with this computer, as judged by
			// ActuatorLinkOwner.
			if(ActuatorLinkOwner.conflictsWith(root.getLevel(),old,computer.getBlockPos()))return "engine_owned";
			next.add(new Binding(be, body));
		}
		commitBindings(next);
		return "ready";
	}
	/** Releases bindings that are no longer staged and claims the newly staged ones. */
	void commitBindings(List<Binding> next) {
		// Bindings absent from the new list, matched by entity identity, are released first. Then
		// the ones not yet owned are claimed.
		for (Binding old : captured)
			if (next.stream().noneMatch(b -> b.entity == old.entity))release(old);
		for (Binding added : next)
			if (!owned(added)) {
				added.bearing().setFCCFlapBearingLinked(added.entity.getBlockPos(), computer.getBlockPos());
				added.bearing().setFCCFlapControlActive(false);
			}
		captured = List.copyOf(next);
	}
	/** Last-moment ownership check: rollback/invalid topology may never receive flap output. */
	boolean validForOutput() {
		// Without a level, the check passes only when nothing is captured.
		Level level = computer.getLevel();if(level==null)return captured.isEmpty();
		for(Binding b:captured){
			// A binding is still referenced when some link in this dimension names its body and
			// resolves to its exact block position.
			boolean stillReferenced=links.stream().anyMatch(ref->ref.dimension.equals(level.dimension().location().toString())&&ref.bearingBody.equals(b.body.getUniqueId())&&b.body.getPlot().getCenterBlock().offset(ref.localPos).equals(b.entity.getBlockPos()));
			if(!stillReferenced||b.entity.isRemoved()||b.body.isRemoved()||level.getBlockEntity(b.entity.getBlockPos())!=b.entity||!supported(b.entity)||!owned(b)
				||!b.entity.getBlockPos().equals(b.bearing().getFCCFlapBearingLinkAnchorPos(b.entity.getBlockPos())))return false;
		}
		return true;
	}
	/**
	 * The bearing is deactivated only while this computer owns it. The computer's stored command
	 * for that position is always dropped.
	 */
	private void release(Binding binding) {
		if (owned(binding)) binding.bearing().setFCCFlapControlActive(false);
		computer.forgetFlapBearingCommand(binding.entity.getBlockPos());
	}
	/**
	 * Releases the bearings but leaves captured unchanged. Callers that drop the links reset
	 * captured themselves.
	 */
	public void stop() {for (Binding binding : captured) release(binding);}
	/** Disconnects all captured bindings before dropping the destroyed references. */
	boolean pruneDestroyed(Predicate<Reference> destroyed) {
		List<Reference> retained = links.stream().filter(ref -> !destroyed.test(ref)).toList();
		if (retained.size() == links.size()) return false;
		// Any destroyed reference releases all captured bindings, not only the destroyed ones. A
		// later prepare must capture again.
		stop();captured=List.of();links = retained;return true;
	}
	public void removeAt(BlockPos pos) {
		// This does nothing outside a server level.
		if (!(computer.getLevel() instanceof ServerLevel level)) return;
		ServerSubLevel body = WeldedEngineLinks.bodyAt(SubLevelContainer.getContainer(level), pos);if(body==null)return;
		List<Reference> next = links.stream().filter(ref -> !ref.bearingBody.equals(body.getUniqueId())
			|| !ref.localPos.equals(pos.subtract(body.getPlot().getCenterBlock()))).toList();
		if (next.size() == links.size()) return;
		// The bearing's link is cleared only if this computer still owns it, so another computer's
		// claim is left alone.
		for (Binding binding : displayBindings()) if (binding.entity.getBlockPos().equals(pos)) {
			if (owned(binding)) {release(binding);binding.bearing().clearFCCFlapBearingLinked();}
		}
		links = next;
		captured=captured.stream().filter(b->!b.entity.getBlockPos().equals(pos)).toList();
		computer.weldedEngines().changed();
	}
	public void clear() {
		stop();
		// Bearings that are resolvable but not captured are also released and unlinked, provided
		// this computer owns them.
		for (Binding binding : displayBindings()) if (owned(binding)) {
			release(binding);binding.bearing().clearFCCFlapBearingLinked();
		}
		links = List.of();
		captured=List.of();
	}
	/**
	 * Stored under "weldedFlaps" as a list of compounds, with the position packed into a long.
	 */
	public void write(CompoundTag tag){
		ListTag list=new ListTag();for(Reference ref:links){CompoundTag entry=new CompoundTag();
			entry.putString("dimension",ref.dimension);entry.putUUID("computerBody",ref.computerBody);
			entry.putUUID("bearingBody",ref.bearingBody);entry.putLong("localPos",ref.localPos.asLong());list.add(entry);}
		tag.put("weldedFlaps",list);
	}
	public void read(CompoundTag tag){
		stop();captured=List.of();
		// 10 and 4 are the NBT ids for compound and long. Incomplete entries or entries with a
		// blank dimension are dropped, duplicates are merged in first-seen order, and loading
		// stops at 1024.
		LinkedHashSet<Reference>loaded=new LinkedHashSet<>();for(Tag item:tag.getList("weldedFlaps",10)){CompoundTag entry=(CompoundTag)item;
			if(entry.hasUUID("computerBody")&&entry.hasUUID("bearingBody")&&entry.contains("localPos",4)&&!entry.getString("dimension").isBlank())
				loaded.add(new Reference(entry.getString("dimension"),entry.getUUID("computerBody"),entry.getUUID("bearingBody"),BlockPos.of(entry.getLong("localPos"))));
			if(loaded.size()>=1024)break;}
		links=List.copyOf(loaded);
	}
}
