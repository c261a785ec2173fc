/*
 * A keyboard or mouse terminal on one sub-level body is tied here to a seat on a different body,
 * using body UUIDs and an offset from the seat body's plot center. create records the relation,
 * and resolve turns it back into a block position only while both bodies are loaded and the seat
 * still lies in its body's plot. connected also requires the structure resolver to report a valid
 * welded group that contains the seat body and has every member loaded. read and write persist the
 * reference under one key, and read rejects incomplete tags and tags that point at the same body
 * twice.
 */
package ace.flight.compat.weld;

import ace.flight.structure.FixedStructureGraph;
import ace.flight.structure.FlightStructureResolver;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Terminal-to-seat relation between exact SubLevel bodies. */
public final class WeldedSeatLink {
	public static final String KEY = "weldedMouseSeat";
	private WeldedSeatLink() {}
	/** Body identities plus one local-coordinate anchor of the seat. */
	public record Reference(String dimension,UUID terminalBody,UUID seatBody,BlockPos localPos){}
	/**
	 * The body is found through the plot of the chunk holding pos. It is null when there is no
	 * container, no plot or body for that chunk, or the body was removed.
	 */
	@Nullable public static SubLevel bodyAt(Level level,BlockPos pos){
		SubLevelContainer c=level==null?null:SubLevelContainer.getContainer(level);
		if(c==null)return null;LevelPlot plot=c.getPlot(new ChunkPos(pos));SubLevel body=plot==null?null:plot.getSubLevel();
		return body==null||body.isRemoved()?null:body;
	}
	@Nullable public static Reference create(Level level,BlockPos terminalPos,BlockPos seatPos){
		SubLevel root=bodyAt(level,terminalPos),seat=bodyAt(level,seatPos);
		// The terminal and the seat must sit on two different loaded bodies.
		if(root==null||seat==null||root.getUniqueId().equals(seat.getUniqueId()))return null;
		return new Reference(level.dimension().location().toString(),root.getUniqueId(),seat.getUniqueId(),
			seatPos.subtract(seat.getPlot().getCenterBlock()).immutable());
	}
	/** Returns the seat position only when both bodies are loaded and the seat still lies in its body's plot. */
	@Nullable public static BlockPos resolve(Level level,BlockPos terminalPos,Reference ref){
		if(level==null||!ref.dimension().equals(level.dimension().location().toString()))return null;
		// The terminal must still be on the body named in the reference.
		SubLevel root=bodyAt(level,terminalPos);if(root==null||!ref.terminalBody().equals(root.getUniqueId()))return null;
		SubLevel seat=SubLevelContainer.getContainer(level).getSubLevel(ref.seatBody());
		if(seat==null||seat.isRemoved()||!ref.seatBody().equals(seat.getUniqueId()))return null;
		BlockPos pos=seat.getPlot().getCenterBlock().offset(ref.localPos());
		// If the stored offset now lands in another plot, or outside any plot, there is no result.
		return bodyAt(level,pos)==seat?pos:null;
	}
	public static boolean connected(Level level,BlockPos terminalPos,Reference ref){
		if(resolve(level,terminalPos,ref)==null)return false;
		// The group is inspected read-only, and the check runs only after resolve succeeds.
		FixedStructureGraph.Group graph=FlightStructureResolver.inspect(level,ref.terminalBody(),
			FlightStructureResolver.QueryMode.READ_ONLY).group();
		if(!graph.valid()||!graph.welded()||!graph.members().contains(ref.seatBody()))return false;
		SubLevelContainer container=SubLevelContainer.getContainer(level);
		// A single unloaded or removed member makes the link count as disconnected.
		for(UUID id:graph.members()){SubLevel body=container.getSubLevel(id);if(body==null||body.isRemoved())return false;}
		return true;
	}
	@Nullable public static Reference read(CompoundTag tag){
		CompoundTag t=tag.getCompound(KEY);
		// 8 and 4 are the NBT ids for string and long.
		if(!t.contains("dimension",8)||t.getString("dimension").isEmpty()||!t.hasUUID("terminalBody")
			||!t.hasUUID("seatBody")||!t.contains("localPos",4)||t.getUUID("terminalBody").equals(t.getUUID("seatBody")))return null;
		return new Reference(t.getString("dimension"),t.getUUID("terminalBody"),t.getUUID("seatBody"),
			BlockPos.of(t.getLong("localPos")));
	}
	public static void write(CompoundTag tag,@Nullable Reference ref){
		// The old key is removed first, so writing null clears any saved link.
		tag.remove(KEY);if(ref==null)return;CompoundTag t=new CompoundTag();
		t.putString("dimension",ref.dimension());t.putUUID("terminalBody",ref.terminalBody());
		t.putUUID("seatBody",ref.seatBody());t.putLong("localPos",ref.localPos().asLong());tag.put(KEY,t);
	}
}
