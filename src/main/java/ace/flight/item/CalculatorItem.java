/*
 * Keeps a capped list of structure pose records in a single-stack item's custom data, all under
 * one namespaced compound. Using the item on a block finds the containing sublevel, its identity
 * and its pose, then hands them to capture. capture replaces the record for that structure and
 * dimension, or appends a new numbered one. records reads the list back and drops unreadable or
 * repeated entries. write gives the calculator a random identity on its first save, and delete
 * only acts when the caller's expected identity matches that identity.
 */
package ace.flight.item;

import ace.flight.calculator.CalculatorRecord;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

public final class CalculatorItem extends Item {
	/**
	 * MAX_RECORDS caps how many stored entries records will read and how many distinct structures
	 * capture will add.
	 */
	public static final String DATA_KEY = "create_flight_control:calculator"; public static final int MAX_RECORDS = 128;
	public CalculatorItem(Properties p) { super(p.stacksTo(1)); }
	/**
	 * Works on a copy of the stored data. A missing component or missing key yields an empty
	 * compound, so callers see no id, no records and a next_number of 0.
	 */
	private static CompoundTag data(ItemStack stack) { var d = stack.get(DataComponents.CUSTOM_DATA); return d == null ? new CompoundTag() : d.copyTag().getCompound(DATA_KEY); }
	/**
	 * Null until write has run once on this stack.
	 */
	public static UUID identity(ItemStack stack) { var d=data(stack); return d.hasUUID("id")?d.getUUID("id"):null; }
	/**
	 * Reads at most the first MAX_RECORDS entries and skips any whose load throws
	 * IllegalArgumentException. A later entry reusing an earlier id is dropped, so the first one
	 * wins. A stack that is not a calculator gives an empty list.
	 */
	public static List<CalculatorRecord> records(ItemStack stack){ if(!(stack.getItem() instanceof CalculatorItem))return List.of(); var t=data(stack).getList("records",Tag.TAG_COMPOUND); var result=new ArrayList<CalculatorRecord>(); for(int i=0;i<Math.min(t.size(),MAX_RECORDS);i++) try{var record=CalculatorRecord.load(t.getCompound(i)); if(result.stream().noneMatch(existing->existing.id().equals(record.id()))) result.add(record);}catch(IllegalArgumentException ignored){} return List.copyOf(result); }
	/**
	 * Copies the whole custom data so other keys survive, keeps any existing id, and replaces the
	 * record list as a whole.
	 */
	private static void write(ItemStack stack, List<CalculatorRecord> records, int next){ var d=stack.get(DataComponents.CUSTOM_DATA); var root=d==null?new CompoundTag():d.copyTag(); var c=root.getCompound(DATA_KEY); if(!c.hasUUID("id")) c.putUUID("id",UUID.randomUUID()); var list=new ListTag(); records.forEach(r->list.add(r.save())); c.put("records",list); c.putInt("next_number",next); root.put(DATA_KEY,c); stack.set(DataComponents.CUSTOM_DATA,CustomData.of(root)); }
	/**
	 * Example: stored next_number 3 and highest record number 5 give next = max(3, 6) = 6. A new
	 * structure then gets number 6 and next_number becomes 7, while re-capturing a known structure
	 * keeps its id and number and writes 6. When several records match, the last one is replaced.
	 * Null means the structure is new and the list is full.
	 */
	public static CalculatorRecord capture(ItemStack stack, UUID sub, String dim, AttitudeTargetUtil.LogicalPoseSnapshot p){ if(!(stack.getItem() instanceof CalculatorItem)) throw new IllegalArgumentException("Not a calculator"); var records=new ArrayList<>(records(stack)); int index=-1; for(int i=0;i<records.size();i++){var r=records.get(i); if(r.structureId().equals(sub)&&r.dimension().equals(dim))index=i;} if(index<0&&records.size()>=MAX_RECORDS)return null; int next=Math.max(data(stack).getInt("next_number"),records.stream().mapToInt(CalculatorRecord::number).max().orElse(0)+1); var old=index<0?null:records.get(index); var record=new CalculatorRecord(old==null?UUID.randomUUID():old.id(),sub,dim,old==null?next:old.number(),p.x(),p.y(),p.z(),p.qx(),p.qy(),p.qz(),p.qw()); if(index<0)records.add(record);else records.set(index,record); write(stack,records,old==null?next+1:next); return record; }
	/**
	 * Returns false for a stack that is not a calculator, a stack with no identity or a different
	 * identity, or an unknown record id. Otherwise it rewrites the list and keeps the stored
	 * next_number.
	 */
	public static boolean delete(ItemStack stack, UUID expectedItem, UUID recordId){ if(!(stack.getItem() instanceof CalculatorItem)||!expectedItem.equals(identity(stack)))return false; var records=new ArrayList<>(records(stack)); if(!records.removeIf(r->r.id().equals(recordId)))return false; write(stack,records,data(stack).getInt("next_number")); return true; }
	/**
	 * The client returns SUCCESS without capturing. On the server, any exception during lookup or
	 * capture, including a missing sublevel identity, shows the "unavailable" message with no
	 * arguments, and a full list reports MAX_RECORDS as its argument. The inventory is marked
	 * changed and broadcast so the player's copy of the stack updates.
	 */
	@Override public InteractionResult useOn(UseOnContext c){ if(c.getLevel().isClientSide) return InteractionResult.SUCCESS; if(c.getPlayer()==null) return InteractionResult.PASS; String id; Object[] args=new Object[0]; try{var block=c.getLevel().getBlockEntity(c.getClickedPos()); var ss=AttitudeTargetUtil.getContainingSubLevel(c.getLevel(),c.getClickedPos(),block); var sub=PhysicsStructureIdentity.getUuid(ss); if(sub==null) throw new IllegalStateException("Missing sublevel identity"); var record=capture(c.getItemInHand(),sub,c.getLevel().dimension().location().toString(),AttitudeTargetUtil.getLogicalPoseSnapshot(ss)); id=record==null?"full":"recorded"; args=new Object[]{record==null?MAX_RECORDS:record.number()}; c.getPlayer().getInventory().setChanged(); c.getPlayer().inventoryMenu.broadcastChanges();}catch(Exception e){id="unavailable";} c.getPlayer().displayClientMessage(Component.translatable("item.create_flight_control.calculator."+id,args),true); return InteractionResult.CONSUME; }
	/**
	 * The count comes from records, so skipped or duplicate entries are not counted.
	 */
	@Override public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag){ tip.add(Component.translatable("item.create_flight_control.calculator.hint").withStyle(ChatFormatting.GRAY)); tip.add(Component.translatable("item.create_flight_control.calculator.count",records(s).size()).withStyle(ChatFormatting.DARK_GRAY)); }
}
